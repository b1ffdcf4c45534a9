// Stand-ins for React Native's DefaultReactActivityDelegate and DefaultNewArchitectureEntryPoint
// (react-android), whose bridge needs Android native libraries that can't load on the JVM. No
// renderer runs here, so whether Fabric is on changes nothing.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = true
}
