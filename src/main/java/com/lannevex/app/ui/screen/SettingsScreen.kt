/*
 * Builds the settings screen as one scrolling column tied to SettingsViewModel. Each field, switch
 * and dropdown reads its value from the collected state and reports edits through a vm callback.
 * Flags that only matter to the UI, such as secret visibility, open dialogs and dropdown
 * expansion, are kept in local remembered state. Logout and turning off WLAN-only downloads each
 * go through a confirmation dialog before the view model is called. The private helpers below keep
 * headers, text fields, status rows and field colors looking the same across sections.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannevex.app.R
import com.lannevex.app.ui.theme.NS_THEMES
import com.lannevex.app.ui.theme.NsAccent
import com.lannevex.app.ui.theme.NsBackground
import com.lannevex.app.ui.theme.NsBorder
import com.lannevex.app.ui.theme.NsOnSurface
import com.lannevex.app.ui.theme.NsOnSurface2
import com.lannevex.app.ui.theme.NsSurface
import com.lannevex.app.ui.theme.NsSurface2
import com.lannevex.app.ui.theme.Outfit
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsOnSurface3
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ConnStatus
import com.lannevex.app.viewmodel.SettingsViewModel

/**
 * Each pair is a stored mode key and the German label shown for it. The key is sent to
 * vm.onScrobbleMode and compared with state.scrobbleMode, so a key renamed here must also match
 * what the view model stores. List order is the order of the menu items.
 */
private val SCROBBLE_OPTIONS = listOf(
    "15s"        to "15 Sekunden",
    "30s"        to "30 Sekunden",
    "third"      to "1/3 der Song-Länge",
    "two_thirds" to "2/3 der Song-Länge",
    "end"        to "Song-Ende",
)

/**
 * The opt-in is required because ExposedDropdownMenuBox, used for the scrobble picker, is
 * experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onOpenStats: () -> Unit = {},
    onOpenCompare: () -> Unit = {}
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model and its state outlive recompositions. collectAsStateWithLifecycle collects only while
    // the lifecycle is at least STARTED.
    val vm: SettingsViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // These flags use plain remember, not rememberSaveable, so a revealed password, an open dialog
    // or an open menu resets if the activity is recreated.
    var showPassword         by remember { mutableStateOf(false) }
    var showAbsKey           by remember { mutableStateOf(false) }
    var showLogoutDialog     by remember { mutableStateOf(false) }
    var scrobbleExpanded     by remember { mutableStateOf(false) }

    // The confirm button calls vm.logout before it closes the dialog. Dismissing or pressing
    // Abbrechen only clears the flag and changes nothing in the view model.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton    = {
                TextButton(onClick = { vm.logout(); showLogoutDialog = false }) {
                    Text("Abmelden")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Abbrechen") }
            },
            title = { Text("Abmelden?") },
            text  = { Text("Alle lokalen Zugangsdaten werden entfernt.") },
            containerColor = NsSurface
        )
    }

    // spacedBy(12.dp) puts a gap between every direct child, and the explicit Spacers add to that
    // gap. A 4.dp Spacer gives 12 + 4 + 12 = 28.dp between its two neighbours.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Einstellungen", color = NsOnSurface, fontSize = 24.sp,
            fontWeight = FontWeight.Bold, fontFamily = Outfit)

        // ── Statistiken-Button ────────────────────────────────────────────
        OutlinedButton(
            onClick  = onOpenStats,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Statistiken") }
        // Like the Statistiken button, this one only forwards to the callback passed in by the
        // caller, which defaults to doing nothing.
        OutlinedButton(
            onClick  = onOpenCompare,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Vergleichen") }

        Spacer(Modifier.height(4.dp))

        // ── Speichern ────────────────────────────────────────────────────────
        SaveButton(vm, state.isSaving, state.savedOk, state.error)

        // ── Theme ────────────────────────────────────────────────────────────
        SectionHeader("🎨 Theme")
        // A tap does two things with the same id: it records the choice with vm.onTheme and
        // applies it at once with applyNsTheme. The highlight is driven by state.theme, so it
        // moves only after the view model state changes.
        ThemePicker(
            currentThemeId = state.theme,
            onSelect = { id ->
                vm.onTheme(id)
                com.lannevex.app.ui.theme.applyNsTheme(id)
            }
        )

        Spacer(Modifier.height(4.dp))

        // ── Bibliothek ───────────────────────────────────────────────────────
        SectionHeader("📊 Bibliothek")
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Abspielhäufigkeit anzeigen", color = NsOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = Outfit)
                Text("Zeigt Wiedergabezähler in Song-Reihen an", color = NsOnSurface2, fontSize = 12.sp, fontFamily = Outfit)
            }
            // The function reference passes the Boolean from the Switch straight to the view
            // model. The switch shows whatever state.showPlayCount holds after that.
            Switch(checked = state.showPlayCount, onCheckedChange = vm::onShowPlayCount,
                colors = SwitchDefaults.colors(checkedThumbColor = NsBackground, checkedTrackColor = NsAccent, uncheckedThumbColor = NsOnSurface2))
        }

        // ── Wiedergabe ───────────────────────────────────────────────────────
        SectionHeader("▶ Wiedergabe")
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Wischen wechselt den Titel", color = NsOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = Outfit)
                // The subtitle follows the current value, so it always describes the swipe
                // behaviour that is active now, not the one the switch would turn on.
                Text(
                    if (state.wischenWechseltTitel)
                        "Im Now-Playing: seitwärts wischen springt zum nächsten oder vorherigen Titel"
                    else
                        "Im Now-Playing: seitwärts wischen blättert zwischen Player, Warteschlange und Text",
                    color = NsOnSurface2, fontSize = 12.sp, fontFamily = Outfit
                )
            }
            Switch(checked = state.wischenWechseltTitel, onCheckedChange = vm::onWischenWechseltTitel,
                colors = SwitchDefaults.colors(checkedThumbColor = NsBackground, checkedTrackColor = NsAccent, uncheckedThumbColor = NsOnSurface2))
        }

        // ── Offline-Downloads ───────────────────────────────────────────────
        SectionHeader("📥 Offline-Downloads")
        // Deaktivieren erst nach Rueckfrage.
        var wlanWarnung by remember { mutableStateOf(false) }
        // The remembered wlanWarnung flag lives inside the column lambda and controls the
        // confirmation dialog below.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Nur über WLAN herunterladen", color = NsOnSurface,
                    fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = Outfit)
                Text("Pausiert unterwegs und macht im WLAN von selbst weiter",
                    color = NsOnSurface2, fontSize = 12.sp, fontFamily = Outfit)
            }
            // Turning the switch on reaches the view model at once. Turning it off only opens the
            // dialog. Because checked is read from state, the switch stays on until the user
            // confirms.
            Switch(checked = state.downloadWifiOnly,
                onCheckedChange = { an -> if (an) vm.onDownloadWifiOnly(true) else wlanWarnung = true },
                colors = SwitchDefaults.colors(checkedThumbColor = NsBackground, checkedTrackColor = NsAccent, uncheckedThumbColor = NsOnSurface2))
        }
        // Only the confirm button sends false to the view model. Dismissing the dialog or pressing
        // Abbrechen just hides it, and WLAN-only stays on.
        if (wlanWarnung) {
            AlertDialog(
                onDismissRequest = { wlanWarnung = false },
                confirmButton = {
                    TextButton(onClick = { vm.onDownloadWifiOnly(false); wlanWarnung = false }) {
                        Text("Trotzdem deaktivieren")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { wlanWarnung = false }) { Text("Abbrechen") }
                },
                title = { Text("Mobile Daten verwenden?") },
                text  = { Text("Downloads können dann mobile Daten verbrauchen.") }
            )
        }

        Spacer(Modifier.height(4.dp))

        // ── Scrobble ─────────────────────────────────────────────────────────
        ExposedDropdownMenuBox(expanded = scrobbleExpanded, onExpandedChange = { scrobbleExpanded = it }) {
            // The label is looked up by key. If the stored mode matches no option, the field shows
            // "30 Sekunden" but does not write that mode back. For example, a stored "45s"
            // displays as 30 seconds while the view model still holds "45s".
            val current = SCROBBLE_OPTIONS.firstOrNull { it.first == state.scrobbleMode }?.second ?: "30 Sekunden"
            // The field is read-only with an empty onValueChange. menuAnchor with
            // PrimaryNotEditable makes it the anchor, so tapping it toggles the menu through
            // onExpandedChange.
            OutlinedTextField(
                value = current, onValueChange = {}, readOnly = true,
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                label = { Text("Scrobble-Zeitpunkt") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = scrobbleExpanded) },
                colors = fieldColors()
            )
            // ExposedDropdownMenu comes from the ExposedDropdownMenuBox scope, so it needs no
            // import of its own. Dismissing the menu only collapses it and leaves the mode
            // unchanged.
            ExposedDropdownMenu(expanded = scrobbleExpanded, onDismissRequest = { scrobbleExpanded = false },
                containerColor = NsSurface2) {
                // Choosing an item sends its key, not its label, to the view model and then closes
                // the menu.
                SCROBBLE_OPTIONS.forEach { (mode, label) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        vm.onScrobbleMode(mode); scrobbleExpanded = false
                    })
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        // ── Audiobookshelf ───────────────────────────────────────────────
        SectionHeader("📚 Audiobookshelf")
        // KeyboardType.Uri only changes which soft keyboard appears. It does not check the URL.
        // Every edit goes straight to vm.onAbsUrl.
        NsTextField(state.absUrl, vm::onAbsUrl,
            label = "Server URL", placeholder = "https://audiobooks.beispiel.de",
            keyboardType = KeyboardType.Uri)
        // The key is masked unless showAbsKey is set. The trailing text button flips that flag,
        // and it is separate from the Navidrome password toggle.
        NsTextField(state.absApiKey, vm::onAbsApiKey,
            label = "API Key",
            hint = "Einstellungen → Profil → API Token in Audiobookshelf",
            keyboardType = KeyboardType.Password,
            visualTransformation = if (showAbsKey) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { IconButton(onClick = { showAbsKey = !showAbsKey }) {
                Text(if (showAbsKey) "Verbergen" else "Anzeigen")
            }})
        // The status row shows state.absStatus and starts vm.testAbs. The row only shows the
        // result, which the view model sets.
        ConnStatusRow(state.absStatus, "Nicht konfiguriert", vm::testAbs)

        Spacer(Modifier.height(4.dp))

        // This row is built the same way as the other switch rows: a weighted text column, then a
        // Switch that reports straight to the view model.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Kapitel-Fortschrittsanzeige", color = NsOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = Outfit)
                Text("Fortschrittsbalken zeigt aktuelles Kapitel statt Gesamtlänge", color = NsOnSurface2, fontSize = 12.sp, fontFamily = Outfit)
            }
            Switch(checked = state.absChapterTrackMode, onCheckedChange = vm::onAbsChapterTrackMode,
                colors = SwitchDefaults.colors(checkedThumbColor = NsBackground, checkedTrackColor = NsAccent, uncheckedThumbColor = NsOnSurface2))
        }

        Spacer(Modifier.height(4.dp))

        // ── Discover ───────────────────────────────────────────────────────
        SectionHeader("🔑 Discover APIs")
        // The only thing this field adds to the text is the hint about where such a key is
        // obtained. It has no status row or test button.
        NsTextField(state.lastFmKey, vm::onLastFmKey,
            label = "Last.fm API Key",
            hint = "Kostenlos unter last.fm/api/account/create")
        // The backend URL is followed by its own status row, so each server can be tested on its
        // own.
        NsTextField(state.backendUrl, vm::onBackendUrl,
            label = "LanneVex Backend URL",
            hint = "Für Download-to-Server via yt-dlp",
            keyboardType = KeyboardType.Uri)
        // Both test buttons in this section call different view model methods but read separate
        // status fields, so one test never changes the other row.
        ConnStatusRow(state.backendStatus, "Nicht konfiguriert", vm::testBackend)
        // The hint names the port the scrobble service is expected to listen on. The field itself
        // does not add or check a port.
        NsTextField(state.scrobbleUrl, vm::onScrobbleUrl,
            label = "LanneVex Scrobble URL",
            hint = "Play-Log für Statistiken (Port 3710)",
            keyboardType = KeyboardType.Uri)
        ConnStatusRow(state.scrobbleStatus, "Nicht konfiguriert", vm::testScrobble)

        Spacer(Modifier.height(4.dp))

        // ── Verbindung ───────────────────────────────────────────────────────
        SectionHeader("🌐 Navidrome Server")
        // Unlike the two sections above, the Navidrome section has no status row or test button
        // here.
        NsTextField(state.serverUrl, vm::onServerUrl,
            label = "Server URL", placeholder = "https://musik.beispiel.de",
            keyboardType = KeyboardType.Uri)
        NsTextField(state.username, vm::onUsername, label = "Benutzername")

        // The hint tells users to leave the field as it is if they do not want a reset. What an
        // unchanged or empty value means when saved is decided by the view model. The visibility
        // toggle works like the API key toggle, through showPassword.
        NsTextField(state.password, vm::onPassword,
            label = "Passwort",
            hint = "(unverändert lassen wenn kein Reset gewünscht)",
            keyboardType = KeyboardType.Password,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { IconButton(onClick = { showPassword = !showPassword }) {
                Text(if (showPassword) "Verbergen" else "Anzeigen")
            }})

        Spacer(Modifier.height(8.dp))

        // ── Abmelden ─────────────────────────────────────────────────────────
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = NsBorder)
        // The error-colored border marks this as the destructive action. Clicking it only sets
        // showLogoutDialog, and the actual logout happens in the dialog at the top.
        OutlinedButton(
            onClick = { showLogoutDialog = true },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            border = ButtonDefaults.outlinedButtonBorder.copy(
                brush = SolidColor(MaterialTheme.colorScheme.error))
        ) { Text("Abmelden") }

        // The extra bottom space, on top of the column's vertical padding, keeps the logout button
        // from sitting against the bottom edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The error line, the success line and the button are stacked in that order, and all three are
 * driven by view model state. If both error and savedOk are set, both lines show. The button is
 * disabled while isSaving and shows a spinner in place of its label.
 */
@Composable
private fun SaveButton(vm: SettingsViewModel, isSaving: Boolean, savedOk: Boolean, error: String?) {
    Column(
        verticalArrangement   = Arrangement.spacedBy(6.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        // Fehlerzeile direkt über dem Button
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, fontFamily = outfit)
        }
        // Gespeichert-Bestätigung
        if (savedOk) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Check, contentDescription = null,
                     modifier = Modifier.size(16.dp), tint = nsAccent)
                Spacer(Modifier.width(6.dp))
                Text("Gespeichert", color = nsAccent, fontSize = 13.sp, fontFamily = outfit)
            }
        }
        // vm::save is the only place on this screen where save is called. The enabled flag stops
        // repeated taps until isSaving clears.
        Button(
            onClick  = vm::save,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled  = !isSaving,
            colors   = ButtonDefaults.buttonColors(containerColor = nsAccent, contentColor = nsBackground)
        ) {
            if (isSaving) CircularProgressIndicator(modifier = Modifier.size(20.dp),
                                                      color = nsBackground, strokeWidth = 2.dp)
            else Text("Speichern", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
        }
    }
}

/** Farb-Dot (grün/rot) bzw. Spinner + Text + „Test"-Button für einen Verbindungs-Check */
@Composable
private fun ConnStatusRow(status: ConnStatus, label: String, onTest: () -> Unit) {
    // The status indicator takes a fixed 10.dp slot in every state, with a Spacer when Idle, so
    // the text and button do not shift when the status changes.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when covers all four ConnStatus cases with no else branch. A new subtype would need
        // a branch here and in the text mapping below.
        when (status) {
            ConnStatus.Idle -> Spacer(Modifier.size(10.dp))
            ConnStatus.Checking -> CircularProgressIndicator(
                modifier = Modifier.size(10.dp),
                strokeWidth = 1.5.dp,
                color = nsAccent,
            )
            is ConnStatus.Ok -> Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF4CAF50)),
            )
            is ConnStatus.Err -> Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE53935)),
            )
        }
        Spacer(Modifier.width(8.dp))
        // Idle shows the caller's label, for example "Nicht konfiguriert". Ok and Err show the
        // message carried by the status itself.
        val text = when (status) {
            ConnStatus.Idle -> label
            ConnStatus.Checking -> "Verbinde…"
            is ConnStatus.Ok -> status.text
            is ConnStatus.Err -> status.text
        }
        // The text takes the remaining width with weight(1f), which pushes the test button to the
        // right edge. Ok and Err reuse the colors of their dots, and other states use
        // nsOnSurface2.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = when (status) {
                is ConnStatus.Ok -> Color(0xFF4CAF50)
                is ConnStatus.Err -> Color(0xFFE53935)
                else -> nsOnSurface2
            },
            fontSize = 12.sp,
            fontFamily = outfit,
        )
        // The button is shown and clickable in every state, Checking included. Its label comes
        // from a string resource, unlike the hard-coded German texts elsewhere.
        TextButton(onClick = onTest, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
            Text(stringResource(R.string.settings_btn_test_connection))
        }
    }
}

/** Abschnitts-Titel im Settings-Screen */
@Composable
private fun SectionHeader(title: String) {
    // The header emits its text, divider and spacer directly into the caller's Column. The
    // caller's spacedBy(12.dp) therefore also applies between these three parts.
    Text(
        title,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = nsOnSurface2,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = outfit,
        letterSpacing = 0.5.sp,
    )
    HorizontalDivider(color = nsBorder)
    Spacer(Modifier.height(4.dp))
}

// ── Outlined Text Field ───────────────────────────────────────────────────────

@Composable
private fun NsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    hint: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // This wraps OutlinedTextField so every field on the screen shares the font, colors,
    // single-line mode and an optional hint shown below it.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A blank placeholder is passed as null, so no placeholder is composed. keyboardType only
        // picks the soft keyboard layout. Input is not filtered.
        OutlinedTextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label, fontFamily = Outfit) },
            placeholder = if (placeholder.isNotBlank()) ({ Text(placeholder, color = nsOnSurface2) }) else null,
            trailingIcon = trailingIcon,
            visualTransformation = visualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            colors = fieldColors(),
        )
        // The hint is drawn only when it is not blank, slightly indented to line up with the
        // field's text.
        if (hint.isNotBlank()) {
            Text(
                hint, color = nsOnSurface2, fontSize = 11.sp, fontFamily = Outfit,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        }
    }
}

// Lists every available theme; the selected one is highlighted and marked with a check.
@Composable
private fun ThemePicker(currentThemeId: String, onSelect: (String) -> Unit) {
    // Selection is a plain id comparison. If currentThemeId matches no entry, no row is
    // highlighted. Tapping the row that is already selected still calls onSelect.
    Column(
        modifier              = Modifier,
        verticalArrangement   = Arrangement.spacedBy(8.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        NS_THEMES.forEach { theme ->
            val selected = theme.id == currentThemeId
            // The selected row previews its theme using that theme's own surface, accent and
            // onSurface colors. Other rows use the current app colors. clip comes before
            // background so the fill is rounded, and clickable comes before padding so the padding
            // area also responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .background(
                        if (selected) theme.surface else nsSurface
                    )
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) theme.accent else nsBorder,
                        RoundedCornerShape(9.dp)
                    )
                    .clickable { onSelect(theme.id) }
                    .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Colour swatch circle
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(theme.accent)
                )
                // The swatch always shows the theme's accent color, whether the row is selected or
                // not, so themes can be compared before choosing.
                Spacer(Modifier.width(12.dp))
                // The name takes the remaining width, which keeps the check icon at the right
                // edge. Selected rows use the theme's onSurface color and semi-bold weight.
                Text(theme.name,
                    color      = if (selected) theme.onSurface else nsOnSurface2,
                    fontSize   = 14.sp, fontFamily = outfit,
                    modifier   = Modifier.weight(1f),
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                // Only the selected row gets the check icon, tinted with that theme's accent.
                if (selected) {
                    Icon(Icons.Default.Check, null,
                        tint     = theme.accent,
                        modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

@Composable private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor      = nsAccent,
    unfocusedBorderColor    = nsOnSurface3,
    focusedLabelColor       = nsAccent,
    unfocusedLabelColor     = nsOnSurface2,
    focusedTextColor        = nsOnSurface,
    unfocusedTextColor      = nsOnSurface,
    cursorColor             = nsAccent
)
