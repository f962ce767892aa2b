/*
 * Draws the status overlay for one unit as a scene2d Table drawn over that unit. For an
 * ObstacleModel it draws a row of HP pips, but only when the pointer is over the unit, the
 * FUNCTION button is held or damage is being previewed. For any other unit it draws a colored HP
 * bar with segment ticks, the HP number or a death's-door icon, a fear tick, AP pips, a previewed
 * damage or healing segment with hit chance, and a caption. act advances the timers that rotate
 * through up to twelve status-effect icons. updateTraitTable must be called whenever the owner's
 * perks change, and callers set possibleDamage and possibleAccuracy to drive the preview.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

class UnitUI(val owner: UnitModel) : Table(Global.assets.uiSkin) {
    // assets
    var hp_region: TextureRegion
    val death_door_region: TextureRegion

    init {
        // The cast and the !! throw if the entry is missing or is not a TextureRegionViewUnit.
        // hp_region is stretched to draw every bar, frame, tick and fear mark below.
        hp_region = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
        death_door_region = (Global.assets.viewUnitsMap["deaths_door"] as TextureRegionViewUnit).region!!
    }

    /**
     * The three bar colors are chosen per frame in draw by the owner's relation to the player
     * party.
     */
    var ally_hp_color = Color(0f, 0.7f, 0f, 1f)
    var enemy_hp_color = Color(1f, 0.0f, 0f, 1f)
    var neutral_hp_color = Color(0f, 0.4f, 0.8f, 1f)

    var hp: Int = 0
    var ap: Int = 0
    var fear: Int = 0
    /**
     * A positive value previews HP loss, a negative value previews healing, and zero shows AP pips
     * and captions instead of the preview.
     */
    var possibleDamage: Int = 0
    /**
     * Drawn as a percentage only while possibleDamage is nonzero, and hidden when negative.
     */
    var possibleAccuracy: Int = 0
    /**
     * Holds the last drawn HP so _hpStr is rebuilt only when the value changes. It starts at 0 to
     * match _hpStr "0".
     */
    private var _beforeHP: Int = 0
    private var _hpStr: String

    // UI
    var hpPositionY = -10
    /**
     * Every overlay element is placed relative to hpPositionX/hpPositionY. The second init block
     * sets hpPositionX to -10 before the trait table and the primary icon are positioned.
     */
    var hpPositionX = -3
    var activeMarker: ViewUnit? = Global.assets.viewUnitsMap["small_cursor"]
    var elapsedTime: Float = 0f
    /**
     * While true, perkNameAdded replaces the caption and the primary perk icon is hidden.
     */
    var showPerkAdded: Boolean = false
    var perkNameAdded: String = ""
    var aiString: String = "AI:" + owner.strategy.getSimpleName()
    var damageColor = Color(1f, 1f, 0f, 1f)
    var traitTable = Table()
    var primaryPerk: Perk? = null
    var primaryIconPresenter: PerkIconPresenter = PerkIconPresenter().apply { setSize(12f, 12f) }
    /**
     * Twelve presenters, matching the cap of twelve status effects in updateTraitTable.
     */
    var perkIconPresenters: Array<PerkIconPresenter> = Array(12) { PerkIconPresenter() }
    /**
     * perkIndex selects the single presenter shown in traitTable. It advances every perkTime
     * seconds through the perkSize filled presenters.
     */
    var perkIndex: Int = 0
    var perkSize: Int = 0
    var perkTime: Float = 3.5f
    var perkElapsedTime: Float = 0f
    var apIndicator: ViewUnit = Global.assets.viewUnitsMap["ap_indicator"]
    var obsHPIndicator: ViewUnit = Global.assets.viewUnitsMap["obs_hp_indicator"]

    init {
        Label.LabelStyle().font = Global.assets.infoFont
        addActor(traitTable)
        traitTable.setSize(13f, 13f)
        hpPositionX = -10
        traitTable.setPosition(hpPositionX - 1f, -22f)
        addActor(primaryIconPresenter)
        primaryIconPresenter.setPosition(hpPositionX - 1f, 0f)
        _hpStr = "0"
    }

    fun updateAIState() {
        aiString = "AI:" + owner.strategy.getSimpleName()
    }

    /**
     * Clears every presenter, then fills them in perk order with only StatusEffect perks, up to
     * twelve; further ones are skipped. Falls back to the "trait" icon when a perk has no
     * iconName. When no status effect is found, setPerkPresenter is not called, so traitTable
     * keeps its current child, whose icon was just removed.
     */
    fun updateTraitTable() {
        perkIndex = 0
        perkSize = 0
        perkIconPresenters.forEach {
            it.removeIcon()
        }

        val perks = owner.perks
        if (perks != null) {
            var i = 0
            for (p in perks) {
                if (i < 12 && p.perkType.equalsAmong(Perk.EPerkType.StatusEffect)) {
                    val presenter = perkIconPresenters[i]
                    presenter.setIcon(p.iconName ?: "trait")
                    i += 1
                    perkSize += 1
                    presenter.setVisible(true)
                }
            }
        }
        // The primary perk is recomputed on every refresh and shown in its own presenter, separate
        // from the rotating table.
        primaryPerk = owner.assignPrimaryPerk()
        if (primaryPerk != null) {
            primaryIconPresenter.setIcon(primaryPerk?.iconName ?: "trait")
        } else {
            primaryIconPresenter.removeIcon()
        }
        if (perkSize > 0) {
            setPerkPresenter()
        }
    }

    /**
     * Replaces the table's content with only the presenter at perkIndex. getOrNull keeps an index
     * beyond the array from throwing.
     */
    fun setPerkPresenter() {
        traitTable.clearChildren()
        if (perkIconPresenters.getOrNull(perkIndex) != null) {
            traitTable.add(perkIconPresenters[perkIndex]).size(12f)
        }
    }

    /**
     * Advances using the frame delta from Gdx.graphics. For example, with perkSize 3 and perkIndex
     * 2, the next step gives 3 % 3 = 0 and wraps to the first icon.
     */
    fun updatePerkIndex() {
        if (perkSize > 0) {
            perkElapsedTime += Gdx.graphics.getDeltaTime()
            if (perkElapsedTime > perkTime) {
                perkElapsedTime = 0f
                ++perkIndex
                perkIndex %= perkSize
                setPerkPresenter()
            }
        }
    }

    override fun act(delta: Float) {
        super.act(delta)
        elapsedTime += Gdx.graphics.getDeltaTime()
        // The preview segments and obstacle damage pips use damageColor, so they pulse with
        // ViewController.flickerValue.
        damageColor.a = ViewController.flickerValue
        updatePerkIndex()
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.setColor(Color.WHITE)
        // onHover is false when the owner's view is not a UnitView.
        val onHover = (this.owner.view as? UnitView)?.onCursor ?: false
        super.draw(batch, parentAlpha)

        val model = owner
        if (model is ObstacleModel) {
            batch.setColor(0.8f, 0.8f, 0.8f, 1f)
            val hp = owner.getHP()

            if ((InputManager.isButtonDown(GameInput.FUNCTION) || onHover || possibleDamage > 0) && hp > 0) {
                // Example: hp 5 and possibleDamage 2 give afterDamage 3, so pips 0..2 are drawn
                // grey and pips 3..4 in damageColor, 4 px apart. A negative possibleDamage yields
                // more grey pips than hp and no damage pips.
                val afterDamage = Math.max(0, hp - possibleDamage)
                for (i in 0..afterDamage-1)
                    obsHPIndicator.draw(batch, 0f, Dir.DL, 0, this.x + hpPositionX + 7f + i * 4f, this.y + hpPositionY + 3f, 0f)
                batch.setColor(damageColor)
                for (i in afterDamage..hp-1)
                    obsHPIndicator.draw(batch, 0f, Dir.DL, 0, this.x + hpPositionX + 7f + i * 4f, this.y + hpPositionY + 3f, 0f)
            }
            batch.setColor(Color.WHITE)
        } else {
            val mhp = owner.get(EStat.MAXHP)
            val chp = owner.get(EStat.HP)

            // The number string is rebuilt only on a change, not every frame.
            if (chp != _beforeHP) {
                _beforeHP = chp
                _hpStr = _beforeHP.toString()
            }

            // With no player party, the owner counts as an enemy and not an ally.
            val isEnemy = Global.mc.playerParty?.isEnemy(owner) ?: true
            val isAlly = Global.mc.playerParty?.isAlly(owner) ?: false
            val isCurPartyAlly = Global.mc.playerParty == owner.party
            val isMPAlly = owner.isMainPlayerPartyAlly()
            // Own-party units that are not temporal get green, allies or non-enemies get blue, and
            // everyone else gets red.
            val hpColor = if (isCurPartyAlly && !owner.temporal) ally_hp_color else if (isAlly || !isEnemy) neutral_hp_color else enemy_hp_color
            primaryIconPresenter.setVisible(!isAlly && !showPerkAdded)

            var width = 0f
            var maxWidth = 0f
            // Above 50 max HP the bar is a fixed 30 px scaled by HP ratio, e.g. 60/120 gives 15
            // px. Otherwise each HP is 0.6 px, e.g. 10/20 gives 6 px of a 12 px bar.
            if (mhp > 50) {
                width = chp.toFloat() / mhp * 30f
                maxWidth = 30f
            } else {
                width = chp * 3f / 5f
                maxWidth = mhp * 3f / 5f
            }

            fear = owner.get(EStat.FEAR)
            // Clamped so the fear tick never goes past the end of the bar.
            if (fear > 100)
                fear = 100
            val font = Global.assets.pixelOutlinedFont
            // HP Background
            batch.setColor(hpColor)
            // A colored frame maxWidth+4 by 6 goes under a black inner box maxWidth+2 by 4. The 2
            // px high HP fill is drawn into it later.
            batch.draw(hp_region!!, this.x - 1f + hpPositionX, this.y + hpPositionY, 0f, 0f, maxWidth + 4f, 6f, 1f, 1f, 0f)
            batch.setColor(0f, 0f, 0f, 1f)
            batch.draw(hp_region!!, this.x + hpPositionX, this.y + hpPositionY + 1f, 0f, 0f, maxWidth + 2f, 4f, 1f, 1f, 0f)
            batch.setColor(Color.WHITE)

            // HP
            if (owner.deathsDoor) {
                batch.draw(death_door_region, this.x - 16f + hpPositionX, this.y + hpPositionY - 4f, 0f, 0f, 16f, 16f, 1f, 1f, 0f)
            } else if (Settings.setting?.showHPNumberOnlyWhenHover != true || onHover) {
                // Shifts the number so it sits beside the bar: three-digit max HP moves it 5 px
                // left, single-digit max HP 5 px right.
                var labelOffset = if (mhp >= 100) -5 else if (mhp < 10) 5 else 0
                batch.setColor(0.8f, 0.8f, 0.8f, 1f)
                font.draw(batch, _hpStr, this.x + hpPositionX - 12f + labelOffset, this.y + hpPositionY + 7f)
                font.setColor(Color.WHITE)
            }
            batch.setColor(hpColor)
            batch.draw(hp_region!!, this.x + hpPositionX + 1f, this.y + hpPositionY + 2f, 0f, 0f, width, 2f, 1f, 1f, 0f)

            if (fear > 0) {
                // Fear is a percent of the bar's width, e.g. fear 50 on a 30 px bar puts the tick
                // at 15 px.
                val fearOffset = (fear * maxWidth * 0.01f).toInt()
                // The tick is red for main-player-party allies and green for all others.
                batch.setColor(if (isMPAlly) Color.RED else Color.GREEN)
                batch.draw(hp_region!!, this.x + hpPositionX + fearOffset, this.y + hpPositionY + 3f, 0f, 0f, 1f, 3f, 1f, 1f, 0f)
                batch.setColor(Color.WHITE)
            }

            // damage bar
            if (possibleDamage == 0) {
                if (owner.state == EUnitState.ACTIVE && owner.isCurrentPartyMember()) {
                    batch.setColor(0.8f, 0.8f, 0.8f, 1f)
                    // One pip per AP, 5 px apart, right of the bar, shown only for the active unit
                    // of the current party.
                    for (i in 0..owner.get(EStat.AP) - 1) {
                        apIndicator.draw(batch, 0f, Dir.DL, 0, this.x + hpPositionX + maxWidth + 7f + i * 5f, this.y + hpPositionY + 3f, 0f)
                    }
                }
                // All captions are suppressed while Global.cm.cmRunning is true.
                if (!Global.cm.cmRunning) {
                    if (showPerkAdded) {
                        Global.assets.pixelOutlinedFont.draw(batch, perkNameAdded, this.x + hpPositionX - 2, this.y + hpPositionY + 15)
                    } else if (isAlly && owner.controlled == EControlled.AI && (Global.mc.metaState.equalsAmong(Environment.EMetaState.Battle, Environment.EMetaState.PrePareBattle))) {
                        val flick = ViewController.flickerValue4
                        if (Global.mc.metaState == Environment.EMetaState.PrePareBattle) {
                            font.color!!.set(1f, 1f, 0f, flick)
                        } else {
                            font.color!!.set(Color.YELLOW)
                        }
                        font.draw(batch, aiString, this.x + hpPositionX - 2, this.y + hpPositionY + 15)
                        font.color!!.set(Color.WHITE)
                    } else {
                        if (owner.isCurrentPartyAlly()) {
                            // Current-party allies show their name during preparation or while
                            // FUNCTION is held.
                            if (Global.mc.metaState == Environment.EMetaState.PrePareBattle || InputManager.isButtonDown(GameInput.FUNCTION)) {
                                val str = owner.unitName
                                if (str != null) {
                                    Global.assets.pixelOutlinedFont.draw(batch, str, this.x + hpPositionX - 2, this.y + hpPositionY + 15)
                                }
                            }
                        }
                    }
                }
            } else {
                val minHP = 50
                if (mhp > minHP) {
                    if (possibleDamage > 0) {
                        // Example: mhp 100, chp 40, possibleDamage 60 gives width 12 and a segment
                        // of min(40,60)*0.3 = 12 px, covering the whole fill from its right end.
                        // Black is drawn first, so the flickering alpha fades to black rather than
                        // to the HP color.
                        val possibleDamageWidth = Math.min(chp, possibleDamage) * 30f / mhp
                        batch.setColor(Color.BLACK)
                        batch.draw(hp_region!!, this.x + hpPositionX + 1f + (width - possibleDamageWidth), this.y + 2f + hpPositionY, 0f, 0f, possibleDamageWidth, 2f, 1f, 1f, 0f)
                        batch.setColor(damageColor)
                        batch.draw(hp_region!!, this.x + hpPositionX + 1f + (width - possibleDamageWidth), this.y + 2f + hpPositionY, 0f, 0f, possibleDamageWidth, 2f, 1f, 1f, 0f)
                    } else {
                        batch.setColor(damageColor)
                        // A heal segment is appended after the fill and capped at missing HP, e.g.
                        // mhp 100, chp 70, possibleDamage -50 gives min(50,30)*0.3 = 9 px.
                        val possibleDamageWidth = Math.min(-possibleDamage, mhp - chp) * 30f / mhp
                        batch.draw(hp_region!!, this.x + hpPositionX + 1f + width, this.y + 2f + hpPositionY, 0f, 0f, possibleDamageWidth, 2f, 1f, 1f, 0f)
                    }
                    // draw possible accuracy
                    font.setColor(Color.YELLOW)
                    if (possibleAccuracy >= 0)
                        font.draw(batch, possibleAccuracy.toString() + "%", this.x + hpPositionX + 5f + maxWidth, this.y + hpPositionY + 8)
                    // restore
                    batch.setColor(Color.WHITE)
                    // Restores the skin's base font color after the yellow accuracy text.
                    font.setColor(Global.assets.uiSkin.getColor("base_font_color"))
                } else {
                    if (possibleDamage > 0) {
                        // Same preview as above at 0.6 px per HP, matching the small-bar width
                        // rule.
                        val possibleDamageWidth = Math.min(chp, possibleDamage) * 3f / 5
                        batch.setColor(Color.BLACK)
                        batch.draw(hp_region!!, this.x + hpPositionX + 1f + (width - possibleDamageWidth), this.y + 2f + hpPositionY, 0f, 0f, possibleDamageWidth, 2f, 1f, 1f, 0f)
                        batch.setColor(damageColor)
                        batch.draw(hp_region!!, this.x + hpPositionX + 1f + (width - possibleDamageWidth), this.y + 2f + hpPositionY, 0f, 0f, possibleDamageWidth, 2f, 1f, 1f, 0f)
                    } else {
                        batch.setColor(damageColor)
                        val possibleDamageWidth = Math.min(-possibleDamage, mhp - chp) * 3f / 5
                        batch.draw(hp_region!!, this.x + hpPositionX + 1f + width, this.y + 2f + hpPositionY, 0f, 0f, possibleDamageWidth, 2f, 1f, 1f, 0f)
                    }
                    // draw possible accuracy
                    font.setColor(Color.YELLOW)
                    if (possibleAccuracy >= 0)
                        font.draw(batch, possibleAccuracy.toString() + "%", this.x + hpPositionX + 5f + maxWidth, this.y + hpPositionY + 8)
                    // restore
                    batch.setColor(Color.WHITE)
                    font.setColor(Global.assets.uiSkin.getColor("base_font_color"))
                }
            }

            // marker
            val markerInterval = 50
            // Draws a yellow tick every 50 HP, where 1500/mhp is the pixel length of 50 HP on the
            // 30 px bar. Example: mhp 120 gives 12.5 px and two ticks, at 12.5 and 25.
            if (mhp > markerInterval) {
                val numberOfMarkers = mhp / markerInterval
                val barWidth = 1500f / mhp
                for (i in 0..numberOfMarkers - 1) {
                    batch.setColor(_color1)
                    batch.draw(hp_region!!, this.x + hpPositionX + barWidth * (i + 1), this.y + 2f + hpPositionY, 0f, 0f, 1f, 2f, 1f, 1f, 0f)
                }
            } else {
                batch.setColor(_color2)
                // On small bars a faint black tick marks every 5 HP, which is 3 px at 0.6 px per
                // HP. For mhp 20 there are four ticks at 3.5, 6.5, 9.5 and 12.5.
                for (i in 0..(mhp / 5) - 1) {
                    batch.draw(hp_region!!, this.x + hpPositionX + (i + 1) * 3f + 0.5f, this.y + 2f + hpPositionY, 0f, 0f, 1f, 2f, 1f, 1f, 0f)
                }
            }
        }
        // Leaves the batch white for whatever draws next.
        batch.setColor(Color.WHITE)
    }

    /**
     * Yellow for the 50-HP markers and translucent black for the 5-HP ticks.
     */
    private val _color1: Color = Color(1f, 1f, 0f, 1f)
    private val _color2: Color = Color(0f, 0f, 0f, 0.3f)
}
