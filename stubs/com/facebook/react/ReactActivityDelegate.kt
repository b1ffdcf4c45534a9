// Stand-in for React Native's ReactActivityDelegate (react-android), whose bridge needs Android
// native libraries that can't load on the JVM. When the activity is created it does what React
// Native does then for the native modules: it creates those of the ReactNativeHost's packages with
// a ReactApplicationContext whose currentActivity is the activity, and keeps them by getName(), as
// JS's NativeModules sees them. Nothing is rendered.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(
    private val activity: Activity?,
    open val mainComponentName: String?,
) {
    private val modules = LinkedHashMap<String, NativeModule>()

    /** The native modules by name, once onCreate has run. */
    open val nativeModules: Map<String, NativeModule> get() = modules

    open fun onCreate(savedInstanceState: Bundle?) {
        val activity = activity ?: return
        val context = ReactApplicationContext(activity.application).apply { currentActivity = activity }
        for (reactPackage in (activity.application as ReactApplication).reactNativeHost.getPackages()) {
            for (module in reactPackage.createNativeModules(context)) modules[module.getName()] = module
        }
    }
}
