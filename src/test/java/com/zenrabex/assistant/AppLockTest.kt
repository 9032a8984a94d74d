/*
 * Checks the app-lock module through its JS-facing calls: the device-security query, a biometric
 * prompt that succeeds or is cancelled, each refusal code, and the fallback to the system
 * credential screen when the prompt cannot start. Every test gets a fresh JsSide and a set-up
 * Activity, which counts as current only once onHostResume hands it to the React context.
 */
package com.zenrabex.assistant

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppLockTest {
    private val js = JsSide()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Flips the shadowed KeyguardManager's secure flag; Robolectric's default is not secure.
     */
    private fun secure(yes: Boolean) =
        shadowOf(js.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(yes)

    @Test
    fun unlockThroughThePrompt() {
        secure(true)
        js.context.onHostResume(activity)
        assertEquals("resolve" to true, js.call("LaizAppLock", "isDeviceSecure")())
        val unlock = js.call("LaizAppLock", "unlock")
        // Unlock stays pending until the prompt session answers; idle then runs the callback on
        // the main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        js.idle()
        assertEquals("resolve" to true, unlock())
        val denied = js.call("LaizAppLock", "unlock")
        // A user cancel resolves false instead of rejecting.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        js.idle()
        assertEquals("resolve" to false, denied())
    }

    @Test
    fun unlockRefusals() {
        assertEquals("resolve" to false, js.call("LaizAppLock", "isDeviceSecure")())
        // A missing activity is reported before an insecure device.
        assertEquals("reject" to "E_NO_ACTIVITY", js.call("LaizAppLock", "unlock")())
        js.context.onHostResume(activity)
        assertEquals("reject" to "E_NOT_SECURE", js.call("LaizAppLock", "unlock")())
        secure(true)
        val waiting = js.call("LaizAppLock", "unlock")
        // A second unlock while one is pending is refused, and invalidating the module settles the
        // waiting one with false.
        assertEquals("reject" to "E_BUSY", js.call("LaizAppLock", "unlock")())
        js.modules.getValue("LaizAppLock").invalidate()
        assertEquals("resolve" to false, waiting())
    }

    @Test
    @Config(shadows = [UnstartablePrompt::class])
    fun credentialScreenWhenThePromptCannotStart() {
        secure(true)
        js.context.onHostResume(activity)
        val unlock = js.call("LaizAppLock", "unlock")
        // With authenticate throwing, the module is expected to start the confirm-credential
        // screen for a result.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.action)
        // Request code 1, taken here to differ from the started one, must leave the promise
        // pending.
        js.context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        assertNull(unlock())
        js.context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null)
        assertEquals("resolve" to true, unlock())
        val denied = js.call("LaizAppLock", "unlock")
        js.context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals("resolve" to false, denied())
    }
}

/**
 * Robolectric shadow that makes BiometricPrompt.authenticate throw a SecurityException, as if the
 * prompt could not start.
 */
@Implements(BiometricPrompt::class)
class UnstartablePrompt {
    @Implementation
    fun authenticate(signal: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback): Unit =
        throw SecurityException("no biometric hardware")
}
