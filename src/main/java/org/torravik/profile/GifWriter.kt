/*
 * Encodes equally sized ARGB frames into one looping GIF89a byte array that shares a single
 * palette. write samples opaque pixels, builds the palette by median cut, then writes the header,
 * a 256-entry global color table and a Netscape loop extension. For each frame it writes a graphic
 * control extension, an image descriptor and LZW data. paletteIndex memoizes nearest-color lookups
 * in a cube array that is created per write call and shared by all frames. lzw passes codes to
 * BitBlocks, which packs them and emits sub-blocks; finish must come last to flush the tail.
 */
package org.torravik.profile

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.text.Charsets

/**
 * Кодировщик анимированного GIF без зависимостей: глобальная таблица ≤256 цветов, N кадров
 * (расширение управления графикой с задержкой, дескриптор кадра, данные LZW).
 * Порядок полей упаковки логического экрана — строго по спецификации:
 * Global CT Flag(1) | Color Resolution(3) | Sort(1) | Size(3).
 */
object GifWriter {

    /** Кадры одного размера (ARGB); индекс 255 = прозрачный (альфа < 128). */
    @Throws(IOException::class)
    fun write(width: Int, height: Int, frames: List<IntArray>, delaysMs: List<Int>): ByteArray {
        // Precondition: at least one frame, exactly one delay per frame, and every frame holds
        // width*height pixels; otherwise require throws IllegalArgumentException.
        require(frames.isNotEmpty() && frames.size == delaysMs.size &&
            frames.all { it.size == width * height })
        // One pixel with alpha below 128 in any frame turns transparency on for every frame and
        // reserves index 255, so the palette is capped at 255 colors.
        val hasAlpha = frames.any { frame -> frame.any { (it ushr 24) < 128 } }
        val palette = medianCut(sample(frames), if (hasAlpha) 255 else 256)   // ≤256 цветов
        // The cube is indexed by 5 bits per channel (32768 keys); -1 marks a key not yet resolved.
        val cube = IntArray(32 * 32 * 32) { -1 } // кэш ближайшего индекса по RGB15

        val out = ByteArrayOutputStream()
        // Заголовок + логический экран: 0xF7 = 1(GCT)·111(8 бит)·0(несортированная)·111(таблица 256)
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        writeShort(out, width); writeShort(out, height)
        out.write(0xF7); out.write(0); out.write(0)      // фон, соотношение сторон пикселя
        // A palette shorter than 256 is padded with black so the table length matches the size
        // declared by 0xF7.
        repeat(256) { i ->
            val c = palette.getOrElse(i) { 0 }
            out.write((c shr 16) and 0xFF); out.write((c shr 8) and 0xFF); out.write(c and 0xFF)
        }
        // Расширение Netscape
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B))
        out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        // Sub-block of length 3: sub-id 1, then loop count 0 as a little-endian short.
        out.write(byteArrayOf(0x03, 0x01, 0x00, 0x00, 0x00))   // подблок: цикл, 0 = бесконечно; терминатор

        for ((i, frame) in frames.withIndex()) {
            // Graphic Control: способ удаления 2 (восстановить фон) + прозрачность
            out.write(0x21); out.write(0xF9); out.write(0x04)
            // Packed byte: bit 0 is the transparency flag, and disposal 2 sits in bits 2–4, so
            // with alpha the value is 0x01 or 0x08 = 0x09.
            out.write((if (hasAlpha) 0x01 else 0x00) or (0x02 shl 2))
            // GIF delays are hundredths of a second, rounded to nearest: 125 ms gives (125+5)/10 =
            // 13, shown as 130 ms; clamped to the 16-bit field.
            writeShort(out, ((delaysMs[i] + 5) / 10).coerceIn(0, 0xFFFF))
            // Transparent color index; decoders ignore it when the flag bit is clear.
            out.write(if (hasAlpha) TRANSPARENT_INDEX else 0x00)
            out.write(0x00)
            // Дескриптор кадра: без локальной таблицы, чересстрочность выкл.
            out.write(0x2C); writeShort(out, 0); writeShort(out, 0)
            writeShort(out, width); writeShort(out, height); out.write(0x00)
            // Transparent pixels get 255, which the palette never uses here because medianCut was
            // limited to 255 colors.
            val indices = ByteArray(frame.size) { p ->
                val c = frame[p]
                if (hasAlpha && (c ushr 24) < 128) TRANSPARENT_INDEX.toByte()
                else paletteIndex(c, palette, cube).toByte()
            }
            out.write(8)   // MinimumCodeSize для таблицы 256 → стартовые коды по 9 бит
            lzw(indices, out)
            // Zero-length block terminates the frame's LZW sub-blocks.
            out.write(0x00)
        }
        // GIF trailer byte.
        out.write(0x3B)
        return out.toByteArray()
    }

    /**
     * Little-endian; only the low 16 bits of v are written.
     */
    private fun writeShort(out: ByteArrayOutputStream, v: Int) {
        out.write(v and 0xFF); out.write((v shr 8) and 0xFF)
    }

    /** Редкая выборка непрозрачных пикселей для подбора палитры. */
    private fun sample(frames: List<IntArray>): IntArray {
        val total = frames.sumOf { it.size }
        // Every step-th pixel is examined: 100000 pixels gives step 4, so about 25000 candidates,
        // fewer after transparent ones are dropped.
        val step = maxOf(1, total / SAMPLE_LIMIT)
        val out = ArrayList<Int>(minOf(total, frames.size + SAMPLE_LIMIT))
        var n = 0
        for (frame in frames) for (p in frame) {
            // n runs across all frames, so the sampling stride continues over frame boundaries;
            // alpha is masked off the kept colors.
            if (n++ % step == 0 && (p ushr 24) >= 128) out.add(p and 0xFFFFFF)
        }
        return out.toIntArray()
    }

    /** Палитра медиан-катом: режем самый «широкий» по разбросу RGB бокс пополам. */
    private fun medianCut(pixels: IntArray, maxColors: Int): IntArray {
        // When no opaque pixel was sampled, the palette is a single black entry.
        if (pixels.isEmpty()) return intArrayOf(0)
        val boxes = mutableListOf(pixels)
        // Splitting stops at maxColors boxes or when no box has any spread left.
        while (boxes.size < maxColors) {
            var bestBox = -1; var bestRange = 0; var bestCh = 0
            for ((bi, box) in boxes.withIndex()) {
                if (box.size < 2) continue
                for (ch in intArrayOf(16, 8, 0)) {
                    var min = 255; var max = 0
                    for (p in box) { val v = (p shr ch) and 0xFF; if (v < min) min = v; if (v > max) max = v }
                    // The strict comparison keeps the first box on ties and prefers red, then
                    // green, then blue; boxes whose channels are all equal score 0 and are never
                    // chosen.
                    if (max - min > bestRange) { bestRange = max - min; bestBox = bi; bestCh = ch }
                }
            }
            if (bestBox < 0) break
            // The chosen box is sorted by the widest channel and cut at its middle by count, e.g.
            // 5 pixels split into 2 and 3.
            val box = boxes[bestBox].sortedBy { (it shr bestCh) and 0xFF }.toIntArray()
            val mid = box.size / 2
            boxes[bestBox] = box.copyOfRange(0, mid)
            boxes.add(box.copyOfRange(mid, box.size))
        }
        // Each palette color is the integer mean of its box; boxes are never empty because only
        // boxes of two or more pixels are split.
        return IntArray(boxes.size) { bi ->
            val box = boxes[bi]; var r = 0L; var g = 0L; var b = 0L
            for (p in box) { r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF }
            val n = box.size
            ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
        }
    }

    private fun paletteIndex(p: Int, palette: IntArray, cube: IntArray): Int {
        // Only the top 5 bits of each channel form the key, so colors differing in their low 3
        // bits share whichever index was cached first.
        val key = (((p shr 19) and 31) shl 10) or (((p shr 11) and 31) shl 5) or ((p shr 3) and 31)
        val cached = cube[key]
        if (cached >= 0) return cached
        val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
        var best = 0; var bestD = Int.MAX_VALUE
        for (i in palette.indices) {
            val c = palette[i]
            val dr = r - ((c shr 16) and 0xFF); val dg = g - ((c shr 8) and 0xFF); val db = b - (c and 0xFF)
            // Squared Euclidean RGB distance; on ties the lower palette index is kept.
            val d = dr * dr + dg * dg + db * db
            if (d < bestD) { bestD = d; best = i }
        }
        cube[key] = best
        return best
    }

    /** LZW-сжатие индексов кадра: 256 — код очистки, 257 — конец данных, коды до 12 бит. */
    private fun lzw(data: ByteArray, out: ByteArrayOutputStream) {
        // Keys pack a prefix code and the next byte as (prefix << 8) | k; values are the assigned
        // codes.
        val dict = HashMap<Int, Int>(8192)
        val bits = BitBlocks(out)
        // Stream starts with the clear code at 9 bits, one more than the minimum code size 8.
        bits.put(256, 9)
        var prefix = data[0].toInt() and 0xFF
        var codeSize = 9
        // 256 and 257 are reserved, so new dictionary codes start at 258.
        var next = 258
        for (i in 1 until data.size) {
            val k = data[i].toInt() and 0xFF
            val key = (prefix shl 8) or k
            val code = dict[key]
            if (code != null) {
                prefix = code
            } else {
                bits.put(prefix, codeSize)
                if (next < 4096) {
                    // When next reaches 2^codeSize, e.g. 512 at 9 bits, the width grows to 10
                    // before that code is stored, up to 12 bits.
                    if (next >= (1 shl codeSize) && codeSize < 12) codeSize++
                    dict[key] = next
                    next++
                } else {
                    // Таблица заполнена — код очистки и сброс словаря
                    bits.put(256, codeSize)
                    dict.clear()
                    codeSize = 9
                    next = 258
                }
                prefix = k
            }
        }
        bits.put(prefix, codeSize)
        // The end code gets one extra bit when next has reached 2^codeSize and the width is still
        // below 12.
        bits.put(257, if (next >= (1 shl codeSize) && codeSize < 12) codeSize + 1 else codeSize)
        bits.finish()
    }

    /** Упаковка кодов в биты (младшие первыми) и вывод подблоками до 255 байт. */
    private class BitBlocks(private val out: ByteArrayOutputStream) {
        private var acc = 0
        private var count = 0
        private var used = 0
        private val block = ByteArray(255)

        fun put(code: Int, size: Int) {
            // acc holds count pending bits (fewer than 8 between calls); each new code is placed
            // above them, and codes of up to 12 bits fit in an Int.
            acc = (code shl count) or acc
            count += size
            while (count >= 8) {
                writeByte(acc and 0xFF)
                acc = acc ushr 8
                count -= 8
            }
        }

        fun finish() {
            // The last partial byte is emitted with its high bits zero.
            if (count > 0) writeByte(acc and 0xFF)
            flush()
        }

        private fun writeByte(b: Int) {
            block[used++] = b.toByte()
            // A full 255-byte block is flushed at once, so block never overflows.
            if (used == 255) flush()
        }

        private fun flush() {
            if (used == 0) return
            // Each sub-block is a length byte followed by that many data bytes.
            out.write(used)
            out.write(block, 0, used)
            used = 0
        }
    }

    private const val TRANSPARENT_INDEX = 255
    // Ориентир размера выборки пикселей для медиан-ката.
    private const val SAMPLE_LIMIT = 24_000
}
