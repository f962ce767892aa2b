package com.jalnetor.game.UI

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.WindowResourceTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Compass

class HeadUpDisplay
    : Table()
{
    var playerManaBar = VerticalManaBarPresenter()
    var enemyManaBar = VerticalManaBarPresenter()
    var enemyManaPresenter = StatPresenter()
    var goldPresenter = StatPresenter()
    var soulPresenter = StatPresenter()
    var hirePresenter = StatPresenter()
    var alignmentPresenter = AlignmentPresenter()
    var goldPresenterSmall = SmallStatPresenter()
    var soulPresenterSmall = SmallStatPresenter()
    var hirePresenterSmall = SmallStatPresenter()
    var alignmentPresenterSmall = SmallAlignmentPresenter()
    var ragePresenter = RagePresenter()
    var enemyRagePresenter = RagePresenter()
    var securityPresenter = SecurityPresenter()
    var reinforcePresenter = ReinforcePresenter()
    var metaStatePresenter = MetaStatePresenter()
    var compass = Compass()
    var arrowPresenter: ArrowsPresenter? = ArrowsPresenter()
    var windowResourceTable = WindowResourceTable()
    var minimap = MiniMap()

    lateinit var quickSlots : ArrayList<SlotPresenter>
    lateinit var livesLabel : Label
    var lives : Int? = null
    lateinit var retryLabel : Label
    var retry : Int? = null

    var manaPresenter = StatPresenter()

    lateinit var primaryTargetInfo : TargetInfo
    var targetTables = ArrayList<InfoTable>()
    lateinit var targetInfoTable : Table

    lateinit var skillButtons : Array<SkillButton>

    lateinit var innerSkillTable : TintedTable

    lateinit var infoTable : Table

    lateinit var cancelButton : UnitButton
    lateinit var applyCardButton : UnitButton
    lateinit var battleStartButton : UnitButton
    lateinit var interactButton : UnitButton
    lateinit var demolishBuildingButton : UnitButton
    lateinit var useCardButton : UnitButton
    lateinit var endTurnButton : UnitButton
    lateinit var inventoryButton: UnitButton
    lateinit var ffButton : UnitButton
    lateinit var pieMenuButton : UnitButton
    lateinit var smallMapButton : UnitButton
    lateinit var undoButton : UnitButton
    lateinit var giveUpBattleButton : UnitButton
    lateinit var settingsButton : UnitButton
    lateinit var helpHotkeyLabel : HotKeyLabel
    lateinit var nextCharButton : UnitButton
    lateinit var mobileRotateButton : UnitButton
    lateinit var flattenButton : UnitButton
    lateinit var mapButton : UnitImageButton
    lateinit var buttonInfos : ButtonInfoTable

    fun setResources(party: Party) {

        manaPresenter?.stat = party.stats[EStat.Mana]
        manaPresenter?.stat2 = party.stats[EStat.MaxMana]
        soulPresenter?.stat = party.stats[EStat.Soul]
        goldPresenter?.stat = party.stats[EStat.Gold]
        hirePresenter?.stat = party.stats[EStat.Hire]
        hirePresenter?.stat2 = party.stats[EStat.MaxHire]
        alignmentPresenter?.stat = party.stats[EStat.Alignment]
        soulPresenterSmall?.stat = party.stats[EStat.Soul]
        goldPresenterSmall?.stat = party.stats[EStat.Gold]
        hirePresenterSmall?.stat = party.stats[EStat.Hire]
        hirePresenterSmall?.stat2 = party.stats[EStat.MaxHire]
        alignmentPresenterSmall?.stat = party.stats[EStat.Alignment]
        playerManaBar.setParty(party)
        ragePresenter.setParty(party)
        securityPresenter.setParty(party)

        lives = null
        retry = null
        // A label shows only when the current difficulty includes that element.
        livesLabel.isVisible = Difficulty.has(Difficulty.EDifficultyElt.Continue)
        retryLabel.isVisible = Difficulty.has(Difficulty.EDifficultyElt.Retry)
        // A count shows only when it is zero or more. Null, as set just above, falls back to the
        // "infinite" text.
        livesLabel.setText("${bundle("lives")}: ${if ((lives ?: -1) >= 0) { "$lives" } else { bundle("infinite") }}")
        retryLabel.setText("${bundle("retry")}: ${if ((retry ?: -1) >= 0) { "$retry" } else { bundle("infinite") }}")

        windowResourceTable.setParty(party)
    }

    fun setEnemyResources(party: Party?) {
        // A null party clears the enemy stats instead of leaving the previous enemy's values.
        enemyManaPresenter?.stat = party?.stats?.get(EStat.Mana)
        enemyManaPresenter?.stat2 = party?.stats?.get(EStat.MaxMana)
        enemyRagePresenter?.setParty(party)
        enemyManaBar.setParty(party)
    }

    fun updateResources(){
        manaPresenter.update()
        goldPresenter.update()
        soulPresenter.update()
        hirePresenter.update()
        enemyManaPresenter.update()
        playerManaBar.updateResource()
        enemyManaBar.updateResource()
        alignmentPresenter.update()
        ragePresenter.update()
        // Brought to front after its update so it draws above sibling actors.
        ragePresenter.toFront()
        enemyRagePresenter.update()
        goldPresenterSmall.update()
        soulPresenterSmall.update()
        hirePresenterSmall.update()
        alignmentPresenterSmall.update()
        securityPresenter.update()
        lives = null
        retry = null
        windowResourceTable.update()
    }

    fun updateHotKeys(){
        Global.gsm?.currentState?.setHotKeyLabels()
        updateHotKey(settingsButton)
        updateHotKey(cancelButton)
        updateHotKey(nextCharButton)
        updateHotKey(battleStartButton)
        updateHotKey(applyCardButton)
        updateHotKey(interactButton)
        updateHotKey(useCardButton)
        updateHotKey(endTurnButton)
        updateHotKey(inventoryButton)
        updateHotKey(pieMenuButton)
        updateHotKey(demolishBuildingButton)
        updateHotKey(undoButton)
        updateHotKey(mapButton)
        updateHotKey(smallMapButton)
        updateHotKey(giveUpBattleButton)
        updateHotKey(helpHotkeyLabel)
        updateHotKey(mobileRotateButton)
        updateHotKey(flattenButton)
        updateHotKey(ffButton)
        PartyPanel.updateHotKeys()
        // Packed first because its width and height are read to pin it to the top-right corner.
        buttonInfos.pack()
        buttonInfos.setPosition(width - buttonInfos.width, height - buttonInfos.height)
        // Only Group children are passed; other actors in the skill table get no hot key.
        innerSkillTable.children.forEach {
            if(it is Group) {
                updateHotKey(it)
            }
        }
        skillButtons.forEach {
            updateHotKey(it)
        }
        quickSlots.forEach {
            updateHotKey(it)
        }
    }

    fun addTargetInfos(index: Int, model: Model, tables: ArrayList<PenaltyTable?>) { // model is the target
        val infoTable = InfoTable()
        infoTable.setModel(model)
        // The first row's table exists before the loop, so entries before any null still have a
        // row. A trailing null leaves an empty row table.
        var t = Table()
        infoTable.add(t).pad(1f).left()
        // a null entry starts a new row
        for(it in tables)
        {
            if (it == null) {
                infoTable.row()
                t = Table()
                infoTable.add(t).left().pad(1f)
            }
            else {
                t.add(it).left().padLeft(1f)
            }
        }
        infoTable.pack()
        targetTables.add(infoTable)
        targetInfoTable.add(infoTable).left().bottom().pad(3f)
    }

    fun setSpecificTargetInfos(index: Int, model: Model, tables: ArrayList<PenaltyTable>?){

        // Each call replaces the earlier content. A null list leaves the table empty.
        infoTable.clearChildren()

        tables?.forEach {
            infoTable.add(it).left().top().pad(1f).expandX().row()
        }
    }

    fun updateTargetTablePosition() {
        if(targetTables.size > 0) {
            targetInfoTable.y = Global.vc.ui_stage.height - 120f
            targetInfoTable.validate()

            var targetLocatons: List<Vector2> = targetTables.map { Global.vc.getStageLocation(it) }
            val modelLocations = targetTables.map { it.modelPos }
            var maxModelHeight = 0f
            modelLocations.forEach {
                maxModelHeight = Math.max(maxModelHeight, it.y)
            }
            // move the tables to the bottom when a target would be covered by them
            var swapLine = false
            // Only the first table's stage position is tested: if any target sits higher than 50
            // units below that table, the row is moved from the top (stage height minus 120) to y
            // = 120.
            if(maxModelHeight > targetLocatons[0].y - 50) {
                swapLine = true
                targetInfoTable.y = 120f
                targetInfoTable.validate()

                targetTables.forEach {
                    it.setLineIsDown(false)
                }
                // Stage locations are read again because moving the row and flipping the connector
                // lines changes where every table lands.
                targetLocatons = targetTables.map { Global.vc.getStageLocation(it) }
            }

            // assign each table slot to the unused target with the steepest connecting line
            val usedIndices = ArrayList<Int>()
            targetLocatons.forEachIndexed { i, tl ->
                var maxDot = -Float.MAX_VALUE
                var maxIdx = -1
                modelLocations.forEachIndexed { j, ml ->
                    if(!usedIndices.contains(j)) {
                        var dx = tl.x - ml.x
                        var dy = tl.y - ml.y
                        // A zero height difference would make dx / dy infinite; nudging dy keeps
                        // the ratio finite and comparable.
                        if(dy == 0f) {
                            dy = 0.000001f
                        }
                        // With the row at the bottom the lines run the other way, so dx is
                        // mirrored to keep the same left-to-right pairing.
                        if(swapLine)
                            dx = -dx
                        // Example: a table at (100, 600) against a model at (300, 200) gives -200
                        // / 400 = -0.5, and against a model at (50, 300) gives 50 / 300 ≈ 0.17, so
                        // the second model wins this slot.
                        val dot = dx / dy
                        if(dot > maxDot) {
                            maxDot = dot
                            maxIdx = j
                        }
                    }
                }
                // Both lists come from targetTables and have the same length, so each slot always
                // finds an unused model and maxIdx is never -1 here.
                usedIndices.add(maxIdx)
                targetTables[maxIdx].setSortIndex(i)
            }

            if(targetTables.size > 1) {
                targetTables.sortBy { it.getSortIndex() }
            }
            // The cell table is rebuilt so that drawing order follows the sort index given above.
            targetInfoTable.clear()
            targetTables.forEach {
                targetInfoTable.add(it).left().bottom().pad(3f)
            }
        }
    }

    fun clearTargetInfos(){
        // Both are cleared together so targetTables keeps matching the cells of targetInfoTable.
        targetInfoTable.clear()
        targetTables.clear()
    }
}
