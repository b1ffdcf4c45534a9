// Stand-ins for React Native's ReactApplication, ReactNativeHost and ReactPackage (react-android),
// whose bridge needs Android native libraries that can't load on the JVM. Here the host only lists
// the app's packages, and a package only creates native modules.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The Application that holds the ReactNativeHost. */
interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost {
    abstract fun getPackages(): List<ReactPackage>
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
