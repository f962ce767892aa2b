/*
 * Draws a row of mana pips for a party: a left cap, middle segments and an end cap sized to
 * maxMana, then one fill texture for each current mana point. Setting party re-reads maxMana and
 * mana and resizes the group. Setting enemy mirrors the group horizontally and swaps the fill
 * texture.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party

class VerticalManaBarPresenter : Group() {
    var maxManaAmount = 1
    var manaAmount = 0
    /**
     * Horizontal step between pips; the group width works out as spacing times maxMana plus 3.
     */
    var spacing = 10f
    lateinit var manaBarLeft: TextureRegion
    lateinit var manaBarMiddle: TextureRegion
    lateinit var manaBarEnd: TextureRegion
    lateinit var playerManaTexture: TextureRegion
    lateinit var enemyManaTexture: TextureRegion
    lateinit var manaTexture: TextureRegion
    lateinit var enemyIcon: TextureRegion

    var party: Party? = null
        set(value) {
            field = value
            updateResource()
        }

    var enemy = false
        set(value) {
            field = value
            if (value) {
                // A negative scale mirrors the group about its origin, because draw applies the
                // group transform.
                setScaleX(-1f)
                manaTexture = enemyManaTexture
            } else {
                setScaleX(1f);
                manaTexture = playerManaTexture
            }
        }

    init {
        setHeight(18f)
        Global.assets.getTextureAtlas("ui.atlas").run {
            manaBarLeft = findRegion("mana_presenter_left")
            manaBarMiddle = findRegion("mana_presenter_middle")
            manaBarEnd = findRegion("mana_presenter_end")
            playerManaTexture = findRegion("mana_presenter_mana")
            enemyManaTexture = findRegion("mana_presenter_mana_enemy")
            manaTexture = playerManaTexture
            enemyIcon = findRegion("mana_bar_enemy_icon")
        }

        // Title and text are passed as lambdas that read enemy and party rather than fixed
        // strings; a null party shows a charge of 0.
        addTooltip({if (!enemy) I18NManager.getBundle("player_mana") else I18NManager.getBundle("enemy_mana") },
            {bundle("Mana_arg_desc",  (party?.manaCharge?:0).toString())}, TooltipManager.EPosition.Down, 0f, false)
    }

    fun updateResource() {
        // A null party yields a maxMana of 0, which makes draw skip the bar entirely.
        maxManaAmount = party?.maxMana ?: 0
        manaAmount = party?.mana ?: 0
        setWidth(spacing * maxManaAmount + 3)
        setHeight(18f)
        // Only the player bar asks the HUD to reposition its retry label after the width changes.
        if (!enemy) {
            Global.hud?.apply {
                setRetryLabelPosition()
            }
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        batch.setColor(Color.WHITE)
        if (maxManaAmount > 0) {
            if (isTransform) applyTransform(batch, computeTransform())
            batch.draw(manaBarLeft, 0f, 0f)
            // Example with maxMana 4 and spacing 10: left cap at 0, middles at 13 and 23, end cap
            // at 33. With maxMana 1 no middles are drawn and the end cap sits at 3.
            for (i in 1..<maxManaAmount-1)
                batch.draw(manaBarMiddle, spacing * i + 3, 0f)
            batch.draw(manaBarEnd, spacing * (maxManaAmount - 1) + 3, 0f)
            // Pips start at x 3 and step by spacing, so a mana of 2 fills x 3 and 13.
            for (i in 0..<manaAmount) {
                batch.draw(manaTexture, spacing * i + 3, 0f)
            }
            if (isTransform) resetTransform(batch)
        }
    }
}
