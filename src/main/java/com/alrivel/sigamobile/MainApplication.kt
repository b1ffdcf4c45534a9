/*
 * Supplies React Native with the app's host, whose package list is just SigaMobilePackage, so its
 * native modules reach JS.
 */
package com.alrivel.sigamobile

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost() {
        override fun getPackages(): List<ReactPackage> = listOf(SigaMobilePackage())
    }
}
