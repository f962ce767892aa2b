/*
 * Builds the tabbed settings panel and keeps its controls in step with Settings.setting.
 * initWindow sets building to each tab in turn and calls that tab's builder; the check, select,
 * slider and button helpers each add their control to the tab's Table, record it in tabFocusables
 * under building, and, for value controls, add a refresher closure that copies the current setting
 * into the control. Listeners on the same controls write user changes back into Settings.setting.
 * setTab swaps which tab's Table sits inside the scroll pane, and onWindowClosed writes the
 * settings and bindings to storage.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.FRAME_LIMIT
import com.jalnetor.game.Global
import com.jalnetor.game.SCREEN_RESOLUTION
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.UI.ControllerMappingTable
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.UI.KeyBindingButton
import com.jalnetor.game.UI.MouseButtonMappingButton
import com.jalnetor.game.UI.MyControllerSlider
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.screens.LoadingScreen
import kotlin.jvm.internal.Ref

/**
 * The settings, in tabs: game, video, sound, keyboard and mouse, controller and data. Each control
 * reads Settings.setting when the window opens and writes it when changed; the screen mode,
 * resolution and multiplier take effect by the apply button. Closing writes the settings and the
 * bindings, and reloads the assets when the language or the font changed (forceReloadAsset).
 */
class SettingsWindow : BaseWindow(true, true, EWindowSize.Normal) {
    /**
     * Order matters: tabButtons is built from values() in this order, and setTab and
     * addFocusableActors index tabButtons by ordinal, so Sound (ordinal 2) maps to the third
     * button.
     */
    enum class ETab { Game, Video, Sound, Keys, Controller, Data }

    val confirmWindow: ConfirmWindow get() = Windows.confirmWindow
    /**
     * Set only by the language and font selects when the chosen value differs; onWindowClosed
     * reads and clears it.
     */
    var forceReloadAsset = false
    /**
     * The JVM setter is renamed because the default name, setTab(ETab), would clash with the
     * setTab function below. Assigning tab alone does not swap the shown content; setTab does.
     */
    @set:JvmName("assignTab")
    var tab = ETab.Game

    /**
     * Assigned by buildVideoTab, which initWindow runs from init, so it is set once construction
     * finishes and is replaced on every rebuild.
     */
    lateinit var zoom_slider: MyControllerSlider
    val tabTables = HashMap<ETab, Table>()
    /**
     * Filled through focusable() while a tab is built; each rebuild replaces a tab's list.
     */
    val tabFocusables = HashMap<ETab, ArrayList<Actor>>()
    /**
     * The label ignores touches, so hits land on the button itself. The ButtonGroup is not stored,
     * but its constructor ties each button to it, so only one tab button stays checked.
     */
    val tabButtons = ETab.values().map { t ->
        TextButton(bundle("settings_tab_${t.name.lowercase()}"), Global.assets.uiSkin).apply {
            label.touchable = Touchable.disabled
            onTouchDown {
                setTab(t)
                true
            }
        }
    }.also { ButtonGroup(*it.toTypedArray()) }
    val contentTable = Table()
    /**
     * Horizontal scrolling is off and vertical scrolling is on.
     */
    val pane = createScrollPane(contentTable, "no-background", true).also { it.setScrollingDisabled(true, false) }
    /**
     * One closure per check box, select box and slider; running them all copies Settings.setting
     * into the controls.
     */
    private val refreshers = ArrayList<() -> Unit>()
    private val keyBindingButtons = ArrayList<KeyBindingButton>()
    private val mouseButtons = ArrayList<MouseButtonMappingButton>()
    private val controllerTables = ArrayList<ControllerMappingTable>()
    /**
     * A mutable boolean box handed to ConfirmReloadAction; it is created once, so the same flag
     * survives every rebuild.
     */
    private val lockDefault = Ref.BooleanRef()
    /**
     * Non-null only inside initWindow's loop, so focusable() records nothing outside a build.
     */
    private var building: ETab? = null

    init {
        nameLabel.setText(bundle("menu_settings"))
        addNameTableCenter()
        table.add(Table().apply { tabButtons.forEach { add(it).height(24f).space(3f) } }).padTop(4f).row()
        table.add(pane).grow().pad(8f)
        initWindow()
    }

    /**
     * Builds every tab anew (the bindings and the available modes may have changed since), and
     * fills the controls from the current settings.
     */
    fun initWindow() {
        // The helpers only append, so without these clears a rebuild would keep refreshing and
        // updating controls from the old tables.
        refreshers.clear()
        keyBindingButtons.clear()
        mouseButtons.clear()
        controllerTables.clear()
        ETab.values().forEach { t ->
            building = t
            tabFocusables[t] = ArrayList()
            tabTables[t] = Table().also { it.defaults().left().space(4f) }.apply {
                when (t) {
                    ETab.Game -> buildGameTab()
                    ETab.Video -> buildVideoTab()
                    ETab.Sound -> buildSoundTab()
                    ETab.Keys -> buildKeysTab()
                    ETab.Controller -> buildControllerTab()
                    ETab.Data -> buildDataTab()
                }
            }
        }
        building = null
        // Runs after every table exists so the new controls show current values; setTab then
        // installs the current tab's new table in place of the old one.
        setAllControlsFromCurrentSettings()
        setTab(tab)
    }

    fun setAllControlsFromCurrentSettings() {
        // Without this return, each check box refresher would set its box to false when there are
        // no settings.
        if (Settings.setting == null) return
        refreshers.forEach { it() }
    }

    fun setTab(t: ETab) {
        tab = t
        contentTable.clearChildren()
        contentTable.add(tabTables[t]).grow().top().left()
        tabButtons.forEachIndexed { i, b -> b.isChecked = i == t.ordinal }
        pane.resetScroll()
        // Focus is only rebuilt once the window is on a stage; during the first build from init it
        // has no parent yet.
        if (hasParent()) addFocusableActors()
    }

    fun updateKeyBinding() {
        keyBindingButtons.forEach { it.update() }
        mouseButtons.forEach { it.update() }
    }

    fun updateControllerBinding() {
        controllerTables.forEach { table -> table.mappingButtons.values.forEach { it.update() } }
    }

    /**
     * Adds nothing when building is null or its tab has no list.
     */
    private fun focusable(a: Actor) = tabFocusables[building]?.add(a)

    private fun Table.title(key: String) {
        add(Label(bundle(key), Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("GOLD_COLOR"))).padTop(6f).row()
    }

    private fun Table.check(key: String, get: SettingsElts.() -> Boolean, set: SettingsElts.(Boolean) -> Unit) {
        val box = ControllerCheckBox(" " + bundle(key))
        box.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                val s = Settings.setting ?: return
                // The box flips its own boxChecked on each change and then writes the new state;
                // nothing flips when settings are null.
                box.boxChecked = !box.boxChecked
                s.set(box.boxChecked)
            }
        })
        refreshers.add { box.boxChecked = Settings.setting?.get() ?: false }
        focusable(box)
        add(box).height(22f).row()
    }

    private fun <T> Table.select(key: String, items: List<T>, name: (T) -> String, get: SettingsElts.() -> T, set: SettingsElts.(T) -> Unit) {
        val box = ControllerSelectBox<String>(Global.assets.uiSkin)
        box.setItems(*items.map(name).toTypedArray())
        // Raised while the refresher sets the index, so a change event fired by that assignment is
        // not written back into the settings.
        var refreshing = false
        box.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                val s = Settings.setting ?: return
                // getOrNull skips writing when nothing is selected (index -1).
                if (!refreshing) items.getOrNull(box.selectedIndex)?.let { s.set(it) }
            }
        })
        refreshers.add {
            refreshing = true
            // A value missing from items gives -1, which is coerced to 0, so the first item shows
            // but nothing is written; for example, a hudType filtered out as unavailable.
            Settings.setting?.let { s -> box.selectedIndex = items.indexOf(s.get()).coerceAtLeast(0) }
            refreshing = false
        }
        focusable(box)
        add(Table().apply {
            add(Label(bundle(key), Global.assets.uiSkin)).width(200f).left()
            add(box).width(150f).height(22f)
        }).row()
    }

    private fun Table.slider(key: String, min: Float, max: Float, step: Float, text: (Float) -> String,
                             get: SettingsElts.() -> Float, set: SettingsElts.(Float) -> Unit): MyControllerSlider {
        val slider = MyControllerSlider(min, max, step, false, Global.assets.uiSkin)
        val valueLabel = Label("", Global.assets.uiSkin)
        slider.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                valueLabel.setText(text(slider.value))
                Settings.setting?.set(slider.value)
            }
        })
        refreshers.add {
            Settings.setting?.let { s -> slider.value = s.get() }
            // The label is set here as well, so it shows text even when settings are null or the
            // value did not change.
            valueLabel.setText(text(slider.value))
        }
        focusable(slider)
        add(Table().apply {
            add(Label(bundle(key), Global.assets.uiSkin)).width(200f).left()
            add(slider).width(150f)
            add(valueLabel).width(50f).padLeft(5f)
        }).row()
        // Returned so a caller can keep the slider, as zoom_slider does.
        return slider
    }

    /**
     * onPress defaults to doing nothing; the Data tab's hold buttons get their behaviour from
     * listeners added afterwards.
     */
    private fun Table.button(key: String, onPress: (TextButton) -> Unit = {}): TextButton {
        val button = TextButton(bundle(key), Global.assets.uiSkin)
        button.label.touchable = Touchable.disabled
        button.onTouchDown {
            onPress(button)
            true
        }
        focusable(button)
        add(button).height(26f).minWidth(180f).row()
        return button
    }

    private fun Table.buildGameTab() {
        // Options come from languages and are named through the bundle key built from each one.
        // Only a real change sets forceReloadAsset.
        select("settings_language", languages, { bundle("settings_language_$it") }, { language }) {
            if (language != it) {
                setLanguageIfKnown(it)
                forceReloadAsset = true
            }
        }
        select("settings_font", SettingsElts.EFontType.values().toList(), { it.getName() }, { fontType }) {
            if (fontType != it) {
                setFont(it)
                forceReloadAsset = true
            }
        }
        // Range 1 to 5 in steps of 1; the float slider value is truncated to an Int before it is
        // stored.
        slider("settings_motion_speed", 1f, 5f, 1f, { Settings.getFFModifierString(it.toInt()) }, { motionSpeed.toFloat() }) {
            motionSpeed = it.toInt()
            setFFModifier()
        }
        slider("settings_turn_message_speed", 1f, 5f, 1f, { it.toInt().toString() }, { turnMessageSpeed.toFloat() }) { turnMessageSpeed = it.toInt() }
        check("settings_fast_exploration", { toggleFastExploration }) { toggleFastExploration = it }
        check("settings_minimap_traversal", { minimapTraversal }) { minimapTraversal = it }
        check("settings_confirm_end_turn", { confirmEndTurn }) { confirmEndTurn = it }
        check("settings_confirm_action", { toggleConfirmAction }) { toggleConfirmAction = it }
        check("settings_long_press", { longPress }) { longPress = it }
        check("settings_death_agony", { deathAgony }) { deathAgony = it }
        check("settings_show_attack_pass", { showAttackPass }) { showAttackPass = it }
        check("settings_ordered_skill_buttons", { orderedSkillButtons }) { orderedSkillButtons = it }
        check("settings_fast_enemy", { fastEnemy }) { fastEnemy = it }
        check("settings_center_ally", { centerAlly }) { centerAlly = it }
        check("settings_center_enemy", { centerEnemy }) { centerEnemy = it }
        check("settings_show_hp_number_only_when_hover", { showHPNumberOnlyWhenHover }) { showHPNumberOnlyWhenHover = it }
        check("settings_hold_skill_wheel", { holdSkillWheel }) { holdSkillWheel = it }
        check("settings_disable_swipe_to_flatten", { disableSwipeToFlatten }) { disableSwipeToFlatten = it }
        check("settings_instant_rotation", { instantRotation }) { instantRotation = it }
        check("settings_skip_intro", { skipIntro }) { skipIntro = it }
    }

    private fun Table.buildVideoTab() {
        select("settings_screen_mode", SettingsElts.EScreenMode.values().toList(), { it.getName() }, { screen_mode }) { screen_mode = it }
        select("settings_resolution", SCREEN_RESOLUTION.values().toList(), { it.str }, { resolution }) { resolution = it }
        // Multiplier 0 is shown as the auto label, and the others as "x1" to "x5".
        select("settings_window_multiplier", (0..5).toList(), { if (it == 0) bundle("settings_auto") else "x$it" }, { window_multiplier }) { window_multiplier = it }
        // The screen mode, resolution and multiplier selects only store values; this button
        // applies them, adjusts the default HUD type and then refreshes every control, since those
        // values may have changed.
        button("settings_apply_screen") {
            Settings.setting?.let { s ->
                Settings.setScreenMode(Settings.getAppropriateMultiplier(s.screen_mode, s.window_multiplier), s.screen_mode)
                Settings.adjustDefaultHUDType(s)
                setAllControlsFromCurrentSettings()
            }
        }
        // Only HUD types reported available are offered; the HUD is resized and repositioned at
        // once.
        select("settings_hud_type", SettingsElts.EHUDType.values().filter { Settings.isHUDTypeAvailable(it) }, { it.getName() }, { hudType }) {
            hudType = it
            Global.hud?.setEltsSize()
            Global.hud?.setEltsPosition()
        }
        // The slider runs over indices of ZOOM_AMOUNT; with five entries it spans 0 to 4 and its
        // label shows the entry's name. setZoom is called only when the index changes.
        zoom_slider = slider("settings_zoom", 0f, ZOOM_AMOUNT.size - 1f, 1f, { ZOOM_AMOUNT.values[it.toInt()].name }, { zoom.toFloat() }) {
            if (zoom != it.toInt()) setZoom(ZOOM_AMOUNT.values[it.toInt()])
        }
        select("settings_screen_filter", SettingsElts.EScreenFilter.values().toList(), { it.getName() }, { screenFilterType }) { setFilter(it) }
        // The stored index is clamped before the lookup, so an out-of-range value cannot throw;
        // with four limits, index 9 becomes 3.
        select("settings_frame_limit", FRAME_LIMIT.values().toList(), { it.getName() }, { FRAME_LIMIT.values()[frameLimitIndex.coerceIn(0, FRAME_LIMIT.values().size - 1)] }) {
            frameLimitIndex = it.ordinal
            // The limit is applied only while unlimited framerate is off, hence the negation.
            setLimitFrame(!unlimitedFramerate, frameLimit)
        }
        check("settings_unlimited_framerate", { unlimitedFramerate }) {
            unlimitedFramerate = it
            setLimitFrame(!it, frameLimit)
        }
        check("settings_capture_cursor", { captureCursor }) {
            captureCursor = it
            setCursorCapture(it)
        }
        check("settings_show_hot_keys", { showHotKeys }) {
            showHotKeys = it
            Global.hud?.setEltsSize()
            Global.hud?.setEltsPosition()
        }
        check("settings_mouse_scroll", { mouse_scroll }) { mouse_scroll = it }
        check("settings_pinch_zoom", { pinchZoomAndDragPan }) { pinchZoomAndDragPan = it }
        check("settings_screen_shaking", { allowScreenShaking }) { allowScreenShaking = it }
        check("settings_water_reflection", { drawWaterReflection }) { drawWaterReflection = it }
        check("settings_shadow_from_light", { drawShadowFromLight }) { drawShadowFromLight = it }
        check("settings_ambient_occlusion", { drawAmbientOcclusion }) { drawAmbientOcclusion = it }
        check("settings_low_setting", { lowSetting }) { lowSetting = it }
        button("settings_default_screen_position") { SetDefaultScreenAction() }
    }

    private fun Table.buildSoundTab() {
        // Volumes run from 0 to 1 in 0.05 steps; 0.5 is shown as "50%".
        val percent = { v: Float -> "${(v * 100).toInt()}%" }
        slider("settings_master_volume", 0f, 1f, 0.05f, percent, { master_volume }) { setMasterVolume(it) }
        slider("settings_sound_volume", 0f, 1f, 0.05f, percent, { sound_volume }) { setSoundVolume(it) }
        slider("settings_music_volume", 0f, 1f, 0.05f, percent, { music_volume }) { setMusicVolume(it) }
        slider("settings_ambient_volume", 0f, 1f, 0.05f, percent, { ambient_volume }) { setAmbientVolume(it) }
    }

    /**
     * One button for each input the default bindings name, in game and in menus; a button opens
     * the key choice. The mouse buttons open the input choice for their button.
     */
    private fun Table.buildKeysTab() {
        title("settings_in_game_keys")
        // Several keys can map to one input; distinct keeps one button per input.
        keyGrid(InputManager.defaultMapping.inGameMapping.values.distinct(), false)
        title("settings_menu_keys")
        keyGrid(InputManager.defaultMapping.menuMapping.values.distinct(), true)
        title("settings_mouse_buttons")
        add(Table().apply {
            // NONE gets no button; a new row starts after every fourth button (i = 3, 7, ...).
            MouseButtons.values().filter { it != MouseButtons.NONE }.forEachIndexed { i, mb ->
                val button = MouseButtonMappingButton(mb.v, false)
                button.addListener(MouseButtonTooltipListener(button, button))
                // One select action per button, created once and invoked on each touch.
                val select = KeyCodeSelectAction(mb.v)
                button.onTouchDown { select() }
                mouseButtons.add(button)
                focusable(button)
                add(button).size(120f, 22f).space(3f)
                if (i % 4 == 3) row()
            }
        }).row()
        // Restores the default keys, then updates the key and mouse buttons so their labels match.
        button("settings_default_keys") {
            InputManager.setDefaultKeyMapping()
            updateKeyBinding()
        }
    }

    /**
     * Four buttons per row; menuButton tells each KeyBindingButton which mapping it edits.
     */
    private fun Table.keyGrid(inputs: List<GameInput>, menuButton: Boolean) {
        add(Table().apply {
            inputs.forEachIndexed { i, input ->
                val button = KeyBindingButton(input, menuButton)
                keyBindingButtons.add(button)
                focusable(button)
                add(button).size(130f, 22f).space(3f)
                if (i % 4 == 3) row()
            }
        }).row()
    }

    private fun Table.buildControllerTab() {
        check("settings_allow_game_pad", { allowGamePad }) { allowGamePad = it }
        check("settings_rumble", { rumble }) { rumble = it }
        // The sliders hold indices 0 to 4 but show 1 to 5.
        val index = { v: Float -> (v.toInt() + 1).toString() }
        slider("settings_l_dead_zone", 0f, 4f, 1f, index, { l_dead_zone.toFloat() }) { setLDeadZone(it.toInt()) }
        slider("settings_l_sensitivity", 0f, 4f, 1f, index, { l_sensitivity.toFloat() }) { setLSensitivityWithIndex(it.toInt()) }
        slider("settings_r_dead_zone", 0f, 4f, 1f, index, { r_dead_zone.toFloat() }) { setRDeadZone(it.toInt()) }
        slider("settings_r_sensitivity", 0f, 4f, 1f, index, { r_sensitivity.toFloat() }) { setRSensitivityWithIndex(it.toInt()) }
        // Builds the in-game table first, then the menu table, each tracked for
        // updateControllerBinding.
        listOf(false, true).forEach { menu ->
            title(if (menu) "settings_controller_menu" else "settings_controller_in_game")
            val mapping = ControllerMappingTable(menu)
            controllerTables.add(mapping)
            mapping.mappingButtons.values.forEach { focusable(it) }
            add(mapping).size(460f, 195f).row()
        }
        button("settings_default_controller") {
            InputManager.setDefaultControllerMapping()
            updateControllerBinding()
        }
    }

    private fun Table.buildDataTab() {
        // Each of these four actions needs an 800 ms hold. Only the reset listeners get this
        // window, which the progression one uses to reach confirmWindow.
        button("settings_reset_progression").also { it.addListener(ResetProgressionHoldListener(it, 800, this@SettingsWindow)) }
        button("settings_reset_achievements").also { it.addListener(ResetAchievementHoldListener(it, 800, this@SettingsWindow)) }
        button("settings_clear_ranking").also { it.addListener(ClearRankingHoldListener(it, 800)) }
        button("settings_clear_saves").also { it.addListener(ClearSaveHoldListener(it, 800)) }
        button("settings_export_saves") { ExportSavesAction() }
        // Created once per build and called as a function when the button is pressed.
        val setDefault = ConfirmReloadAction(lockDefault, this@SettingsWindow)
        button("settings_default_settings") { setDefault() }
    }

    /**
     * Focus order is the base actors, the tab buttons, then the current tab's controls; focus
     * starts on the current tab's button.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        tabButtons.forEach { addFocusableActor(it) }
        tabFocusables[tab]?.forEach { addFocusableActor(it) }
        firstFocuseActor = tabButtons[tab.ordinal]
    }

    /**
     * Closing keeps what was set. A new language or font needs the assets loaded again.
     */
    override fun onWindowClosed() {
        super.onWindowClosed()
        // The settings and both bindings are written on every close, whether or not anything
        // changed.
        Settings.writeSetting()
        Settings.writeKeyBinding()
        Settings.writeControllerBinding()
        if (forceReloadAsset) {
            // Cleared first so the next close does not reload again; then all windows close, the
            // assets are dropped and a LoadingScreen with reInit set loads them anew.
            forceReloadAsset = false
            Global.vc.closeAllWindows()
            Global.assets.clearAssets()
            Global.game.screen = LoadingScreen(Global.game, Global.assets).apply { reInit = true }
        }
    }

    companion object {
        /**
         * These strings are the language values offered, compared with the stored language and
         * joined to "settings_language_" to form each option's bundle key.
         */
        val languages = listOf("ENGLISH", "KOREAN", "JAPANESE", "CHINESE", "TAIWANESE", "SPANISH", "GERMAN")
    }
}
