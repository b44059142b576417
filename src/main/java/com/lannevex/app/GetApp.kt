package com.lannevex.app

import android.content.Context

/** Die Application-Instanz zu [context]. */
fun getApp(context: Context): LanneVexApp = context.applicationContext as LanneVexApp
