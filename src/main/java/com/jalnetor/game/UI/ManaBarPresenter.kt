/*
 * Draws a vertical mana gauge for a party as a scene2d actor, with a tooltip naming whose mana it
 * is and showing the party's mana charge. Assigning party copies its mana counts, resizes the
 * actor and places it below the small map button. The enemy flag picks the fill texture and adds
 * an icon above the top slot.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party

class ManaBarPresenter : Actor() {
    lateinit var manaBarTop: TextureRegion
    lateinit var manaBarMiddle: TextureRegion
    lateinit var manaBarBottom: TextureRegion
    lateinit var playerManaTexture: TextureRegion
    lateinit var enemyManaTexture: TextureRegion
    lateinit var manaTexture: TextureRegion
    lateinit var enemyIcon: TextureRegion

    /**
     * The setter swaps the fill region, but the initializer writes the field directly, so the
     * player texture chosen in init stays until enemy is assigned.
     */
    var enemy = false
        set(value) {
            field = value
            if (value) manaTexture = enemyManaTexture
            else manaTexture = playerManaTexture
        }
    /**
     * Each assignment refreshes the cached counts through updateResource. draw reads only
     * maxManaAmount and manaAmount, so later changes to the party show only after updateResource
     * runs again.
     */
    var party: Party? = null
        set(value) {
            field = value
            updateResource()
        }
    var spacing = 15f
    var maxManaAmount = 1
    var manaAmount = 0
    init {
        width = 30f
        val atlas = Global.assets.getTextureAtlas("ui.atlas")
        manaBarTop = atlas.findRegion("mana_bar_top")
        manaBarMiddle = atlas.findRegion("mana_bar_middle")
        manaBarBottom = atlas.findRegion("mana_bar_bottom")
        playerManaTexture = atlas.findRegion("mana_bar_mana_player")
        enemyManaTexture = atlas.findRegion("mana_bar_mana_enemy")
        manaTexture = playerManaTexture
        enemyIcon = atlas.findRegion("mana_bar_enemy_icon")
        addTooltip({ if (!enemy) I18NManager.getBundle("player_mana")
            else I18NManager.getBundle("enemy_mana") },
                { bundle("Mana_arg_desc", "${party?.manaCharge ?: 0}") }, TooltipManager.EPosition.Down, 0f, true)
    }
    fun updateResource() {
        maxManaAmount = party?.maxMana ?: 0
        manaAmount = party?.mana ?: 0
        // Height is 15 plus (30 - spacing) per slot. With spacing 15 and maxMana 3 that is 15 + 45
        // = 60. A null party gives 0 slots and a 15-high bar that draws nothing.
        height = 15 + (30 - spacing) * maxManaAmount
        width = 30f
        // The bar hangs directly below the small map button
        y = (Global.hud?.smallMapButton?.y ?: 0f) - height
    }
    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        if (maxManaAmount > 0) {
            batch.draw(manaBarBottom, x, y)
            // Slot i sits at y + i * spacing. With spacing 15 and three slots, the tops are at
            // offsets 0, 15 and 30, and the enemy icon is at 3 * 15 - 6 = 39. Filled slots reuse
            // the same offsets from the bottom.
            for (i in 0 until maxManaAmount) {
                batch.draw(manaBarTop, x, y + i * spacing)
            }
            for (i in 0 until manaAmount) {
                batch.draw(manaTexture, x, y + i * spacing)
            }
            if (enemy) batch.draw(enemyIcon, x, y + maxManaAmount*spacing - 6f)
        }
    }
}
