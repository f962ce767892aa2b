/*
 * Draws a weather layer of falling rain or snow as a scene2d actor, and runs the changes between
 * clear weather, rain and snow. Each drop is a pooled Vector3: x and y are offsets from the
 * actor's position, and z is the drop's remaining lifetime in seconds. act moves and recycles the
 * drops every frame, and draw paints them. The start, stop and switch methods tint the scene
 * through Global.vc, swap the ambient sound and toggle splashes on the room's floor views. They
 * also launch coroutines, recording the jobs and the returned actions so that stop can cancel
 * them.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.Command
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Room
import ktx.async.KtxAsync
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.LinkedList
import kotlin.math.max

class RainView : Actor() {
    /**
     * True while startPour is still adding drops or stopPouring is still draining them; stop
     * resets it to false.
     */
    var acting: Boolean = false
    var smallRainDrop: TextureRegion? = Global.assets.getTextureAtlas("tiles.atlas").findRegion("rain_small")
    var mediumRainDrop: TextureRegion? = Global.assets.getTextureAtlas("tiles.atlas").findRegion("rain_medium")
    var smallSnowDrop: TextureRegion? = Global.assets.getTextureAtlas("tiles.atlas").findRegion("snow_small")
    var mediumSnowDrop: TextureRegion? = Global.assets.getTextureAtlas("tiles.atlas").findRegion("snow_medium")
    /**
     * Rain and snow share these two lists. The snow flag decides how their drops move and which
     * regions draw them, and each list holds dropN entries once filled.
     */
    var mediumRainPos: ArrayList<Vector3> = ArrayList()
    var smallRainPos: ArrayList<Vector3> = ArrayList()
    var rainColor: Color = Color(1f, 1f, 1f, .65f)
    var smallRainColor: Color = Color(1f, 1f, 1f, .55f)
    /**
     * Refills after clearDrops or stopPouring reuse spent vectors from here; getVector3 allocates
     * a new Vector3 only when the pool is empty.
     */
    var vectorPool: LinkedList<Vector3> = LinkedList()
    fun getVector3 (): Vector3 {
        return if (vectorPool.size > 0) {
            vectorPool.remove()
        } else {
            Vector3()
        }
    }

    fun getVector3 (x: Float, y: Float, z: Float): Vector3 {
        val vec = getVector3()
        vec.x = x
        vec.y = y
        vec.z = z
        return vec
    }

    private fun toPool(vector: Vector3) {
        vectorPool.add(vector)
    }

    var acc: Float = 4f
    /**
     * Lifetimes come from these durations. With the defaults, medium rain lives 0.08 to 0.16
     * seconds and small rain three times that. Medium snow lives 1.5 to 3 seconds and small snow
     * twice that.
     */
    var RainVelocity: Float = 400f
    var RainDuration: Float = 0.08f
    var SnowVelocity: Float = 100f
    var SnowDuration: Float = 1.5f
    /**
     * Drops spawn at a random offset inside the START box and are recycled once x drops below
     * END_X or y below END_Y. Snow starts at y 250 or higher, so it enters from the top.
     */
    var RAIN_START_MIN_X = -400
    var RAIN_START_MAX_X = 500
    var RAIN_START_MIN_Y = 0
    var RAIN_START_MAX_Y = 400
    var RAIN_END_X = -500
    var RAIN_END_Y = -250
    var SNOW_START_MIN_X = -400
    var SNOW_START_MAX_X = 500
    var SNOW_START_MIN_Y = 250
    var SNOW_START_MAX_Y = 400
    var SNOW_END_X = -500
    var SNOW_END_Y = -200

    /**
     * stop removes every action recorded here from its actor and cancels every job.
     */
    var actionsRunning: ArrayList<Action> = ArrayList()
    var jobsRunning: ArrayList<Job> = ArrayList()
    var snow: Boolean = true
    /**
     * Drops per list: 4 on the low setting, otherwise 10, so 8 or 20 drops in all. It is read
     * again whenever drops are created, so a settings change takes effect.
     */
    var dropN: Int = if (Settings.setting?.lowSetting == true) { 4 } else { 10 }

    /**
     * Fills both lists at once, so the snow flag must already hold the wanted weather when this is
     * called.
     */
    fun setRainDrops () {
        clearDrops()
        dropN = if (Settings.setting?.lowSetting == true) { 4 } else { 10 }
        repeat(dropN) { addMediumRainDrop() }
        repeat(dropN) { addSmallRainDrop() }
    }

    /**
     * Every vector goes back to the pool before the lists are cleared, so later refills can reuse
     * it.
     */
    fun clearDrops () {
        for (vec in smallRainPos) {
            toPool(vec)
        }
        for (vec in mediumRainPos) {
            toPool(vec)
        }
        smallRainPos.clear()
        mediumRainPos.clear()
    }

    /**
     * Only the current room gets the tint, sound and drops, yet splashes are switched on for every
     * floor of the given room even when it is not current. stop runs first so that a pending
     * transition cannot overwrite the instant state.
     */
    fun startRainInstantly(room: Room) {
        if (room == Global.mc.currentRoom) {
            stop()
            snow = false
            Global.vc.setBackgroundWeather(-.35f, -.35f, -.35f)
            Global.vc.setBrightnessWeather(-.15f)
            SoundManager.setAmbientMusic("rain.ogg", true)
            setRainDrops()
        }
        for (floor in room.floors) {
            (floor.value.view as? FloorView)?.setRainSplash = true
        }
    }

    /**
     * Works like startRainInstantly but sets no splashes; the earlier stop has already turned them
     * off in the current room.
     */
    fun startSnowInstantly(room: Room) {
        if (room == Global.mc.currentRoom) {
            stop()
            snow = true
            Global.vc.setBackgroundWeather(-.35f, -.35f, -.35f)
            Global.vc.setBrightnessWeather(-.1f)
            SoundManager.setAmbientMusic("winter_windy_ambient.ogg", true)
            setRainDrops()
        }
    }

    /**
     * Both weather sounds are stopped and the room theme's ambient sound is restored if the theme
     * has one. Then the tint returns to zero and the sky is emptied.
     */
    fun stopPouringInstantly(room: Room) {
        if (room == Global.mc.currentRoom) {
            stop()
            SoundManager.stopAmbientMusic("rain.ogg")
            SoundManager.stopAmbientMusic("winter_windy_ambient.ogg")
            Global.mc.currentRoom?.theme?.ambientSoundName?.let {
                SoundManager.setAmbientMusic(it, true, true)
            }
            Global.vc.setBackgroundWeather(0f, 0f, 0f)
            Global.vc.setBrightnessWeather(0f)
            clearDrops()
        }
    }

    fun setSplash(room: Room, set: Boolean) {
        for (floor in room.floors) {
            (floor.value.view as? FloorView)?.setRainSplash = set
        }
    }

    /**
     * Drops are left in place, so a caller that wants an empty sky must also call clearDrops.
     */
    fun stop() {
        for (action in actionsRunning) {
            action.actor?.removeAction(action)
        }
        for (job in jobsRunning) {
            job.cancel()
        }
        actionsRunning.clear()
        jobsRunning.clear()
        acting = false
        Global.mc.currentRoom?.let { room ->
            for (floor in room.floors) {
                (floor.value.view as? FloorView)?.setRainSplash = false
            }
        }
    }

    /**
     * Existing drops turn into snow at once, because act and draw read the flag every frame.
     * Splashes then go off across the shuffled floors in about ten batches, and this method does
     * not call stop first. Example: 45 floors give nPerChange 4, so the loop pauses after floors
     * 4, 8 and so on up to 44, eleven pauses in all.
     */
    fun rainToSnow(command: Command? = null) {
        snow = true
        val floors = Global.mc.currentRoom?.floors?.values()?.toMutableList()?.also { Collections.shuffle(it, Randomizer.static) }
        floors?.let { floors ->
            var counter = 0
            var nPerChange = max(1, floors.size / 10)

            SoundManager.fadeOutAmbientMusic()

            val job = KtxAsync.launch(handler) {
                val action = Global.vc.setBrightnessWeather(-.1f)
                action?.let { actionsRunning.add(it) }
                for (floor in floors) {
                    counter++
                    (floor.view as? FloorView)?.setRainSplash = false
                    if (counter % nPerChange == 0) {
                        delay((50 * ViewController.ffModInv).toLong())
                    }
                }
                // The winter sound starts only after the last splash is off, and the Command is
                // told after that.
                SoundManager.setAmbientMusic("winter_windy_ambient.ogg")
                command?.onCommandDone()
            }
            jobsRunning.add(job)
        }
    }

    /**
     * Mirrors rainToSnow but turns splashes on and starts the rain sound right away. counter
     * starts at 1 here, so each pause falls one floor earlier than in rainToSnow.
     */
    fun snowToRain(command: Command? = null) {
        snow = false
        val floors = Global.mc.currentRoom?.floors?.values()?.toMutableList()?.also { Collections.shuffle(it, Randomizer.static) }
        floors?.let { floors ->
            var counter = 1
            var nPerChange = max(1, floors.size / 10)

            SoundManager.setAmbientMusic("rain.ogg", true, true)

            val job = KtxAsync.launch(handler) {
                val action = Global.vc.setBrightnessWeather(-.15f)
                action?.let { actionsRunning.add(it) }
                for (floor in floors) {
                    counter++
                    (floor.view as? FloorView)?.setRainSplash = true
                    if (counter % nPerChange == 0) {
                        delay((50 * ViewController.ffModInv).toLong())
                    }
                }
                command?.onCommandDone()
            }
            jobsRunning.add(job)
        }
    }

    /**
     * Ramps the weather in from an empty sky: one medium and one small drop are added every 50
     * scaled milliseconds until each list holds dropN, while the tint fades in over one second.
     * acting stays true until the last drop is added, and only then is the Command notified.
     */
    fun startPour(command: Command? = null) {
        stop()
        clearDrops()
        acting = true

        dropN = if (Settings.setting?.lowSetting == true) { 4 } else { 10 }

        val job = KtxAsync.launch(handler) {
            var counter = 0
            val action = Global.vc.setBackgroundWeather(-.35f, -.35f, -.35f, 1f)
            action?.let { actionsRunning.add(it) }
            val action2 = Global.vc.setBrightnessWeather(if (snow) -.1f else -.25f, 1f)
            action2?.let { actionsRunning.add(it) }
            repeat(dropN) {
                counter++
                addMediumRainDrop()
                addSmallRainDrop()
                delay((50 * ViewController.ffModInv).toLong())
            }
            acting = false
            command?.onCommandDone()
        }
        jobsRunning.add(job)

        // Rain also spreads splashes over the shuffled floors, in a second coroutine that the
        // Command notification does not wait for.
        if (!snow) {
            SoundManager.setAmbientMusic("rain.ogg", true, true)

            val floors = Global.mc.currentRoom?.floors?.values()?.toMutableList()?.also { Collections.shuffle(it, Randomizer.static) }
            floors?.let { floors ->
                var nPerChange = max(1, floors.size / 10)
                val job2 = KtxAsync.launch(handler) {
                    var counter = 1
                    for (floor in floors) {
                        (floor.view as? FloorView)?.setRainSplash = true
                        counter++
                        if (counter % nPerChange == 0) {
                            delay((50 * ViewController.ffModInv).toLong())
                        }
                    }
                }
                jobsRunning.add(job2)
            }
        } else {
            SoundManager.setAmbientMusic("winter_windy_ambient.ogg", true, true)
        }
    }

    /**
     * The tint fades out over half a second while drops drain one medium and one small every 20
     * scaled milliseconds. stop runs before the two new actions are recorded, so they stay in
     * actionsRunning until a later stop. With 10 drops per list, draining takes ten steps.
     */
    fun stopPouring(command: Command? = null) {
        stop()
        val action = Global.vc.setBackgroundWeather(0f, 0f, 0f, .5f)
        action?.let { actionsRunning.add(it) }
        val action2 = Global.vc.setBrightnessWeather(0f, .5f)
        action2?.let { actionsRunning.add(it) }
        acting = true

        SoundManager.fadeOutAmbientMusic()

        val job = KtxAsync.launch(handler) {
            // Remove drops one by one, giving up after a bounded number of steps
            var counter = 3000
            do {
                counter--

                if (mediumRainPos.size > 0) {
                    // Drained vectors go back to the pool for the next startPour.
                    toPool(mediumRainPos.removeAt(0))
                }
                if (smallRainPos.size > 0) {
                    toPool(smallRainPos.removeAt(0))
                }

                delay((20 * ViewController.ffModInv).toLong())
            } while ((mediumRainPos.size > 0 || smallRainPos.size > 0) && counter > 0)
            // Wait until both weather transitions have finished
            while (action?.actor != null || action2?.actor != null) {
                delay((50 * ViewController.ffModInv).toLong())
            }
            // The theme's ambient sound replaces the faded weather sound only after the Command
            // has been notified.
            acting = false
            command?.onCommandDone()
            Global.mc.currentRoom?.theme?.ambientSoundName?.let {
                SoundManager.setAmbientMusic(it, true, true)
            }
        }
        jobsRunning.add(job)
    }

    /**
     * The flag at creation time picks the spawn box and lifetime. After a later flag change, the
     * drop is recast by the other weather's reset the next time it expires.
     */
    fun addMediumRainDrop() {
        if (snow) {
            mediumRainPos.add(resetMediumSnowPos(getVector3()))
        } else {
            mediumRainPos.add(resetMediumRainPos(getVector3()))
        }
    }

    fun addSmallRainDrop() {
        if (snow) {
            smallRainPos.add(resetSmallSnowPos(getVector3()))
        } else {
            smallRainPos.add(resetSmallRainPos(getVector3()))
        }
    }

    /**
     * x and y are drawn within the START bounds, and z is one to two times three RainDuration:
     * 0.24 to 0.48 seconds with the defaults.
     */
    fun resetSmallRainPos(pos: Vector3): Vector3 {
        pos.x = Randomizer.static.nextInt(RAIN_START_MIN_X,RAIN_START_MAX_X).toFloat()
        pos.y = Randomizer.static.nextInt(RAIN_START_MIN_Y,RAIN_START_MAX_Y).toFloat()
        pos.z = (Randomizer.static.nextFloat() + 1) * RainDuration*3
        return pos
    }

    fun resetMediumRainPos(pos: Vector3): Vector3 {
        pos.x = Randomizer.static.nextInt(RAIN_START_MIN_X,RAIN_START_MAX_X).toFloat()
        pos.y = Randomizer.static.nextInt(RAIN_START_MIN_Y,RAIN_START_MAX_Y).toFloat()
        pos.z = (Randomizer.static.nextFloat() + 1) * RainDuration
        return pos
    }

    fun resetSmallSnowPos(pos: Vector3): Vector3 {
        pos.x = Randomizer.static.nextInt(SNOW_START_MIN_X,SNOW_START_MAX_X).toFloat()
        pos.y = Randomizer.static.nextInt(SNOW_START_MIN_Y,SNOW_START_MAX_Y).toFloat()
        pos.z = (Randomizer.static.nextFloat() + 1) * SnowDuration*2
        return pos
    }

    fun resetMediumSnowPos(pos: Vector3): Vector3 {
        pos.x = Randomizer.static.nextInt(SNOW_START_MIN_X,SNOW_START_MAX_X).toFloat()
        pos.y = Randomizer.static.nextInt(SNOW_START_MIN_Y,SNOW_START_MAX_Y).toFloat()
        pos.z = (Randomizer.static.nextFloat() + 1) * SnowDuration
        return pos
    }

    /**
     * Each frame takes deltaTime off every lifetime and moves each drop down and to the left,
     * medium drops at twice the speed of small ones. Example for rain at deltaTime 0.016: a medium
     * drop moves 400*2*0.016/2/1.5 ≈ 4.27 left and 12.8 down. With the default values rain always
     * expires by lifetime before it crosses the end lines.
     */
    override fun act(deltaTime: Float) {
        if (snow) {
            var dX = 0f
            for (i in mediumRainPos.indices) {
                val pos = mediumRainPos[i]
                pos.z -= deltaTime
                dX = SnowVelocity * 2 * deltaTime / 2/1.5f
                pos.x -= dX
                pos.y -= SnowVelocity * 2 * deltaTime
                // Snow drifts sideways: a roll below 0.3 nudges the flake right by up to 15 units
                // per second, a roll from 0.3 to 0.6 nudges it left by up to 30, and any higher
                // roll leaves it alone.
                val nFloat = Randomizer.static.nextFloat()
                if (nFloat < 0.3f) {
                    pos.x += nFloat * deltaTime*50f
                } else if (nFloat < 0.6f) {
                    pos.x -= nFloat * deltaTime*50f
                }

                // A drop that meets any of the three conditions is reset in place, so the list
                // sizes never change here.
                if (pos.x < SNOW_END_X || pos.y < SNOW_END_Y || pos.z <= 0) {
                    resetMediumSnowPos(pos)
                }
            }
            for (i in smallRainPos.indices) {
                val pos = smallRainPos[i]
                pos.z -= deltaTime
                pos.x -= SnowVelocity * deltaTime / 2/1.5f
                pos.y -= SnowVelocity * deltaTime
                val nFloat = Randomizer.static.nextFloat()
                if (nFloat < 0.3f) {
                    pos.x += nFloat * deltaTime*50f
                } else if (nFloat < 0.6f) {
                    pos.x -= nFloat * deltaTime*50f
                }

                if (pos.x < SNOW_END_X || pos.y < SNOW_END_Y || pos.z <= 0) {
                    resetSmallSnowPos(pos)
                }
            }
        } else {
            var dX = 0f
            for (i in mediumRainPos.indices) {
                val pos = mediumRainPos[i]
                pos.z -= deltaTime
                dX = RainVelocity * 2 * deltaTime / 2/1.5f
                pos.x -= dX
                pos.y -= RainVelocity * 2 * deltaTime

                if (pos.x < RAIN_END_X || pos.y < RAIN_END_Y || pos.z <= 0) {
                    resetMediumRainPos(pos)
                }
            }
            for (i in smallRainPos.indices) {
                val pos = smallRainPos[i]
                pos.z -= deltaTime
                pos.x -= RainVelocity * deltaTime / 2/1.5f
                pos.y -= RainVelocity * deltaTime

                if (pos.x < RAIN_END_X || pos.y < RAIN_END_Y || pos.z <= 0) {
                    resetSmallRainPos(pos)
                }
            }
        }
    }

    /**
     * Small drops are drawn first so that medium drops sit on top, each at the actor's position
     * plus its offset. The batch colour goes back to white at the end so that later actors draw
     * untinted.
     */
    override fun draw(batch: Batch, delta: Float) {
        if (snow) {
            for (i in 0 until smallRainPos.size) {
                val pos = smallRainPos[i]
                batch.draw(smallSnowDrop, x+pos.x, y+pos.y)
            }
            batch.color = rainColor
            for (i in mediumRainPos.indices) {
                val pos = mediumRainPos[i]
                batch.draw(mediumSnowDrop, x+pos.x, y+pos.y)
            }
            batch.color = Color.WHITE
        } else {
            batch.color = smallRainColor
            for (i in 0 until smallRainPos.size) {
                val pos = smallRainPos[i]
                batch.draw(smallRainDrop, x+pos.x, y+pos.y)
            }
            batch.color = rainColor
            for (i in mediumRainPos.indices) {
                val pos = mediumRainPos[i]
                batch.draw(mediumRainDrop, x+pos.x, y+pos.y)
            }
            batch.color = Color.WHITE
        }
    }
}
