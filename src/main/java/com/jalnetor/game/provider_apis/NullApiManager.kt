/*
 * An offline ApiManager that makes no platform calls. Most operations return false, onPause and
 * onResume return true, and the Unit-returning methods do nothing. Saves use a fixed relative
 * offline folder, workshop support starts off and update progress always reads 0.
 */
package com.jalnetor.game.provider_apis

import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.UI.windows.Windows

import de.golfgl.gdxgamesvcs.IGameServiceListener

class NullApiManager : ApiManager() {
	/**
	 * A relative path, resolved against whatever base the save code uses.
	 */
	override val userProfileDir: String
		get() = "saves/offline/"

	override var workshopSupport = false

	override val updateProgressPercent: Int?
		get() = 0

	/**
	 * The pending confirm window is completed even though nothing is uploaded. The false result
	 * then reports that no backup was made.
	 */
	override fun cloudBackupSave(): Boolean {
		Windows.messageConfirmWindow.complete()
		return false
	}

	/**
	 * justForCheck is ignored, and the result is the same for a check or a real restore.
	 */
	override fun restoreCloudBackup(justForCheck: Boolean): Boolean {
		Windows.messageConfirmWindow.complete()
		return false
	}

	override fun addIntStats(st: Achievements.ACHSTAT): Boolean {
		return false
	}

	override fun updateIntStats(
		st: Achievements.ACHSTAT,
		n: Int
	): Boolean {
		return false
	}

	override fun apiStart(game: IGameServiceListener): Boolean {
		return false
	}

	override fun callBackProcessing(): Boolean {
		return false
	}

	override fun clearAchievements(): Boolean {
		return false
	}

	override fun dispose(): Boolean {
		return false
	}

	override fun isAchieved(achievement: Achievements.ACHIEVEMENT): Boolean {
		return false
	}

	override fun logIn(): Boolean {
		return false
	}

	override fun logOut() {
	}

	/**
	 * Pause and resume report success, since there is no service state to suspend.
	 */
	override fun onPause(): Boolean {
		return true
	}

	override fun onResume(): Boolean {
		return true
	}

	override fun refreshWorkshopMods() {
	}

	override fun removeAchievement(achievement: Achievements.ACHIEVEMENT): Boolean {
		return false
	}

	override fun setAchievement(achievement: Achievements.ACHIEVEMENT): Boolean {
		return false
	}

	override fun showOnScreenKeyboard(actor: Actor): Boolean {
		return false
	}

	override fun storeStats(): Boolean {
		return false
	}

	override fun submitUpdate(folderName: String): Boolean {
		return false
	}

	override fun syncWorkshopMods(allowDelete: Boolean) {
	}

	override fun uploadNewItem(folderName: String): Boolean {
		return false
	}
}
