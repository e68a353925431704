package org.torravik.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * IosMenuItem — 模拟 SwiftUI MenuItem。
 *
 * SwiftUI 的 `.contextMenu { ... }` / `Menu { ... }` 里放的是 Button / Label。
 * 此处用数据结构承载菜单项，实际渲染由调用方完成。
 *
 * 用法（只是辅助类型，调用方自己用 Compose 的 [androidx.compose.material3.DropdownMenu]）：
 *
 * ```kotlin
 * var expanded by remember { mutableStateOf(false) }
 * IconButton(onClick = { expanded = true }) {
 *     Icon(Icons.Filled.MoreHoriz, contentDescription = "更多")
 * }
 * DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
 *     listOf(
 *         IosMenuItem("添加封面", Icons.Filled.Add) { /* ... */ },
 *         IosMenuItem("删除账户", Icons.Filled.Delete, destructive = true) { /* ... */ },
 *     ).forEach { item ->
 *         DropdownMenuItem(
 *             text = { Text(item.title) },
 *             onClick = { expanded = false; item.onClick() },
 *         )
 *     }
 * }
 * ```
 */
class IosMenuItem(
    val title: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
