package org.torravik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.torravik.ui.IosColors

/**
 * 模拟 UIAlertController 样式 - 用于展示警告、成功等系统级弹窗。
 *
 * 原版 iOS 的 Alert 宽度约 270dp，此处保持一致。
 * 圆角 14dp、浅灰背景（深色模式下为深灰）。
 * 按钮使用主题主色，位于底部。
 *
 * 布局：
 * - 标题（17sp 半粗体）
 * - 消息（13sp）
 * - 分隔线
 * - 按钮（主色文字，点击后 dismiss）
 *
 * 使用示例：
 * ```kotlin
 * IosAlert(
 *     title = "成功",
 *     message = "保存成功",
 *     buttonText = "确定",
 *     onDismiss = { showAlert = false }
 * )
 * ```
 *
 * @param title 弹窗标题（半粗体）
 * @param message 弹窗描述（小字）
 * @param buttonText 底部按钮文字，默认"OK"
 * @param onDismiss 点击按钮或请求关闭弹窗时回调
 * @param confirmText when set, the alert asks: Cancel beside this destructive action
 * @param onConfirm runs on the destructive action, before [onDismiss]
 */
@Composable
fun IosAlert(
    title: String,
    message: String,
    buttonText: String = "OK",
    onDismiss: () -> Unit,
    confirmText: String? = null,
    onConfirm: () -> Unit = {},
) {
    // The dark check reads the system setting, not the app theme. So the background follows the
    // system while the text colours follow MaterialTheme.
    val isDark = isSystemInDarkTheme()

    // Dialog calls onDismiss on back press or an outside tap, the same as the button. The caller
    // must clear its own show flag in onDismiss, or the alert stays on screen.
    Dialog(onDismissRequest = onDismiss) {
        // The width is fixed, so a long title or message wraps instead of widening the alert. Only
        // the height grows with content.
        Column(
            modifier = Modifier
                .width(270.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (isDark) Color(0xFF2C2C2E) else Color(0xFFF2F2F2)
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 标题
            Text(
                text = title,
                modifier = Modifier.padding(start = 16.dp, top = 19.dp, end = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )

            // 消息
            Text(
                text = message,
                modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 19.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )

            // This divider has no padding, so it spans the full alert width.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outline,
            )

            // 按钮
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    // The tap target is the whole 44dp-high button box around this text, not the
                    // text alone.
                    Text(
                        text = if (confirmText != null) "Cancel" else buttonText,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // With a confirm action the alert asks: Cancel beside the destructive action, which
                // runs and then dismisses.
                if (confirmText != null) {
                    VerticalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clickable { onConfirm(); onDismiss() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = confirmText, color = IosColors.red, fontSize = 17.sp)
                    }
                }
            }
        }
    }
}
