/*
 * Defines the platform hooks for default refresh rate, cursor capture and opening URIs. It also
 * gives a default frame limiter that sets libGDX foreground FPS and vsync together.
 */
package com.jalnetor.game

import com.badlogic.gdx.Gdx

interface OSInterface {
    val defaultRefreshRate: Int
    fun setCaptureCursor(captureCursor: Boolean)
    fun openURI(uri: String)
    fun limitFrame(limit: Boolean, max: Int): Boolean {
        if (limit) {
            // A max of zero or less falls back to the default refresh rate, e.g. max 0 with a 144
            // rate caps at 144.
            Gdx.graphics.setForegroundFPS(if (max <= 0) defaultRefreshRate else max)
            Gdx.graphics.setVSync(true)
        } else {
            Gdx.graphics.setForegroundFPS(-1)
            Gdx.graphics.setVSync(false)
        }
        // Always reports success, whichever branch ran.
        return true
    }
}
