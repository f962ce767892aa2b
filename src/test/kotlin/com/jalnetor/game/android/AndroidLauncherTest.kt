/*
 * Builds and sets up the Android launcher activity under Robolectric, then checks what it wires
 * together. The activity itself becomes Gdx.app, and its application listener is a frame limiter
 * that wraps the game. The platform interface and API manager must be the Android and mobile ones.
 */
package com.jalnetor.game.android

import com.badlogic.gdx.Gdx
import com.jalnetor.game.CrawlTactics
import com.jalnetor.game.Global
import com.jalnetor.game.provider_apis.MobileApiManager
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Android start, on its host Robolectric: the launcher creates the game on the Android backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAndroidGraphics::class], instrumentedPackages = ["com.badlogic.gdx.backends.android"])
class AndroidLauncherTest {
    @Test
    fun theLauncherStartsTheGameFrameLimited() {
        val launcher = Robolectric.buildActivity(AndroidLauncher::class.java).setup().get()
        assertSame(launcher, Gdx.app)
        val limiter = launcher.applicationListener as AndroidFrameLimiter
        // The wrapped game sits in the limiter's private baseGame field, so reflection opens that
        // field to check its type.
        val baseGame = AndroidFrameLimiter::class.java.getDeclaredField("baseGame").apply { isAccessible = true }
        assertTrue(baseGame.get(limiter) is CrawlTactics)
        assertTrue(Global.osi is AndroidInterface)
        assertTrue(Global.apiManager is MobileApiManager)
    }
}
