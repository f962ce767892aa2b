/*
 * Shows a single image for the current meta state, picked from two preloaded sets of four icons,
 * large or small, according to bigIcon. setState records the state and swaps the drawable; update
 * applies the recorded state again, which is how a change to bigIcon takes effect. The tooltip is
 * built once in init from Global.mc.metaState's name and is not rebuilt by setState.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment

class MetaStatePresenter: TintedTable() {
    var exploration: TextureRegionDrawable
    var battle: TextureRegionDrawable
    var town: TextureRegionDrawable
    var prepareBattle: TextureRegionDrawable
    var explorationSmall: TextureRegionDrawable
    var battleSmall: TextureRegionDrawable
    var townSmall: TextureRegionDrawable
    var prepareBattleSmall: TextureRegionDrawable
    /**
     * Has no drawable until setState or update is first called, because init does not set one.
     */
    var image = Image()
    var currState: Environment.EMetaState = Environment.EMetaState.Town
    var bigIcon = true

    init {
        exploration = TextureRegionDrawable(Global.assets.getStatIcon("meta_state_exploration"))
        battle = TextureRegionDrawable(Global.assets.getStatIcon("meta_state_battle"))
        town = TextureRegionDrawable(Global.assets.getStatIcon("meta_state_town"))
        prepareBattle = TextureRegionDrawable(Global.assets.getStatIcon("meta_state_prepare_battle"))
        explorationSmall = TextureRegionDrawable(Global.assets.getStatIcon("metastate_exploration_small"))
        battleSmall = TextureRegionDrawable(Global.assets.getStatIcon("metastate_battle_small"))
        townSmall = TextureRegionDrawable(Global.assets.getStatIcon("metastate_town_small"))
        prepareBattleSmall = TextureRegionDrawable(Global.assets.getStatIcon("metastate_prepare_battle_small"))
        add(image).grow()
        // The tooltip title and description are bundle keys: the state's name, and the name with
        // _desc appended, for example Battle and Battle_desc.
        addTooltip(
            bundle(Global.mc.metaState.name),
            null,
            bundle(Global.mc.metaState.name+"_desc"),
            width = 100f, tooltipPos = TooltipManager.EPosition.Down)
    }

    fun update(){
        setState(currState)
    }

    fun setState(type: Environment.EMetaState){
        currState = type
        if(bigIcon) {
            // Inspection uses the exploration icon, and any state not listed here falls back to it
            // too.
            when (type) {
                Environment.EMetaState.Inspection -> image.drawable = exploration
                Environment.EMetaState.Battle -> image.drawable = battle
                Environment.EMetaState.PrePareBattle -> image.drawable = prepareBattle
                Environment.EMetaState.Town -> image.drawable = town
                else -> image.drawable = exploration
            }
        }else{
            // Same mapping as above, using the small icons.
            when (type) {
                Environment.EMetaState.Inspection -> image.drawable = explorationSmall
                Environment.EMetaState.Battle -> image.drawable = battleSmall
                Environment.EMetaState.PrePareBattle -> image.drawable = prepareBattleSmall
                Environment.EMetaState.Town -> image.drawable = townSmall
                else -> image.drawable = explorationSmall
            }
        }
    }
}
