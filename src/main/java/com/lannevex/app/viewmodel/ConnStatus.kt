/*
 * Connection check states: idle, running, or finished with a success or error text.
 */
package com.lannevex.app.viewmodel

sealed class ConnStatus {
    object Idle : ConnStatus()
    object Checking : ConnStatus()
    data class Ok(val text: String) : ConnStatus()
    data class Err(val text: String) : ConnStatus()
}
