/*
 * Supplies the Android side of OSInterface: URIs open through Gdx.net, cursor capture does
 * nothing, and frame limiting asks the view's Surface for a preferred frame rate.
 */
package com.jalnetor.game.android

import android.os.Build
import android.view.Surface
import android.view.SurfaceView
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.jalnetor.game.OSInterface

class AndroidInterface(refreshRate: Int) : OSInterface {
    var refreshRate: Int = refreshRate

    override val defaultRefreshRate: Int
        get() = (Gdx.graphics.displayMode.refreshRate + 0.9f).toInt()
    override fun openURI(uri: String) { Gdx.net.openURI(uri) }
    override fun limitFrame(limit: Boolean, max: Int): Boolean {
        // Surface.setFrameRate exists only from API 30, so older devices report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return try {
            (Gdx.graphics as? AndroidGraphics)?.run {
                (view as? SurfaceView)?.holder?.surface?.let { surface ->
                    if (surface.isValid) {
                        if (limit) surface.setFrameRate(max.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
                        else surface.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
                        // This is a non-local return out of the inline run and let, so limitFrame
                        // ends with true. A failed cast, a missing surface or an invalid surface
                        // falls through to false.
                        return true
                    }

                }
            }
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun setCaptureCursor(captureCursor: Boolean) {
        // mouse not captured for android
    }

}
