/*
 * Plays one-shot sound effects and two separate streamed tracks, music and ambient, each scaled by
 * the master volume. When limitSound is on and the game is in play, playSound and
 * playSoundRandomPitch record every instance id in soundsMap, and addSound stops the oldest
 * instance of a sound that has too many copies playing. setMusic and setAmbientMusic replace the
 * current track: the old one is either stopped or handed to a fade coroutine. Fade jobs are stored
 * in jobsRunning under the file name, so a new fade on the same file cancels the one already
 * running.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.handler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

object SoundManager {
    var mute = false
    var limitSound = false
    var musicPath: String? = null
    var ambientPath: String? = null
    var music: Music? = null
    var ambientMusic: Music? = null
    /**
     * Keyed by the file name after the mp3 swap, and shared by the music and ambient fades.
     */
    var jobsRunning = HashMap<String, Job>()
    /**
     * Like the other volume setters, this only stores the value; a track that is already playing
     * changes only after updateMusicVolume or updateAmbientVolume runs, or on the next fade step.
     */
    var masterVolume = 0.5f
        set(value) {
            if (field != value) {
                field = value
            }
        }
    var musicVolume = 1.0f
        set(value) {
            if (field != value) {
                field = value
            }
        }
    var soundVolume = 1.0f
        set(value) {
            if (field != value) {
                field = value
            }
        }
    var ambientVolume = 0.5f
        set(value) {
            if (field != value) {
                field = value
            }
        }


    /**
     * For example, master 0.5 times music 1.0 gives 0.5.
     */
    val actualMusicVolume
        get() = masterVolume * musicVolume

    private val actualSoundVolume
        get() = masterVolume * soundVolume

    val actualAmbientVolume
        get() = masterVolume * ambientVolume


    val soundPath = Assets.MUSIC_PATH

    /**
     * Maps instance id to Sound in insertion order, so the first match found for a sound is its
     * oldest recorded instance.
     */
    var soundsMap = LinkedHashMap<Long, Sound>()
    var nSoundLimit = 3


    /**
     * Does nothing when limitSound is off, matching addSound, which records nothing then.
     */
    fun clearSoundsMap() {
        if (!limitSound) return
        soundsMap.clear()
    }


    // Keeps at most nSoundLimit instances of the same sound; the oldest one is stopped
    fun addSound(id: Long?, sound: Sound?) {
        // With nSoundLimit 3 and two recorded copies of a sound, N only reaches 2, so nothing
        // stops and a third copy is added. On the next play, N reaches 3 at the third entry, so
        // the first id is stopped and removed before the new id is added, which leaves three.
        if (!limitSound || id == null || sound == null || !InputManager.inGame) return
        var firstLongAppearance: Long? = null
        var clearFirstSound = false
        var N = 0
        for ((l, s) in soundsMap) {
            if (sound != s) continue
            N += 1
            if (firstLongAppearance == null) firstLongAppearance = l
            if (N >= nSoundLimit) {
                sound.stop(firstLongAppearance)
                clearFirstSound = true
                break
            }
        }
        if (firstLongAppearance != null && clearFirstSound) soundsMap.remove(firstLongAppearance)
        soundsMap[id] = sound
    }


    fun playSound(fileName: String?) {
        if (mute) return
        if (fileName != null) {
            val sound = Global.assets.getSound(fileName)
            var soundID: Long? = null
            // soundID stays null when the asset is missing, and addSound then ignores the call.
            if (sound != null) soundID = sound.play(actualSoundVolume)
            addSound(soundID, sound)
        }
    }


    fun playSoundRandomPitch(fileName: String?) {
        if (mute) return
        if (fileName != null) {
            val sound = Global.assets.getSound(fileName)
            var soundID: Long? = null
            // Pitch is drawn from 0.9 up to just under 1.2, and pan 0 keeps the sound centred.
            if (sound != null) soundID = sound.play(actualSoundVolume, Randomizer.static.nextFloat() * 0.3f + 0.9f , 0f)
            addSound(soundID, sound)
        }
    }


    /**
     * This play is never passed to addSound, so the per-sound limit neither counts it nor stops
     * it.
     */
    fun playSoundRandomPitchLoud(fileName: String?) {
        if (mute) return
        if (fileName != null) {
            val sound = Global.assets.getSound(fileName)
            if (sound != null) sound.play(actualSoundVolume * 1.25f, Randomizer.static.nextFloat() * 0.3f + 0.9f , 0f)
        }
    }


    fun updateMusicVolume() {
        music?.volume = actualMusicVolume
    }


    fun updateAmbientVolume() {
        ambientMusic?.volume = actualAmbientVolume
    }


    /**
     * Clears the path but keeps the ambientMusic reference, unlike the overload below, which drops
     * both, and only when the name matches the current track.
     */
    fun stopAmbientMusic() {
        ambientMusic?.stop()
        ambientPath = null
    }

    fun stopAmbientMusic(fileName: String) {
        if (fileName != ambientPath) return
        ambientMusic?.stop()
        ambientMusic = null
        ambientPath = null
    }

    /**
     * The track is detached from ambientMusic at once, so a new track can be set while this one
     * fades. The fade starts at 1 and drops by 0.1 every 100 ms, taking about ten steps or one
     * second, and then stops the track.
     */
    fun fadeOutAmbientMusic() {
        val newMusic = ambientMusic
        if (newMusic == null) return
        ambientMusic = null
        val s = ambientPath
        if (s != null) {
            ambientPath = null
            val job = jobsRunning[s]
            job?.cancel()
            jobsRunning[s] = KtxAsync.launch(handler) {
                val dvolume = 0.1f
                var volume = 1f
                while (volume > 0.01f) {
                    delay(100)
                    volume -= dvolume; if (volume <= 0f) volume = 0f
                    // actualAmbientVolume is read on every step, so a volume change made during
                    // the fade is applied to it.
                    newMusic.volume = actualAmbientVolume * volume
                }
                newMusic.stop()
                jobsRunning.remove(s)
            }
        }
        ambientPath = null
    }

    /**
     * Starts the track silent and raises it by 0.1 every 100 ms, reaching full volume in about one
     * second. Cancelling the job stored under the same path also ends a fade-out of that file that
     * is still running.
     */
    fun fadeInAmbientMusic() {
        val newMusic = ambientMusic
        if (newMusic == null) return
        var volume = 0f
        val dvolume = 0.1f
        newMusic.volume = volume
        newMusic.play()
        val s = ambientPath
        if (s != null) {
            val job = jobsRunning[s]
            job?.cancel()
            jobsRunning[s] = KtxAsync.launch(handler) {
                newMusic.volume = 0f
                while (volume < 0.99f) {
                    delay(100)
                    volume += dvolume; if (volume > 1f) volume = 1f
                    newMusic.volume = actualAmbientVolume * volume
                }
                jobsRunning.remove(s)
            }
        }
    }

    fun setAmbientMusic(fileName: String, looping: Boolean = false, fadeIn: Boolean = false) {
        var fileName = fileName
        // Non-desktop platforms load the mp3 version of ogg files
        if (Settings.deviceType != DEVICE_TYPE.DESKTOP && fileName.endsWith(".ogg")) fileName = fileName.substring(0, fileName.length - 3) + "mp3"

        val oldmusic = ambientMusic
        // When the requested file is already playing, the method returns early and leaves looping
        // unchanged. An old track that is not playing is neither stopped nor faded.
        if (oldmusic != null) if (oldmusic.isPlaying) {
            if (ambientPath == fileName) return
            if (fadeIn) fadeOutAmbientMusic() else {
                oldmusic.stop()
            }
        }
        // The file has to be loaded already under soundPath plus fileName; if it is not, the old
        // track is still stopped or faded but nothing replaces it.
        if (Global.assets.contains(soundPath + fileName)) {
            val m = Global.assets.get<Music>(soundPath + fileName)
            ambientMusic = m
            ambientPath = fileName
            if (m != null) {
                m.play()
                if (fadeIn) fadeInAmbientMusic() else {
                    // Cancels any fade still running on this file so that it does not go on
                    // changing the volume set here.
                    jobsRunning.remove(fileName)?.cancel()
                    updateAmbientVolume()
                }
                m.isLooping = looping
            }
        }
    }




    /**
     * Clears only the path and keeps the music reference, unlike the overload below.
     */
    fun stopMusic() {
        music?.stop()
        musicPath = null
    }

    fun stopMusic(fileName: String) {
        if (fileName != musicPath) return
        music?.stop()
        music = null
        musicPath = null
    }


    /**
     * Same as fadeOutAmbientMusic but scaled by actualMusicVolume: ten steps of 0.1 every 100 ms,
     * then the track stops.
     */
    fun fadeOutMusic() {
        val newMusic = music
        if (newMusic == null) return
        music = null
        val s = musicPath
        if (s != null) {
            musicPath = null
            val job = jobsRunning[s]
            job?.cancel()
            jobsRunning[s] = KtxAsync.launch(handler) {
                var volume = 1f
                val dvolume = 0.1f
                while (volume > 0.01f) {
                    delay(100)
                    volume -= dvolume; if (volume <= 0f) volume = 0f
                    newMusic.volume = actualMusicVolume * volume
                }
                newMusic.stop()
                jobsRunning.remove(s)
            }
        }
        musicPath = null
    }


    /**
     * delay is given in seconds. The track plays silently during the delay, then rewinds to
     * position 0. After that it rises by 0.05 every 100 ms, about twenty steps or two seconds;
     * with delay 1.5 the whole fade takes about 3.5 seconds.
     */
    fun fadeInMusic(delay: Float = 0f) {
        val newMusic = music
        if (newMusic == null) return
        var volume = 0f
        val dvolume = 0.05f
        newMusic.volume = volume
        newMusic.play()
        val s = musicPath
        if (s != null) {
            val job = jobsRunning[s]
            job?.cancel()
            jobsRunning[s] = KtxAsync.launch(handler) {
                newMusic.volume = 0f
                if (delay > 0f) {
                    kotlinx.coroutines.delay((1000 * delay).toLong())
                    newMusic.position = 0f
                }
                while (volume < 0.99f) {
                    kotlinx.coroutines.delay(100)
                    volume += dvolume; if (volume > 1f) volume = 1f
                    newMusic.volume = actualMusicVolume * volume
                }
                jobsRunning.remove(s)
            }
        }
    }


    /**
     * Follows the same path as setAmbientMusic, except that delay is passed on to fadeInMusic and
     * has no effect when fadeIn is false.
     */
    fun setMusic(fileName: String, looping: Boolean = false, fadeIn: Boolean = false, delay: Float = 0f) {
        var fileName = fileName
        // Non-desktop platforms load the mp3 version of ogg files
        if (Settings.deviceType != DEVICE_TYPE.DESKTOP && fileName.endsWith(".ogg")) fileName = fileName.substring(0, fileName.length - 3) + "mp3"

        val oldmusic = music
        if (oldmusic != null) if (oldmusic.isPlaying) {
            if (musicPath == fileName) return
            if (fadeIn) fadeOutMusic() else {
                oldmusic.stop()
            }
        }
        if (Global.assets.contains(soundPath + fileName)) {
            val m = Global.assets.get<Music>(soundPath + fileName)
            music = m
            musicPath = fileName
            if (m != null) {
                m.play()
                if (fadeIn) fadeInMusic(delay) else {
                    jobsRunning.remove(fileName)?.cancel()
                    updateMusicVolume()
                }
                m.isLooping = looping
            }
        }
    }


}
