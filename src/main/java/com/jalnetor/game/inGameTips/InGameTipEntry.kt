/*
 * Base class for one scripted in-game tip step. init resets completion and calls the onInit hook.
 * If isValid passes, it plays a sound, records the tip as shown and launches the suspend run()
 * body as a coroutine on handler; otherwise it asks the manager to skip. Subclasses override these
 * hooks and use the helpers, which forward markers, title, text and waiting to InGameTipManager. A
 * separate pair of fields, targetData and skillCaster, previews an ability: setSkillToShow must
 * run before setTarget, because setTarget marks nothing while skillCaster is null.
 */
package com.jalnetor.game.inGameTips

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StaticAbility
import com.jalnetor.game.basics.handler
import com.jalnetor.game.inGameTips.InGameTipMarker.EMarkerType
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager.EMarkerPosition
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

open class InGameTipEntry() {
    open var keyword: String = "undefined"
    /**
     * Writing true cancels the running job and passes true to setNextButton. Writing false only
     * stores the value, so the reset in init leaves the button alone.
     */
    var isCompleted: Boolean = false
        set(value) {
            field = value
            if (value) {
                job?.cancel()
                InGameTipManager.setNextButton(value)
            }
        }
    /**
     * Coroutine running run(); it stays null until init launches it, and it is cancelled when the
     * tip completes.
     */
    var job: Job? = null

    /**
     * Records keyword as shown in env and removes every queued entry in eltsToCheck whose second
     * value equals keyword, so this tip is not queued again.
     */
    fun removeFromTipsToShow() {
        keyword?.let { k ->
            Global.mc.env.addOnTipShowed(k)
            InGameTipManager.eltsToCheck?.removeAll { p -> p.second == k }
        }
    }

    /**
     * startFromThis reaches only onInit. isCompleted is reset before the hook runs so subclasses
     * start from a fresh state.
     */
    fun init(startFromThis : Boolean = false) {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "$this $keyword Start")
        isCompleted = false
        onInit(startFromThis)
        if (isValid()) {
            SoundManager.playSound("turn_init.wav")

            removeFromTipsToShow()
            // The job is kept so that setting isCompleted to true can stop run() part way.
            job = KtxAsync.launch(handler) { run() }
        } else {
            skip()
        }
    }

    open fun onBeginFromThis() {
        /* To redefine */
    }

    open fun onEnd() {
        /* To redefine */
    }

    open fun onInit(startFromThis : Boolean) {
        /* Set in game tip manager stuf here */
    }

    open suspend fun run() {
        /* To redefine */
    }

    fun setMarker(model : Model?, dy : Float = 0f, markerType: EMarkerType = EMarkerType.Arrow, text : String? = null) {
        InGameTipManager.setMarker(model, dy, markerType, text)
    }

    fun setMarker(actorOnUI : Actor?, markerPosition: EMarkerPosition = EMarkerPosition.Up, dx : Float = 0f, dy : Float = 0f, markerType: EMarkerType = EMarkerType.Arrow, text : String? = null) : InGameTipMarker? {
        return InGameTipManager.setMarker(actorOnUI, markerPosition, dx, dy, markerType, text)
    }

    fun clearMarkers() {
        InGameTipManager.clearMarkers()
    }

    fun removeMarker(marker : InGameTipMarker?) {
        InGameTipManager.removeMarker(marker)
    }

    val room : Room? get() = Global.mc.currentRoom

    val playerParty : Party? get() = Global.mc.playerParty

    fun setTitle(title : String) {
        InGameTipManager.setTitle(title)
    }
    fun setTitleBundle(title : String) {
        InGameTipManager.setTitle(I18NManager.getBundle(title))
    }

    fun setText(text : String) {
        InGameTipManager.setText(text)
    }
    fun setTextBundle(text : String?, vararg args: String) {
        InGameTipManager.setText(I18NManager.getBundle(text, *args))
    }

    fun addTextBundle(text : String?, vararg args: String) {
        InGameTipManager.addText(I18NManager.getBundle(text, *args))
    }

    fun addText(text : String) {
        InGameTipManager.addText(text)
    }

    fun playSuccessSound() {
        SoundManager.playSound("turn_init.wav")
    }

    open fun isValid() : Boolean {
        return true
    }

    suspend fun waitUntilContinue() {
        InGameTipManager.waitUntilContinue()
    }

    var targetData : TargetData? = null
    var skillCaster : UnitModel? = null
    /**
     * Removes path views and the previous target marks. setSkillToShow calls this first so that
     * previews never stack.
     */
    fun clearRange() {
        PathComputer.clearPathViews()
        targetData?.clearMarks()
        targetData = null
        skillCaster = null
    }

    /**
     * A StaticAbility gets a TargetData with no caster, so setTarget later marks nothing. An
     * ability with ranges remembers its caster, and its range list is computed only when
     * showWindow is false. A noRanges ability gets a caster but no range list.
     */
    fun setSkillToShow(caster : UnitModel, ability : Ability) {
        clearRange()
        if (ability is StaticAbility) {
            targetData = TargetData(ability)
        } else if (!ability.info.noRanges) {
            skillCaster = caster
            if (!ability.info.showWindow) {
                targetData = TargetData(ability)
                targetData?.let {
                    it.caster = caster
                    it.rangeList = TargetComputer.computeRange(caster, ability)
                }
            }
        } else {
            skillCaster = caster
            targetData = TargetData(ability)
            targetData?.let {
                it.caster = caster
            }
            ability.disposableItemAbility
        }
    }

    /**
     * First the old marks are cleared, so a miss still leaves the board clean. The node sharing
     * the coord of after must be a target with a floor. getTargetCollied then finds the tile
     * really hit from the caster. Only when that tile has the same coord as after does it become
     * primaryTarget, with the splash list computed and marked. If the hit lands on another tile,
     * nothing is marked.
     */
    fun setTarget(after : Model) {
        val caster = skillCaster
        PathComputer.clearPathViews()
        targetData?.unMarkTargets()
        targetData?.primaryTargetCovered = false
        if (caster != null) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "Find node ")
            val node = targetData?.rangeList?.firstOrNull { p -> p.model.coord == after.coord }
            val nodeModel = node?.model
            val newTile = node?.let { nodeModel?.floor() }
            if (node != null && newTile != null && node.isTarget) {
                val newTarget = TargetComputer.getTargetCollied(caster, targetData!!.ability, newTile, true, targetData)?.floor()
                if (newTarget?.coord == after.coord) {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                        Gdx.app.debug("DEBUG", "Found in areaList")
                    targetData?.primaryTarget = newTarget
                    targetData?.let {
                        it.targetList = TargetComputer.computeSplash(it.caster as UnitModel, it.primaryTarget!!, null, targetData!!.ability)
                    }
                    targetData?.markTarget()
                }
            } else {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                    Gdx.app.debug("DEBUG", "Not in areaList")
            }
        } else {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "Cannot find in area list")
        }
    }

    /**
     * Ends this tip through the manager; init also calls it when isValid fails.
     */
    fun skip() {
        InGameTipManager.skip()
    }
}
