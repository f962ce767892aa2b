package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.OpenAIStrategy
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.objDesc
import com.jalnetor.game.basics.objName
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.Dir

class HeadUpDisplay : Table() {

    var runtime: Runtime? = null

    private var arrowPresenter: ArrowsPresenter? = null
    private var lives: Int? = null
    private var retry: Int? = null

    private lateinit var livesLabel: Label
    private lateinit var retryLabel: Label
    private lateinit var playerManaBar: VerticalManaBarPresenter

    private lateinit var skillTable: Table
    private var innerSkillTable: TintedTable? = null
    private lateinit var skillButtons: Array<SkillButton>
    private val pieSkillInfoTable = TooltipTable()

    private lateinit var infoTable: Table
    private var pieMenu: PieSkillMenu? = null

    // Strategy abilities listed after OpenAIStrategy for AI-controllable units
    private val strategySkills: Array<Ability>

    internal class InfoTable : Table() {
        var bck = Global.assets.getStatIcon("info_background")
        var bckColor = Color(1f, 1f, 1f, 0.3f)

        var sortIndex: Int = -1

        var modelPos = Vector2()
        var lineIsDown = true

        fun setModel(model: Model) {
            model.view?.let { view ->
                (view as? ActorView)?.let {
                    // The anchor is offset from the view's stage position before the UI coordinate
                    // conversion. Views that are not ActorView leave modelPos unchanged.
                    modelPos.x = it.x - 4
                    modelPos.y = it.y + 15
                    modelPos = Global.vc.stageToUICoord(Vector2(modelPos))
                }
            }

        }

        override fun draw(batch: Batch, parentAlpha: Float) {

            batch.color = bckColor

            batch.draw(bck, x, y, width, height)

            // The line to the model starts from the bottom-left corner, or from the top-left
            // corner when lineIsDown is false.
            if(lineIsDown)
                ViewController.shapeDrawer?.line(x, y, modelPos.x, modelPos.y, bckColor)
            else ViewController.shapeDrawer?.line(x, y + height, modelPos.x, modelPos.y, bckColor)

            // The batch colour is reset before the children draw, so the 0.3 alpha tint does not
            // carry over to them.
            batch.color = Color.WHITE

            super.draw(batch, parentAlpha)
        }
    }

    private lateinit var fpsLabel: Label




    fun addAbilityInfos() {

        this.pieMenu?.close()
    }

    fun removeAbilityInfos() {

        this.pieMenu?.close()
    }

    fun setRetryLabelPosition() {
        // The retry label sits 10 units right of the mana bar, and the lives label follows it.
        // This reads retryLabel.width, so call it after the retry text is set.
        retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
        livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
    }


    fun setInfo(table: Table) {
        this.infoTable.add(table)
    }

    private var skillSize: Int = 0


    fun clearSkills() {

        skillSize = 0

        val stageWidth = Global.ui_stage.width

        // With orderedSkillButtons, the first 12 buttons stay visible as empty slots. Buttons past
        // 12, touch-only HUDs and missing settings hide every button.
        for ((index, btt) in skillButtons.withIndex()) {
            btt.ability = null
            if (Global.isTouchOnlyHUD) {
                btt.isVisible = false
            } else {
                Settings.setting?.let {
                    if (it.orderedSkillButtons) {
                        if(index >= 12)
                            btt.isVisible = false
                        else
                            btt.isVisible = true

                    }else btt.isVisible = false
                } ?: run { btt.isVisible = false }
            }
        }





        this.arrowPresenter?.isVisible = false

        setHideSlotsPosition(Settings.setting?.hideBottomLeftHUD?:false)
    }


    fun initSkillInfoTable() {
        // Each call appends cells again, so this must run only once. The name row spans both
        // columns above the description.
        nameTable.add(skillIconTable).size(32f).space(2f)
        nameTable.add(this.skillNameLabel).space(2f).expandX().left()
        skillInfoTable.add(this.nameTable).height(32f).growX().colspan(2).row()
        nameTable.background = Global.assets.underlineBackGroundTitle
        skillInfoTable.add(skillDescription).grow().pad(5f)
    }

    fun showPieSkilInfo(ability: Ability) {
        this.skillTable.clearChildren()
        this.skillTable.add(this.pieSkillInfoTable).grow().left()
        pieSkillInfoTable.setSkillText(ability, Global.mc.selectedModel, false, false, false)
    }

    fun hidePieSkillInfo() {
        this.skillTable.clearChildren()
        update()
    }

    private val skillInfoTable = TintedTable()
    private val nameTable = Table()
    private val skillIconTable = Table()
    private val skillNameLabel = Global.skin.build("medium", "Retro Gaming", Color.GOLDENROD) {
        buildAllFonts(14)
    }
    val skillDescription =
        Global.skin.build("small", "Retro Gaming", Color(1f, 1f, 1f, 1f)) {
            buildAllFonts(8)
            build("medium", Color(1f, 1f, 1f, 1f))
        }


    fun setSkillInfo(ability: Ability) {
        this.skillTable.clearChildren()
        this.skillIconTable.clear()
        // Item abilities show the item in the temp slot. With no temp slot or item model,
        // skillTable is left empty.
        if (ability.info.abilityType == EAbilityType.UseItem) {
            Global.cm.tempSlot?.itemModel?.let {
                this.skillIconTable.add(ItemPotraitTable(false).also { itemPotraitTable ->
                    itemPotraitTable.setItemModel(it)
                }).size(40f)
                this.skillNameLabel.setText(it.name.objName())
                this.skillDescription.setText(it.name.objDesc())
                this.skillTable.add(skillInfoTable).grow().left()
            }
        } else {
           // A null iconName falls back to the "default" icon.
           this.skillIconTable.add(Image(Global.assets.getIcon(ability.info.iconName?:"default")))
            this.skillNameLabel.setText(ability.nameToShow)
            this.skillDescription.setText(I18NManager.getAbDesc(ability.name))
            this.skillTable.add(skillInfoTable).grow().left()

        }
    }



    private lateinit var controlButtons: Table
    private lateinit var kmTableControlButtons: Table




    fun lockHUDButtons(lock: Boolean) {

        val touch = if (lock) {
            Touchable.disabled
        } else {
            Touchable.enabled
        }

        // Both control tables are locked together, so neither set of buttons takes touch while
        // locked.
        controlButtons.touchable = touch
        kmTableControlButtons.touchable = touch

    }



    fun setSkillToShow(ability: Ability?, unit: UnitModel, index: Int) {
        // The index is 1-based and picks skillButtons[index - 1]. An index past the array throws,
        // so the array must hold every slot that showSkills fills.
        this.skillButtons[index-1].apply {
            this.ability = ability
            // Buttons past the first 12 are shown only while they hold an ability, as clearSkills
            // hides them.
            if(index - 1 >= 12)
                this.isVisible = ability != null
            else {
                if (ability == null) {
                    if (Global.isTouchOnlyHUD)
                        this.isVisible = false
                    else {
                        // An empty slot among the first 12 stays visible only with
                        // orderedSkillButtons, and is hidden when there are no settings.
                        Settings.setting?.let {
                            if (it.orderedSkillButtons) {
                                this.isVisible = true
                            } else {
                                this.isVisible = false
                            }
                        } ?: run { this.isVisible = false }
                    }

                } else {
                    this.isVisible = true
                    if (ability.isAvailable(unit).not()) this.setAvailable(false)
                    else this.setAvailable(true)
                }
            }
        }
    }

    fun showSkills(unit: UnitModel) {
        this.clearSkills()
        this.skillTable.clearChildren()
        // This returns after clearSkills, so mobile and tablet HUDs without showSkills are left
        // with every skill cleared.
        if (Settings.setting?.hudType?.equalsAmong(EHUDType.Mobile, EHUDType.Tablet) == true && Settings.setting?.showSkills != true) return

        // A handheld HUD with a controller in use, and any town state, get no skills shown at all.
        if(Settings.setting?.hudType != EHUDType.Handheld || !ViewController.useController) {



            if (Global.mc.metaState != Environment.EMetaState.Town) {

                if (unit.controlled == EControlled.AI) {

                    if (unit.isAIControllable()) {

                        // For AI units, slot 1 is always OpenAIStrategy and strategySkills take
                        // slots 2 onward. With 3 strategy skills, slots 1 to 4 are used and
                        // skillSize is 4.
                        setSkillToShow(OpenAIStrategy, unit, 1)

                        strategySkills?.forEachIndexed { i, it ->
                            setSkillToShow(it, unit, i + 2)
                        }
                        skillSize = strategySkills.size + 1



                    }



                } else {
                    val skillsToShow = unit.inventory?.skillsToShow

                    skillsToShow?.forEachIndexed { i, it ->
                        setSkillToShow(it, unit, i + 1)
                    }

                    skillSize = skillsToShow?.size ?: 0


                }


                val skillTableTop = this.skillTable.y + this.skillTable.height
                skillTable.add(this.innerSkillTable).expand().left()
                this.skillTable.pack()



                setHideSlotsPosition(Settings.setting?.hideBottomLeftHUD?:false)

                if (TutorialManager.isRunning()) {
                    TutorialManager.onShowSkills(unit, this)
                }
            }
        }
    }



    fun findSkillButton(func: (Ability?) -> Boolean):SkillButton? {
        // Buttons with a null ability are passed to the predicate too. The result is null when no
        // button matches.
        return skillButtons.firstOrNull {
            func(it.ability)
        }


    }



    override fun act(delta: Float) {
        super.act(delta)

        pieMenu!!.buttonDragMode

        if (Global.debugEnableConsoleAndInfo) {



            if (Global.debugShowMemoryHeap) {
                if (runtime == null) runtime = Runtime.getRuntime()
                runtime?.let { runtime ->
                    val usedMemory = (runtime.totalMemory() - runtime.freeMemory()).toDouble()
                    val allocMemory = runtime.totalMemory().toDouble()
                    val maxMemory = runtime.maxMemory().toDouble()
                    // 1024 * 1024 = 1048576 bytes, so a totalMemory of 268435456 shows as 256.0
                    // mb. Only the used value is cut to 3 decimals.
                    val unitMB = (1024 * 1024).toDouble()
                    val usedMB = usedMemory / unitMB
                    val allocMB = allocMemory / unitMB
                    val maxMB = maxMemory / unitMB

                    fpsLabel.setText("used: " + "%.3f".format(usedMB) + "mb/ alloc: " + allocMB + " mb/ max: " + maxMB + " mb")
                } ?: run {
                    fpsLabel.setText(Gdx.graphics.framesPerSecond.toString() + " fps")
                }


            } else {

                fpsLabel.setText(Gdx.graphics.framesPerSecond.toString() + " fps")
            }

        } else {
            fpsLabel.setText(Global.mc.env.gameMode.name + "/Lvl " + (Global.mc.currentDungeon?.dungeonDifficulty?:1))
        }

        if(Difficulty.has(EDifficultyElt.Continue)) {
            val lives = Global.mc.env.lives
            // The label text is set only when the value changes, and the last value is cached in
            // the field. A null or negative count shows "infinite", so -1 reads as infinite and 0
            // as 0.
            if(this.lives != lives) {
                livesLabel.setText("${bundle("lives")}: ${if((lives?:-1) >= 0) lives else bundle("infinite")}")
                this.lives = lives
            }
        }

        if(Difficulty.has(EDifficultyElt.Retry)) {
            val retry = Global.mc.env.retryLimit
            // This is cached the same way as lives: null or negative shows "infinite".
            if(this.retry != retry) {
                retryLabel.setText("${bundle("retry")}: ${if((retry?:-1) >= 0) retry else bundle("infinite")}")
                this.retry = retry
            }
        }





    }

    class RotateButton : Group() {
        var drawVU = false
        val thisButton = this
        val vu = Global.assets.viewUnitsMap["rotate_clockwise"] as ViewUnit
        var vuScale = 1f

        init {
            addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                    drawVU = true
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    drawVU = false
                }
            })
            onTouchDown { }
        }

        // Only hits inside the quarter circle centered on the top-left corner
        override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
            // This keeps the usual Actor rule: when touchable hits are asked for, a button that is
            // not enabled is never hit.
            if (touchable && this.touchable != Touchable.enabled) return null
            // The hit area is the circle of radius width centred on (0, width), cut to x > 0. It
            // matches the top-left corner only while height equals width. With width 40, the point
            // (10, 30) gives 100 + 100 = 200 < 1600, so it hits.
            return if (0f < x && x * x + (y - width) * (y - width) < width * width) this else null
        }

        override fun draw(batch: Batch?, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            if (drawVU) {
                vu.draw(batch!!, 0f, Dir.DL, 0, x, y, vuScale, vuScale, 0f, null, null)
            }
        }
    }

    class RotateCCWButton : Group() {
        var drawVU = false
        val thisButton = this
        val vu = Global.assets.viewUnitsMap["rotate_counter_clockwise"] as ViewUnit
        var vuScale = 1f

        init {
            addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                    drawVU = true
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    drawVU = false
                }
            })
            onTouchDown { }
        }

        // Only hits inside the quarter circle centered on the top-right corner
        override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
            if (touchable && this.touchable != Touchable.enabled) return null
            // The hit area is the circle of radius width centred on (width, width), cut to x <
            // width. With width 40, the point (30, 30) gives 100 + 100 = 200 < 1600, so it hits,
            // while (0, 0) gives 3200, so it misses.
            return if (x < width && (x - width) * (x - width) + (y - width) * (y - width) < width * width) this else null
        }

        override fun draw(batch: Batch?, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            if (drawVU) {
                vu.draw(batch!!, 0f, Dir.DL, 0, x, y, vuScale, vuScale, 0f, null, null)
            }
        }
    }


}
