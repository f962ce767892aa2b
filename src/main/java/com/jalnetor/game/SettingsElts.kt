/*
 * Holds the player's settings (audio, stick tuning, video, HUD, control and gameplay toggles) and
 * pushes them into the running managers. Most setters store a value and also apply it at once to
 * SoundManager, InputManager, ViewController or the optional Global.osi, so the field and the live
 * engine state stay in step. setSettingsOnCreate replays the stored values through those same
 * setters. copy builds a new instance through the long constructor, so only the fields that
 * constructor takes are carried over. Every other field keeps its declared default.
 * removeMissingMods prunes the mod list against the local files and saves the settings only when
 * something was dropped.
 */
package com.jalnetor.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.utils.UIUtils
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController

class SettingsElts {
    // game
    var deathAgony: Boolean = true
    var showLog: Boolean = false
    var showSkills: Boolean = false
    var versionStr: String? = null
    /**
     * Holds the mod folder names. removeMissingMods replaces this array only when some entry no
     * longer exists on disk.
     */
    var mods: Array<String>? = null

    var master_volume = 1f
    /**
     * The dead zone and sensitivity fields store indices from 0 to 4, not raw values. The matching
     * setters map each index to the float that InputManager uses.
     */
    var l_dead_zone = 2
    var l_sensitivity = 2
    var r_dead_zone = 2
    var r_sensitivity = 2

    // video
    var screen_mode = EScreenMode.BORDERLESS_FULLSCREEN
    var mouse_scroll = true
    var rumble = true
    var language: String
    var fontType = EFontType.NON_PIXEL
    var window_multiplier = 2
    var resolution = SCREEN_RESOLUTION.R_1600_900

    /**
     * Turns the motionSpeed index into a speed multiplier. For example, 3 gives 1.5 and 5 gives 3.
     * Index 2 and any value outside 1..5 give 1.
     */
    val FFModifier: Float
        get () {
            return when (motionSpeed) {
                1 -> 0.75f
                2 -> 1f
                3 -> 1.5f
                4 -> 2f
                5 -> 3f
                else -> 1f
            }
        }

    // control
    var toggleConfirmAction = true

    var motionSpeed = 2
    var turnMessageSpeed = 2
    var allowGamePad = true
    var showHotKeys = true
        get() {
            // A controller in use forces hot keys on. Otherwise a touch-only HUD forces them off.
            // Only when neither applies is the stored value returned. copy reads through this
            // getter, so a copy stores the effective value rather than the raw field.
            return if (ViewController.useController) true else if (Global.isTouchOnlyHUD()) false else field
        }
    var allowScreenShaking = true

    // gameplay
    var toggleFastExploration = true
    var minimapTraversal = true

    // effect
    var showAttackPass: Boolean = true
    var screenFilterType: EScreenFilter = EScreenFilter.Pixel
    var drawWaterReflection: Boolean = true
    var drawShadowFromLight: Boolean = true
    var drawAmbientOcclusion: Boolean = true

    var hudType = EHUDType.Desktop

    /**
     * Kotlin runs every property initializer before this body, so all other fields start at their
     * declared defaults.
     */
    constructor() {
        this.language = ""
    }

    constructor(
        masterVolume: Float, sound: Float, ambient: Float,
        music: Float, zoom: Int, screen_mode: EScreenMode,
        language: String, screen_ratio: SCREEN_RESOLUTION, toggleFE: Boolean, allowGamePad: Boolean,
        fontType: EFontType, toggleConfirmAction: Boolean, mouseScroll: Boolean,
        allowSS: Boolean, orderedButtons: Boolean, rumble: Boolean, confirmEndTurn: Boolean, minimapTraversal: Boolean,
        deathAgony: Boolean,
        showAttackPass: Boolean, longPress: Boolean, screenFilterType: EScreenFilter, drawWaterReflection: Boolean, drawShadowFromLight: Boolean, drawAmbientOcclusion: Boolean,
        lowSetting: Boolean,
        showHotKeys: Boolean,
        hudType: EHUDType, windowMultipler: Int, touchToZoomAndPan: Boolean,
        captureCursor: Boolean,
        skipIntro: Boolean,
        instantRotation: Boolean,
        unlimitedFramerate: Boolean
    ) {
        this.master_volume = masterVolume
        sound_volume = sound
        this.music_volume = music
        this.ambient_volume = ambient
        // The motionSpeed value is not taken from the arguments; every instance built here starts
        // at speed 2.
        this.motionSpeed = 2

        this.toggleFastExploration = toggleFE
        this.toggleConfirmAction = toggleConfirmAction

        this.allowScreenShaking = allowSS
        this.zoom = zoom
        this.screen_mode = screen_mode
        this.language = language
        this.resolution = screen_ratio
        this.allowGamePad = allowGamePad
        this.fontType = fontType
        this.mouse_scroll = mouseScroll

        this.orderedSkillButtons = orderedButtons
        this.rumble = rumble

        this.confirmEndTurn = confirmEndTurn
        this.minimapTraversal = minimapTraversal
        this.deathAgony = deathAgony
        this.showAttackPass = showAttackPass
        this.longPress = longPress
        this.screenFilterType = screenFilterType
        this.drawWaterReflection = drawWaterReflection
        this.drawShadowFromLight = drawShadowFromLight
        this.drawAmbientOcclusion = drawAmbientOcclusion
        this.lowSetting = lowSetting
        this.showHotKeys = showHotKeys
        this.hudType = hudType
        this.window_multiplier = windowMultipler
        this.pinchZoomAndDragPan = touchToZoomAndPan
        this.captureCursor = captureCursor
        this.skipIntro = skipIntro
        this.instantRotation = instantRotation
        this.unlimitedFramerate = unlimitedFramerate
    }

    /**
     * Although these are declared after the constructor, their initializers run before its body.
     * The body's assignments are therefore not overwritten by these defaults.
     */
    var sound_volume: Float = 0.toFloat()
    var ambient_volume = 0.toFloat()
    var music_volume: Float = 0.toFloat()
    var zoom: Int = 0
    var orderedSkillButtons: Boolean = false
    var confirmEndTurn: Boolean = false
    var longPress: Boolean = false
    var lowSetting: Boolean = false
    var pinchZoomAndDragPan: Boolean = false
    var captureCursor: Boolean = false
    var skipIntro: Boolean = false
    var instantRotation: Boolean = false
    var unlimitedFramerate: Boolean = false

    fun checkModExists(modName: String? = null): Boolean {
        // A null name reports false without touching the file system. Otherwise the result is
        // whether the folder mods/<name>/ exists in local storage.
        if (modName == null) return false; val r = Gdx.files.local("mods/$modName/").exists()
        return r
    }

    fun removeMissingMods() {
        mods?.let { ms ->
            val m = ms.toList().filter { m ->
                checkModExists(m)
            }.toTypedArray()
            // Settings are written only when the filter dropped at least one entry. For example,
            // three mods with one folder missing become two, and a save follows. A null list is
            // left alone.
            if (m.size != ms.size) {
                mods = m //remove
                Settings.writeSetting()
            }
        }
    }

    fun copy(): SettingsElts {
        // The argument order must match the constructor's parameter order exactly. Several
        // neighbouring parameters share a type, so a swap would still compile.
        return SettingsElts(
            master_volume, sound_volume, ambient_volume, music_volume, zoom,
            screen_mode,
            language, resolution, toggleFastExploration, allowGamePad,
            fontType, toggleConfirmAction, mouse_scroll,
            allowScreenShaking, orderedSkillButtons, rumble, confirmEndTurn, minimapTraversal,
            deathAgony,
            showAttackPass, longPress, screenFilterType, drawWaterReflection, drawShadowFromLight,
            drawAmbientOcclusion, lowSetting, showHotKeys, hudType, window_multiplier,
            pinchZoomAndDragPan,
            captureCursor, skipIntro, instantRotation, unlimitedFramerate
        )
    }

    fun setSettingsOnCreate(): Boolean {
        // Each value goes through its setter so the managers receive it. A stored volume outside
        // 0..1 is rejected, and SoundManager keeps whatever it had before.
        setMasterVolume(master_volume)
        setMusicVolume(music_volume)
        setSoundVolume(sound_volume)
        setAmbientVolume(ambient_volume)
        setRDeadZone(r_dead_zone)
        setRSensitivityWithIndex(r_sensitivity)
        setLDeadZone(l_dead_zone)
        setLSensitivityWithIndex(l_sensitivity)

        // The last argument, true, is passed along with the stored multiplier and mode.
        Settings.setScreenMode(window_multiplier, screen_mode, true)
        setCursorCapture(captureCursor)
        // Frame limiting is turned on exactly when unlimitedFramerate is false. The cap comes from
        // frameLimit, which falls back to 60.
        setLimitFrame(!unlimitedFramerate, frameLimit)
        setFFModifier()

        return true
    }

    fun setFFModifier() {
        ViewController.ffModifier = this.FFModifier
    }

    fun setMasterVolume(volume: Float): Boolean {
        // The range is inclusive, so both 0 and 1 are accepted. NaN fails both comparisons and is
        // rejected. A rejected value changes neither the field nor SoundManager.
        if (!(0 <= volume && volume <= 1)) {
            return false
        } else {
            master_volume = volume
            SoundManager.masterVolume = master_volume
        }
        return true
    }

    fun setSoundVolume(volume: Float): Boolean {
        if (!(0 <= volume && volume <= 1)) {
            return false
        } else {
            sound_volume = volume
            SoundManager.soundVolume = sound_volume
        }
        return true
    }

    fun setMusicVolume(volume: Float): Boolean {
        if (!(0 <= volume && volume <= 1)) {
            return false
        }
        music_volume = volume
        SoundManager.musicVolume = music_volume
        return true
    }

    fun setAmbientVolume(volume: Float): Boolean {
        if (!(0 <= volume && volume <= 1)) {
            return false
        }
        ambient_volume = volume
        SoundManager.ambientVolume = ambient_volume
        return true
    }

    fun setZoom(amount: ZOOM_AMOUNT): Boolean {
        // The zoom is sent to the view controller only if one exists. The ordinal is stored either
        // way.
        if (Global.isVCInitilized())
            Global.vc.setZoom(amount)
        zoom = amount.ordinal
        return true
    }

    var frameLimitIndex = 0
        set(value) {
            // The field is set before the recomputation because frameLimit reads frameLimitIndex.
            // For example, a limit of 60 gives 1,000,000,000 / 60 = 16,666,666.
            field = value
            frameLimitBackupField = 1_000_000_000L / frameLimit
        }
    val frameLimit: Int
        get() = FRAME_LIMIT.entries.getOrNull(this.frameLimitIndex)?.v ?: 60

    // nanoseconds per frame at the current frame limit
    @Transient
    var frameLimitBackupField: Long = 1_000_000_000L / frameLimit

    var hideBottomLeftHUD = false
    var hideBottomCenterHUD = false
    var hideBottomRightHUD = false

    var disableSwipeToFlatten: Boolean = false
    var fastEnemy: Boolean = false
    var centerAlly = false
    var centerEnemy = false
    var showHPNumberOnlyWhenHover = false
    var holdSkillWheel = false

    fun setLDeadZone(index: Int) {
        l_dead_zone = index
        // Any index outside 0..4 applies the same 0.1 as index 2. The out-of-range index itself is
        // still stored in l_dead_zone.
        InputManager.lDeadZone = when (index) {
                0 -> 0.01f
                1 -> 0.05f
                2 -> 0.1f
                3 -> 0.4f
                4 -> 0.7f
                else -> 0.1f
            }
    }

    fun setLSensitivityWithIndex(index: Int) {
        l_sensitivity = index
        // Index 2 gives 2. Indices outside 0..4 also give 2, while the raw index is still kept in
        // l_sensitivity.
        InputManager.lSensitivity = when (index) {
                0 -> 0.5f
                1 -> 1f
                2 -> 2f
                3 -> 4f
                4 -> 5f
                else -> 2f
            }
    }

    fun setRDeadZone(index: Int) {
        r_dead_zone = index
        InputManager.rDeadZone = when (index) {
                0 -> 0.01f
                1 -> 0.05f
                2 -> 0.1f
                3 -> 0.4f
                4 -> 0.7f
                else -> 0.1f
            }
    }

    fun setRSensitivityWithIndex(index: Int) {
        r_sensitivity = index
        InputManager.rSensitivity = when (index) {
                0 -> 0.5f
                1 -> 1f
                2 -> 2f
                3 -> 4f
                4 -> 5f
                else -> 2f
            }
    }

    fun setLanguageIfKnown(language: String): Boolean {
        // Only these seven names replace the current language. Any other string leaves it
        // unchanged, yet the method still returns true.
        when (language) {
            "ENGLISH" -> this.language = language
            "CHINESE" -> this.language = language
            "TAIWANESE" -> this.language = language
            "JAPANESE" -> this.language = language
            "KOREAN" -> this.language = language
            "GERMAN" -> this.language = language
            "SPANISH" -> this.language = language
            else -> {
            }
        }
        return true
    }

    fun setResolution(str: String) {
        resolution = SCREEN_RESOLUTION.toEnum(str)
    }

    fun setHUDType(str: String) {
        hudType = EHUDType.toEnum(str)
    }

    fun setFont(fontType: EFontType) {
        this.fontType = fontType
    }

    fun setFilter(filterType: EScreenFilter) {
        this.screenFilterType = filterType
    }

    fun setCursorCapture(flag: Boolean) {
        // On anything other than desktop, or on a Mac, capture is forced off whatever the flag
        // says. When Global.osi is null, no call is made.
        if (Gdx.app.type != Application.ApplicationType.Desktop || UIUtils.isMac) {
            Global.osi?.setCaptureCursor(false)
        } else {
            Global.osi?.setCaptureCursor(flag)
        }
    }

    fun setLimitFrame(flag: Boolean, limitFrame: Int) {
        // When Global.osi is null, this does nothing.
        Global.osi?.limitFrame(flag, limitFrame)
    }

    enum class EScreenMode {
        BORDERLESS_FULLSCREEN,
        FULL_SCREEN,
        WINDOWED;

        fun getName(): String {
            // The bundle key is the enum's class name plus its constant, for example
            // "EScreenMode.WINDOWED".
            return I18NManager.getBundle(
                "EScreenMode.$this"
            )
        }
    }

    enum class EFontType {
        NON_PIXEL, PIXEL;

        fun getName(): String {
            return I18NManager.getBundle("EFontType.$this")
        }
    }

    enum class EScreenFilter {
        Nearst, Linear, Pixel;

        fun getName(): String {
            // Unlike the other enums, this returns the raw constant name without a bundle lookup.
            return this.name
        }
    }

    enum class EHUDType {
        Mobile, Handheld, Tablet, Desktop;

        companion object {
            fun toEnum(str: String): EHUDType {
                for (et in values()) {
                    if (et.name == str) {
                        return et
                    }
                }
                // Any unmatched string, including one with different letter case, falls back to
                // Desktop.
                return Desktop
            }

            val touchTypes = arrayOf(Mobile, Handheld, Tablet)
            /**
             * Handheld appears in both touchTypes and nonTouchTypes.
             */
            val nonTouchTypes = arrayOf(Handheld, Desktop)
        }

        fun getName(): String {
            return bundle("EHUDType.$name")
        }

        val isTouchOnlyDevice: Boolean
            get() {
                // Only Mobile and Tablet count as touch-only. Handheld is not included, even
                // though it is listed in touchTypes.
                return when (this) {
                    Mobile, Tablet -> true
                    else -> false
                }
            }
    }
}
