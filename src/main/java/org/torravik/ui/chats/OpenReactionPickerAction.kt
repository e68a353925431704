package org.torravik.ui.chats

import androidx.compose.runtime.MutableState

// Shows the reaction picker for this text message.
internal fun OpenReactionPickerAction(
    item: ChatItem,
    reactionPickerFor: MutableState<String?>,
): () -> Unit = { reactionPickerFor.value = (item as ChatItem.Text).serverMessageId }
