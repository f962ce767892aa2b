/*
 * A save-slot button with a centred slot number on the left and a table on the right describing
 * the Environment held in env. Assigning env rebuilds the table: a summary line and party
 * portraits for a save, or an empty or corrupted notice for null. The setter reads index and
 * corruptedEnv, so those must be set before env.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.ControllerSaveFileSelectionWindow
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.World

class EnvButton : Button(Global.assets.uiSkin, "outline") {
	var hasSave: Boolean = false
	var corruptedEnv: Boolean = false
	var table: Table = Table()
	var index: Int = -1
	val label = Label("", Label.LabelStyle(Global.assets.largeFont, Color.WHITE))
	val smallFontLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE))
	var charTable = Table()
	
	var env: Environment? = null
		set(value) {
			// The slot number is taken from index at the moment env is assigned, so a later change
			// to index does not show until env is assigned again.
			label.setText(index.toString())
			table.clear()
			field = value
			if (value != null) {
				table.clear()
				
				table.add(smallFontLabel).width(300f).left()
				val lvl = value.currentDungeonDifficulty
				// A save in town shows the Town biome instead of its dungeon type.
				val dungeonBiomeType = if (value.metaState == Environment.EMetaState.Town) {
					World.EDungeonBiomeType.Town
				} else {
					value.dungeonType
				}
				// A null dungeon type leaves the name empty, and the line still shows the level
				// word and number.
				val name = (dungeonBiomeType?.getName() ?: "")
				val str = name + " " + I18NManager.getBundle("lvl") + " " + lvl
				// This produces text in the form "mode difficulty / elapsed time / biome lvl N".
				smallFontLabel.setText(value.gameMode.getName() + " " + value.gameDifficulty.getName() + " / " + value.getElapsedTimeString() + " / " + str)
				
				setPartyMembers()
				table.add(charTable).expandX().left()
			} else {
				table.clear()
				table.add(smallFontLabel).width(300f).left()
				table.add().growX().left()
				label.setText(index.toString())
				if (corruptedEnv) {
					smallFontLabel.setText(I18NManager.getBundle("corrupted_save"))
				} else {
					smallFontLabel.setText(I18NManager.getBundle("empty_save"))
				}
			}
		}
	
	fun setPartyMembers() {
		// Clearing first stops repeated calls from stacking rows of portraits.
		charTable.clearChildren()
		val table1 = Table()
		charTable.add(table1).padTop(2f).padBottom(2f).growX()
		val env = this.env
		if (env != null) {
			val members = env.playerParty?.members
			if (members != null) {
				// At most six party members are shown
				val len = members.size.coerceAtMost(6)
				for (i in 0 until len) {
					val unit = members[i]
					// Summons are skipped but still count toward the six, so a party whose first
					// six members include two summons shows four portraits.
					if (unit.summonedType != ESummonType.Summon) {
						val charPanel =
							ControllerSaveFileSelectionWindow.CharPanel()
						charPanel.unit = unit
						// Portraits ignore touch so that clicks reach the button itself.
						charPanel.touchable = Touchable.disabled
						table1.add(charPanel).size(30f, 30f).pad(2f).padTop(2f).padBottom(8f)
					}
				}
			}
		}
	}
	
	init {
		label.setAlignment(Align.center)
		// Clearing first gives a fixed layout of a 40-pixel label cell followed by a growing table
		// cell.
		clearChildren()
		add(label).size(40f)
		add(table).growX()
		label.setAlignment(Align.center)
		
		label.touchable = Touchable.disabled
		smallFontLabel.touchable = Touchable.disabled
	}
}
