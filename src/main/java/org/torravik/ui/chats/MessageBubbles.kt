package org.torravik.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.data.DeliveryMark
import org.torravik.data.ReactionSummary
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosMenu
import org.torravik.ui.components.IosMenuItem
import org.torravik.ui.formatByteCount
import org.torravik.ui.icons.TorravikIcons
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Whether [sender] is this account: its id, or "me", as the view model labels its own rows. */
internal fun isOwn(selfId: String, sender: String): Boolean =
    sender == "me" || (selfId.isNotEmpty() && sender == selfId)

/** "You" on own rows, otherwise the sender's id. */
internal fun senderLabel(selfId: String, sender: String): String =
    if (isOwn(selfId, sender)) "You" else sender

/** The row-side twin of canEditMessage: an own, sent, not forwarded text under 24 hours old. */
internal fun canEdit(selfId: String, item: ChatItem.Text, nowMs: Long = System.currentTimeMillis()): Boolean =
    isOwn(selfId, item.sender) && item.serverMessageId != null && item.forwardedFrom == null &&
        nowMs - item.timeMs < 24 * 60 * 60 * 1000L

/**
 * The long-press menu of a row or a forwarded run: Select (enters selection with [ids]),
 * Forward (only when forwarding is offered) and Edit (only for an [editTarget]).
 */
internal fun messageMenu(
    selectIcon: ImageVector,
    forwardIcon: ImageVector?,
    editIcon: ImageVector,
    selectedIds: SnapshotStateList<UUID>,
    isSelecting: MutableState<Boolean>,
    onForwardMessages: ((List<ChatItem>) -> Unit)?,
    editing: MutableState<ChatItem?>,
    items: List<ChatItem>,
    ids: List<UUID>,
    editTarget: ChatItem.Text? = null,
): List<IosMenuItem> = buildList {
    add(IosMenuItem("Select", selectIcon) {
        ids.filterNot { it in selectedIds }.forEach { selectedIds.add(it) }
        isSelecting.value = true
    })
    if (forwardIcon != null && onForwardMessages != null) {
        add(IosMenuItem("Forward", forwardIcon) { onForwardMessages(items) })
    }
    if (editTarget != null) add(IosMenuItem("Edit", editIcon) { editing.value = editTarget })
}

/** A text message: forwarded line, body, "edited", time and delivery mark, then its reactions. */
@Composable
internal fun MessageBubble(
    uid: String,
    senderLabel: String,
    body: String,
    timeMs: Long,
    isOwn: Boolean,
    forwardedFrom: String?,
    edited: Boolean,
    deliveryMark: DeliveryMark?,
    isSelecting: Boolean,
    selected: Boolean,
    menu: List<IosMenuItem>,
    reactions: List<ReactionSummary>,
    onReact: ((String) -> Unit)?,
    onTap: () -> Unit,
    onToggleSelect: () -> Unit,
) = BubbleFrame(uid, isOwn, isSelecting, selected, menu, onReact, if (isSelecting) onToggleSelect else onTap,
    below = { ReactionChips(reactions, enabled = onReact != null && !isSelecting) { onReact?.invoke(it) } },
) {
    val ink = if (isOwn) Color.White else Color.Unspecified
    if (!isOwn) Text(senderLabel, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = IosColors.gray)
    forwardedFrom?.let { Text("Forwarded from $it", fontSize = 12.sp, color = ink.copy(alpha = .7f)) }
    Text(body, fontSize = 17.sp, color = ink)
    Stamp(timeMs, edited, if (isOwn) deliveryMark else null, ink)
}

/** A run of forwarded messages as one card, under the run's header. */
@Composable
internal fun ForwardedBatchCard(
    items: List<ChatItem.Text>,
    fromMe: Boolean,
    senderName: String,
    isSelecting: Boolean,
    runSelected: Boolean,
    forwardMenu: List<IosMenuItem>,
    onToggleRun: () -> Unit,
) = BubbleFrame(items.first().uid, fromMe, isSelecting, runSelected, forwardMenu, null, if (isSelecting) onToggleRun else ({})) {
    val ink = if (fromMe) Color.White else Color.Unspecified
    if (!fromMe) Text(senderName, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = IosColors.gray)
    Text(forwardBatchHeader(items), fontSize = 12.sp, color = ink.copy(alpha = .7f))
    items.forEach { Text(it.body, fontSize = 17.sp, color = ink) }
    Stamp(items.last().timeMs, false, null, ink)
}

/** A file: name, size or transfer progress, and Download, Cancel or Open as its state allows. */
@Composable
internal fun FileBubble(
    item: ChatItem.FileNotif,
    isOwn: Boolean,
    senderLabel: String,
    progress: FileProgressData?,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onOpen: () -> Unit,
    isSelecting: Boolean,
    selected: Boolean,
    menu: List<IosMenuItem>,
    onToggleSelect: () -> Unit,
) = BubbleFrame(item.uid, isOwn, isSelecting, selected, menu, null, if (isSelecting) onToggleSelect else ({})) {
    val ink = if (isOwn) Color.White else Color.Unspecified
    if (!isOwn) Text(senderLabel, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = IosColors.gray)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(TorravikIcons.AttachFile, contentDescription = null, tint = ink.takeOrElse { IosColors.blue }, modifier = Modifier.size(22.dp))
        Column(Modifier.weight(1f, fill = false)) {
            Text(item.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ink, maxLines = 2)
            Text(
                progress?.let { "${it.getDoneTotalStr()} · ${it.getProgressPercent()}" } ?: formatByteCount(item.size),
                fontSize = 12.sp, color = ink.copy(alpha = .7f),
            )
        }
    }
    val transferring = item.state == FileState.Downloading || item.state == FileState.Uploading
    if (transferring && progress != null) {
        LinearProgressIndicator(progress = { progress.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
    }
    val button: (@Composable RowScope.() -> Unit)?
    val action: () -> Unit
    when {
        transferring -> { button = ChatScreenSingletons.cancelButtonLambda; action = onCancel }
        item.state == FileState.Done || (item.state == FileState.Uploaded && item.path != null) -> {
            button = ChatScreenSingletons.openButtonLambda; action = onOpen
        }
        item.state == FileState.Idle && !isOwn -> { button = ChatScreenSingletons.downloadButtonLambda; action = onDownload }
        else -> { button = null; action = {} }
    }
    if (button != null && !isSelecting) TextButton(onClick = action, content = button)
    if (item.state == FileState.Expired) Text("Expired", fontSize = 12.sp, color = IosColors.red)
    Stamp(item.timeMs, false, if (isOwn) item.deliveryMark else null, ink)
}

/** Time, "edited" and, on own rows, the delivery mark. */
@Composable
private fun Stamp(timeMs: Long, edited: Boolean, mark: DeliveryMark?, ink: Color) {
    val parts = listOfNotNull(
        "edited".takeIf { edited },
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMs)),
        when (mark) {
            DeliveryMark.PENDING -> "…"
            DeliveryMark.SENT -> "✓"
            DeliveryMark.DELIVERED, DeliveryMark.READ -> "✓✓"
            null -> null
        },
    )
    Text(parts.joinToString(" "), fontSize = 11.sp,
        color = if (mark == DeliveryMark.READ) Color(0xFFB8F0FF) else ink.copy(alpha = .6f))
}

/**
 * One chat row: the bubble on the sender's side, a check circle in selection mode, taps and long
 * presses through [MessageRowTapHandler], and the long-press [menu] (with the quick reactions on
 * top when the row takes reactions).
 */
@Composable
private fun BubbleFrame(
    key: String,
    isOwn: Boolean,
    isSelecting: Boolean,
    selected: Boolean,
    menu: List<IosMenuItem>,
    onReact: ((String) -> Unit)?,
    onTap: () -> Unit,
    below: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val context = LocalContext.current
    val menuOpen = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).testTag("chat.row.$key"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSelecting) {
            Icon(
                if (selected) TorravikIcons.CheckCircle else TorravikIcons.RadioButtonUnchecked,
                contentDescription = if (selected) "Selected" else "Not selected",
                tint = if (selected) IosColors.blue else IosColors.gray,
                modifier = Modifier.padding(end = 8.dp).size(22.dp),
            )
        }
        Column(Modifier.weight(1f), horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start) {
            Box {
                Column(
                    Modifier.widthIn(max = 300.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (isOwn) IosColors.blue else IosColors.gray.copy(alpha = .18f))
                        .pointerInput(isSelecting, menu, onReact, onTap) {
                            with(MessageRowTapHandler(onReact, isSelecting, context, menu, menuOpen, onTap)) { invoke() }
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    content = content,
                )
                if (menuOpen.value) {
                    IosMenu(
                        items = menu,
                        onDismiss = { menuOpen.value = false },
                        header = onReact?.let { react ->
                            { separator: Color ->
                                ReactionRows(
                                    onPick = { react(it); menuOpen.value = false },
                                    onMore = { menuOpen.value = false; onTap() },
                                    separator = separator,
                                )
                            }
                        },
                    )
                }
            }
            below()
        }
    }
}
