package org.torravik.ui.chats

// Sends a reaction with the picked emoji for this message.
internal fun ReactAction(
    onReact: (String, String) -> Unit,
    wireId: String,
): (String) -> Unit {
    // wireId is fixed here, and the picker supplies only the emoji.
    return { emoji -> onReact(wireId, emoji) }
}
