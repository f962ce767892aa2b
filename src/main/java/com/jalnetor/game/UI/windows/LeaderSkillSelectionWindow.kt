/*
 * Builds a small window of buy buttons that let the party spend gold on its leader: a learnable
 * skill, an extra school, or a perk. Assigning type rebuilds the grid through setSkills, which
 * reads party and abConstraint at that moment, so those should be set before type. Each button's
 * touch handler checks gold, deducts the price and records the choice in the constraint's content,
 * leaderSchools or leaderPerks. It then removes and re-adds the leader, refreshes both gold
 * presenters and the leader skill info window, and hides the table. On a touch-only HUD the
 * purchase runs only when confirmed from the tooltip window's buy button.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PerkInfoButton
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.parseSkillInfo
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CustomPerk

import java.util.ArrayList

class LeaderSkillSelectionWindow : BaseWindow(true, true, EWindowSize.Small) {

    val unitTable = Table()
    /**
     * Skill purchases write the chosen key into this constraint's content and take their price
     * from it; when it is null, skill buttons keep SkillInfoButton's own starting price and a
     * purchase records no key.
     */
    var abConstraint: UnitModel.UnitTemplate.AbilityConstraint? = null
    var party: Party? = null
    /**
     * Any assignment, even of the same value, clears and rebuilds the buttons, so the grid always
     * matches the current type.
     */
    var type = SkillType.Skill
        set(value) {
            field = value
            setSkills()
        }

    enum class SkillType {
        Skill,
        School,
        Perk
    }

    /**
     * Translation keys offered in School mode; each bought key is appended to party.leaderSchools
     * at a flat price of 50, or 0 for a debug party.
     */
    var schoolToChoose = arrayOf(
        "ELT_MAG_LVL",
        "NATURE_MAG_LVL",
        "HOLY_MAG_LVL",
        "DARK_MAG_LVL",
        "MELEE_COMBAT_LVL",
        "RANGED_COMBAT_LVL",
        "WARDING_LVL",
        "SHADOW_ARTS_LVL",
        "SURVIVAL_LVL",
        "ENGINEERING_LVL"
    )

    // perk name, base price, whether the leader may own it only once
    var perkToChoose = arrayOf(
        Triple("StrBonus", 50, false),
        Triple("DexBonus", 50, false),
        Triple("IntBonus", 50, false),
        Triple("AgiBonus", 50, false),
        Triple("ConBonus", 50, false),

        Triple("FreezingImmunity", 60, true),
        Triple("StunImmune", 60, true),
        Triple("ResistDebuff", 60, true),
        Triple("QuickDrawAura", 75, true),
        Triple("DefianceAura", 100, true),
        Triple("DelayedCasterAura", 50, true),
        Triple("Necroamory", 50, true),
        Triple("RejectionOfProfane", -50, true),
    )

    /**
     * Offered in Skill mode for a normal party; a party with the SoloRun param gets the list below
     * instead, which leaves out MaxHire.
     */
    var learnableSkillToChoose = arrayOf(
        "MaxMana",
        "ManaCharge",
        "MaxHire",
        "MaxRage"
    )
    var soloRunLearnableSkillToChoose = arrayOf(
        "MaxMana",
        "ManaCharge",
        "MaxRage"
    )

    var innerTable = Table()
    /**
     * Filled alongside the grid by setSkills and read by addFocusableActors to build the focus
     * order.
     */
    var buttons = ArrayList<Actor?>()
    val debugMode: Boolean
        get() = party?.hasParam("DebugMode") == true
    val leaderSkillInfoWindow: LeaderSkillInfoWindow
        get() = Windows.leaderSkillInfoWindow

    init {
        // innerTable is placed once here; setSkills only clears and refills it, so the outer
        // padding persists across type changes.
        table.add(innerTable).pad(10f).padTop(30f).grow()
    }

    fun setSkills() {
        // Both clears come first so switching type never leaves buttons from the previous mode in
        // the grid or in the focus list.
        innerTable.clear()
        buttons.clear()
        if (type == SkillType.Skill) {
            // Each row is its own nested table; this var is replaced whenever a row fills up.
            var table: Table? = Table()
            innerTable.add(table).row()

            val toChoose = if (party?.hasParam("SoloRun") == true) {
                soloRunLearnableSkillToChoose
            } else {
                learnableSkillToChoose
            }
            // Counts only buttons actually added, so skipped keys leave no gaps in a row.
            var i = 0
            for (translationKey in toChoose) {

                val (info, _, stat, level) = translationKey.parseSkillInfo()
                // A key that parses to neither skill info nor a stat gets no button.
                if (info != null || stat != null) {
                    val button = SkillInfoButton()
                    buttons.add(button)
                    button.ability = null
                    button.level = level
                    button.skillInfo = info
                    button.statType = stat
                    button.sellButton = true
                    // Captured at build time, so the handler keeps using this party even if the
                    // field changes later, until setSkills runs again.
                    val party = this.party
                    if (abConstraint != null) {
                        if (party != null && party.debug) {
                            button.price = 0
                        } else {
                            button.price = abConstraint!!.price
                        }
                    }

                    button.addDefaultListener()
                    button.onTouchDown {
                        // Read at touch time rather than build time, so a constraint assigned
                        // after the grid was built still receives the key.
                        val constraint = abConstraint
                        if (party != null) {
                            val action: () -> Unit = {
                                if (party.gold >= button.price) {
                                    party.addGold(-button.price)
                                    Windows.partySelectionWindow.goldPresenter.update()
                                    leaderSkillInfoWindow.goldPresenter.update()
                                    constraint?.content = translationKey

                                    // re-adding the leader applies the new skill
                                    val oldLeader = party.leader
                                    party.removeMember(oldLeader)
                                    party.addMember(oldLeader, true)

                                    leaderSkillInfoWindow.setSkills()
                                    hideTable()
                                } else {
                                    MessageManager.showBigMessage(bundle("not_enough_gold_message"))
                                }
                            }
                            // On a touch-only HUD the tooltip opens with the skill's info and a
                            // buy label and the purchase waits for that button; otherwise the
                            // first touch buys.
                            if (Global.isTouchOnlyHUD()) {

                                Windows.tooltipWindow.open(info, stat, null, null, bundle("buy"), action)

                            } else {
                                action()
                            }
                        }
                        true
                    }
                    table!!.add(button).size(35f).left().pad(4f).padBottom(20f)
                    i++
                    if (i % 6 == 0) {
                        table.add().growX()
                        table = Table()
                        innerTable.add(table).row()
                    }
                }
            }
        } else if (type == SkillType.School) {
            var table: Table? = Table()
            innerTable.add(table).row()
            var i = 0

            for (translationKey in schoolToChoose) {

                val (info, _, stat, level) = translationKey.parseSkillInfo()
                if (info != null || stat != null) {

                    val button = SkillInfoButton()
                    buttons.add(button)
                    button.ability = null
                    button.level = level
                    button.skillInfo = info
                    button.statType = stat
                    val party = this.party
                    // Schools cost a flat 50, while skills take the constraint's price.
                    button.price = if (party != null && party.debug) 0 else 50
                    button.sellButton = true
                    button.addDefaultListener()
                    button.onTouchDown {
                        if (party != null) {
                            val action: () -> Unit = {
                                if (party.gold >= button.price) {
                                    party.addGold(-button.price)
                                    Windows.partySelectionWindow.goldPresenter.update()
                                    leaderSkillInfoWindow.goldPresenter.update()
                                    // leaderSchools may be null on a party that has none yet, so
                                    // it is created on the first purchase.
                                    if (party.leaderSchools == null) {
                                        party.leaderSchools = ArrayList()
                                    }
                                    // Owned schools are not filtered out, so buying the same
                                    // school twice appends its key twice.
                                    party.leaderSchools?.add(translationKey)

                                    val oldLeader = party.leader
                                    party.removeMember(oldLeader)
                                    party.addMember(oldLeader, true)

                                    leaderSkillInfoWindow.setSkills()
                                    hideTable()
                                } else {
                                    MessageManager.showBigMessage(bundle("not_enough_gold_message"))
                                }
                            }
                            if (Global.isTouchOnlyHUD()) {

                                Windows.tooltipWindow.open(info, stat, null, null, bundle("buy"), action)

                            } else {
                                action()
                            }
                        }
                        true
                    }
                    table!!.add(button).size(35f).left().pad(4f).padBottom(20f)
                    i++
                    if (i % 6 == 0) {
                        table.add().growX()
                        table = Table()
                        innerTable.add(table).row()
                    }
                }
            }
        } else if (type == SkillType.Perk) {
            var table: Table? = Table()
            innerTable.add(table).row()
            // The leader is read once here, so the unique-perk skip and the price doubling reflect
            // its perks as of this call; a purchase refreshes the info window, not this grid.
            val member = party?.leader

            var i = 0
            for ((perkName, _price, uniqueByLeader) in perkToChoose) {
                // When the map has no entry, info stays null and the tooltip description falls
                // back to I18NManager.getPerkDesc.
                val info: CustomPerk.PerkInfo? = Global.assets.perkInfoMap.getOrNull(perkName)

                // Perks flagged unique disappear once the leader owns them and do not advance the
                // row counter.
                if (uniqueByLeader && member != null && member.hasPerk(perkName)) {
                    continue
                }
                val button = PerkInfoButton(info, perkName)
                buttons.add(button)
                val party = this.party
                if (party != null && party.debug) {
                    button.price = 0
                } else {
                    // every copy the leader already owns doubles the price
                    val count = member?.perks?.count { it.name == perkName } ?: 0
                    // 1 shl count is 2 to the power count: StrBonus at 50 with two copies owned
                    // costs 50 * 4 = 200. RejectionOfProfane's base of -50 gives a negative price,
                    // so the gold check passes and addGold(-price) raises gold by 50 on the first
                    // buy.
                    button.price = _price * (1 shl count)
                }

                button.onTouchDown {
                    if (party != null) {
                        val action: () -> Unit = {
                            if (party.gold >= button.price) {
                                party.addGold(-button.price)
                                Windows.partySelectionWindow.goldPresenter.update()
                                leaderSkillInfoWindow.goldPresenter.update()
                                // Created on first use, as leaderSchools is.
                                if (party.leaderPerks == null) {
                                    party.leaderPerks = ArrayList()
                                }
                                party.leaderPerks?.add(perkName)

                                val oldLeader = party.leader
                                party.removeMember(oldLeader)
                                party.addMember(oldLeader, true)

                                leaderSkillInfoWindow.setSkills()
                                hideTable()
                            } else {
                                MessageManager.showBigMessage(bundle("not_enough_gold_message"))
                            }
                        }
                        if (Global.isTouchOnlyHUD()) {

                            // Perk buttons pass the perk info and name to the tooltip in place of
                            // skill info and stat.
                            Windows.tooltipWindow.open(null, null, info, perkName, bundle("buy"), action)

                        } else {
                            action()
                        }
                    }
                    true
                }
                val name = I18NManager.getPerkName(perkName ?: "")
                // Uses the perk info's description at level 1 when present.
                val desc = info?.getPerkInfoDescription(1, false, true) ?: I18NManager.getPerkDesc(perkName)
                button.addTooltip(name, null, desc, 180f, TooltipManager.EPosition.Upper)

                table!!.add(button).size(180f, 30f).left().pad(4f)

                // Perk buttons are 180 wide, so rows hold three instead of six.
                i++
                if (i % 3 == 0) {
                    table.add().growX()
                    table = Table()
                    innerTable.add(table).row()
                }
            }
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // The first non-null button gets initial focus; with no buttons, first stays null and is
        // passed as is.
        var first: Actor? = null
        for (button in buttons) {
            if (button != null) {
                addFocusableActor(button)
                if (first == null) {
                    first = button
                }
            }
        }
        setFirstFocuseActor(first)
    }
}
