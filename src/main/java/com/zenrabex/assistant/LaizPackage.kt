/*
 * Registers the app's three native modules with React Native and adds no view managers;
 * MainApplication's host lists this package after the core one.
 */
package com.zenrabex.assistant

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.zenrabex.assistant.lock.AppLockModule
import com.zenrabex.assistant.notify.NotifyModule
import com.zenrabex.assistant.recorder.RecorderModule

/** 把涞智的原生模块交给 React Native。 */
class LaizPackage : ReactPackage {
    /**
     * Each call builds new module instances bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AppLockModule(reactContext), NotifyModule(reactContext), RecorderModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
