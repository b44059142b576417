package com.lannevex.app.api

import java.net.HttpURLConnection
import sun.misc.Unsafe

/**
 * Lässt die HttpURLConnection der JVM die Methode PATCH zu, wie es Androids HttpURLConnection tut.
 * Unter Robolectric läuft Ktors Android-Engine über die Klasse der JVM, die PATCH mit
 * "Invalid HTTP method" ablehnt; AbsClient.saveProgress (PATCH /api/me/progress/{id}) verlöre so
 * jeden Stand still. Ersetzt in ihrer Methodenliste "TRACE" durch "PATCH" (im Array selbst, damit
 * auch schon kompilierter Code es sieht); mehrfacher Aufruf schadet nicht.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
fun allowHttpPatchOnJvm() {
    // Only the field handle is needed here; its value is read through Unsafe below, not through
    // Field.get.
    val field = HttpURLConnection::class.java.getDeclaredField("methods")
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    // This yields the same array object HttpURLConnection checks against, so writing into it
    // changes what every later setRequestMethod accepts.
    val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
    // The membership check makes repeated calls a no-op; if "TRACE" were absent, indexOf returns
    // -1 and the write throws ArrayIndexOutOfBoundsException.
    synchronized(methods) { if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH" }
}
