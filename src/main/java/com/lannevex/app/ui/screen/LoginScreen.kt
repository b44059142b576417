/*
 * Collects server address, user name and password in local state, checks for empty input when the
 * button is pressed, and hands the trimmed values to LoginViewModel.login. Loading and error flags
 * come from the view model's state, and a LaunchedEffect calls onDone once success turns true. A
 * local input error takes precedence over any error reported by the view model.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsError
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.LoginViewModel

/**
 * Server, user and password form. Empty fields are caught here; LoginViewModel pings the server
 * and stores the credentials, after which [onDone] runs.
 */
@Composable
fun LoginScreen(onDone: () -> Unit) {
    val vm: LoginViewModel = viewModel()
    val ui by vm.state.collectAsStateWithLifecycle()
    // Plain remember keeps typed values across recompositions but not across activity recreation.
    var server by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Recomputed on each button press, so the empty-field message stays until the next press.
    var leer by remember { mutableStateOf(false) }
    // Re-runs whenever ui.success changes and only acts on true; if success is already true on
    // first composition, onDone fires immediately.
    LaunchedEffect(ui.success) { if (ui.success) onDone() }
    // One color set shared by all three fields.
    val farben = OutlinedTextFieldDefaults.colors(
        focusedTextColor = nsOnSurface, unfocusedTextColor = nsOnSurface, focusedBorderColor = nsAccent,
        unfocusedBorderColor = nsSurface2, focusedLabelColor = nsAccent, unfocusedLabelColor = nsOnSurface2,
    )
    // Padding is applied after verticalScroll, so it scrolls along with the content when the
    // fields are taller than the screen.
    Column(
        Modifier.fillMaxSize().background(nsBackground).statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("LanneVex", color = nsAccent, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, fontFamily = outfit,
            modifier = Modifier.padding(top = 48.dp))
        Text("Mit deinem Musikserver verbinden", color = nsOnSurface2, fontSize = 14.sp, fontFamily = outfit)
        OutlinedTextField(server, { server = it }, label = { Text("Server-URL") }, singleLine = true, colors = farben,
            placeholder = { Text("https://musik.beispiel.de") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(user, { user = it }, label = { Text("Benutzername") }, singleLine = true, colors = farben,
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(pass, { pass = it }, label = { Text("Passwort") }, singleLine = true, colors = farben,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
        // The local message wins, e.g. an empty password with an earlier server error still shows
        // the fill-in prompt.
        val fehler = if (leer) "Bitte Server, Benutzername und Passwort ausfüllen." else ui.error
        if (fehler != null) Text(fehler, color = nsError, fontSize = 13.sp, fontFamily = outfit)
        Button(
            onClick = {
                leer = server.isBlank() || user.isBlank() || pass.isEmpty()
                if (!leer) vm.login(server.trim().trimEnd('/'), user.trim(), pass)
            },
            enabled = !ui.isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = nsAccent, contentColor = nsBackground),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label while loading, and the button is disabled then, so
            // the login cannot be sent twice.
            if (ui.isLoading) CircularProgressIndicator(color = nsBackground, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            else Text("Anmelden", fontWeight = FontWeight.SemiBold, fontFamily = outfit)
        }
    }
}
