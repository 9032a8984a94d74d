/*
 * Gates the app behind on-device authentication for the React Native side. unlock first checks for
 * a current Activity, for no other request in flight and for a secure keyguard, then starts either
 * a system BiometricPrompt (API 30 and up) or the confirm-device-credential activity. Both paths
 * park the caller's Promise in pending. The prompt settles it through finish, and the credential
 * screen settles it through onActivityResult. Each exit clears pending before resolving, so a
 * later unlock can start. Rejections come only from the checks made before authentication starts;
 * a cancelled or failed authentication resolves false.
 */
package com.zenrabex.assistant.lock

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 应用锁：做本机验证（指纹、面容或锁屏密码）。
 *
 * 以「已设置安全锁」为前提，用系统 BiometricPrompt / 凭证验证做拦截。
 */
class AppLockModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * The one outstanding unlock request; while it is non-null, unlock rejects with E_BUSY.
     */
    private var pending: Promise? = null
    /**
     * Signal handed to the live prompt; finish and invalidate cancel it.
     */
    private var cancellation: CancellationSignal? = null
    /**
     * The prompt in progress, cleared on every completion path.
     */
    private var biometricPrompt: BiometricPrompt? = null

    init {
        // Without this registration the credential-screen result would never reach
        // onActivityResult and the promise would stay unsettled.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "LaizAppLock"

    @ReactMethod
    fun isDeviceSecure(promise: Promise) {
        val km = reactContext.getSystemService(KeyguardManager::class.java)
        // A missing keyguard service counts as not secure.
        promise.resolve(km != null && km.isDeviceSecure)
    }

    @ReactMethod
    fun unlock(promise: Promise) {
        // Both the prompt builder and startActivityForResult need a foreground Activity.
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "页面未就绪")
            return
        }
        // A second call is rejected, not queued behind the first.
        if (pending != null) {
            promise.reject("E_BUSY", "正在等待解锁")
            return
        }

        val km = reactContext.getSystemService(KeyguardManager::class.java)
        if (km == null || !km.isDeviceSecure) {
            promise.reject("E_NOT_SECURE", "请先给设备设置锁屏密码或生物识别")
            return
        }

        // Android 11+ 优先 BiometricPrompt，失败再走系统凭证验证。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any throw while building or starting the prompt falls through to the
            // credential-intent path below.
            try {
                val signal = CancellationSignal()
                val prompt = BiometricPrompt.Builder(activity)
                    .setTitle("解锁涞智")
                    .setSubtitle("验证指纹、面容或锁屏密码")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK
                            or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                    .build()
                // State is stored before authenticate so the callback, delivered later on the main
                // executor, finds pending.
                cancellation = signal
                biometricPrompt = prompt
                pending = promise

                prompt.authenticate(
                    signal,
                    reactContext.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            finish(true)
                        }

                        // Any error, including the user cancelling, resolves false; single
                        // unrecognised attempts are not handled, so the prompt stays open until
                        // success or error.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            finish(false)
                        }
                    },
                )
                // Prevents the credential screen from also being launched.
                return
            } catch (e: Throwable) {
                cancelBiometric()
            }
        }

        // 低版本或生物识别不可用：用系统锁屏密码（PIN/图案/密码）验证。
        @Suppress("DEPRECATION")
        val intent = km.createConfirmDeviceCredentialIntent(
            "解锁涞智",
            "验证设备锁屏密码或生物识别",
        )
        // A null intent means the system offers no credential screen.
        if (intent == null) {
            promise.reject("E_UNAVAILABLE", "当前设备不支持应用锁")
            return
        }
        pending = promise
        activity.startActivityForResult(intent, REQ_UNLOCK)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // This listener sees every activity result in the React context, so other request codes
        // are ignored.
        if (requestCode != REQ_UNLOCK) return
        val p = pending ?: return
        pending = null
        biometricPrompt = null
        // Only RESULT_OK counts as confirmed; backing out yields false.
        if (resultCode == Activity.RESULT_OK) {
            p.resolve(true)
        } else {
            p.resolve(false)
        }
    }

    override fun onNewIntent(intent: Intent) {}

    override fun onUserLeaveHint(activity: Activity?) {
        super.onUserLeaveHint(activity)
    }

    /**
     * Resolves any waiting promise with false so the JavaScript side is not left hanging when the
     * module is torn down.
     */
    override fun invalidate() {
        reactContext.removeActivityEventListener(this)
        cancellation?.cancel()
        cancelBiometric()
        pending?.resolve(false)
        pending = null
        super.invalidate()
    }

    /**
     * Shared exit for the prompt callbacks; the pending guard makes repeat calls no-ops.
     */
    private fun finish(ok: Boolean) {
        val p = pending ?: return
        pending = null
        biometricPrompt = null
        cancellation?.cancel()
        cancellation = null
        p.resolve(ok)
    }

    /**
     * Only drops the references; it does not cancel the signal.
     */
    private fun cancelBiometric() {
        biometricPrompt = null
        cancellation = null
    }

    companion object {
        private const val REQ_UNLOCK = 4801
    }
}
