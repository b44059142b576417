package com.lannevex.app

import android.content.Context

/** Die Application-Instanz dieses Contexts. */
fun Context.getApp(): LanneVexApp = applicationContext as LanneVexApp
