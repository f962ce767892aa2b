package com.jalnetor.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.provider_apis.SteamApiManager
import com.jalnetor.game.screens.MenuScreen
import java.io.File
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Runs the game under libGDX's headless backend, started as the desktop launcher starts it, with a
 * GL that draws nothing and reports every shader, program and frame buffer as built.
 * The files that the game writes go to the tests' working folder (surefire's, under the build dir).
 */
object Headless {
    private val gl = Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java)) { _, m, args ->
        when (m.name) {
            "glCreateShader", "glCreateProgram" -> 1
            "glCheckFramebufferStatus" -> GL20.GL_FRAMEBUFFER_COMPLETE
            "glGetShaderiv", "glGetProgramiv" -> {
                val status = args[1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS
                (args[2] as IntBuffer).put(0, if (status) 1 else 0); null
            }
            "glGetIntegerv" -> { (args[1] as IntBuffer).put(0, 4096); null }
            else -> when (m.returnType) {
                Int::class.javaPrimitiveType -> 0
                Float::class.javaPrimitiveType -> 0f
                Boolean::class.javaPrimitiveType -> false
                String::class.java -> ""
                else -> null
            }
        }
    } as GL20

    private val started: Unit by lazy {
        val dir = File("").absoluteFile
        check(dir.name == "test-run") { "run the tests in the build's test-run folder" }
        dir.listFiles()?.forEach { it.deleteRecursively() }
        // The desktop's interface asks LWJGL's window for the cursor: here there is none.
        Global.osi = object : OSInterface {
            override val defaultRefreshRate = 60
            override fun setCaptureCursor(captureCursor: Boolean) {}
            override fun openURI(uri: String) {}
        }
        Global.apiManager = SteamApiManager()
        val game = CrawlTactics()
        val config = HeadlessApplicationConfiguration().apply { updatesPerSecond = 60 }
        // The desktop build's type, so that the game takes its desktop settings and paths.
        object : HeadlessApplication(object : ApplicationListener by game {
            override fun create() = guard {
                Gdx.graphics = Display(Gdx.graphics)
                Gdx.gl = gl
                Gdx.gl20 = gl
                game.create()
            }
            override fun render() = guard { game.render() }
        }, config) {
            override fun getType() = Application.ApplicationType.Desktop
        }
        waitFor(120) {
            // The game logs what it caught to ct_err_log files: a start that wrote one failed.
            File("").absoluteFile.listFiles()?.firstOrNull { it.name.startsWith("ct_err_log") }?.let { throw AssertionError(it.readText()) }
            game.screen is MenuScreen
        }
    }

    /** A 1600x900 window on a 1920x1080 display; time goes on as the application's graphics count it. */
    private class Display(val base: Graphics) : MockGraphics() {
        override fun getWidth() = 1600
        override fun getHeight() = 900
        override fun getBackBufferWidth() = 1600
        override fun getBackBufferHeight() = 900
        override fun getDisplayMode() = object : Graphics.DisplayMode(1920, 1080, 60, 32) {}
        override fun getDisplayModes() = arrayOf(displayMode)
        override fun getDeltaTime() = base.deltaTime
        override fun getFrameId() = base.frameId
        override fun getGL20() = gl
    }

    @Volatile private var failure: Throwable? = null

    private fun guard(block: () -> Unit) = try { block() } catch (e: Throwable) { failure = e; throw e }

    /** Waits, polling the game's thread, until the check holds. */
    fun waitFor(seconds: Long, check: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!run(check)) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** Opens a window, whose opening runs on a later frame, and waits until it has opened. */
    fun open(window: () -> BaseWindow) {
        game { check(window().open()) }
        waitFor(30) { !BaseWindow.windowBeingAdded }
    }

    /** The group's actors, its children's children included. */
    fun all(g: Group): List<Actor> = g.children.flatMap { if (it is Group) listOf(it) + all(it) else listOf(it) }

    /** Runs the block on the game's thread, after the game has reached its menu. */
    fun <T> game(block: () -> T): T {
        started
        return run(block)
    }

    private fun <T> run(block: () -> T): T {
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable {
            try { result.complete(block()) } catch (e: Throwable) { result.completeExceptionally(e) }
        }
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120)
        while (!result.isDone) {
            failure?.let { throw AssertionError("the game stopped", it) }
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(10)
        }
        return try { result.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause!! }
    }
}
