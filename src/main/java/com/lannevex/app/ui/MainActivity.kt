/*
 * Hosts the Compose UI and hands any URI carried by the launching intent, or by later intents, to
 * DeepLinkState. The root composable shows the login screen or the main navigation, depending on
 * the stored credentials.
 */
package com.lannevex.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannevex.app.data.DeepLinkState
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.ui.screen.LoginScreen
import com.lannevex.app.ui.theme.LanneVexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Link aus dem Start-Intent puffern, noch vor setContent.
        DeepLinkState.offer(intent?.data)
        enableEdgeToEdge()
        setContent { LanneVexTheme { LanneVexRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the activity's intent property return this newer intent, so later reads
        // see this link instead of the launch one.
        setIntent(intent)
        // Neuer Link, während die App bereits läuft.
        DeepLinkState.offer(intent.data)
    }
}

/** Wurzel-Container: wählt zwischen Login-Screen und Hauptnavigation. */
@Composable
private fun LanneVexRoot() {
    val context = LocalContext.current
    val prefs = remember { PrefsStore(context) }
    val creds by prefs.credentials.collectAsStateWithLifecycle()

    // Erzwingt den Login-Screen auch bei gültigen Zugangsdaten.
    var forceLogin by remember { mutableStateOf(false) }

    // While the credentials flow yields null, the early return leaves the composition empty.
    val c = creds ?: return
    if (!c.isValid || forceLogin) {
        // Finishing login clears forceLogin, so valid credentials then lead to AppNavigation.
        LoginScreen(onDone = { forceLogin = false })
    } else {
        AppNavigation()
    }
}
