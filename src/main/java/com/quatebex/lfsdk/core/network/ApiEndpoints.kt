package com.quatebex.lfsdk.core.network

object ApiEndpoints {
    /**
     * Every build type resolves to the same host. The system property lfsdk.hostUrl, when set,
     * replaces it.
     */
    enum class HostUrls(private val defaultUri: String) {
        urlHostDev("https://auth.sdk.example"),
        urlHostStaging("https://auth.sdk.example"),
        urlHostProduction("https://auth.sdk.example"),
        urlHostAlpha("https://auth.sdk.example");

        val uri: String get() = System.getProperty("lfsdk.hostUrl") ?: defaultUri
    }

    enum class ApiUris(val uri: String) {
        apiUriDomains("/branch/domains.php?lang=n1en")
    }
}
