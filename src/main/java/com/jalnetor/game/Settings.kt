/*
 * Loads and saves the player's settings, account settings and keyboard and controller bindings as
 * JSON files in local storage, and builds platform-specific defaults from the app type, screen
 * size and system locale. The object holds shared state: the current `setting` and
 * `accountSetting`, the detected `deviceType`, and the default objects that every fallback copies
 * from. `readSetting` runs `checkDeviceandSetDefaultOption` first, which initializes `deviceType`
 * and `defaultSetting`; the screen, HUD and multiplier helpers read them afterwards. The remaining
 * helpers turn a screen mode, resolution and integer multiplier into a logical resolution, and
 * from that choose HUD types, apply display modes and pick zoom levels by `ViewController` sizes.
 * Write failures are caught and shown as a localized message instead of being thrown.
 */
package com.jalnetor.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Json
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.save.SaveManager
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

@Suppress("EnumEntryName")
object Settings {
    /**
     * One shared serializer is used for every read and write below.
     */
    var json = Json()
    /**
     * Stays null until `readSetting` or `setDefaultSetting` assigns it; `isMultiplierAvaiable` and
     * `setScreenMode` do nothing with it while it is null.
     */
    var setting: SettingsElts? = null
    var accountSetting: AccountSettingElts? = null
    /**
     * Assigned only in `checkDeviceandSetDefaultOption`; Kotlin throws if it is read before that
     * runs.
     */
    lateinit var deviceType: DEVICE_TYPE
    /**
     * Template copied whenever saved settings are missing or unreadable, and the source of
     * per-field repairs in `readSetting`.
     */
    lateinit var defaultSetting: SettingsElts
    lateinit var defaultAccountSetting: AccountSettingElts



    /**
     * Maps motion speed 1..5 to a percent label; any other value, including 0 or negatives, shows
     * "100%", the same as 2.
     */
    fun getFFModifierString(motionSpeed: Int): String {
        return when (motionSpeed) {
            1 -> "75%"
            2 -> "100%"
            3 -> "150%"
            4 -> "200%"
            5 -> "300%"
            else -> "100%"
        }
    }

    /**
     * Any exception is swallowed after showing the localized failure message, so callers cannot
     * tell whether the write succeeded.
     */
    fun writeSetting() {
        try {
            json.toJson(setting, Gdx.files.local("settings.json"))
        } catch (e: Exception) {
            MessageManager.showBigMessage(I18NManager.getBundle("failed_to_save_settings"))
        }
    }

    /**
     * The file sits under `SaveManager.userProfileDir`, so each profile directory keeps its own
     * account settings.
     */
    fun writeAccountSetting() {
        try {
            json.toJson(accountSetting, Gdx.files.local(SaveManager.userProfileDir + "account_settings.json"))
        } catch (e: Exception) {
            MessageManager.showBigMessage(I18NManager.getBundle("failed_to_save_settings"))
        }

    }

    /**
     * Returns true only when an existing file parsed into an object; false means defaults were put
     * in place. If the file is missing but `accountSetting` already holds a value, that value is
     * kept and true is returned.
     */
    fun readAccountSetting(): Boolean {
        var needNew = false
        // Rebuilt here so the fallback copies work even when `checkDeviceandSetDefaultOption` has
        // not run.
        defaultAccountSetting = AccountSettingElts()
        val handle = Gdx.files.local(SaveManager.userProfileDir + "account_settings.json")
        if (handle.exists()) {
            try {
                accountSetting = json.fromJson(AccountSettingElts::class.java, handle)
            } catch (e: Exception) {
                accountSetting = defaultAccountSetting.copy()
                needNew = true
            }
        }
        if (accountSetting == null) {
            accountSetting = defaultAccountSetting.copy()
            needNew = true
        }
        return !needNew
    }

    /**
     * Returns false when the file was missing or unreadable and a copy of the defaults was used
     * instead; afterwards it patches invalid fields and pushes volumes and motion speed into the
     * running game.
     */
    fun readSetting(): Boolean {
        // Must run first: the fallbacks and repairs below read `defaultSetting`, which this call
        // initializes.
        checkDeviceandSetDefaultOption()
        var needNew = false
        if (Gdx.files.local("settings.json").exists()) {
            try {
                setting = json.fromJson(SettingsElts::class.java, Gdx.files.local("settings.json"))
            } catch (e: Exception) {
                setting = defaultSetting.copy()
                needNew = true
            }
        }
        // Also covers a missing file on the first call, when `setting` is still null.
        if (setting == null) {
            setting = defaultSetting.copy()
            needNew = true
        }

        setting?.let {
            // A zoom of 0 is treated as unset and replaced by the device default.
            if (it.zoom == 0) {
                it.zoom = defaultSetting.zoom
            }
            // Any language outside the seven supported names, such as one from an edited or older
            // file, reverts to the locale-based default.
            if (it.language == null || !it.language.equalsAmong(
                    "ENGLISH",
                    "KOREAN",
                    "JAPANESE",
                    "CHINESE",
                    "TAIWANESE",
                    "SPANISH",
                    "GERMAN"
                )
            ) {
                it.language = defaultSetting.language
            }
            if (it.resolution == null) {
                it.resolution = defaultSetting.resolution
            }
            // The volumes are copied into `SoundManager` on every read, so changes loaded from
            // disk take effect without a separate apply step.
            SoundManager.masterVolume = it.master_volume
            SoundManager.soundVolume = it.sound_volume
            SoundManager.musicVolume = it.music_volume
            SoundManager.ambientVolume = it.ambient_volume
            it.setFFModifier()
        }
        return !needNew
    }

    /**
     * Takes a copy so later edits do not change `defaultSetting`, then derives the HUD type from
     * the device and resolution.
     */
    fun setDefaultSetting() {
        setting = defaultSetting.copy()
        setting?.setSettingsOnCreate()
        setDefaultHUDType(setting)
    }

    fun setDefaultAccountSetting() {
        accountSetting = defaultAccountSetting.copy()
    }

    fun writeKeyBinding() {
        try {
            json.toJson(InputManager.KeyMapping.KeyMappingSerial(InputManager.keyMapping), Gdx.files.local("key_binding.json"))
        } catch (e: Exception) {
            MessageManager.showBigMessage(I18NManager.getBundle("failed_to_save_settings"))
        }
    }

    /**
     * Always returns true. A missing or unparsable file leaves `InputManager` on its default key
     * mapping, so input always has a mapping afterwards.
     */
    fun readKeyBinding(): Boolean {
        val keyMapping = if (Gdx.files.local("key_binding.json").exists()) {
            try {
                val input =
                    json.fromJson(InputManager.KeyMapping.KeyMappingSerial::class.java, Gdx.files.local("key_binding.json"))
                input.toKeyMapping()
            } catch (e: Exception) {
                InputManager.setDefaultKeyMapping()
                null
            }
        } else {
            null
        }

        if (keyMapping != null) {
            InputManager.keyMapping = keyMapping
        } else {
            InputManager.setDefaultKeyMapping()
        }
        return true
    }

    fun writeControllerBinding() {
        try {
            json.toJson(InputManager.ControllerMapping.ControllerMappingSerial(InputManager.controllerMapping), Gdx.files.local("controller_binding.json"))
        } catch (e: Exception) {
            MessageManager.showBigMessage(I18NManager.getBundle("failed_to_save_settings"))
        }
    }

    /**
     * Always returns true. A missing file gives the D-pad mapping. After a parse failure the
     * default mapping is set in the catch and then replaced by the D-pad mapping at the end,
     * because `controllerMapping` is null.
     */
    fun readControllerBinding(): Boolean {
        val controllerMapping = if (Gdx.files.local("controller_binding.json").exists()) {
            try {
                val input =
                    json.fromJson(InputManager.ControllerMapping.ControllerMappingSerial::class.java, Gdx.files.local("controller_binding.json"))
                input.toControllerMapping()
            } catch (e: Exception) {
                InputManager.setDefaultControllerMapping()
                null
            }
        } else {
            null
        }
        if (controllerMapping != null) {
            InputManager.controllerMapping = controllerMapping
        } else {
            InputManager.setDpadControllerMapping()
        }
        return true
    }

    /**
     * Estimates the diagonal in inches with 160 × density as the dpi. Example: 2560×1600 at
     * density 2.0 gives dpi 320, 8 × 5 inches, diagonal ≈ 9.43.
     */
    fun getScreenSizeInches(): Double {
        val dm = Gdx.graphics.getDisplayMode(Gdx.graphics.primaryMonitor)
        val dpi = 160 * Gdx.graphics.density
        val wi = dm.width / dpi
        val hi = dm.height / dpi
        return sqrt(wi.toDouble().pow(2) + hi.toDouble().pow(2))
    }

    /**
     * Picks a language from the system locale and builds the default settings for the current
     * platform. Android and iOS screens above 8.5 inches become tablets and get a multiplier
     * computed from the back buffer.
     */
    fun checkDeviceandSetDefaultOption() {
        val language: String
        val locale = Locale.getDefault()
        language = when {
            // ISO 639-2 three-letter codes are compared. Chinese and German each have two codes
            // ("chi"/"zho", "ger"/"deu"), so both forms are accepted.
            locale.isO3Language == "kor" -> "KOREAN"
            locale.isO3Language == "chi" || locale.isO3Language == "zho" -> {
                val country = locale.country
                // Only mainland China and Singapore map to "CHINESE"; every other country,
                // including an empty one, maps to "TAIWANESE".
                if (country == "CN" || country == "SG") {
                    "CHINESE"
                } else {
                    "TAIWANESE"
                }
            }
            locale.isO3Language == "jpn" -> "JAPANESE"
            locale.isO3Language == "spa" -> "SPANISH"
            locale.isO3Language == "ger" || locale.isO3Language == "deu" -> "GERMAN"
            else -> "ENGLISH"
        }

        when (Gdx.app.type) {
            Application.ApplicationType.Desktop -> {
                deviceType = DEVICE_TYPE.DESKTOP
                defaultSetting = SettingsElts(
                    0.5f, 0.5f, 0.5f, 0.5f, ZOOM_AMOUNT.X2.ordinal,
                    SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN, language, SCREEN_RESOLUTION.R_1600_900, false, true,
                    SettingsElts.EFontType.NON_PIXEL, true, false, true, false, true, false, true, true, true, false,
                    SettingsElts.EScreenFilter.Pixel, true, true, true, false, true, SettingsElts.EHUDType.Desktop, 2,
                    false, false, false, false, false
                )
            }
            Application.ApplicationType.Android -> {
                deviceType = DEVICE_TYPE.PHONE_ANDROID
                defaultSetting = SettingsElts(
                    0.5f, 0.5f, 0.5f, 0.5f, ZOOM_AMOUNT.X2.ordinal,
                    SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN, language, SCREEN_RESOLUTION.R_1600_900, false, true,
                    SettingsElts.EFontType.NON_PIXEL, true, false, true, false, true, true, true, true, true, false,
                    SettingsElts.EScreenFilter.Linear, true, true, true, true, false, SettingsElts.EHUDType.Mobile,
                    0, true, false, false, false, true
                )
                // Example: a 2560×1600 tablet at density 2.0 measures about 9.43 inches, so it is
                // reclassified as TABLET_ANDROID.
                if (getScreenSizeInches() > 8.5) {
                    deviceType = DEVICE_TYPE.TABLET_ANDROID
                    defaultSetting.window_multiplier = getTabletMultiplier()
                }
            }
            Application.ApplicationType.iOS -> {
                deviceType = DEVICE_TYPE.IPHONE
                defaultSetting = SettingsElts(
                    0.5f, 0.5f, 0.5f, 0.5f, ZOOM_AMOUNT.X2.ordinal,
                    SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN, language, SCREEN_RESOLUTION.R_1600_900, false, true,
                    SettingsElts.EFontType.NON_PIXEL, true, false, true, false, true, true, true, true, true, false,
                    SettingsElts.EScreenFilter.Linear, true, true, true, false, false, SettingsElts.EHUDType.Mobile,
                    0, true, false, false, false, true
                )
                if (getScreenSizeInches() > 8.5) {
                    deviceType = DEVICE_TYPE.IPAD
                    defaultSetting.window_multiplier = getTabletMultiplier()
                }
            }
            else -> {
                // Any other application type is treated as an Android phone but with X3 zoom.
                deviceType = DEVICE_TYPE.PHONE_ANDROID
                defaultSetting = SettingsElts(
                    0.5f, 0.5f, 0.5f, 0.5f, ZOOM_AMOUNT.X3.ordinal,
                    SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN, language, SCREEN_RESOLUTION.R_1600_900, false, true,
                    SettingsElts.EFontType.NON_PIXEL, true, false, true, false, true, false, true, true, true, false,
                    SettingsElts.EScreenFilter.Linear, true, true, true, true, false, SettingsElts.EHUDType.Mobile,
                    0, true, false, false, false, false
                )
            }
        }
        // Sets `hudType` and, on mobile, `showHotKeys` on the new default according to
        // `deviceType`.
        setDefaultHUDType(defaultSetting)
        defaultAccountSetting = AccountSettingElts()
    }

    /**
     * Walks down from `current` to the first multiplier that still yields at least 640×360.
     * Example: a 1920×1080 borderless game at 4 gives 480 wide (rejected), then 3 gives 640×360
     * (accepted). A `current` of 0 is returned unchanged, and the result is 1 if nothing above it
     * passes.
     */
    fun getAppropriateMultiplier(screenMode: SettingsElts.EScreenMode, current: Int): Int {
        if (current == 0) return 0
        var i = current
        while (i > 0) {
            if (isMultiplierAvaiable(i, screenMode)) {
                return i
            }
            i -= 1
        }
        return 1
    }

    fun getSettingResolution(setting: SettingsElts): Vector2 {
        return getSettingResolution(setting.screen_mode, setting.resolution, setting.window_multiplier)
    }

    /**
     * Logical size is the physical size divided by the multiplier, using integer division, so 1366
     * / 3 gives 455. Borderless divides the current display mode; the other modes divide the
     * chosen resolution. A multiplier of 0 or less falls back to 720×360.
     */
    fun getSettingResolution(screenMode: SettingsElts.EScreenMode, resolution: SCREEN_RESOLUTION, multiplier: Int): Vector2 {
        var width = 720
        var height = 360

        if (multiplier > 0) {
            when (screenMode) {
                SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN -> {
                    val displayMode = Gdx.graphics.displayMode
                    width = displayMode.width / multiplier
                    height = displayMode.height / multiplier
                }
                SettingsElts.EScreenMode.FULL_SCREEN -> {
                    width = resolution.width / multiplier
                    height = resolution.height / multiplier
                }
                SettingsElts.EScreenMode.WINDOWED -> {
                    width = resolution.width / multiplier
                    height = resolution.height / multiplier
                }
            }
        }

        return Vector2(width.toFloat(), height.toFloat())
    }

    /**
     * Widths are whole numbers, so `> 639` means at least 640. Mobile and handheld HUDs need at
     * least 640×360, desktop at least 800 wide and tablet at least 700 wide.
     */
    fun isGraphicModeFitToHUD(type: SettingsElts.EHUDType, screenMode: SettingsElts.EScreenMode, resolution: SCREEN_RESOLUTION, multiplier: Int): Boolean {
        val res = getSettingResolution(screenMode, resolution, multiplier)
        val width = res.x
        val height = res.y
        return when (type) {
            SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Handheld -> width > 639 && height > 359
            SettingsElts.EHUDType.Desktop -> width > 799
            SettingsElts.EHUDType.Tablet -> width > 699
        }
    }

    /**
     * Same width limits as `isGraphicModeFitToHUD`, but checked against the current
     * `ViewController.UI_WIDTH`; mobile and handheld HUDs are always allowed.
     */
    fun isHUDTypeAvailable(type: SettingsElts.EHUDType): Boolean {
        val width = ViewController.UI_WIDTH
        val height = ViewController.UI_HEIGHT
        return when (type) {
            SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Handheld -> true
            SettingsElts.EHUDType.Desktop -> width > 799
            SettingsElts.EHUDType.Tablet -> width > 699
        }
    }

    /**
     * Uses a threshold of 639.9/359.9 so exactly 640×360 passes. Windowed mode divides the chosen
     * resolution: 1280×720 passes at 2 (640×360) and fails at 3 (426 wide). Fullscreen modes
     * divide the game size. Returns true for multipliers of 0 or less or when `setting` is null.
     */
    fun isMultiplierAvaiable(mul: Int, screenMode: SettingsElts.EScreenMode): Boolean {
        if (mul <= 0) return true
        setting?.let {
            when (screenMode) {
                SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN -> {
                    if (ViewController.GAME_WIDTH / mul < 639.9f || ViewController.GAME_HEIGHT / mul < 359.9f) {
                        return false
                    }
                }
                SettingsElts.EScreenMode.FULL_SCREEN -> {
                    if (ViewController.GAME_WIDTH / mul < 639.9f || ViewController.GAME_HEIGHT / mul < 359.9f) {
                        return false
                    }
                }
                SettingsElts.EScreenMode.WINDOWED -> {
                    val width = it.resolution.width
                    val height = it.resolution.height
                    if (width / mul < 639.9f || height / mul < 359.9f) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Chooses the largest multiplier from 5 to 1 that keeps the back buffer at least 750×360.
     * Example: 2048×1536 fails at 5, 4 and 3 (682 wide) and returns 2 (1024×768).
     */
    fun getTabletMultiplier(): Int {
        val width = Gdx.graphics.backBufferWidth
        val height = Gdx.graphics.backBufferHeight
        for (i in 5 downTo 1) {
            if (width / i > 749 && height / i > 359) {
                return i
            }
        }
        return 1
    }

    /**
     * Applies a screen mode and multiplier and returns whether it took effect; false, with
     * `setting` untouched, when it is null or a display call fails. Fields are written only after
     * the graphics call succeeds. The cursor is refreshed in every case.
     */
    fun setScreenMode(mul: Int, screenMode: SettingsElts.EScreenMode, init: Boolean = false): Boolean {
        var result = false
        setting?.let {
            when {
                // Phones and tablets ignore the requested mode, use the back buffer size and
                // always record borderless fullscreen.
                deviceType == DEVICE_TYPE.IPHONE ||
                    deviceType == DEVICE_TYPE.PHONE_ANDROID ||
                    deviceType == DEVICE_TYPE.IPAD ||
                    deviceType == DEVICE_TYPE.TABLET_ANDROID -> {
                    val width = Gdx.graphics.backBufferWidth
                    val height = Gdx.graphics.backBufferHeight
                    it.window_multiplier = mul
                    ViewController.setLogicalResolution(width.toFloat(), height.toFloat(), mul, init)
                    Global.game.screenSizeChanged = true
                    it.screen_mode = SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN
                    result = true
                }
                else -> {
                    when (screenMode) {
                        SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN -> {
                            // Setting the windowed size to the chosen resolution acts as the
                            // success check; the window is then made undecorated and stretched to
                            // the full display size.
                            if (Gdx.graphics.supportsDisplayModeChange() && Gdx.graphics.setWindowedMode(it.resolution.width, it.resolution.height)) {
                                Gdx.graphics.setUndecorated(true)
                                val displayMode = Gdx.graphics.displayMode
                                Gdx.graphics.setWindowedMode(displayMode.width, displayMode.height)
                                it.window_multiplier = mul
                                ViewController.setLogicalResolution(displayMode.width.toFloat(), displayMode.height.toFloat(), mul)
                                Global.game.screenSizeChanged = true
                                it.screen_mode = SettingsElts.EScreenMode.BORDERLESS_FULLSCREEN
                                result = true
                            }
                        }
                        SettingsElts.EScreenMode.FULL_SCREEN -> {
                            val width = it.resolution.width
                            val height = it.resolution.height
                            // Looks for a mode with the chosen width and height at the current
                            // refresh rate. If none matches, the current display mode is used,
                            // while the logical resolution still comes from the chosen resolution.
                            var displayMode = Gdx.graphics.displayMode
                            val ModeList = Gdx.graphics.displayModes
                            for (i in ModeList.indices) {
                                if (ModeList[i].width == width && ModeList[i].height == height && ModeList[i].refreshRate == displayMode.refreshRate) {
                                    displayMode = ModeList[i]
                                    break
                                }
                            }
                            if (Gdx.graphics.supportsDisplayModeChange() && Gdx.graphics.setFullscreenMode(displayMode)) {
                                it.screen_mode = SettingsElts.EScreenMode.FULL_SCREEN
                                it.window_multiplier = mul
                                ViewController.setLogicalResolution(it.resolution.width.toFloat(), it.resolution.height.toFloat(), mul)
                                Global.game.screenSizeChanged = true
                                result = true
                            }
                        }
                        SettingsElts.EScreenMode.WINDOWED -> {
                            if (Gdx.graphics.supportsDisplayModeChange() && Gdx.graphics.setWindowedMode(it.resolution.width, it.resolution.height)) {
                                it.window_multiplier = mul
                                ViewController.setLogicalResolution(it.resolution.width.toFloat(), it.resolution.height.toFloat(), mul)
                                // Decorations are restored so a window left undecorated by
                                // borderless mode regains its frame.
                                Gdx.graphics.setUndecorated(false)
                                Global.game.screenSizeChanged = true
                                it.screen_mode = SettingsElts.EScreenMode.WINDOWED
                                result = true
                            }
                        }
                    }
                }
            }
        }
        InputManager.setMouseCursor()
        return result
    }

    /**
     * Desktop picks Handheld when the logical width is under 799 and Desktop otherwise. Phones get
     * Mobile and tablets get Tablet, both with hotkeys hidden.
     */
    fun setDefaultHUDType(setting: SettingsElts?) {
        if (setting == null) return
        val res = getSettingResolution(setting)
        val width = res.x
        val height = res.y
        val controllers = Controllers.getControllers()
        controllers?.size
        when (deviceType) {
            DEVICE_TYPE.DESKTOP -> {
                if (width < 799) {
                    setting.hudType = SettingsElts.EHUDType.Handheld
                } else {
                    setting.hudType = SettingsElts.EHUDType.Desktop
                }
            }
            DEVICE_TYPE.PHONE_ANDROID, DEVICE_TYPE.IPHONE -> {
                setting.showHotKeys = false
                setting.hudType = SettingsElts.EHUDType.Mobile
            }
            DEVICE_TYPE.IPAD, DEVICE_TYPE.TABLET_ANDROID -> {
                setting.showHotKeys = false
                setting.hudType = SettingsElts.EHUDType.Tablet
            }
            else -> {}
        }
    }

    /**
     * Unlike `setDefaultHUDType`, this keeps the user's choice and only adjusts it in the desktop
     * case below; other devices are left alone.
     */
    fun adjustDefaultHUDType(setting: SettingsElts?) {
        if (setting == null) return
        val res = getSettingResolution(setting)
        val width = res.x
        val height = res.y
        val controllers = Controllers.getControllers()
        controllers?.size
        when (deviceType) {
            DEVICE_TYPE.DESKTOP -> {
                // case : entering desktop HUDType without enough resolution
                if (setting.hudType == SettingsElts.EHUDType.Desktop && width < 799) {
                    setting.hudType = SettingsElts.EHUDType.Handheld
                }
            }
            else -> {
            }
        }
    }

    /**
     * Picks a zoom level from `ViewController.GAME_HEIGHT` bands. Example: 720 falls in the
     * under-901 band and gives X2; 1080 gives X2d5.
     */
    fun getDefaultZoomAmount(): ZOOM_AMOUNT {
        val height = ViewController.GAME_HEIGHT
        return when {
            height < 719 -> ZOOM_AMOUNT.X1
            height < 901 -> ZOOM_AMOUNT.X2
            height < 1799 -> ZOOM_AMOUNT.X2d5
            height < 2879 -> ZOOM_AMOUNT.X4
            height < 3239 -> ZOOM_AMOUNT.X5
            else -> ZOOM_AMOUNT.X6
        }
    }

    /**
     * Same idea with lower zoom per band: 1080 gives X2d25, and 800 gives X1d5.
     */
    fun getDefaultZoomOut(): ZOOM_AMOUNT {
        val height = ViewController.GAME_HEIGHT
        return when {
            height < 719 -> ZOOM_AMOUNT.X1
            height < 801 -> ZOOM_AMOUNT.X1d5
            height < 1001 -> ZOOM_AMOUNT.X2
            height < 1799 -> ZOOM_AMOUNT.X2d25
            height < 2879 -> ZOOM_AMOUNT.X3
            height < 3239 -> ZOOM_AMOUNT.X4
            else -> ZOOM_AMOUNT.X5
        }
    }

    /**
     * Wider bands with lower zoom: 1080 falls under 1439 and gives X1d5.
     */
    fun getDefaultZoomOutAllScreen(): ZOOM_AMOUNT {
        val height = ViewController.GAME_HEIGHT
        return when {
            height < 801 -> ZOOM_AMOUNT.X1
            height < 1439 -> ZOOM_AMOUNT.X1d5
            height < 1799 -> ZOOM_AMOUNT.X3
            height < 2879 -> ZOOM_AMOUNT.X4
            height < 3239 -> ZOOM_AMOUNT.X5
            else -> ZOOM_AMOUNT.X6
        }
    }

    /**
     * Defaults to the current `setting`; a null target does nothing.
     */
    fun setDefaultZoom(setting: SettingsElts? = this.setting) {
        setting?.let { it.setZoom(getDefaultZoomAmount()) }
    }
}
