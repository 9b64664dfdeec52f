/*
 * Immutable snapshot of SDK settings that SdkConfigManager replaces through copy on each change.
 */
package com.quatebex.lfsdk.core.configuration

import com.quatebex.lfsdk.core.base.LFSDKCore

data class SdkInfo(
    val clientId: String,
    val clientSecret: String,
    val buildType: LFSDKCore.BuildType,
    val debugMode: Boolean,
    val hostUrl: String
)
