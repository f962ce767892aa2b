/*
 * Runs the in-game tips for battle preparation as a command without motion; applyModelChange skips
 * the base logging and calls onPrepareBattle before runTips.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.ModelController

class CheckTips : Command() {
	override var name: String = "Check Tips"
	override val hasMotion: Boolean = false

	override fun reset() {

	}

	override fun applyModelChange(mc: ModelController, cm: CommandManager) {
		InGameTipManager.onPrepareBattle()
		InGameTipManager.runTips()
	}
}
