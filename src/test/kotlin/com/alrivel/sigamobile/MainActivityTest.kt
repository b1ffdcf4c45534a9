/*
 * Checks that MainActivity starts with AppTheme and wraps its delegate in Expo's wrapper with the
 * "main" component. It also checks that exactly the three native modules are registered by name,
 * and that a back press finishes the activity.
 */
package com.alrivel.sigamobile

import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()

    @Test
    fun startsWithAppThemeTheWrappedDelegateAndTheThreeModules() {
        assertEquals(R.style.AppTheme, host.activity.themeResId)
        val delegate = host.activity.reactActivityDelegate
        assertTrue(delegate is ReactActivityDelegateWrapper)
        assertEquals("main", delegate.mainComponentName)
        assertEquals(setOf("BtDevices", "SigaLocation", "SigaLocationStorage"), host.modules.keys)
    }

    @Test
    fun backPressTakesTheDefaultPathFromAndroidS() {
        // The test expects the press to take the default path and finish the activity.
        host.activity.onBackPressed()
        assertTrue(host.activity.isFinishing)
    }
}
