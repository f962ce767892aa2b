/*
 * Shows a centred window that lists the buildings a player may place on a floor and lets them
 * confirm one. Each `BuildingButton` builds a preview model once, and a tap on it writes its name
 * into the window's `buildingToBuildName` and fills the info table. `update()` clears that
 * selection and re-adds only the buttons allowed by game mode, per-name cap and unlock state. The
 * construct button hands confirmation to `DelayedTouchDownListener`, which reads
 * `buildingToBuildName` and `floor` from this window, so `floor` has to be set by the caller
 * before a build can happen.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.BuildingInfoTable
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class ConstructBuildingWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center) {
	var leftTable : Table
	var rightTable : Table
	var buildingTable : Table

	var buildingInfoTable : BuildingInfoTable
	var statTable : StatTable

	var buildingButtons : ArrayList<BuildingButton>
	var buildingPane : MyControllerScrollPane
	var abilityInfoPane : MyControllerScrollPane
	var constructButton : TextButton

	/**
	 * Null means nothing is chosen yet. A button tap sets it and every `update()` clears it;
	 * outside the town tutorial the construct listener refuses to build while it is null.
	 */
	var buildingToBuildName : String? = null
	/**
	 * Target floor for the new building. It is never assigned here, and the construct listener
	 * returns without building when it is null.
	 */
	var floor : FloorModel? = null

	init {
		leftTable = Table()
		rightTable = Table()
		buildingTable = Table()

		buildingInfoTable = BuildingInfoTable()
		// Shows the soul cost on the construct button; it starts at 0 and `update()` sets it to 3
		// or 0.
		statTable = StatTable(EStat.Soul, 0)

		// Buttons are created once and reused, and list order is display order. `questModeOnly`,
		// `maxBuildingN` (a value of 0 or less means no cap) and `needUnlock` are read by
		// `update()` to decide which buttons appear.
		buildingButtons = arrayListOf()
		buildingButtons.add(BuildingButton("tavern", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("houses", parent = this).also { it.questModeOnly = true; it.maxBuildingN = 3 })
		buildingButtons.add(BuildingButton("mana_repo", parent = this).also { it.questModeOnly = true; it.maxBuildingN = 2 })
		buildingButtons.add(BuildingButton("rage_repo", parent = this).also { it.questModeOnly = true; it.maxBuildingN = 2 })
		buildingButtons.add(BuildingButton("observatory", parent = this).also { it.questModeOnly = true; it.maxBuildingN = 1 })
		buildingButtons.add(BuildingButton("church", parent = this).also { it.questModeOnly = true; it.maxBuildingN = 1 })
		buildingButtons.add(BuildingButton("altar_of_promotion", parent = this).also { it.maxBuildingN = 1 })
		buildingButtons.add(BuildingButton("weapon_shop", parent = this))
		buildingButtons.add(BuildingButton("ranged_weapon_shop", parent = this))
		buildingButtons.add(BuildingButton("armor_shop", parent = this))
		buildingButtons.add(BuildingButton("acc_shop", parent = this))
		buildingButtons.add(BuildingButton("potion_shop", parent = this))
		buildingButtons.add(BuildingButton("hall_of_xp", parent = this).also { it.maxBuildingN = 1 })
		buildingButtons.add(BuildingButton("upgrade_skill_building", parent = this))
		buildingButtons.add(BuildingButton("barracks", parent = this))
		buildingButtons.add(BuildingButton("scroll_shop", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("card_shop", parent = this).also { it.questModeOnly = true; it.needUnlock = true })
		buildingButtons.add(BuildingButton("library", parent = this).also { it.needUnlock = true; it.maxBuildingN = 1 })
		buildingButtons.add(BuildingButton("druid_temple", parent = this).also { it.questModeOnly = true; it.maxBuildingN = 1; it.needUnlock = true })
		buildingButtons.add(BuildingButton("temple_of_the_dead", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("blacksmith", parent = this).also { it.needUnlock = true; it.maxBuildingN = 1 })
		buildingButtons.add(BuildingButton("alchemy_lab", parent = this).also { it.needUnlock = true })

		buildingButtons.add(BuildingButton("sardil_merc_camp", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("groffin_merc_camp", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("taves_merc_camp", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("feline_merc_camp", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("fel_merc_camp", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("robot_merc_camp", parent = this).also { it.needUnlock = true })
		buildingButtons.add(BuildingButton("hawkman_merc_camp", parent = this).also { it.needUnlock = true })

		buildingButtons.add(BuildingButton("novice_tavern", parent = this).also { it.needUnlock = true })

		// Absolute scrolling moves the grid by a fixed 150 units per step instead of a relative
		// amount.
		buildingPane = createScrollPane(buildingTable).also {
			it.absScrollAmount = 150f
			it.isAbsoluteScroll = true
		}
		abilityInfoPane = createScrollPane(buildingInfoTable, "no-background").also {
			// Horizontal scrolling is disabled, so the info text can only scroll vertically.
			it.setScrollingDisabled(true, false)
		}

		// The label ignores touches, so presses land on the button itself, where
		// `DelayedTouchDownListener` receives them.
		constructButton = TextButton(I18NManager.getBundle("construct"), Global.assets.uiSkin,"text_large").also { button ->
			button.label.touchable = Touchable.disabled
			button.setHotKey(GameInput.END)
		}

		hotKeyInfoTableY = 20f

		//Set up UI components
		primaryScrollPane = buildingPane
		addNameTableCenter()
		Table().let { contentTable ->
			table.add(contentTable).grow()
			nameLabel.setText(I18NManager.getObjName("build_place"))
			descLabel.setText(I18NManager.getBundle("choose_a_building_to_construct_message"))
			// Fixed width for the three-column grid: each cell takes 115 + 2·2 = 119, so a row of
			// three needs 357, which fits within 395.
			contentTable.add(leftTable).width(395f).grow()
			contentTable.add(rightTable).grow().row()
		}

		TintedTable().let { panel ->
			panel.add(buildingPane).grow()
			leftTable.add(panel).grow().pad(5f).row()
		}

		TintedTable().let { panel ->
			panel.background = Global.assets.innerFrameBackground
			rightTable.add(panel).width(210f).pad(5f).grow().row()
			panel.add(abilityInfoPane).grow()
		}

		// The cost display sits inside the construct button. The hotkey marker is flagged for long
		// press, and an 800 ms listener handles both tapping and holding depending on the
		// settings.
		rightTable.add(constructButton).height(40f).pad(5f).growX().actor.also {
			it.add(statTable).height(20f)
			it.children.filterIsInstance<HotKeyActor>().firstOrNull()?.longPress = true
			it.addListener(DelayedTouchDownListener(it, 800, this))
		}

		//Enroll hotkeys
		enrollLongPressHotKey(GameInput.MENU_PROCEED, constructButton)
	}

	/**
	 * Refreshes the window. The cost is 3 in Quest mode or once the town has `builtBuilding` set,
	 * and 0 otherwise, which is the same rule the construct listener checks.
	 */
	override fun update() {
		buildingToBuildName = null
		buildingInfoTable.clear()
		statTable.setDigit(if ((Global.gameMode == Environment.EGameMode.Quest || Global.mc.town.builtBuilding)) 3 else 0)

		buildingTable.clearChildren()

		// Counts only the buttons actually placed, so rows break after every third visible one;
		// for example, 7 visible buttons give rows of 3, 3 and 1.
		var rowN = 0
		buildingButtons.forEach { buildingButton ->
			if ((!buildingButton.questModeOnly || Global.gameMode == Environment.EGameMode.Quest) &&
					(buildingButton.maxBuildingN <= 0 || Global.mc.town.buildings.count { it.name == buildingButton.buildingName } < buildingButton.maxBuildingN) &&
					(!buildingButton.needUnlock || Global.debug || Global.mc.town.isUnlocked(buildingButton.buildingName))) {
				// A button is placed only when quest-only buttons are in Quest mode, its cap is
				// not reached and it is unlocked or debug is on. For example, "houses" with a cap
				// of 3 disappears once the town already has three buildings of that name.
				buildingTable.add(buildingButton).size(115f, 140f).pad(2f)
				if (++rowN % 3 == 0) buildingTable.row()
			}
		}

		// Must run after the grid is rebuilt, because focusability depends on whether each button
		// currently has a parent.
		addFocusableActors()
		// The list is scrolled back to the top on each refresh.
		buildingPane.resetScroll()
	}

	/**
	 * Only buttons currently placed in the grid become focusable, and the first of them becomes
	 * the initial focus if none is set yet. The construct button is added last.
	 */
	override fun addFocusableActors() {
		super.addFocusableActors()

		//Add other focusable actors
		buildingButtons.forEach { button ->
			if (button.hasParent()) {
				addFocusableActor(button)
				if (firstFocuseActor == null) firstFocuseActor = button
			}
		}
		addFocusableActor(constructButton)
	}

	/**
	 * One tile in the grid. `maxBuildingN` defaults to -1, which means no cap.
	 */
	class BuildingButton(var buildingName : String, style: String = "middle", var parent: ConstructBuildingWindow?) : Button(Global.assets.uiSkin, style) {
		var potraitTable : PotraitTable
		var buildingNameLabel : Label
		var questModeOnly : Boolean = false
		var needUnlock : Boolean = false
		var maxBuildingN : Int = -1

		var building : UnitModel? = null

		init {
			potraitTable = PotraitTable()

			buildingNameLabel = Label("", Global.assets.uiSkin,"little_large", "base_font_color")
			buildingNameLabel.touchable = Touchable.disabled
			buildingNameLabel.setWrap(true)

			//Create building preview
			building = UnitGenerator.createBuilding(buildingName)
			// The view is created only when the generator returns a model. Without one, the
			// portrait stays empty and taps do nothing.
			if (building != null) Global.vc.createView(building!!)

			potraitTable.unitModel = building
			add(potraitTable).size(80f).padTop(20f).row()

			add(buildingNameLabel).width(80f).padBottom(4f).actor.setAlignment(Align.bottom)
			buildingNameLabel.setText(I18NManager.getObjName(buildingName))

			// Selects this building by writing its name into the window and showing its info with
			// the cap. Returns true so the touch is consumed.
			onTouchDown {
				if (building != null) {
					parent?.buildingToBuildName = buildingName
					parent?.buildingInfoTable?.setInfo(building!!, maxBuildingN)
				}
				true
			}
		}
	}
}
