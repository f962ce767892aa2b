/*
 * The abstract contract for a platform services backend: login, achievements and integer stats,
 * cloud backup, workshop mod upload and sync, on-screen keyboard and pause/resume hooks. Most
 * operations report a Boolean result. isOnScreenKeyboardShown and autoLogin are concrete state
 * that all implementations share.
 */
package com.jalnetor.game.provider_apis

import com.badlogic.gdx.scenes.scene2d.Actor

import de.golfgl.gdxgamesvcs.IGameServiceListener

abstract class ApiManager {
	var isOnScreenKeyboardShown: Boolean = false
	var autoLogin: Boolean = true

	/**
	 * Receives a gdx-gamesvcs service listener.
	 */
	abstract fun apiStart(game: IGameServiceListener): Boolean
	abstract fun logIn(): Boolean
	abstract fun logOut()
	abstract fun dispose(): Boolean
	abstract fun syncWorkshopMods(allowDelete: Boolean)

	abstract fun callBackProcessing(): Boolean
	abstract fun showOnScreenKeyboard(actor: Actor): Boolean
	abstract fun setAchievement(achievement: Achievements.ACHIEVEMENT): Boolean
	abstract fun isAchieved(achievement: Achievements.ACHIEVEMENT): Boolean
	abstract fun storeStats(): Boolean
	abstract fun clearAchievements(): Boolean
	abstract fun removeAchievement(achievement: Achievements.ACHIEVEMENT): Boolean
	abstract fun addIntStats(name: Achievements.ACHSTAT): Boolean
	abstract fun updateIntStats(
		st: Achievements.ACHSTAT,
		n: Int
	): Boolean
	abstract val userProfileDir: String
	abstract fun cloudBackupSave(): Boolean
	/**
	 * Overrides inherit this default of false, so callers may omit the argument.
	 */
	abstract fun restoreCloudBackup(justForCheck: Boolean = false): Boolean
	abstract fun onPause(): Boolean
	abstract fun onResume(): Boolean
	abstract fun uploadNewItem(folderName: String): Boolean
	/**
	 * Nullable, so an implementation may report no progress value.
	 */
	abstract val updateProgressPercent: Int?
	abstract fun submitUpdate(folderName: String): Boolean
	abstract var workshopSupport: Boolean
	abstract fun refreshWorkshopMods()
}
