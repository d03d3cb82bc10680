/*
 * Checks what AlleRixManager.initialize stores, passing a ContextWrapper to show that the
 * Application, not the given context, is kept.
 */
package com.allerix.sellycloudsdk

import android.app.Application
import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlleRixManagerTest {

    @Test
    fun initializeResolvesConfigKeepsApplicationContextAndSetsRuntimeFlags() {
        val application: Application = RuntimeEnvironment.getApplication()
        AlleRixManager.initialize(
            ContextWrapper(application),
            "  app1 ",
            AlleRixConfig(appName = " ", vhost = "live.example.com", enableKiwi = true, kiwiRsName = "rs1", logEnabled = false)
        )

        assertTrue(AlleRixManager.isInitialized)
        // The app id is trimmed, and the blank appName gives way to the app id.
        assertEquals("app1", AlleRixManager.config.appId)
        assertEquals("app1", AlleRixManager.config.appName)
        assertEquals("live.example.com", AlleRixManager.config.vhost)
        assertSame(application, AlleRixManager.appContext)
        // enableKiwi, kiwiRsName and logEnabled are copied into LiveRuntimeConfig.
        assertTrue(LiveRuntimeConfig.enableKiwi)
        assertEquals("rs1", LiveRuntimeConfig.kiwiRsName)
        assertEquals(false, LiveRuntimeConfig.logEnabled)
    }
}
