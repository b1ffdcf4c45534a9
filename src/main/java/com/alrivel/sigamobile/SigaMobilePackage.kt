package com.alrivel.sigamobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's own native modules, which JS reaches in NativeModules by their names. */
class SigaMobilePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        BtDevicesModule(reactContext),
        SigaLocationModule(reactContext),
        SigaLocationStorageModule(reactContext),
    )
}
