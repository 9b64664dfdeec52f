/*
 * Immutable description of one HTTP request passed to NetworkManager.
 */
package com.quatebex.lfsdk.core.network

data class RequestInfo(
    val httpMethod: NetworkManager.HttpMethod,
    val baseUrl: String,
    val body: String?,
    val headers: Map<String, String>?,
    val traceId: String? = null
)
