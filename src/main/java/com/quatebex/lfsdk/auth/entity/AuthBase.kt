/*
 * Defines the contract each sign-in provider implements: accessors for its platform enum, numeric
 * type and display name, plus login, logout, token handling and forwarding of activity results.
 * Outcomes arrive through completion callbacks that take an integer code and a message.
 */
package com.quatebex.lfsdk.auth.entity

import android.app.Activity
import android.content.Intent
import com.quatebex.lfsdk.auth.base.LFSDKAuth

interface AuthBase {
    fun getProvider(): LFSDKAuth.PlatformType
    fun setProvider(provider: LFSDKAuth.PlatformType)
    fun getPlatformType(): Int
    fun setPlatformType(platformType: Int)
    fun getPlatformName(): String
    fun setPlatformName(name: String)
    fun updateToken(token: String)
    fun invokeCompletion(completion: (code: Int, message: String) -> Unit)
    fun clearToken()
    /**
     * AuthApple ignores the provider string and only checks for a signed-in Firebase user.
     */
    fun isValidAccessToken(provider: String): Boolean
    fun login(activity:Activity, completion: (code: Int, message: String) -> Unit)
    fun logout()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
