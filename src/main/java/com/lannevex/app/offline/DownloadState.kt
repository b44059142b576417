/*
 * Lifecycle states of a downloaded track, stored by constant name.
 */
package com.lannevex.app.offline

enum class DownloadState { QUEUED, DOWNLOADING, DONE, FAILED }
