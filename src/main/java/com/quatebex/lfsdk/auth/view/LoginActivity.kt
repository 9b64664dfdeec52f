/*
 * Runs the login flow for the Unreal bridge. When started with a platform extra, it logs in with
 * that platform at once and builds no UI. Otherwise it shows a picker with Google, Facebook, Apple
 * and Cancel buttons. Both paths go through startLogin, which calls AuthManager.login and, back on
 * the UI thread, reports the outcome to Unreal through PluginWrapper events and sets the activity
 * result. onActivityResult hands results from screens opened during a provider login on to
 * AuthManager.
 */
package com.quatebex.lfsdk.auth.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quatebex.lfsdk.auth.base.LFSDKAuth
import com.quatebex.lfsdk.auth.base.LFSDKAuth.ErrorCodeAuth
import com.quatebex.lfsdk.auth.base.LFSDKAuth.PlatformType
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.auth.plugin.PluginWrapper
import com.quatebex.lfsdk.core.log.LogManager
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PLATFORM_TYPE = "platform_type"
        /**
         * The caller gets RESULT_OK or RESULT_CANCELED under this code in its own
         * onActivityResult.
         */
        const val REQUEST_CODE_LOGIN = 10003

        fun start(activity: Activity, platformType: LFSDKAuth.PlatformType? = null) {
            val intent = Intent(activity, LoginActivity::class.java)
            platformType?.let {
                // The platform is stored as its enum ordinal and read back by index in onCreate.
                // With no platform the extra is absent, and onCreate reads the default of -1.
                intent.putExtra(EXTRA_PLATFORM_TYPE, it.ordinal)
            }
            activity.startActivityForResult(intent, REQUEST_CODE_LOGIN)
        }
    }

    /**
     * Stays null when the activity was started for one platform, because setupUI then never runs.
     * startLogin relies on this null to tell the two modes apart.
     */
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val platformTypeIndex = intent.getIntExtra(EXTRA_PLATFORM_TYPE, -1)
        if (platformTypeIndex >= 0) {
            // An out-of-range ordinal gives null here and falls through to the picker instead of
            // throwing.
            val platformType = PlatformType.values().getOrNull(platformTypeIndex)
            if (platformType != null) {
                startLogin(platformType)
                return
            }
        }

        setupUI()
    }

    private fun setupUI() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }

        progressBar = ProgressBar(this).apply {
            visibility = View.GONE
        }
        layout.addView(progressBar)

        val googleButton = Button(this).apply {
            text = "Login with Google"
            setOnClickListener { startLogin(PlatformType.Google) }
        }
        layout.addView(googleButton)

        val facebookButton = Button(this).apply {
            text = "Login with Facebook"
            setOnClickListener { startLogin(PlatformType.Facebook) }
        }
        layout.addView(facebookButton)

        val appleButton = Button(this).apply {
            text = "Login with Apple"
            setOnClickListener {
                startLogin(PlatformType.Apple)
            }
        }
        layout.addView(appleButton)

        val cancelButton = Button(this).apply {
            text = "Cancel"
            setOnClickListener {
                // The picker's Cancel reports the CancelLogin code to Unreal before closing, so
                // the game hears of the cancel even when no login was attempted.
                PluginWrapper.sendCallbackToUnreal("OnLoginCancel", ErrorCodeAuth.CancelLogin.code.toString())
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
        layout.addView(cancelButton)

        setContentView(layout)
    }

    private fun startLogin(type: PlatformType) {
        progressBar?.visibility = View.VISIBLE
        AuthManager.getInstance().login(this, type) { code, message ->
            runOnUiThread {
                progressBar?.visibility = View.GONE
                if (code == 0) {
                    // A null message on success becomes an empty string, so OnLoginSuccess always
                    // carries a non-null payload.
                    val msg = message ?: ""
                    LogManager.getInstance().pushLog("[LoginActivity] Login success, message length: ${msg.length}")
                    PluginWrapper.sendCallbackToUnreal("OnLoginSuccess", msg)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    val msg = message ?: ""
                    LogManager.getInstance().pushLog("[LoginActivity] Login failed: $code - $msg")
                    Toast.makeText(this, "Login failed: $msg", Toast.LENGTH_SHORT).show()
                    // On a provider cancel the picker stays open, and no result is set yet. Started
                    // for one platform there is no picker, so the activity closes.
                    if(code == ErrorCodeAuth.CancelLogin.code) {
                        PluginWrapper.sendCallbackToUnreal("OnLoginCancel", code.toString())
                        // In picker mode the cancel leaves the buttons usable and the spinner
                        // hidden, so the user can pick another platform or press Cancel.
                        if (progressBar == null) { setResult(Activity.RESULT_CANCELED); finish() }
                    } else {
                        // Any other failure closes the activity with RESULT_CANCELED. A message
                        // starting with "{" is forwarded as is; otherwise it is wrapped with the
                        // code, quoted as a JSON string.
                        PluginWrapper.sendCallbackToUnreal("OnLoginFail", if (msg.isNotEmpty() && msg.startsWith("{")) msg else """{"code": $code, "message": ${JSONObject.quote(msg)}}""")
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }

                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded after the superclass call so AuthManager sees every result delivered to this
        // activity, whatever its request code.
        AuthManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }
}
