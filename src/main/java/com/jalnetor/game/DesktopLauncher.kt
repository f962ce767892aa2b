package com.jalnetor.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics
import com.jalnetor.game.provider_apis.SteamApiManager
import org.lwjgl.glfw.GLFW

/**
 * The desktop's OSInterface: the display's refresh rate, the browser, and the cursor kept inside
 * the window while captured.
 */
class DesktopInterface : OSInterface {
    override val defaultRefreshRate: Int
        get() = Gdx.graphics.displayMode.refreshRate

    override fun openURI(uri: String) {
        Gdx.net.openURI(uri)
    }

    override fun setCaptureCursor(captureCursor: Boolean) {
        val window = (Gdx.graphics as Lwjgl3Graphics).window.windowHandle
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR,
            if (captureCursor) GLFW.GLFW_CURSOR_CAPTURED else GLFW.GLFW_CURSOR_NORMAL)
    }
}

fun main() {
    Global.osi = DesktopInterface()
    // Without a Steam client, or where its native library does not load, the manager stays
    // offline and the saves go to its offline folder.
    Global.apiManager = SteamApiManager()
    val resolution = SettingsElts().resolution
    val config = Lwjgl3ApplicationConfiguration().apply {
        setTitle(CrawlTactics::class.java.simpleName)
        setWindowedMode(resolution.width, resolution.height)
    }
    Lwjgl3Application(CrawlTactics(), config)
}
