/*
 * Collects context-driven gameplay tips as InGameTipEntry objects and plays them one at a time in
 * an overlay panel on the UI stage. Game events call the hooks here: meta-state changes, items or
 * perks landing on models, climate changes, level-ups, battle preparation and room entry. Each
 * hook matches the event against the pending keywords in eltsToCheck, which synchronizeTips
 * builds, and queues entries through addEntry, which drops entries whose keyword is already
 * queued. runTips puts the dimmer and panel on the stage, and start walks the entries by
 * entryIndex; applyEntry initialises the current one, and setNext, skip and reDo move or restart
 * it. end unlocks input, clears every queued entry and removes the panel, and each hook returns at
 * once while showTips is false.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.ScreenDimmer
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.updateHotKey
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.inGameTips.BattleStateTipEntry
import com.jalnetor.game.inGameTips.BombermanTipEntry
import com.jalnetor.game.inGameTips.CategoryTipEntry
import com.jalnetor.game.inGameTips.CorpseTipEntry
import com.jalnetor.game.inGameTips.DeathsDoorTipEntry
import com.jalnetor.game.inGameTips.ElementalJarTipEntry
import com.jalnetor.game.inGameTips.ExplorationStateTipEntry
import com.jalnetor.game.inGameTips.FireOnFloorTipEntry
import com.jalnetor.game.inGameTips.FloorDeviceTipEntry
import com.jalnetor.game.inGameTips.FloorPerkTipEntry
import com.jalnetor.game.inGameTips.FloorTrapTipEntry
import com.jalnetor.game.inGameTips.HireRoomEntry
import com.jalnetor.game.inGameTips.InGameTipEntry
import com.jalnetor.game.inGameTips.InGameTipMarker
import com.jalnetor.game.inGameTips.IntroTipEntry
import com.jalnetor.game.inGameTips.ItemTip
import com.jalnetor.game.inGameTips.LevelUpTipEntry
import com.jalnetor.game.inGameTips.MetaStateTipEntry
import com.jalnetor.game.inGameTips.ObjTipEntry
import com.jalnetor.game.inGameTips.PanickedTipEntry
import com.jalnetor.game.inGameTips.PerkTipEntry
import com.jalnetor.game.inGameTips.PrepareBattleTipEntry
import com.jalnetor.game.inGameTips.SimpleTipEntry
import com.jalnetor.game.inGameTips.SkillTipEntry
import com.jalnetor.game.inGameTips.SpecialEnemyTipEntry
import com.jalnetor.game.inGameTips.TownStateTipEntry
import com.jalnetor.game.inGameTips.TrapObjTipEntry
import com.jalnetor.game.inGameTips.UnitClassTipEntry
import com.jalnetor.game.inGameTips.UnitTipEntry
import com.jalnetor.game.inGameTips.WeatherSpecificTipEntry
import com.jalnetor.game.inGameTips.WeatherTipEntry
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import kotlinx.coroutines.delay

object InGameTipManager {
    /**
     * Queue of tips for the current run, in play order; entryIndex points into it, and end empties
     * it.
     */
    var entries = arrayListOf<InGameTipEntry>()
    lateinit var inGameTipTable: TintedTable
    lateinit var screenDimmer: ScreenDimmer
    lateinit var titleLabel: Label
    lateinit var textLabel: Label
    lateinit var textTable: Table
    lateinit var resetButton: TextButton
    lateinit var continueButton: TextButton
    lateinit var nextEntryButton: TextButton
    lateinit var doNotShowTipsButton: TextButton
    lateinit var skipButton: TextButton
    lateinit var closeSmallButton: ImageButton
    lateinit var showTipsCheckBox: ControllerCheckBox
    lateinit var titleTable: Table
    lateinit var innerTable: Table
    /**
     * Holds TooltipManager.EPosition.Right.
     */
    var pos = TooltipManager.EPosition.Right
    /**
     * Fixed pool of eight markers built in reInit and shared with screenDimmer; markerIndex hands
     * them out in order.
     */
    lateinit var tutorialMarkers: ArrayList<InGameTipMarker>
    /**
     * True while an entry is being applied; clearEntry sets it false and applyEntry sets it true
     * again, so it is briefly false between entries.
     */
    var isRunning: Boolean = false
    var showTips: Boolean = false
    /**
     * Set while waitUntilContinue is blocking and cleared by continueEntry or clearEntry.
     */
    var lockInput: Boolean = false
    /**
     * Loop flag for waitUntilContinue; only continueEntry sets it back to false.
     */
    var waiting: Boolean = false
    /**
     * Set by start; lets end do its teardown only once per run, so repeated cancel input or an
     * unchecked box does nothing after the first end.
     */
    var started: Boolean = false

    init {
        inGameTipTable = object : TintedTable() {
            override fun act(delta: Float) {
                super.act(delta)
                // The panel's size is set later, in addToUIStage, so the close button is re-pinned
                // 2 px inside the top-right corner on every frame instead of once.
                closeSmallButton.setPosition(width - closeSmallButton.width - 2f, height - closeSmallButton.height - 2f)
            }
        }

        inGameTipTable.drawOutline = true
        inGameTipTable.bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)
        screenDimmer = ScreenDimmer()


        titleLabel = Label("Title", Global.assets.uiSkin, "info_outlined", Color.WHITE)
        titleLabel.setAlignment(Align.center)
        titleLabel.touchable = Touchable.disabled
        textLabel = Label("Blah, Blah, Blahhhhhhh\n Bruh...", Global.assets.uiSkin, "info_outlined", "base_font_color")
        textTable = Table(Global.assets.uiSkin)

        resetButton = TextButton(I18NManager.getBundle("redo_button"), Global.assets.uiSkin, "transparent")
        resetButton.label.touchable = Touchable.disabled
        resetButton.setHotKey(GameInput.ZOOMOUT, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN, false, true)

        continueButton = TextButton(I18NManager.getBundle("continue_button"), Global.assets.uiSkin, "transparent")
        continueButton.label.touchable = Touchable.disabled
        continueButton.setHotKey(GameInput.END, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)

        nextEntryButton = TextButton(I18NManager.getBundle("next_button"), Global.assets.uiSkin, "transparent")
        nextEntryButton.label.touchable = Touchable.disabled
        nextEntryButton.setHotKey(GameInput.END, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)

        doNotShowTipsButton = TextButton(I18NManager.getBundle("do_not_show_tips"), Global.assets.uiSkin, "transparent")
        doNotShowTipsButton.label.touchable = Touchable.disabled
        doNotShowTipsButton.setHotKey(GameInput.UNDO, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)

        skipButton = TextButton(I18NManager.getBundle("skip_button"), Global.assets.uiSkin, "transparent")
        skipButton.label.touchable = Touchable.disabled
        skipButton.setHotKey(GameInput.ZOOMIN, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN, false, true)

        val imageButtonStyle = ImageButton.ImageButtonStyle()
        imageButtonStyle.imageUp = TextureRegionDrawable(Global.assets.getIcon("button_exit"))
        imageButtonStyle.imageDown = TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))
        imageButtonStyle.imageOver = TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))
        closeSmallButton = ImageButton(imageButtonStyle)
        // onTouchDown registers the close handler, CloseSmallButtonEnd, on this first button
        // instance.
        closeSmallButton.onTouchDown { CloseSmallButtonEnd() }

        showTipsCheckBox = ControllerCheckBox(" " + I18NManager.getBundle("show_tips"))
        showTipsCheckBox.boxChecked = showTips
        showTipsCheckBox.setHotKey(GameInput.MENU_DELETE)
        // Touching the box flips it by hand and pushes the new value through showTips, so
        // unchecking it also ends a running sequence; hovering shows a 200 px tooltip to the
        // right.
        showTipsCheckBox.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                showTipsCheckBox.boxChecked = !showTipsCheckBox.boxChecked
                showTips(showTipsCheckBox.boxChecked)
                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(showTipsCheckBox, I18NManager.getBundle("show_tips"), null, I18NManager.getBundle("show_tips_desc"), 200f, TooltipManager.EPosition.Right)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

        })
        titleTable = Table()
        titleTable.background = Global.assets.underlineBackGroundTitle
        innerTable = Table()

        var elt: InGameTipMarker
        tutorialMarkers = arrayListOf()
        // 0..7 is inclusive, giving eight markers.
        for (i in 0..7) {
            elt = InGameTipMarker()
            tutorialMarkers.add(elt)
        }

        // reInit builds every component again, so the instances left in the fields after
        // construction are the ones reInit creates.
        reInit()
    }

    /*
    Function to initialize labels, tables and all other UI components.*/
    fun reInit() {
        // Replaces the panel and every child built below; markers and the dimmer are recreated
        // too, so any marker still on the stage is no longer referenced here.
        inGameTipTable = object : TintedTable() {
            override fun act(delta: Float) {
                super.act(delta)
                closeSmallButton.setPosition(width - closeSmallButton.width - 2f, height - closeSmallButton.height - 2f)
            }
        }
        inGameTipTable.drawOutline = true
        inGameTipTable.bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)
        screenDimmer = ScreenDimmer()

        titleLabel = Label("Title", Global.assets.uiSkin, "info_outlined", Color.WHITE)
        titleLabel.setAlignment(Align.center)
        titleLabel.touchable = Touchable.disabled
        textLabel = Label("Blah, Blah, Blahhhhhhh\n Bruh...", Global.assets.uiSkin, "info_outlined", "base_font_color")
        textTable = Table(Global.assets.uiSkin)

        resetButton = TextButton(I18NManager.getBundle("redo_button"), Global.assets.uiSkin, "transparent")
        resetButton.label.touchable = Touchable.disabled
        resetButton.setHotKey(GameInput.ZOOMOUT, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN, false, true)

        continueButton = TextButton(I18NManager.getBundle("continue_button"), Global.assets.uiSkin, "transparent")
        continueButton.label.touchable = Touchable.disabled
        continueButton.setHotKey(GameInput.END, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)

        nextEntryButton = TextButton(I18NManager.getBundle("next_button"), Global.assets.uiSkin, "transparent")
        nextEntryButton.label.touchable = Touchable.disabled
        nextEntryButton.setHotKey(GameInput.END, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)

        doNotShowTipsButton = TextButton(I18NManager.getBundle("do_not_show_tips"), Global.assets.uiSkin, "transparent")
        doNotShowTipsButton.label.touchable = Touchable.disabled
        doNotShowTipsButton.setHotKey(GameInput.UNDO, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)

        skipButton = TextButton(I18NManager.getBundle("skip_button"), Global.assets.uiSkin, "transparent")
        skipButton.label.touchable = Touchable.disabled
        skipButton.setHotKey(GameInput.ZOOMIN, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN, false, true)

        val imageButtonStyle = ImageButton.ImageButtonStyle()
        imageButtonStyle.imageUp = TextureRegionDrawable(Global.assets.getIcon("button_exit"))
        imageButtonStyle.imageDown = TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))
        imageButtonStyle.imageOver = TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))
        closeSmallButton = ImageButton(imageButtonStyle)
        // onTouchDown registers a different close handler on this instance, ReInitEndTip.
        closeSmallButton.onTouchDown { ReInitEndTip() }

        showTipsCheckBox = ControllerCheckBox(" " + I18NManager.getBundle("show_tips"))
        showTipsCheckBox.boxChecked = showTips
        showTipsCheckBox.setHotKey(GameInput.MENU_DELETE)
        showTipsCheckBox.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                showTipsCheckBox.boxChecked = !showTipsCheckBox.boxChecked
                showTips(showTipsCheckBox.boxChecked)
                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(showTipsCheckBox, I18NManager.getBundle("show_tips"), null, I18NManager.getBundle("show_tips_desc"), 200f, TooltipManager.EPosition.Right)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

        })

        titleTable = Table()
        titleTable.background = Global.assets.underlineBackGroundTitle
        innerTable = Table()

        var elt: InGameTipMarker
        tutorialMarkers = arrayListOf()
        for (i in 0..7) {
            elt = InGameTipMarker()
            tutorialMarkers.add(elt)
        }
        // The dimmer receives the same marker list that setMarker fills, so it can account for
        // marked targets.
        screenDimmer.markers = tutorialMarkers

        // textTable rows: a 26 px title strip with an underline background, then the wrapping text
        // label, 190 px wide on mobile and 145 px on desktop.
        textTable.add(titleTable).growX().height(26f).space(5f).padTop(5f).row()
        titleTable.add(titleLabel).spaceTop(5f).growX().bottom().row()
        textTable.add(textLabel).expandY().fillY().width(if (Global.isMobile()) 190F else 145F).pad(2f).grow()
        textLabel.wrap = true
        textLabel.setAlignment(Align.topLeft)
        innerTable.defaults().growX()

        val skipAndReDoTable = Table()
        skipAndReDoTable.defaults().uniform().height(25F).space(8f).grow()

        // innerTable rows, top to bottom: text, the continue/next row, a 5 px underline spacer,
        // then the row holding the show-tips check box.
        innerTable.add(textTable).colspan(2).grow().row()
        val continueAndNextTable = Table()
        val spacer = Table()
        spacer.background = Global.assets.underlineBackGround
        innerTable.add(continueAndNextTable).row()
        innerTable.add(spacer).height(5F).growX().row()
        innerTable.add(skipAndReDoTable).row()
        // uniform() makes continue and next share one cell size; rows are 36 px tall on mobile and
        // 18 px on desktop.
        continueAndNextTable.defaults().uniform().height(if (Global.isMobile()) 36F else 18F).space(8f).grow()
        continueAndNextTable.add(continueButton)
        continueAndNextTable.add(nextEntryButton).row()
        skipAndReDoTable.defaults().uniform().height(if (Global.isMobile()) 36F else 18F).space(6F).spaceTop(0f)
            .spaceBottom(0f).grow()
        skipAndReDoTable.add(showTipsCheckBox)

        // Each button is wired to its action handler here, once per reInit.
        resetButton.onTouchDown { ReDoAction() }
        skipButton.onTouchDown { SkipAction() }
        continueButton.onTouchDown { ContinueEntryAction() }
        nextEntryButton.onTouchDown { SetNextAction() }

        inGameTipTable.addActor(closeSmallButton)
        if (Global.isMobile()) {
            // These inner sizes match the panel sizes set in addToUIStage, 200x280 on mobile and
            // 160x220 on desktop.
            inGameTipTable.add(innerTable).size(200F, 280F)
        } else {
            inGameTipTable.add(innerTable).size(160F, 220F)
        }

    }

    /**
     * Each string is "Type/keyword"; synchronizeTips splits it at '/' into an ETipType and a
     * keyword, and every string needs a '/' or parts[1] throws.
     */
    var eltsOriginal: Array<String> = arrayOf(
        "Etc/init", "RoomType/CREEP", "RoomType/NEUTRAL_EVENT", "RoomType/HOSTILE_EVENT",
        "RoomType/HIRE_EVENT", "RoomType/SPECIAL_EVENT", "RoomType/BOSS", "RoomType/END",
        "MetaState/Inspection", "MetaState/PrePareBattle", "MetaState/Battle", "MetaState/Town",
        "Etc/BasicWeather", "Climate/Rain", "Climate/Snow", "Climate/Cold", "Climate/Hot", "Item/corpse",
        "Item/soul_crystal", "Etc/SpecialEnemy", "StatusEffect/Panicked", "StatusEffect/DeathsDoor",
        "FloorPerk/FireOnFloor", "FloorPerk/PoisonCloud", "Etc/LevelUp"
    )
    /**
     * Keywords still waiting to be shown as (type, keyword) pairs; null until synchronizeTips runs
     * with tips enabled, and the hooks then treat it as empty.
     */
    var eltsToCheck: MutableList<Pair<ETipType, String>>? = null

    fun hasEntry(keyword: String): Boolean {
        return entries.any { it.keyword == keyword }
    }

    fun needToCheck(keyword: String):Boolean {
        // A null list counts as nothing pending, so the result is false before synchronizeTips has
        // run.
        return eltsToCheck?.any{it.second == keyword}?:false
    }
    fun findEntry(keyword: String):InGameTipEntry? {
        return entries.firstOrNull{it.keyword == keyword}
    }

    /**
     * Null entries are ignored; with checkDuplicate true, a keyword already in the queue stops the
     * new entry, and passing false skips that test.
     */
    fun addEntry(entry: InGameTipEntry?, checkDuplicate: Boolean = true) {
        if(entry == null) return
        if (checkDuplicate && hasEntry(entry.keyword)) return
        entries.add(entry)
    }

    /**
     * Reads showTips from the given environment but takes the already-shown keywords from
     * Global.mc.env. Example: "Climate/Rain" becomes (Climate, "Rain"), and a prefix with no
     * matching ETipType name falls back to Etc. Any keyword listed in eltsShowedOnTip is then
     * removed from every pair that carries it.
     */
    fun synchronizeTips(env: Environment) {
        showTips = env.showTips
        if (!showTips) return
        // The list is rebuilt from eltsOriginal on each call, so keywords removed earlier come
        // back unless eltsShowedOnTip still lists them.
        eltsToCheck = eltsOriginal.map {
            val parts = it.split('/')
            Pair(ETipType.values().firstOrNull{eltype-> eltype.name == parts[0]}?: ETipType.Etc, parts[1])
        }.toMutableList()
        Global.mc.env?.eltsShowedOnTip?.forEach {
            eltsToCheck?.removeAll { m->m.second == it }
        }
    }
    fun onViewChanged() {
        // Markers are refreshed only while a sequence is running, for example after the view
        // moves.
        if (!showTips || !isRunning) return
        tutorialMarkers.forEach {
            it.updateMarker()
        }
    }
    fun onWindowAdded(window: BaseWindow) {
        // Same as onViewChanged, but passes the new window so markers can update against it.
        if (!showTips || !isRunning) return
        tutorialMarkers.forEach {
            it.updateMarker(window)
        }
    }

    /**
     * The constant names must equal the prefixes in eltsOriginal exactly, because synchronizeTips
     * matches them by name, case included.
     */
    enum class ETipType {
        RoomType,
        MetaState,
        Trait,
        StatusEffect,
        FloorPerk,
        Category,
        Obj,
        Device,
        Class,
        Skill,
        Climate,
        Item,
        Etc
    }
    /**
     * Queues a tip only if state.name is still pending as a MetaState keyword; `type` serves just
     * as the found flag. Example: Battle pending gives a BattleStateTipEntry, while a state with
     * no case of its own gets a generic MetaStateTipEntry.
     */
    fun onMetaStateChanged(state: Environment.EMetaState ) {

        if (!showTips) return
        val type = eltsToCheck?.filter{it.first.equalsAmong(ETipType.MetaState)}?.firstOrNull{it.second == state.name}?.first
        if(type != null)
        {
            when(state)
            {
                Environment.EMetaState.Inspection -> addEntry(ExplorationStateTipEntry((state.name)))
                Environment.EMetaState.PrePareBattle -> {
                    addEntry(PrepareBattleTipEntry(state.name))
                }
                Environment.EMetaState.Battle -> addEntry(BattleStateTipEntry())
                Environment.EMetaState.Town -> addEntry(TownStateTipEntry())
                else -> addEntry(MetaStateTipEntry(state.name))
            }
        }

    }

    /**
     * Each item name keeps a single tip: when a tip for the name is already queued, the new floor
     * is added to it instead. A "corpse" gets CorpseTipEntry, and any other name gets a plain
     * ItemTip.
     */
    fun onItemSetOnFloor(itemModel: ItemModel, floor: FloorModel) {
        if (!showTips) return
        val type = eltsToCheck?.filter{it.first.equalsAmong(ETipType.Item)}?.firstOrNull{it.second == itemModel.name}?.first
        if(type != null) {
            // If a queued entry with this keyword is not an ItemTip, the cast yields null and the
            // addEntry below drops the new entry as a duplicate.
            var entry = findEntry(itemModel.name) as? ItemTip
            if(itemModel.name == "corpse") {
                if(entry!=null) {
                    entry?.addFloor(floor)
                }
                else {
                    addEntry(CorpseTipEntry(floor))
                }
            }
            else {
                if(entry != null) {
                    entry?.addFloor(floor)
                }
                else {
                    addEntry(ItemTip(itemModel.name, floor))
                }
            }


        }
    }

    fun onPerkAdded(model: Model, perk: Perk) {
        if (!showTips) return
        // The first pending pair whose keyword equals the perk name, among trait, floor-perk and
        // status types, decides which branch below runs.
        val type = eltsToCheck?.filter{it.first.equalsAmong(ETipType.Trait, ETipType.FloorPerk, ETipType.StatusEffect)}?.firstOrNull{it.second == perk.name}?.first
        if(type != null) {
            type?.let {
                when(it) {
                    ETipType.FloorPerk -> {
                        // Floor perks only count when the perk lands on a floor, and trait or
                        // status perks only when it lands on a unit; any other pairing is ignored.
                        if (model is FloorModel) {
                            // An existing FloorPerkTipEntry for the perk collects extra floors;
                            // FireOnFloor gets its own entry class the first time.
                            var entry = (entries.firstOrNull { it.keyword == perk.name } as? FloorPerkTipEntry)
                            if (perk.name == "FireOnFloor") {
                                if (entry != null) {
                                    entry?.addFloor(model)
                                } else {
                                    addEntry(FireOnFloorTipEntry(perk.name, model))
                                }
                            } else {
                                if (entry != null) {
                                    entry?.addFloor(model)
                                } else {
                                    addEntry(FloorPerkTipEntry(perk.name, model))
                                }
                            }
                        }
                    }
                    ETipType.Trait, ETipType.StatusEffect -> {
                        if(model is UnitModel) {
                            // Panicked and DeathsDoor get their own entry classes; any other trait
                            // or status uses PerkTipEntry, and units after the first join the
                            // existing entry.
                            val entry = entries.firstOrNull{it.keyword == perk.name} as? PerkTipEntry
                            when(perk.name) {
                                "Panicked" -> {
                                    if(entry != null) {
                                        entry?.addUnit(model)
                                    }
                                    else {
                                        addEntry(PanickedTipEntry(model))
                                    }
                                }
                                "DeathsDoor" -> {
                                    if(entry != null) {
                                        entry?.addUnit(model)
                                    }
                                    else {
                                        addEntry(DeathsDoorTipEntry(model))
                                    }
                                }
                                else -> {
                                    if(entry != null) {
                                        entry?.addUnit(model)
                                    }
                                    else {
                                        addEntry(PerkTipEntry(perk.name, model))
                                    }
                                }
                            }
                        }
                    }
                    else -> {

                    }
                }
            }

        }
    }

    /**
     * Checks every pending Climate keyword against the new climate name, so a single call queues
     * at most the one matching specific tip plus the general one.
     */
    fun onClimateChanged(climate:String) {
        if (!showTips) return
        val type = eltsToCheck?.filter{it.first == ETipType.Climate}
        type?.let {
            for(t in it) {
                val room = Global.mc.currentRoom
                if (climate == t.second) {
                    if (needToCheck("BasicWeather")) {
                        // The general weather tip is queued once, as long as "BasicWeather" is
                        // still pending.
                        addEntry(WeatherTipEntry())
                    }
                    addEntry(WeatherSpecificTipEntry(t.second))
                }
            }
        }
    }

    /**
     * Also skipped when InputManager.inGame is false. The duplicate test is off, but findEntry
     * already returned null at that point; when an entry exists, the unit is added to it if it is
     * a UnitTipEntry.
     */
    fun onLevelUp(unit: UnitModel) {
        if (!InputManager.inGame || !showTips) return
            val type = eltsToCheck?.firstOrNull{it.second =="LevelUp"}
            type?.let {
                val entry = findEntry("LevelUp")
                if(entry == null) {
                    addEntry(LevelUpTipEntry(unit), false)
                }
                else {
                    (entry as? UnitTipEntry)?.addUnit(unit)
                }
            }
    }

    /**
     * Scans every pending keyword against the enemies of the player party and the current room's
     * floors, and queues a tip for each keyword found present. Type decides what is searched:
     * traits and skills on enemies, categories and classes of enemies, objects as units on floors,
     * and devices on floors.
     */
    fun onPrepareBattle() {
        if (!showTips) return
        for((type, name) in eltsToCheck?: arrayListOf<Pair<ETipType, String>>()) {
            when(type) {
                ETipType.Trait -> {
                    val unit = Global.mc.playerParty?.getEnemies()?.firstOrNull{it.findPerk { perk -> perk.name == name } != null}
                    if(unit != null) {
                        addEntry(PerkTipEntry(name))
                    }
                }
                ETipType.Category -> {
                    val unitCategory = EUnitCategory.values().firstOrNull{it.name == name}
                    if(unitCategory != null) {
                        val unitExist = Global.mc.playerParty?.getEnemies()?.firstOrNull{it.isInCategory(unitCategory)} != null
                        if(unitExist) {
                            addEntry(CategoryTipEntry(unitCategory))
                        }
                    }
                }
                ETipType.Obj -> {
                    if(name=="elemental_jar") {
                        // Any of the six jar unit names on the room's floors matches the single
                        // "elemental_jar" keyword.
                        val enemy = Global.mc.currentRoom?.floors?.map{it.value.content as? UnitModel}?.firstOrNull{it?.name?.equalsAmong("fire_jar", "ice_jar", "lightning_jar", "holy_jar", "dark_jar", "poison_jar") == true}
                        enemy?.let {
                            addEntry(ElementalJarTipEntry())
                        }
                    }
                    else {
                        val enemy = Global.mc.currentRoom?.floors?.map{it.value.content as? UnitModel}?.firstOrNull{it?.name == name}
                        enemy?.let {
                            // The general trap-object tip is queued ahead of the specific object
                            // tip while "TrapObj" is still pending.
                            if(needToCheck("TrapObj")) {
                                addEntry(TrapObjTipEntry())
                            }
                            addEntry(ObjTipEntry(name))
                        }
                    }
                }
                ETipType.Class -> {
                    val unit = Global.mc.playerParty?.getEnemies()?.firstOrNull{it.className == name}
                    unit?.let {
                        // The Bomberman class gets its own entry class; every other class uses
                        // UnitClassTipEntry.
                        if(name == "Bomberman") {
                            addEntry(BombermanTipEntry(name))
                        }
                        else {
                            addEntry(UnitClassTipEntry(name))
                        }
                    }
                }
                ETipType.Skill -> {
                    val unit = Global.mc.playerParty?.getEnemies()?.firstOrNull{it.inventory?.findSkill(name) != null}
                    unit?.let {
                        addEntry(SkillTipEntry(name))
                    }
                }
                ETipType.Device -> {
                    val enemy = Global.mc.currentRoom?.floors?.map{it.value.deviceOnFloor}?.firstOrNull{it?.name == name}
                    enemy?.let {
                        // As with objects, the general floor-trap tip comes first while
                        // "FloorTrap" is pending.
                        if(needToCheck("FloorTrap")) {
                            addEntry(FloorTrapTipEntry())
                        }
                        addEntry(FloorDeviceTipEntry(name))
                    }
                }
                ETipType.Etc -> {
                    when(name) {
                        "SpecialEnemy" -> {
                            // The tip is queued when any enemy has a non-null primaryPerk.
                            if(Global.mc.playerParty?.getEnemies()?.firstOrNull{it.primaryPerk != null} != null) {
                                addEntry(SpecialEnemyTipEntry())
                            }
                        }
                    }

                }
                else -> {
                }
            }
        }
    }
    /**
     * Run when a room starts. Pending Etc "init" always queues the intro tip. A pending room-type
     * keyword queues a tip only when it equals the current room's type; climate keywords match
     * either the room's climate or its temperature name.
     */
    fun onRoomInit() {
        if (!showTips) return
        val room = Global.mc.currentRoom
                for((type, name) in eltsToCheck?: arrayListOf<Pair<ETipType, String>>()) {
            when (type) {
                ETipType.Etc -> {
                    when (name) {
                        "init" -> {
                            addEntry(IntroTipEntry())
                        }
                    }
                }
                ETipType.RoomType -> {
                    val roomType = DungeonFloorGenerator.RoomInfo.ERoomType.values()
                        .firstOrNull { it.name == name }
                    if (roomType == room?.type) {
                        when (roomType) {
                            // Hire rooms get HireRoomEntry; any other room type gets
                            // SimpleTipEntry keyed by the type name, with 1 passed as its second
                            // argument.
                            DungeonFloorGenerator.RoomInfo.ERoomType.HIRE_EVENT -> {
                                addEntry(HireRoomEntry())
                            }
                            else -> {
                                addEntry(SimpleTipEntry(room?.type?.name ?: "", 1))
                            }
                        }
                    }
                }
                ETipType.Climate -> {
                    val climate = room?.climate?.name
                    val temperature = room?.temperature?.name
                    if(climate == name || temperature == name) {
                        if(needToCheck("BasicWeather")) {
                            addEntry(WeatherTipEntry())
                        }
                        //The weather-specific tip is added only when it rains.
                        if(room?.climate == Room.EClimate.Rain) {
                            addEntry(WeatherSpecificTipEntry(name))
                        }
                    }
                }
                else -> {
                }
            }
        }
    }
    /**
     * Does nothing unless tips are on, no sequence is running and at least one entry is queued.
     */
    fun runTips() {
        if (!showTips || isRunning || entries.size <= 0) return
        addToUIStage()
        start()
    }

    /**
     * Adds the dimmer before the panel, so the panel draws above it. The size is set before
     * setPosition because that method reads the panel's width and height. The check box is hidden
     * while a controller is in use.
     */
    fun addToUIStage() {
        if (!showTips) return
        Global.ui_stage.addActor(screenDimmer)
        Global.ui_stage.addActor(inGameTipTable)
        if (Global.isMobile()) {
            inGameTipTable.setSize(200f, 280f)
        } else {
            inGameTipTable.setSize(160f, 220f)
        }
        setPosition()
        setTableToFront()
        showTipsCheckBox.boxChecked = showTips
        showTipsCheckBox.isVisible = !ViewController.useController
        update()
    }

    /**
     * Order matters: the dimmer goes to the front first, then the panel above it. A last window
     * with ignoreLock is lifted above both so it stays reachable.
     */
    fun setTableToFront(){
        screenDimmer.toFront()
        inGameTipTable.toFront()
        val lastWindow = Global.vc.lastWindow
        if (lastWindow != null && lastWindow.ignoreLock){
            lastWindow.toFront()
        }
    }


    fun hideTable() {
        inGameTipTable.remove()
        screenDimmer.remove()
    }

    /**
     * Right-aligned and vertically centred. Example: desktop stage 1280x720 with a 160x220 panel
     * gives x = 1280 - 5 - 160 = 1115 and y = 360 - 110 = 250. On other device types with half the
     * stage width at least 360, the margin becomes 40.
     */
    fun setPosition() {
        var moveRight = 5F
        val sw = Global.ui_stage.width / 2f
        if (Settings.deviceType != DEVICE_TYPE.DESKTOP && !(sw < 360F)) {
            moveRight = 40F
        }
        inGameTipTable.setPosition(
            Global.ui_stage.width - moveRight - inGameTipTable.width,
            Global.ui_stage.height / 2f - inGameTipTable.height / 2f
        )
    }

    fun update() {
        updateHotKeys()
    }

    fun updateHotKeys(){
        closeSmallButton.updateHotKey()
        continueButton.updateHotKey()
        nextEntryButton.updateHotKey()
        skipButton.updateHotKey()
        resetButton.updateHotKey()
    }

    /**
     * Locks the HUD and quest presenter input, rewinds to the first entry and marks every entry
     * not completed, so replayed entries start fresh.
     */
    fun init() {
        isRunning = true
        Global.hud?.lockInput = true
        Windows.questPresenter?.lockInput = true
        entryIndex = 0

        entries.forEach {
            it.isCompleted = false
        }
    }

    /**
     * Order matters: init resets the index before clearEntry, so it is entry 0 that gets cleared
     * before it is applied.
     */
    fun start() {
        init()

        clearEntry()
        started = true
        showSkipAndRedo()
        applyEntry(true)
    }

    /**
     * Unlocks the input locked by init, empties the queue and removes the panel and dimmer; the
     * started check makes extra calls silent.
     */
    fun end() {
        if (started) {
            SoundManager.playSound("positive_blip.wav")
            isRunning = false
            Global.hud?.lockInput = false
            Windows.questPresenter.lockInput = false
            hideSkipandRedo()
            clearEntries()
            hideTable()
            started = false
        }
    }

    /**
     * Restarts the current entry: it is cleared, told it begins from itself, then reapplied from
     * its start.
     */
    fun reDo() {
        clearEntry()
        currentEntry?.onBeginFromThis()
        applyEntry(true)
    }

    /**
     * Ignored when there is no current entry or it is already completed. Otherwise it moves to the
     * next entry, which is restarted from its beginning, or ends the run when the last one is
     * passed.
     */
    fun skip() {
        if(currentEntry == null || currentEntry?.isCompleted == true) return
        clearEntry()
        entryIndex++
        if (currentEntry != null) {
            currentEntry?.onBeginFromThis()
            applyEntry(true)
        } else {
            end()
        }
    }

    /**
     * On the last entry, index >= size - 1, it ends the run; for example, with 3 entries, index 2
     * ends. Otherwise it clears the current entry's range and markers and applies the next entry
     * with startFromThis false.
     */
    fun setNext() {
        if (entryIndex >= entries.size - 1) {
            end()
        } else {
            currentEntry?.clearRange()
            clearMarkers()
            entryIndex++
            applyEntry(false)
        }
    }

    /**
     * On the last entry the button reads as the end button, so pressing it calls end through
     * setNext. Skip is disabled while the button is offered and re-enabled by applyEntry.
     */
    fun setNextButton(show: Boolean) {
        nextEntryButton.setText(
            if (entryIndex >= entries.size - 1) I18NManager.getBundle(
                "end_button") else I18NManager.getBundle("next_button")
        )
        skipButton.isDisabled = true
        nextEntryButton.isVisible = show
    }

    /**
     * Releases a pending waitUntilContinue loop and hides the continue button again.
     */
    fun continueEntry() {waiting = false
        lockInput = false
        continueButton.isVisible = false
    }

    /**
     * clearEntry runs first, so the previous entry is cancelled and ended before the new one
     * starts. Returns false, leaving isRunning false, when the index is past the last entry.
     */
    fun applyEntry(startFromThis: Boolean): Boolean {
        clearEntry()
        currentEntry?.let {
            isRunning = true
            it.init(startFromThis)
            skipButton.isDisabled = false
        } ?: return false
        return true
    }

    /**
     * Order matters: the entry's range is cleared and its job cancelled before onEnd, and then the
     * shared panel state and all markers are reset. It does not reset `waiting`, so a pending
     * waitUntilContinue keeps looping until continueEntry.
     */
    fun clearEntry() {
        currentEntry?.clearRange()
        currentEntry?.job?.cancel()
        currentEntry?.onEnd()
        isRunning = false
        lockInput = false
        titleLabel.setText("")
        textLabel.setText("")
        continueButton.isVisible = false
        nextEntryButton.isVisible = false
        clearMarkers()
    }

    fun clearEntries() {
        clearEntry()
        entries.clear()
    }

    fun hideSkipandRedo(){
        skipButton.isVisible = false
        resetButton.isVisible = false
    }

    fun showSkipAndRedo(){
        skipButton.isVisible = true
        resetButton.isVisible = true
    }



    /**
     * Index of the next free slot in tutorialMarkers; once all eight are used, further setMarker
     * calls do nothing until clearMarkers resets it.
     */
    var markerIndex = 0
    /**
     * Points the next free marker at a model, with dy as a vertical offset; a null model or an
     * exhausted pool places nothing.
     */
    fun setMarker(model: Model?,dy:Float = 0f, type: InGameTipMarker.EMarkerType = InGameTipMarker.EMarkerType.Arrow,text: String?= null) {
        model?.let {
            val marker = tutorialMarkers.getOrNull(markerIndex)
            marker?.let {
                marker.setMarker(model,dy, type,text)
                setTableToFront()
                markerIndex++
            }
        }
    }

    /**
     * Points the next free marker at a UI actor and returns that marker, or null when the actor is
     * null or all eight markers are in use.
     */
    fun setMarker(actorOnUI: Actor?,markerPosition: TutorialManager.EMarkerPosition = TutorialManager.EMarkerPosition.Up,
                  dx:Float = 0f, dy:Float = 0f, type: InGameTipMarker.EMarkerType = InGameTipMarker.EMarkerType.Arrow,text: String? = null):InGameTipMarker? {
        val marker = tutorialMarkers.getOrNull(markerIndex)
        marker?.let {
            if(actorOnUI != null) {
                marker.setMarker(actorOnUI,markerPosition,dx,dy,type,text)
                markerIndex++
                setTableToFront()
                return marker
            }
        }
        return null
    }
    fun clearMarkers(){
        for (marker in tutorialMarkers) {
            removeMarker(marker)
        }
        markerIndex = 0
    }
    /**
     * Takes the marker off the stage and clears its target and offsets, so it can be reused for a
     * new target.
     */
    fun removeMarker(marker: InGameTipMarker?){
        marker?.let {
            it.remove()
            it.modelToPoint = null
            it.toMark = null
            it.pointDx = 0f
            it.pointDy = 0f
        }
    }
    fun setTitle(title: String) {
        titleLabel.setText(title)
    }

    fun setText(text: String) {
        // Adds a leading space and trailing newline. Example: setText("A") then addText("B") gives
        // " A\n\n B\n".
        textLabel.setText(" " + text + "\n")
    }

    fun addText(text: String) {
        textLabel.setText(textLabel.text.toString() + "\n " + text + "\n" )
    }


    var entryIndex = 0
    /**
     * Null when the index is past the end, for example after the last skip or once end has cleared
     * the queue.
     */
    val currentEntry: InGameTipEntry?
        get() {
            return entries.getOrNull(entryIndex)
        }


    /**
     * Same as updateHotKeys but leaves out the close button.
     */
    fun updateHotkeys() {
        continueButton.updateHotKey()
        nextEntryButton.updateHotKey()
        skipButton.updateHotKey()
        resetButton.updateHotKey()
    }

    fun showTips(show:Boolean) {
        // The double-bang throws if Global.mc.env is null. Turning tips off also ends a running
        // sequence through end.
        Global.mc.env!!.showTips = show
        showTips = show
        if(!show) {
            end()
        }
    }

    /**
     * Suspends the calling coroutine, polling every 100 ms, until continueEntry clears `waiting`.
     * It also shows the continue button and sets lockInput.
     */
    suspend fun waitUntilContinue() {
        waiting = true
        lockInput = true
        continueButton.isVisible = true

        while (waiting) {
            delay(100)
        }
    }
    /**
     * Returns false for the inputs it handles. END or MENU_PROCEED goes to the continue button
     * first and to the next button only when continue is hidden. Any cancel input ends the run,
     * and delete or undo toggles the show-tips box. Any other input yields isMoveOrUIInput of that
     * input.
     */
    fun onInputReceived(input: GameInput): Boolean {

        if (continueButton.isVisible && (input == GameInput.END || input == GameInput.MENU_PROCEED)) {
            SoundManager.playSound("button_click2.wav")
            continueEntry()
            return false
        }
        if (nextEntryButton.isVisible && (input == GameInput.END || input == GameInput.MENU_PROCEED)) {
            SoundManager.playSound("button_click2.wav")
            setNext()
            return false
        }
        if (input == GameInput.CANCEL || input == GameInput.MENU_CANCEL || input == GameInput.CANCEL_OR_MENU) {
            end()
            return false
        }
        if(input == GameInput.MENU_DELETE || input == GameInput.UNDO) {
            showTipsCheckBox.pressButton()
            return false
        }

        return input.isMoveOrUIInput()
    }

}
