/*
 * Shared constants; SHARED_PREFERENCES_KEY names the prefs file CoreManager reads and writes.
 */
package com.quatebex.lfsdk.core.base

object Define {
    const val LOG_SDK_TYPE = "LFSDK"
    const val SHARED_PREFERENCES_KEY = "com.quatebex.lfsdk"
}
