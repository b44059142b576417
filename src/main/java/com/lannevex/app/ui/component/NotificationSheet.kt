/*
 * Shows the notifications held by NotificationStore in a modal bottom sheet that opens at full
 * height. NotificationSheet collects the store's items as Compose state, so any change in the
 * store recomposes both the header buttons and the list. The header actions call the store
 * directly to mark everything read or clear it. A tap on a row is handed to the caller through
 * onClick, and closing the sheet is left to onDismiss. NotificationRow draws one entry, picking
 * its status icon from the status string and dimming entries that are already read.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevex.app.data.AppNotification
import com.lannevex.app.data.NotificationStore
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsError
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.outfit

/** Benachrichtigungen der Import-/Download-Aufträge aus [NotificationStore], neueste zuerst. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSheet(onDismiss: () -> Unit, onClick: (AppNotification) -> Unit) {
    // Because this is collected state, marking entries read or clearing them in the store shows up
    // here at once, without reopening the sheet.
    val items by NotificationStore.items.collectAsState()
    // skipPartiallyExpanded = true skips the half-open stop. onDismissRequest only forwards to
    // onDismiss, so the caller must stop showing the sheet itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = nsSurface,
        dragHandle = { BottomSheetDefaults.DragHandle(color = nsBorder) },
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Benachrichtigungen", color = nsOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                fontFamily = outfit, modifier = Modifier.weight(1f))
            // "Alle gelesen" appears only while at least one entry is unread. On an empty list
            // any() is false, so the button is hidden there as well.
            if (items.any { !it.read }) TextButton(onClick = { NotificationStore.markAllRead() }) {
                Text("Alle gelesen", color = nsAccent, fontFamily = outfit)
            }
            // "Alle löschen" is hidden when there is nothing to clear.
            if (items.isNotEmpty()) TextButton(onClick = { NotificationStore.clear() }) {
                Text("Alle löschen", color = nsAccent, fontFamily = outfit)
            }
        }
        HorizontalDivider(color = nsBorder)
        // The empty-state text is drawn in addition to the LazyColumn below, which then simply has
        // no rows.
        if (items.isEmpty()) {
            Text("Keine Benachrichtigungen", color = nsOnSurface2, fontFamily = outfit,
                modifier = Modifier.padding(20.dp))
        }
        // The height is capped at 480 dp, so a long list scrolls inside the sheet instead of
        // stretching it.
        LazyColumn(Modifier.heightIn(max = 480.dp)) {
            // Rows are keyed by id so each keeps its identity when entries are added, removed or
            // reordered. A tap passes the whole notification to onClick.
            items(items, key = { it.id }) { n -> NotificationRow(n) { onClick(n) } }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Eine Zeile: Status-Symbol, Titel, Künstler und Meldung; gelesene Einträge sind gedämpft. */
@Composable
private fun NotificationRow(n: AppNotification, onClick: () -> Unit) {
    // Read entries are drawn at 60 % alpha and unread ones at full strength.
    val alpha = if (n.read) 0.6f else 1f
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The status is matched as a plain string. "pending" shows a spinner and "error" a red
        // icon. Any other value, including unknown ones, gets the check icon, and only that icon
        // follows the read alpha.
        when (n.status) {
            "pending" -> CircularProgressIndicator(Modifier.size(20.dp), color = nsAccent, strokeWidth = 2.dp)
            "error" -> Icon(Icons.Filled.ErrorOutline, null, Modifier.size(22.dp), tint = nsError)
            else -> Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), tint = nsAccent.copy(alpha = alpha))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(n.title, color = nsOnSurface.copy(alpha = alpha), fontSize = 15.sp, fontFamily = outfit,
                fontWeight = if (n.read) FontWeight.Normal else FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // Artist and message are each kept only when not blank, and a null message is dropped.
            // For example, artist "X" with a blank message shows just "X", and the whole line is
            // omitted when both are empty.
            val sub = listOfNotNull(n.artist.takeIf { it.isNotBlank() }, n.message?.takeIf { it.isNotBlank() })
            if (sub.isNotEmpty()) Text(sub.joinToString(" · "), color = nsOnSurface2.copy(alpha = alpha),
                fontSize = 12.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
