package com.lannevex.app.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.LrcLibClient
import com.lannevex.app.api.allowHttpPatchOnJvm
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.ui.MainActivity
import com.lannevex.stubs.Stubs
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Der Start der App (README: `mvn -o test-compile exec:exec@run-app`): Robolectric ist der Host.
 * Startet die Stand-ins aus stubs/, trägt ihre Adressen und den Demo-Login als Einstellungen ein
 * (wie nach einer früheren Anmeldung; `-Dapp.fresh=true` startet ohne, also mit dem Login),
 * erzeugt LanneVexApp und MainActivity, reicht auf Wunsch einen Deep Link herein
 * (`-Dapp.deeplink=lannevex://play?playlistId=…`), gibt den View-Baum aus und schreibt ein Bild
 * des Fensters (`-Dapp.screenshot`, Standard target/app-screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppLauncher {
    @Test
    fun run() {
        allowHttpPatchOnJvm()
        val urls = Stubs.startAll()
        println("[app] Stand-ins:\n$urls")
        ItunesClient.baseUrl = urls.deezer
        LrcLibClient.baseUrl = urls.lrclib
        if (!java.lang.Boolean.getBoolean("app.fresh")) {
            PrefsStore(ApplicationProvider.getApplicationContext()).saveAll(
                PrefsStore.AppSettings(
                    serverUrl = urls.subsonic, username = urls.user, password = urls.password,
                    backendUrl = urls.backend, scrobbleUrl = urls.scrobble,
                    absUrl = urls.abs, absApiKey = urls.absToken,
                ),
            )
        }
        val intent = System.getProperty("app.deeplink")?.takeIf { it.isNotBlank() }?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val activity = controller.get()
        println("[app] started ${activity.javaClass.name} in ${activity.application.javaClass.name}")
        val decor = activity.window.decorView
        dump(decor, 0)
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File(System.getProperty("app.screenshot", "target/app-screen.png"))
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[app] screenshot written to ${out.absolutePath}")
        controller.pause().stop().destroy()
        urls.stop()
    }

    private fun dump(v: View, depth: Int) {
        println("[app] " + "  ".repeat(depth) + v.javaClass.simpleName + " " + (v.contentDescription ?: ""))
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}

/** Startet die App einmal unter Robolectric (siehe [AppLauncher]). */
fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    println("[app] ${if (result.wasSuccessful()) "OK" else "FAILED"}")
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
