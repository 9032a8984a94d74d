package com.zenrabex.assistant

import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.soloader.SoLoader
import com.zenrabex.assistant.recorder.RecorderModule
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's JS side, which can't run on the JVM: it starts the real
 * MainApplication, takes the modules from its packages as React Native does, calls their
 * @ReactMethods by name with a promise that records its outcome, and records emitted events.
 * Test classes using it carry @LazyApplication(LazyLoad.ON), so that SoLoader is in test mode
 * before the application is created.
 */
class JsSide {
    val app: MainApplication
    val context: BridgeReactContext
    val modules: Map<String, NativeModule>
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

    init {
        SoLoader.setInTestMode()
        app = RuntimeEnvironment.getApplication() as MainApplication
        context = BridgeReactContext(app)
        val queues = ReactQueueConfigurationImpl.create(
            ReactQueueConfigurationSpec.createDefault(),
            QueueThreadExceptionHandler { throw it },
        )
        val emitter = proxy(RCTDeviceEventEmitter::class.java) { name, args ->
            if (name == "emit") events += args[0] as String to args[1]
            null
        }
        context.initializeWithInstance(
            proxy(CatalystInstance::class.java) { name, _ ->
                when (name) {
                    "getReactQueueConfiguration" -> queues
                    "getJSModule" -> emitter
                    else -> null
                }
            },
        )
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
        // A BaseReactPackage (MainReactPackage) makes its modules on demand by name, not here.
        modules = packages.filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(context) }.associateBy { it.name }
    }

    /**
     * Calls a module's method as JS would, then runs the main looper. The returned function gives
     * the promise's outcome so far: "resolve" to the value, "reject" to the code, or null.
     */
    fun call(module: String, method: String, vararg args: Any?): () -> Pair<String, Any?>? {
        var outcome: Pair<String, Any?>? = null
        val promise = proxy(Promise::class.java) { name, a ->
            outcome = name to a[0]
            null
        }
        val target = modules.getValue(module)
        target.javaClass.methods
            .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(target, *args, promise)
        idle()
        return { outcome }
    }

    /** LaizRecorder's output file, which the microphone and encoder would fill. */
    fun recording(): File? =
        RecorderModule::class.java.getDeclaredField("file").apply { isAccessible = true }.get(modules["LaizRecorder"]) as File?

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> proxy(type: Class<T>, handle: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a -> handle(m.name, a ?: emptyArray()) })
}

/** Arguments.createMap() builds a native map; the JS side here takes a plain one. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** React Native's native library can't load on the JVM; nothing here calls into it. */
@Implements(ReactBridge::class)
class ShadowReactBridge {
    companion object {
        @JvmStatic
        @Implementation
        fun staticInit() {}
    }
}
