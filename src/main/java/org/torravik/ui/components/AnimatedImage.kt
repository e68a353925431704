/*
 * Decodes image bytes on a background thread and shows the result in a classic ImageView hosted in
 * Compose. Only an AnimatedImageDrawable is started, and its animation is stopped when the
 * drawable is replaced or the view is released.
 */
package org.torravik.ui.components

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer

/** 动图渲染：后台解码，解码失败时不显示 */
@Composable
fun AnimatedImage(data: ByteArray, modifier: Modifier = Modifier) {
    // Decoding restarts whenever data changes. The value stays null until decoding finishes, and
    // stays null if decoding throws, so the view stays empty.
    val drawable by produceState<Drawable?>(null, data) {
        value = withContext(Dispatchers.Default) {
            runCatching {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)))
            }.getOrNull()
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        update = { view ->
            if (view.drawable !== drawable) {
                (view.drawable as? AnimatedImageDrawable)?.stop()
                // The identity check keeps recompositions from re-setting and restarting the same
                // drawable. The old animation stops before the swap.
                view.setImageDrawable(drawable)
                (drawable as? AnimatedImageDrawable)?.start()
            }
        },
        onRelease = { (it.drawable as? AnimatedImageDrawable)?.stop() },
    )
}
