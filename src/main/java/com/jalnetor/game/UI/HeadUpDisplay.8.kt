package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager

/**
 * This is the root table for all HUD actors. Its lateinit fields must be assigned before
 * setEltsPosition runs, or access throws UninitializedPropertyAccessException.
 */
class HeadUpDisplay : Table() {

    private lateinit var topBlackBand: TintedTable

    private lateinit var logOuterTable: TintedTable

    private lateinit var topLeftHUD: Image
    private lateinit var topRightHUD: Image
    private lateinit var topRightMapHUD: Image
    private lateinit var bottomLeftHUD: Image
    private lateinit var bottomRightHUD: Image
    private lateinit var bottomCenterHUD: Image

    private lateinit var screenScroller: ScreenMouseScroller
    private lateinit var helpHotkeyLabel: HotKeyLabel
    private lateinit var altLabel: HotKeyLabel

    private lateinit var bigResourceTable: Table
    /**
     * This points at whichever resource table the current HUD type uses. Each branch of
     * setEltsPosition reassigns it, so it is not null after that call.
     */
    private var resourceTable: Table? = null
    private lateinit var transparentResourceTable: TintedTable
    private lateinit var smallResourceTable: Table
    private lateinit var buttonInfos: ButtonInfoTable

    private lateinit var quickSlotsTable: Table
    private lateinit var skillTable: Table
    private lateinit var button2Table: Table
    private lateinit var targetInfoTable: Table
    private lateinit var stateInfoTable: Table

    private lateinit var livesLabel: Label
    private lateinit var retryLabel: Label
    private lateinit var worldTurnLabelBig: Label
    private lateinit var worldTurnLabelSmall: Label
    private lateinit var corruptionCounterBig: Label
    private lateinit var corruptionCounterSmall: Label
    private lateinit var fpsLabel: Label
    private lateinit var dungeonTurnLabel: Label

    private lateinit var bottomInfo: ScreenToolTipTable
    private lateinit var bottomInfoOuterTable: Table

    private lateinit var applyCardButton: UnitButton
    private lateinit var battleStartButton: UnitButton
    private lateinit var interactButton: UnitButton
    private lateinit var returnToTownButton: UnitButton
    private lateinit var demolishBuildingButton: UnitButton
    private lateinit var useCardButton: UnitButton
    private lateinit var endTurnButton: UnitButton
    private lateinit var cancelButton: UnitButton
    private lateinit var infoButton: UnitButton
    private lateinit var pieMenuButton: UnitButton
    private lateinit var smallMapButton: UnitButton
    private lateinit var giveUpBattleButton: UnitButton
    private lateinit var settingsButton: UnitButton
    private lateinit var nextCharButton: UnitButton

    private lateinit var inventoryButton: UnitButton
    private lateinit var quickSlotButton: UnitButton
    private lateinit var ffButton: UnitButton
    private lateinit var undoButton: UnitButton
    private lateinit var mobileRotateButton: UnitButton
    private lateinit var flattenButton: UnitButton

    private lateinit var hideBottomCenterHUDButton: Image
    private lateinit var hideBottomRightHUDButton: Image
    private lateinit var logToggleButton: Image
    private lateinit var logWindowButton: Image

    private lateinit var mapButton: UnitImageButton

    private lateinit var playerManaBar: VerticalManaBarPresenter
    private lateinit var enemyManaBar: VerticalManaBarPresenter
    private lateinit var goldPresenter: StatPresenter
    private lateinit var soulPresenter: StatPresenter
    private lateinit var hirePresenter: StatPresenter
    private lateinit var alignmentPresenter: AlignmentPresenter
    private lateinit var ragePresenter: RagePresenter
    private lateinit var enemyRagePresenter: RagePresenter
    private lateinit var weatherPresenter: WeatherPresenter
    private lateinit var securityPresenter: SecurityPresenter
    private lateinit var metaStatePresenter: MetaStatePresenter
    private lateinit var minimap: MiniMap

    /**
     * This is the height reserved under the top band, 18 when it is shown and 0 otherwise. Every
     * top-anchored y below subtracts it so elements sit below the band.
     */
    private var infoHeightL = 0f
    private var infoHeightR = 0f

    // Lays out and styles the HUD elements for the current HUD type and stage size.
    fun setEltsPosition(){
        // If Settings.setting is null, hudType is null, and the layout falls through to the last,
        // non-Mobile non-Handheld branch.
        val hudType = Settings.setting?.hudType
        val wantedWidth = Global.ui_stage.width
        val wantedHeight = Global.ui_stage.height

        val w = wantedWidth
        val h = wantedHeight

        updateSkillButtonsPosition(w,h)

        initQuickSlotsTable()

        setBottomCenterVisibility()
        setBottomLeftVisibility()
        setBottomRightVisibility()
        setLogOrTileInfo()


        // Handheld always shows the band, whatever the showHotKeys setting.
        if((Settings.setting?.showHotKeys == true || hudType == EHUDType.Handheld)){
            infoHeightL = 18f
            infoHeightR = 18f
            topBlackBand.isVisible = true
            topBlackBand.setSize(w, infoHeightR)
            topBlackBand.setPosition(0f, h - topBlackBand.height)
        }
        else{
            infoHeightL = 0f
            infoHeightR = 0f
            topBlackBand.isVisible = false
            // The band keeps its size and place while hidden, so showing it later needs no new
            // layout.
            topBlackBand.setSize(w, 18f)
            topBlackBand.setPosition(0f, h - topBlackBand.height)
        }
        // These are right-anchored, so with w=800 the fps label starts at x=765.
        fpsLabel.setPosition(w-35f, 6f)
        dungeonTurnLabel.setPosition(w - 300f,15f)
        // These are the default top-right placements under the band. The Mobile branch replaces
        // them with positions relative to the settings button.
        worldTurnLabelBig.setPosition(w-worldTurnLabelBig.width - 10f, h - worldTurnLabelBig.height - infoHeightR)
        worldTurnLabelSmall.setPosition(w-worldTurnLabelSmall.width - 6f, h - worldTurnLabelSmall.height - infoHeightR - 12f)
        corruptionCounterBig.setPosition(worldTurnLabelBig.x - corruptionCounterBig.width - 30f, worldTurnLabelBig.y)
        corruptionCounterSmall.setPosition(worldTurnLabelSmall.x - corruptionCounterSmall.width + 4f, h - worldTurnLabelSmall.height - infoHeightR - 12f)


        // All three resource tables are detached so that only the one chosen by the HUD branch
        // below is re-added with addActor. Removing an actor that has no parent does nothing, so
        // repeated calls are fine.
        smallResourceTable.remove()
        bigResourceTable.remove()
        transparentResourceTable.remove()
        weatherPresenter.setSize(30f, 30f)

        // Every button is first reset to its default style. A later call with a different HUD type
        // therefore starts from these, and the branches below only override what differs.
        endTurnButton.style = Global.assets.UISkin.get("middle", Button.ButtonStyle::class.java)
        cancelButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        infoButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        pieMenuButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        nextCharButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        inventoryButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        quickSlotButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        battleStartButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        useCardButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        applyCardButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        interactButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        returnToTownButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        demolishBuildingButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        settingsButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        undoButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        smallMapButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        ffButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        returnToTownButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)
        giveUpBattleButton.style = Global.assets.UISkin.get("default", Button.ButtonStyle::class.java)

        metaStatePresenter.setDrawBack(false)
        metaStatePresenter.setDrawOutline(false)

        if(hudType == EHUDType.Mobile){
            endTurnButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            cancelButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            infoButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            pieMenuButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            nextCharButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            inventoryButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            quickSlotButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            battleStartButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            useCardButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            applyCardButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            interactButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            returnToTownButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            demolishBuildingButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            settingsButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            undoButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            smallMapButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            ffButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            returnToTownButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            giveUpBattleButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)

            addActor(transparentResourceTable)

            metaStatePresenter.setBigIcon(true)
            metaStatePresenter.background = null
            metaStatePresenter.setDrawBack(true)
            metaStatePresenter.update()
            metaStatePresenter.setSize(45f, 45f)
            metaStatePresenter.setPosition(5f,h-metaStatePresenter.height - 5f - infoHeightL)


            // The presenters are cleared and re-added on each call. Calling this again does not
            // stack duplicate cells, and it moves the presenters out of the other resource table.
            resourceTable = transparentResourceTable
            resourceTable?.clearChildren()
            resourceTable?.add(hirePresenter)?.size(45f,20f)?.pad(3f)
            resourceTable?.add(soulPresenter)?.size(45f,20f)?.pad(3f)
            resourceTable?.add(goldPresenter)?.size(45f,20f)?.pad(3f)
            resourceTable?.add(alignmentPresenter)?.size(45f,20f)?.pad(3f)
            // The height is fixed at 45 to match metaStatePresenter, so both tops line up. With
            // h=480 and infoHeightL=18 the table's y is 480-5-45-18=412, and its x is 5+45+5=55.
            resourceTable?.height = 45f

            securityPresenter.setSize(80f,16f)
            if(Global.isMobile){
                securityPresenter.setPosition((resourceTable?.x ?: 0f) + (resourceTable?.width ?: 0f) + 10f, h - infoHeightR - 16f - 10f)
            }
            else {
                securityPresenter.setPosition(w / 2f - 40f, h - infoHeightR - 16f - 10f)
            }

            resourceTable?.setPosition(metaStatePresenter.x + metaStatePresenter.width + 5f, h - 5f - (resourceTable?.height ?: 0f) - infoHeightL)
            settingsButton.setPosition(w - settingsButton.width - 5f, h - settingsButton.height - 5f - infoHeightL)
            worldTurnLabelBig.setPosition(settingsButton.x-worldTurnLabelBig.width - 10f,  h - worldTurnLabelBig.height - infoHeightR)
            worldTurnLabelSmall.setPosition(settingsButton.x-worldTurnLabelSmall.width - 6f, h - worldTurnLabelSmall.height - infoHeightR - 12f)
            corruptionCounterBig.setPosition(worldTurnLabelBig.x - corruptionCounterBig.width - 30f, worldTurnLabelBig.y)
            corruptionCounterSmall.setPosition(worldTurnLabelSmall.x - corruptionCounterSmall.width + 4f, h - worldTurnLabelSmall.height - infoHeightR - 12f)

            // Going right to left, each element sits 5 px left of the previous one: settings,
            // give-up, small map, weather.
            giveUpBattleButton.setPosition(settingsButton.x - giveUpBattleButton.width - 5f, settingsButton.y)
            weatherPresenter.setDrawFrame(false)
            weatherPresenter.setSize(45f, 45f)
            smallMapButton.setPosition(giveUpBattleButton.x - smallMapButton.width - 5f, h - weatherPresenter.height - infoHeightR - 5f)
            weatherPresenter.setPosition(smallMapButton.x  - weatherPresenter.width - 5f, settingsButton.y)

            topLeftHUD.isVisible = false
            topRightHUD.isVisible = false
            bottomLeftHUD.isVisible = false
            bottomRightHUD.isVisible = false
            bottomCenterHUD.isVisible = false

            // Every branch switches the party panel to vertical before it is repositioned.
            PartyPanel.setVertical(true)
            updatePartyPanelPosition()

            ragePresenter.setPosition(resourceTable?.x ?: 0f, (resourceTable?.y ?: 0f) - 5f - ragePresenter.height)
            enemyRagePresenter.setPosition(w - 5f, ragePresenter.y)
            playerManaBar.setPosition(ragePresenter.x, ragePresenter.y - playerManaBar.height)
            retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
            livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
            enemyManaBar.setPosition(enemyRagePresenter.x, playerManaBar.y)

            stateInfoTable.remove()
        }
        else if(hudType == EHUDType.Handheld) {
            // On desktop devices Handheld keeps the default cancel style.
            if(Settings.deviceType != DEVICE_TYPE.DESKTOP) {
                cancelButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            }

            addActor(bigResourceTable)
            securityPresenter.setSize(80f,16f)
            securityPresenter.setPosition(w / 2f - 40f, h - infoHeightR - 16f - 10f)

            metaStatePresenter.setBigIcon(false)
            metaStatePresenter.update()
            metaStatePresenter.setSize(16f, 16f)
            metaStatePresenter.setPosition(10f, h-metaStatePresenter.height - 1f)
            metaStatePresenter.background = null
            bigResourceTable.background = null

            settingsButton.setPosition(5f, h-settingsButton.height - infoHeightL - 2f)

            resourceTable = bigResourceTable
            resourceTable?.clearChildren()
            resourceTable?.add(hirePresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(soulPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(goldPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(alignmentPresenter)?.size(40f,20f)?.pad(3f)
            // The table's top edge ends 6 px above the stage top.
            bigResourceTable.setPosition(metaStatePresenter.x+metaStatePresenter.width + 5f, h - bigResourceTable.height + 6f)

            topLeftHUD.isVisible = false
            topRightHUD.isVisible = false
            bottomLeftHUD.isVisible = false
            bottomRightHUD.isVisible = false
            bottomCenterHUD.isVisible = false

            smallMapButton.style = Global.assets.UISkin.get("small", Button.ButtonStyle::class.java)
            giveUpBattleButton.style = Global.assets.UISkin.get("small", Button.ButtonStyle::class.java)
            settingsButton.style = Global.assets.UISkin.get("small", Button.ButtonStyle::class.java)

            PartyPanel.setVertical(true)
            updatePartyPanelPosition()

            ragePresenter.setPosition(settingsButton.x + settingsButton.width+5f, h - infoHeightR - ragePresenter.height- 2f)
            // The enemy rage presenter mirrors the player's x from the right edge. With w=800 and
            // the player's rage at x=40, it sits at x=760.
            enemyRagePresenter.setPosition(w - ragePresenter.x, ragePresenter.y)
            playerManaBar.setPosition(ragePresenter.x, ragePresenter.y - playerManaBar.height)
            retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
            livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
            enemyManaBar.setPosition(w - ragePresenter.x, playerManaBar.y)

            weatherPresenter.setDrawFrame(true)
            weatherPresenter.setPosition(w - weatherPresenter.width - 5f, h - weatherPresenter.height - infoHeightR - 2f)
            smallMapButton.setPosition(weatherPresenter.x, weatherPresenter.y - smallMapButton.height - 5f)
            giveUpBattleButton.setPosition(weatherPresenter.x, weatherPresenter.y - giveUpBattleButton.height - 5f)
            mapButton.setPosition(weatherPresenter.x - mapButton.width + 2f, h - mapButton.height - infoHeightR - 2f)
            stateInfoTable.remove()
            LogManager.logTable.setSize(180f, 84f)
        }
        else{
            addActor(bigResourceTable)

            resourceTable = bigResourceTable
            resourceTable?.clearChildren()
            resourceTable?.add(hirePresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(soulPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(goldPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(alignmentPresenter)?.size(40f,20f)?.pad(3f)

            securityPresenter.setSize(80f,16f)
            securityPresenter.setPosition(w - securityPresenter.width - 88f, h - infoHeightR-securityPresenter.height - 18f)

            metaStatePresenter.setBigIcon(true)
            metaStatePresenter.update()
            metaStatePresenter.background = null
            bigResourceTable.background = null
            metaStatePresenter.setSize(30f, 30f)
            metaStatePresenter.setPosition(5f,h-metaStatePresenter.height-5f - infoHeightL)

            // The height is fixed at 30 to match metaStatePresenter.
            bigResourceTable.height = 30f
            settingsButton.setPosition(bigResourceTable.width+bigResourceTable.x, h-settingsButton.height - 5f - infoHeightL)

            topLeftHUD.isVisible = true
            topLeftHUD.setPosition(5f, h - topLeftHUD.height - infoHeightL - 5f)
            topRightHUD.isVisible = true
            topRightHUD.setPosition(w - topRightHUD.width - 5f, h - topLeftHUD.height - infoHeightL - 5f)
            topRightMapHUD.setPosition(w - topRightMapHUD.width - 5f, h - topLeftHUD.height - infoHeightL - 5f)

            if(Settings.setting?.hudType == EHUDType.Tablet){
                bottomLeftHUD.isVisible = false
                bottomLeftHUD.color = Color(1f,1f,1f,0.5f)
                bottomLeftHUD.setPosition(0f, 0f)

                bottomRightHUD.isVisible = false
                bottomCenterHUD.isVisible = false
            }
            else{
                bottomLeftHUD.isVisible = true
                bottomLeftHUD.setPosition(0f, 0f)

                bottomRightHUD.isVisible = true
                bottomRightHUD.setPosition(w - bottomRightHUD.width, 0f)

                bottomCenterHUD.isVisible = true
                bottomCenterHUD.setPosition((w - bottomCenterHUD.width)/2, 0f)
            }

            // This block places elements relative to topLeftHUD, which was positioned above. It
            // overrides the earlier metaStatePresenter placement in this branch.
            metaStatePresenter.setBigIcon(true)
            metaStatePresenter.update()
            metaStatePresenter.setSize(30f, 30f)
            metaStatePresenter.setPosition(topLeftHUD.x + 7f, topLeftHUD.y + 14f + 50f)
            bigResourceTable.setPosition(topLeftHUD.x + 30, topLeftHUD.y + 14f + 50f)
            ragePresenter.setPosition(topLeftHUD.x + 54, topLeftHUD.y + 6f + 50f)
            enemyRagePresenter.setPosition(w - ragePresenter.x, ragePresenter.y)
            playerManaBar.setPosition(ragePresenter.x, ragePresenter.y - 2f - playerManaBar.height)
            retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
            livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
            enemyManaBar.setPosition(w - ragePresenter.x, playerManaBar.y)

            settingsButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            settingsButton.setPosition(w - 238f, topLeftHUD.y + 15f + 50f)
            smallMapButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            smallMapButton.setPosition(w - 210f, topLeftHUD.y + 15f + 50f)
            giveUpBattleButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            giveUpBattleButton.setPosition(w - 210f, topLeftHUD.y + 15f + 50f)

            PartyPanel.setVertical(true)
            updatePartyPanelPosition()

            weatherPresenter.setDrawFrame(false)
            weatherPresenter.setPosition(w-77f, topLeftHUD.y + 14f + 50f)

            // This HUD type shows no mana bars or enemy rage presenter.
            playerManaBar.isVisible = false
            enemyManaBar.isVisible = false
            enemyRagePresenter.isVisible = false

            stateInfoTable.setPosition(w/2f- stateInfoTable.width/2f, h -20f - stateInfoTable.height)
            LogManager.logTable.setSize(300f, 84f)
            // Tablet reuses the desktop layout but switches every button to the transparent style,
            // as Mobile does.
            if(Settings.setting?.hudType == EHUDType.Tablet) {
                endTurnButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                cancelButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                infoButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                pieMenuButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                nextCharButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                inventoryButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                battleStartButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                useCardButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                applyCardButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                interactButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                returnToTownButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                demolishBuildingButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                settingsButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                undoButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                smallMapButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                ffButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                returnToTownButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
                giveUpBattleButton.style = Global.assets.UISkin.get("transparent", Button.ButtonStyle::class.java)
            }
        }
        smallResourceTable.setPosition(metaStatePresenter.x + metaStatePresenter.width, h - smallResourceTable.height)
        resourceTable?.isVisible = true

        // The bars are refreshed after the branch's repositioning.
        playerManaBar.updateResource()
        enemyManaBar.updateResource()

        // The minimap is right-anchored per HUD type. With w=800, Mobile puts it at x=585 and
        // Handheld at x=575.
        if(hudType == EHUDType.Mobile) minimap.setPosition(w-215f, h-infoHeightR-165f)
        else if(hudType == EHUDType.Handheld) minimap.setPosition(w-225f, h-140f- infoHeightR - 5f)
        else minimap.setPosition(w-225f-37f, h-140f- infoHeightR)

        // The meta-state layout is applied only while in game. The bottom action buttons placed
        // below take their positions after it.
        if(InputManager.inGame) setUIPositionAccordingToMetaState(Global.mc.metaState)

        battleStartButton.setPosition(w-battleStartButton.width - 5f, 5f)
        applyCardButton.setPosition(w-applyCardButton.width - 5f, 5f)
        interactButton.setPosition(w-interactButton.width - 5f, 16f)
        returnToTownButton.setPosition(w-returnToTownButton.width - 5f, 5f)
        useCardButton.setPosition(battleStartButton.x, battleStartButton.y+battleStartButton.height+5f)

        skillTable.setPosition(5f,5f)
        // The quick slots are centred but kept at least 240 px right of the skill table. With
        // w=800 and a table 300 wide, that gives max(245, 250)=250. With w=600 it gives max(245,
        // 150)=245, so the minimum wins.
        quickSlotsTable.setPosition(Math.max(skillTable.x + 240f, (w - this.quickSlotsTable.width) / 2f), 2f)

        if(hudType == EHUDType.Mobile){
            endTurnButton.setSize(45f, 45f)
            ffButton.setSize(45f, 45f)
            undoButton.setSize(45f, 45f)
            demolishBuildingButton.setSize(45f, 45f)
            useCardButton.setSize(45f, 45f)
            returnToTownButton.setSize(45f, 45f)
            battleStartButton.setSize(45f, 45f)
            applyCardButton.setSize(45f, 45f)
            interactButton.setSize(45f, 45f)

            bottomInfoOuterTable.setSize(125f, 85f)
            bottomInfo.setElts(120f)
            logOuterTable.setSize(125f, 85f)
            // The log table is re-added on every call. grow() makes it fill the outer table at its
            // new size.
            logOuterTable.clearChildren()
            logOuterTable.add(LogManager.logTable).grow()
            bottomInfoOuterTable.setPosition(w-bottomInfoOuterTable.width-5f, 5f)
            logOuterTable.setPosition(w-logOuterTable.width-5f, 5f)
            // The log window button is pinned to the top-right corner of the log table.
            logWindowButton.setPosition(logOuterTable.x+logOuterTable.width-logWindowButton.width, logOuterTable.y+logOuterTable.height-logWindowButton.height)
            if(Settings.setting?.holdSkillWheel == true){
                pieMenuButton.setPosition(20f,25f)
            }
            else{
                pieMenuButton.setPosition(50f,5f)
            }

            flattenButton.setPosition(metaStatePresenter.x, metaStatePresenter.y-flattenButton.height-5f)
            // With skills shown, this button goes two button-heights plus gaps below settings.
            // Otherwise it goes under the flatten button.
            mobileRotateButton.setPosition(if(Settings.setting?.showSkills == true) settingsButton.x else metaStatePresenter.x, if(Settings.setting?.showSkills == true) settingsButton.y-2*(mobileRotateButton.height+5f) else flattenButton.y-5f-mobileRotateButton.height)
            if(Settings.setting?.showSkills == true){
                nextCharButton.setPosition(metaStatePresenter.x, metaStatePresenter.y-nextCharButton.height-5f)
                inventoryButton.setPosition(metaStatePresenter.x,nextCharButton.y-5f-inventoryButton.height)
                quickSlotButton.setPosition(metaStatePresenter.x,inventoryButton.y-5f - quickSlotButton.height)
            }
            else{
                nextCharButton.setPosition(pieMenuButton.x+pieMenuButton.width+5f, 5f)
                inventoryButton.setPosition(nextCharButton.x + nextCharButton.width + 5f, 5f)
            }

            cancelButton.setPosition(w-50f - cancelButton.width,5f)
            // The use-card and demolish buttons share one slot left of cancel.
            useCardButton.setPosition(cancelButton.x-useCardButton.width-5f,5f)
            demolishBuildingButton.setPosition(cancelButton.x-useCardButton.width-5f,5f)
            undoButton.setPosition(w-5f - undoButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            ffButton.setPosition(w-5f - undoButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            infoButton.setPosition(undoButton.x,undoButton.y+undoButton.height)

            // These five buttons share one slot left of the use-card button and are sized from
            // endTurnButton's width.
            endTurnButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            returnToTownButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            battleStartButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            applyCardButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            interactButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
        }
        else if(hudType == EHUDType.Handheld){
            endTurnButton.setSize(36f, 36f)
            ffButton.setSize(36f, 36f)
            interactButton.setSize(36f, 36f)
            returnToTownButton.setSize(36f, 36f)
            battleStartButton.setSize(36f, 36f)
            applyCardButton.setSize(36f, 36f)
            useCardButton.setSize(30f, 30f)
            undoButton.setSize(30f, 30f)
            demolishBuildingButton.setSize(30f, 30f)
            cancelButton.setSize(30f, 30f)

            bottomInfoOuterTable.setSize(125f, 85f)
            bottomInfo.setElts(120f)
            logOuterTable.setSize(125f, 85f)
            logOuterTable.clearChildren()
            logOuterTable.add(LogManager.logTable).grow()
            bottomInfoOuterTable.setPosition(w-bottomInfoOuterTable.width-5f, 5f)
            logOuterTable.setPosition(w-logOuterTable.width-5f, 5f)
            logWindowButton.setPosition(logOuterTable.x+logOuterTable.width-logWindowButton.width, logOuterTable.y+logOuterTable.height-logWindowButton.height)

            // localToStageCoordinates writes the result into the vector it is given and returns
            // that same vector, so p1 and p are one object. It holds button2Table's stage position
            // as laid out at this moment.
            val p = Vector2(0f,0f)
            val p1 = button2Table.localToStageCoordinates(p)

            undoButton.setPosition(p1.x, p1.y)
            cancelButton.setPosition(p1.x, p1.y)
            demolishBuildingButton.setPosition(p1.x, p1.y)
            useCardButton.setPosition(p1.x, p1.y)

            // The action buttons share one slot just above the info panel, on the right edge.
            endTurnButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            interactButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            returnToTownButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            battleStartButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            applyCardButton.setPosition(w-5f-applyCardButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            ffButton.setPosition(w-5f-ffButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
        }
        else{
            // On Tablet the action buttons are 36x36 squares. Otherwise they are 36 wide and 85
            // tall, the same height as the info panel beside them.
            val eltSize = if(hudType == EHUDType.Tablet)  36f else 85f
            endTurnButton.setSize(36f, eltSize)
            ffButton.setSize(36f, eltSize)
            interactButton.setSize(36f, eltSize)
            returnToTownButton.setSize(36f, eltSize)
            battleStartButton.setSize(36f, eltSize)
            applyCardButton.setSize(36f, eltSize)
            useCardButton.setSize(30f, 30f)
            undoButton.setSize(30f, 30f)
            cancelButton.setSize(30f, 30f)
            demolishBuildingButton.setSize(30f, 30f)

            if(hudType == EHUDType.Tablet){
                bottomInfoOuterTable.setSize(140f, 85f)
                bottomInfo.setElts(120f)
                logOuterTable.setSize(140f, 85f)
            }
            else{
                bottomInfoOuterTable.setSize(180f, 85f)
                bottomInfo.setElts(160f)
                logOuterTable.setSize(180f, 85f)
            }


            val x = if (hudType == EHUDType.Tablet) bottomInfoOuterTable.x - 10f else w-5f
            val xoffset = if (hudType == EHUDType.Tablet) 30f else endTurnButton.width
            // On desktop x=w-5, so with w=800 and a 36 wide button the shared slot starts at 759.
            // The info panel then sits at 759-180-5=574.
            endTurnButton.setPosition(x-xoffset,5f)
            interactButton.setPosition(x-xoffset,5f)
            returnToTownButton.setPosition(x-xoffset,5f)
            battleStartButton.setPosition(x-xoffset,5f)
            applyCardButton.setPosition(x-xoffset,5f)
            ffButton.setPosition(x-xoffset,5f)


            logOuterTable.clearChildren()
            logOuterTable.add(LogManager.logTable).grow()

            if(hudType == EHUDType.Tablet) bottomInfoOuterTable.setPosition(w-bottomInfoOuterTable.width-5f, 5f)
            else{
                bottomInfoOuterTable.setPosition(endTurnButton.x-bottomInfoOuterTable.width-5f, 5f)
            }
            // The log table takes the same slot as the info panel and uses its width. The two have
            // equal widths in both branches, so they overlap exactly.
            logOuterTable.setPosition(endTurnButton.x-bottomInfoOuterTable.width-5f, 5f)
            logWindowButton.setPosition(logOuterTable.x+logOuterTable.width-logWindowButton.width, logOuterTable.y+logOuterTable.height-logWindowButton.height)

            // This uses the same in-place conversion as the Handheld branch. The undo, demolish
            // and use-card buttons are stacked on button2Table's origin, so they move whenever
            // that table moves before this call.
            val p = Vector2(0f,0f)
            val p1 = button2Table.localToStageCoordinates(p)

            undoButton.setPosition(p1.x, p1.y)
            demolishBuildingButton.setPosition(p1.x, p1.y)
            useCardButton.setPosition(p1.x, p1.y)

            if(hudType == EHUDType.Tablet) {
                cancelButton.setSize(36f, 36f)
                pieMenuButton.setSize(36f, 36f)
                nextCharButton.setSize(36f, 36f)
                flattenButton.setSize(36f, 36f)
                infoButton.setSize(36f, 36f)

                // On Tablet, cancel and then info stack upward from the top of the info panel.
                cancelButton.setPosition(w-5f-cancelButton.width, bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
                infoButton.setPosition(w-5f-infoButton.width, cancelButton.y + cancelButton.height + 5f)
                if(Settings.setting?.showSkills == true){
                    nextCharButton.setPosition(5f, metaStatePresenter.y-5f-infoButton.height)
                    flattenButton.setPosition(w-10f-flattenButton.width, nextCharButton.y)
                }
                else{
                    // The pie menu's position depends on holdSkillWheel. Its right edge stays near
                    // x=100, where nextCharButton starts.
                    if(Settings.setting?.holdSkillWheel == true) pieMenuButton.setPosition(100f-pieMenuButton.width-30f,30f)
                    else pieMenuButton.setPosition(100f-pieMenuButton.width-5f,5f)
                    nextCharButton.setPosition(100f, 5f)
                    flattenButton.setPosition(nextCharButton.x+flattenButton.width+5f, 5f)
                }
            }
            else {
                cancelButton.setPosition(p1.x, p1.y)
            }
        }

        // The hotkey hints follow the interact button, so they move with it between HUD types.
        helpHotkeyLabel.setPosition(interactButton.x + 40f, 8f)
        altLabel.setPosition(helpHotkeyLabel.x - 15f - 60f, 8f)

        if(hudType == EHUDType.Mobile) hideBottomCenterHUDButton.setPosition(quickSlotsTable.x + quickSlotsTable.width + 2f, 0f)
        else hideBottomCenterHUDButton.setPosition(undoButton.x+undoButton.width + 2f, 0f)
        hideBottomRightHUDButton.setPosition(bottomInfoOuterTable.x-hideBottomRightHUDButton.width-2f, 0f)
        logToggleButton.setPosition(hideBottomRightHUDButton.x, hideBottomRightHUDButton.y+hideBottomRightHUDButton.height+1)
        // If there are no settings, the bottom-left slots are treated as not hidden.
        setHideSlotsPosition(Settings.setting?.hideBottomLeftHUD ?: false)

        // This is pinned to the top-right corner, 1 px above the stage top.
        buttonInfos.setPosition(w - buttonInfos.width, h - buttonInfos.height + 1f)

        targetInfoTable.setPosition(5f, h-120f)
        // layout() is forced so the table's contents match its new place straight away.
        targetInfoTable.layout()

        screenScroller.updateSize(w, h)
    }
}
