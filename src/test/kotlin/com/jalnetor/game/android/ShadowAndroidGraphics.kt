package com.jalnetor.game.android

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the device's OpenGL ES check, which Robolectric has no GL for: the Android
 * backend's graphics take GL ES 2.0 as there.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
class ShadowAndroidGraphics {
    @Implementation
    protected fun checkGL20(): Boolean = true
}
