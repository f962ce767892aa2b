/*
 * Wraps another ApplicationListener and forwards every lifecycle call to it, but render first
 * sleeps so that frames start no sooner than frameLimitBackupField nanoseconds apart. No limit
 * applies when Settings.setting is null or unlimitedFramerate is set.
 */
package com.jalnetor.game.android

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.utils.TimeUtils
import com.jalnetor.game.Settings

class AndroidFrameLimiter(private val baseGame: ApplicationListener) : ApplicationListener {
    private var lastFrameTime: Long = TimeUtils.nanoTime()

    override fun render() {
        Settings.setting?.let { setting ->
            if (!setting.unlimitedFramerate) {
                val frameLimit = setting.frameLimitBackupField
                val elapsed = TimeUtils.nanoTime() - lastFrameTime

                if (elapsed < frameLimit) {
                    // Integer division drops the part under a millisecond: a 16_666_666 ns limit
                    // with 10_000_000 ns elapsed sleeps 6 ms, and a gap under 1 ms sleeps not at
                    // all.
                    val sleepTimeMillis = (frameLimit - elapsed) / 1_000_000 // Convert ns to ms
                    if (sleepTimeMillis > 0) {
                        try {
                            Thread.sleep(sleepTimeMillis)
                        } catch (e: InterruptedException) {
                            // Ignore
                        }
                    }
                }
            }
        }

        // Stamped just before the wrapped render, so the next frame's elapsed time includes this
        // render's own cost.
        lastFrameTime = TimeUtils.nanoTime()
        baseGame.render()
    }
    override fun create() = baseGame.create()
    override fun dispose() = baseGame.dispose()
    override fun pause() = baseGame.pause()
    override fun resize(width: Int, height: Int) = baseGame.resize(width, height)
    override fun resume() = baseGame.resume()

}
