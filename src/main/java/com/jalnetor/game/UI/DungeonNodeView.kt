/*
 * Shows one world-map dungeon node as a 32x16 button with layered animated icons: floor, biome,
 * rain or snow, an optional boss marker, a current-position marker and a selection cursor. The
 * icons are looked up in the global asset map when the view is built and again whenever a non-null
 * node is assigned. Each draw call advances the view's own animation timer and stacks the icons on
 * the button's centre at fixed vertical offsets.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.World

class DungeonNodeView(node: World.DungeonNode?) : ViewUnitButton(null) {
	var nextNodeViews: List<DungeonNodeView>? = null
	/**
	 * Assigning a non-null node reloads the biome and rain icons, while assigning null keeps
	 * whatever icons were loaded before.
	 */
	var node: World.DungeonNode? = node
		set(node) {
			field = node
			if (node != null) {
				setIcons(node)
			}
		}
	
	var cursor: ViewUnit? = null
	var currentVU: ViewUnit? = null
	var bottom: ViewUnit? = null
	var biome: ViewUnit? = null
	var rain: ViewUnit? = null
	var bossVU: ViewUnit? = null
	var oriX: Float = 0f
	var oriY: Float = 0f
	var movable: Boolean = false
	var elapsedTime: Float = 0f
	var isFinal: Boolean = false
	var current: Boolean = false
	var onEnter: Boolean = false
	
	init {
		cursor = Global.assets.viewUnitsMap["minimap_cursor"]
		currentVU = Global.assets.viewUnitsMap["minimap_current"]
		bottom = Global.assets.viewUnitsMap["minimap_floor"]
		bossVU = Global.assets.viewUnitsMap["boss_icon"]
		
		// The constructor value does not pass through the node setter, so the icons for it have to
		// be loaded here.
		if (node != null) {
			setIcons(node)
		}
		
		// Passing the current x and y keeps the position and fixes only the size.
		setBounds(x, y, 32f, 16f)
	}
	
	fun setIcons(node: World.DungeonNode) {
		biome = Global.assets.viewUnitsMap[node.dungeonBiomeType.toName()]
		
		val dungeonInfo = Global.assets.dungeonInfoMap[node.dungeonBiomeType.toName()]
		// If the biome has no entry in dungeonInfoMap, temp is null and the rain variant is chosen
		// rather than snow.
		val temp = dungeonInfo?.defaultTemperature
		
		// Snow replaces rain in biomes that are cold by default
		rain = when(node.pourType) {
			Dungeon.DungeonInfo.EPourType.None -> Global.assets.viewUnitsMap["rain_none"]
			Dungeon.DungeonInfo.EPourType.Scarce -> if (temp == Room.ETemperature.Cold) Global.assets.viewUnitsMap["snow_scarce"] else Global.assets.viewUnitsMap["rain_scarce"]
			Dungeon.DungeonInfo.EPourType.Often -> if (temp == Room.ETemperature.Cold)Global.assets.viewUnitsMap["snow_often"] else Global.assets.viewUnitsMap["rain_often"]
			Dungeon.DungeonInfo.EPourType.Always -> if (temp == Room.ETemperature.Cold)Global.assets.viewUnitsMap["snow_always"] else Global.assets.viewUnitsMap["rain_always"]
		}
	}
	
	override fun draw(batch: Batch, parentAlpha: Float) {
		// The timer only advances on frames where this view is drawn, so its animations pause
		// while it is hidden.
		elapsedTime += Gdx.graphics.deltaTime
		// The button is drawn first, then floor, biome and rain, so later icons cover earlier
		// ones; rain is raised by 6 and the boss marker by 18.
		super.draw(batch, parentAlpha)
		
		bottom?.draw(batch, elapsedTime, dir, 0, x + width * .5f, y + height * .5f, scaleX, scaleY, 0f)
		biome?.draw(batch, elapsedTime, dir, 0, x + width * .5f, y + height * .5f, scaleX, scaleY, 0f)
		rain?.draw(batch, elapsedTime, dir, 0, x + width * .5f, y + 6f + height * .5f, scaleX, scaleY, 0f)
		if (isFinal) {
			bossVU!!.draw(batch, elapsedTime, dir, 0, x + width * .5f, y + 18f + height * .5f, scaleX, scaleY, 0f)
		}
		val node = this.node
		if (node != null && node.current) {
			currentVU!!.draw(batch, elapsedTime, dir, 0, x + width * .5f, y + 6f + height * .5f, scaleX, scaleY, 0f)
		}
		// The cursor appears either while onEnter is set or when the world map window's pending
		// selection is this node.
		if (onEnter || Windows.worldMapWindow.nodeToSelect == this.node) {
			cursor?.draw(batch, elapsedTime, dir, 0, x + width * .5f, y + 6f + height * .5f, scaleX, scaleY, 0f)
		}
	}
}
