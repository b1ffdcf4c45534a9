// Stand-ins for React Native's bridge (react-android), which needs Android native libraries that
// can't load on the JVM: the native module, its context, the promise it answers JS with and the
// annotation on the methods JS may call. Only the members this app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** A module that JS reaches in NativeModules under getName(). */
interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

/** The application's context, with the activity in front, if any. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** JS's answer to a call: a value or an error, once. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
