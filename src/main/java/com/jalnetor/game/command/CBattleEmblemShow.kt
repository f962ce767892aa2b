/*
 * Shows a battle-start emblem on the UI stage and runs a timed action chain: fade the view out,
 * switch off casting-magic lighting and bloom, play a hit sound, fade the emblem away, fade the
 * view back in, then report completion. The boss emblem is used when the current room is a boss
 * room. applyMotion builds the chain on a bare helper actor, with timings chosen by fast-forward
 * and the turn message speed. endMotion removes both emblems and the helper, and resets the shared
 * fade actions and brightness.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.AnimationActor
import com.jalnetor.game.UI.ImgLabelActor
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import ktx.actors.along
import ktx.actors.then

class CBattleEmblemShow() : Command() {
    override var name: String = "CEmblemShow"
    override var hasMotion: Boolean = true
    /**
     * Holds the chain built by the latest applyMotion. It is transient like the actors below, so
     * none of them are serialized, and reset() clears it.
     */
    @Transient
    var emblemAction: Action? = null

    @Transient
    var battleBeginEmblem = AnimationActor(Global.assets.getUIAnimation("battle_begin_emblem")).apply {
        touchable = Touchable.disabled
    }

    @Transient
    var bossBattleEmblem = AnimationActor(Global.assets.getUIAnimation("boss_battle")).apply {
        touchable = Touchable.disabled
    }

    @Transient
    var deployUnitsImg = ImgLabelActor(I18NManager.getBundle("deploy_units"),"inform_paper_thin_darker_back", false).apply {
        touchable = Touchable.disabled
    }

    /**
     * Bare actor that only hosts emblemAction, so the chain keeps running after an emblem actor is
     * removed partway through it.
     */
    @Transient
    var actorForImgActions = Actor()


    override fun reset() {
        super.reset()
        emblemAction = null
    }

    override fun applyMotion(cm: CommandManager) {

        Global.ui_stage.addActor(actorForImgActions)

        // Removing before re-adding keeps a repeated run from stacking a second copy. Alpha is
        // restored because the previous run faded the emblem to 0.
        battleBeginEmblem.remove()
        battleBeginEmblem.color.a = 1f
        battleBeginEmblem.reset()

        bossBattleEmblem.remove()

        // add proper emblem
        if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.BOSS) {
            Global.ui_stage.addActor(bossBattleEmblem)
        } else {
            Global.ui_stage.addActor(battleBeginEmblem)
        }

        // Only the boss emblem's alpha and animation are set here, so this works whether or not it
        // was added above.
        bossBattleEmblem.color.a = 1f
        bossBattleEmblem.reset()

        // These fade actions are shared instances on Global.vc. libGDX actions that have already
        // finished must be reset before they can run again.
        Global.vc.floatFadeOutAction.reset()
        Global.vc.floatFadeInAction.reset()


        battleBeginEmblem.setPosition(ViewController.centerUIX() - (battleBeginEmblem.width / 2),
                ViewController.centerUIY() - (battleBeginEmblem.height / 2))

        // The boss emblem is centred like the other one, then shifted 15 units down.
        bossBattleEmblem.setPosition(ViewController.centerUIX() - (bossBattleEmblem.width / 2),
                ViewController.centerUIY() - (bossBattleEmblem.height / 2) - 15f)


        // fast forward or turn message speed 3: skip the emblem animation and use the short timings
        if (Global.cm.fastForward || Settings?.setting?.turnMessageSpeed == 3) {
            battleBeginEmblem.end()
            bossBattleEmblem.end()

            emblemAction = ((Global.vc.floatFadeOutAction along (Actions.delay(0.3f).then(ExtActions.execute {
                LightingManager.castingMagicMode = false
                Global.vc.setBloom(false)

                SoundManager.playSound("sword_hit.wav")

            }))) along (Actions.delay(0.4f).then(ExtActions.execute {
                if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.BOSS) {
                    bossBattleEmblem.addAction(Actions.delay(0.1f) then Actions.fadeOut(0.1f) then ExtActions.execute {
                        bossBattleEmblem.remove()
                    })
                } else {
                    battleBeginEmblem.addAction(Actions.fadeOut(0.1f) then ExtActions.execute {
                        battleBeginEmblem.remove()
                    })
                }
            }))) then (Global.vc.floatFadeInAction) then (ExtActions.execute {
                onCommandDone()
            })


            actorForImgActions.addAction(emblemAction)

            return
        }





        // Slow timing. The emblem fade starts at 1.4s, the normal emblem fades over 1.5s, and an
        // extra 1.0s delay comes before the view fades back in.
        if (Settings?.setting?.turnMessageSpeed == 1) {

            emblemAction = ((Global.vc.floatFadeOutAction along (Actions.delay(0.3f).then(ExtActions.execute {
                LightingManager.castingMagicMode = false
                Global.vc.setBloom(false)

                SoundManager.playSound("sword_hit.wav")

            }))) along (Actions.delay(1.4f).then(ExtActions.execute {
                if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.BOSS) {
                    bossBattleEmblem.addAction(Actions.delay(0.1f) then Actions.fadeOut(0.15f) then ExtActions.execute {
                        bossBattleEmblem.remove()
                    })
                } else {
                    battleBeginEmblem.addAction(Actions.fadeOut(1.5f) then ExtActions.execute {
                        battleBeginEmblem.remove()
                    })
                }
            }))) then (Actions.delay(1.0f)) then (Global.vc.floatFadeInAction) then (ExtActions.execute {
                onCommandDone()
            })


            actorForImgActions.addAction(emblemAction)

            return
        }



        // Default timing, used for every speed other than 1 and 3. The emblem fade starts at 1.4s,
        // and the normal emblem fades over 0.3s while the boss emblem waits 0.05s and fades over
        // 0.15s.
        emblemAction = ((Global.vc.floatFadeOutAction along (Actions.delay(0.3f).then(ExtActions.execute {
            LightingManager.castingMagicMode = false
            Global.vc.setBloom(false)

            SoundManager.playSound("sword_hit.wav")

        }))) along (Actions.delay(1.4f).then(ExtActions.execute {
            if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.BOSS) {
                bossBattleEmblem.addAction(Actions.delay(0.05f) then Actions.fadeOut(0.15f) then ExtActions.execute {
                    bossBattleEmblem.remove()
                })
            } else {
                battleBeginEmblem.addAction(Actions.fadeOut(0.3f) then ExtActions.execute {
                    battleBeginEmblem.remove()
                })
            }
        }))) then (Global.vc.floatFadeInAction) then (ExtActions.execute {
            onCommandDone()
        })


        actorForImgActions.addAction(emblemAction)
    }

    /**
     * Clearing actions stops any chain still running, so onCommandDone is not called later from a
     * stale chain. The shared fades are reset for the next user.
     */
    override fun endMotion() {
        super.endMotion()
        battleBeginEmblem.remove()
        battleBeginEmblem.clearActions()

        actorForImgActions.clearActions()
        actorForImgActions.remove()

        bossBattleEmblem.remove()
        bossBattleEmblem.clearActions()

        deployUnitsImg.color.a = 1f
        deployUnitsImg.clearActions()
        Global.vc.floatFadeOutAction.reset()
        Global.vc.floatFadeInAction.reset()

        Global.vc.resetBrightness()
    }
}
