package org.torravik.profile

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.icu.text.BreakIterator

/**
 * 档案写入前的输入清洗与校验。
 */
object ProfileInput {
    // ── 数值上限 ──
    const val NAME_MAX = 64
    const val WORK_MAX = 100
    const val NOTES_MAX = 2000
    const val PHONE_MAX = 32
    const val PHONES_MAX = 10
    const val PHONE_MIN_DIGITS = 3

    // ── 头像重编码规格 ──
    const val AVATAR_PIXEL = 512
    const val GIF_PIXEL = 256
    const val GIF_FRAMES = 60

    /**
     * 按 code point 过滤单段文本：
     * - 丢弃控制字符（Cc）、格式字符（Cf）以及行 / 段分隔符（Zl / Zp）；
     * - [multiline] = true 时保留 `\n`；
     * - 最多保留 [max] 个 code point。
     */
    fun clean(text: String, max: Int, multiline: Boolean = false): String {
        val sb = StringBuilder()
        var i = 0
        var count = 0
        while (i < text.length && count < max) {
            val c = text.codePointAt(i)
            i += Character.charCount(c)
            val keep = when (Character.getType(c).toByte()) {
                // getType returns Int but the category constants are Byte. Only '\n' survives, and
                // only when multiline; tab and '\r' are always dropped.
                Character.CONTROL -> multiline && c == '\n'.code
                Character.FORMAT, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> false
                else -> true
            }
            if (keep) {
                sb.appendCodePoint(c)
                count++
            }
        }
        return sb.toString()
    }

    /**
     * 仅保留数字与拨号符，长度上限 [PHONE_MAX]。
     *
     * 字符集：`0-9 外加 + - ( ) . 空格`。其它字符一律丢。
     */
    fun cleanPhone(text: String): String {
        val sb = StringBuilder()
        for (i in text.indices) {
            val ch = text[i]
            // isDigit also accepts non-ASCII digits; the code < 128 check limits digits to 0-9.
            if (ch.code < 128 && (ch.isDigit() || ch in " +-().")) {
                sb.append(ch)
            }
        }
        // ASCII only，take 简单按 char 即可
        return sb.toString().take(PHONE_MAX)
    }

    /**
     * 校验 [text] 是单个 emoji：
     * - 非空，UTF-8 不超过 32 字节；
     * - 只有 1 个字素簇；
     * - 每个 code point 都是 Emoji、ZWJ / U+FE0F / U+20E3，或标签区码点 U+E0020..E007F；
     * - 至少含 1 个 Emoji_Presentation code point 或 U+FE0F。
     *
     * 合法返回 [text]；不合法返回 `null`。
     */
    fun singleEmoji(text: String): String? {
        if (text.isEmpty()) return null
        if (text.toByteArray(Charsets.UTF_8).size > 32) return null
        // 1) 整串是单个字素簇
        val iter = BreakIterator.getCharacterInstance()
        iter.setText(text)
        iter.first()
        // next() 返回下一个边界，如果 first() 之后 next() == text.length 说明只有 1 簇
        if (iter.next() != text.length) return null
        // 2) 所有码点都属于 emoji 序列
        val componentSet = setOf(0x200D, 0xFE0F, 0x20E3)
        val codePoints = text.codePoints().toArray()
        val allEmoji = codePoints.all { cp ->
            UCharacter.hasBinaryProperty(cp, UProperty.EMOJI) ||
                componentSet.contains(cp) ||
                cp in 0xE0020 until 0xE0080
        }
        // 3) 以 emoji 样式呈现
        val hasPresentation = codePoints.any { cp ->
            UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION) || cp == 0xFE0F
        }
        if (!allEmoji || !hasPresentation) return null
        return text
    }
}
