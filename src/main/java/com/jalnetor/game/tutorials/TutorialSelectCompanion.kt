/*
 * Runs a scripted companion tutorial that spawns two allies into the current room at cells (0, 1)
 * and (1, 1), marks them, then points at the hire presenter and finally waits for the player to
 * select the first ally. run goes through its pages in order, suspending at each waitUntilContinue
 * or waitUntil, and clears markers between pages so earlier highlights do not carry over. Starting
 * from this entry loads start data first.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model

class TutorialSelectCompanion : TutorialEntry() {
    override var name = "tut_companion"
    override var headEntry = true

    override fun onBeginFromThis() {
        loadStartData()
    }

    /**
     * Returns false for every caster and ability, whatever the arguments.
     */
    override fun onSetAbility(caster: Model?, ability: Ability?): Boolean {
        return false
    }

    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_companion_title"))
        setText(I18NManager.getBundle("tut_companion0"))
        val ally0 = UnitGenerator.setAlly("Human/NoviceWarrior/1/Male", Global.mc.currentRoom?.get(0, 1))
        val ally1 = UnitGenerator.setAlly("Human/NoviceArcher/1/Male", Global.mc.currentRoom?.get(1, 1))
        setMarker(ally0)
        setMarker(ally1)
        waitUntilContinue()
        clearMarkers()

        setText(I18NManager.getBundle("tut_companion1"))
        setMarker(Global.hud?.hirePresenter, TutorialManager.EMarkerPosition.Down)
        setMarker(Global.hud?.hirePresenter, type = TutorialMarker.EMarkerType.Circle)
        waitUntilContinue()
        clearMarkers()

        // Keyboard-and-mouse players get the plain text; controller or touch-only players get the
        // "_c" variant plus a circle on the next-character button.
        if (!ViewController.useController && !Global.isTouchOnlyHUD())
            setText(I18NManager.getBundle("tut_companion2"))
        else {
            setMarker(Global.hud?.nextCharButton, type = TutorialMarker.EMarkerType.Circle)
            setText(I18NManager.getBundle("tut_companion2_c"))
        }
        addText(I18NManager.getBundle("tut_companion3"))
        setMarker(ally0)
        // Compares by identity with the warrior spawned above, so selecting the archer does not
        // advance the tutorial.
        waitUntil { Global.mc.selectedModel == ally0 }
        setText(I18NManager.getBundle("tut_companion4"))

        // Set only after the selection wait returns.
        isCompleted = true
    }
}
