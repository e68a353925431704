package org.torravik.ui.components

/**
 * 模拟 SwiftUI 的 buttonStyle 系统。
 *
 * SwiftUI 中按钮样式是第一公民（.plain / .bordered / .borderedProminent 等）。
 * 此处用 enum 在 Compose 侧实现等价语义。
 */
enum class IosButtonStyle {
    /** 实心填充 */
    Prominent,

    /** 描边 */
    Bordered,
}
