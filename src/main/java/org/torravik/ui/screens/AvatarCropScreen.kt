/*
 * Shows a full-screen dialog where a bitmap is panned and pinch-zoomed under a fixed round
 * viewport, then either cancelled or chosen. Zoom and pan live in remembered float state shared by
 * three readers: the gesture handler writes them through AvatarCrop.clamped, the canvas redraws
 * from them, and the Choose tap passes them with the circle diameter to AvatarCrop.cropRect. The
 * diameter comes from the dialog's constraints, so drawing, clamping and cropping all work from
 * the same value.
 */
package org.torravik.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.min
import kotlin.math.roundToInt
import org.torravik.profile.AvatarCrop

/**
 * Full-screen avatar crop mover: a fixed round viewport over the pannable /
 * zoomable image. `onChoose` receives the three values computed by [AvatarCrop.cropRect]
 * from the current move/scale state.
 */
@Composable
fun AvatarCropScreen(
    bitmap: Bitmap,
    onCancel: () -> Unit,
    onChoose: (Float, Float, Float) -> Unit,
) {
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Keyed on bitmap, so the conversion is redone only when a different bitmap is passed in,
        // not on every recomposition from gesture state changes.
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
        val imgW = bitmap.width.toFloat()
        val imgH = bitmap.height.toFloat()

        // zoom>=1 plus the px offset of the image from the canvas centre.
        var zoom by remember { mutableFloatStateOf(1f) }
        var panX by remember { mutableFloatStateOf(0f) }
        var panY by remember { mutableFloatStateOf(0f) }

        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            val density = LocalDensity.current
            // The circle diameter is the shorter screen side minus a 32dp margin; for example,
            // 1080 px wide at density 2.75 gives 1080 - 88 = 992 px.
            val circle = with(density) { (min(maxWidth.toPx(), maxHeight.toPx()) - 32.dp.toPx()) }

            Canvas(
                Modifier
                    .fillMaxSize()
                    .pointerInput(bitmap, circle) {
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            zoom = (zoom * gestureZoom).coerceIn(1f, 4f)
                            // Zoom is updated first, so the pan is clamped against the new zoom
                            // rather than the previous one.
                            val clamped = AvatarCrop.clamped(panX + pan.x, panY + pan.y, zoom, imgW, imgH, circle)
                            panX = clamped.first
                            panY = clamped.second
                        }
                    },
            ) {
                // The draw scale is the base scale from AvatarCrop.coverScale times the user zoom;
                // cropRect receives the same inputs, so the drawing and the crop stay in step.
                val base = AvatarCrop.coverScale(imgW, imgH, circle)
                val scale = base * zoom
                val drawnW = imgW * scale
                val drawnH = imgH * scale
                // Pan is an offset from the canvas centre; for example, on a 1080 px canvas with a
                // 1984 px drawn width and panX of 0, left = 540 - 992 = -452.
                val left = (size.width / 2f - drawnW / 2f + panX).roundToInt()
                val top = (size.height / 2f - drawnH / 2f + panY).roundToInt()
                drawImage(
                    image = imageBitmap,
                    dstOffset = IntOffset(left, top),
                    dstSize = IntSize(drawnW.roundToInt(), drawnH.roundToInt()),
                )

                // Dim everything outside the circle with an even-odd hole.
                val overlay = Path().apply {
                    // Under the even-odd rule, the oval lies inside the rectangle, so its area is
                    // covered twice and left unfilled, which keeps the circle undimmed.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(Offset.Zero, size))
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // The oval is centred on the canvas like the zero-pan image, with the same
                    // diameter that the clamp and crop calls use.
                    addOval(Rect(Offset(cx - circle / 2f, cy - circle / 2f), Size(circle, circle)))
                }
                drawPath(overlay, Color.Black.copy(alpha = 0.6f))
            }

            // Title and Cancel / Choose bar over the canvas.
            Column(Modifier.fillMaxSize().systemBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Move and Scale", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 12.dp))
                // The weighted empty box takes all the free height, pushing the button row to the
                // bottom edge.
                Box(Modifier.weight(1f))
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Cancel", color = Color.White, fontSize = 17.sp, modifier = Modifier.clickable(onClick = onCancel))
                    Text(
                        "Choose",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            // Reads zoom and pan at tap time, so the crop reflects the last
                            // clamped gesture state.
                            val rect = AvatarCrop.cropRect(imgW, imgH, circle, zoom, panX, panY)
                            onChoose(rect.first, rect.second, rect.third)
                        },
                    )
                }
            }
        }
    }
}
