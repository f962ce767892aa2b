/*
 * Gives a per-member perk to each ally of the holder, or to each enemy when allyPerk is false,
 * through the overridable apply hook, and tracks what it granted in memberPerks so it can take
 * those perks back. Attaching, battle init, revive, being added to a party and allies joining all
 * lead to apply calls. Death, detachment and undoAttach run deactivate, which detaches every
 * tracked perk. At battle end, grants held by units outside the holder's party are detached and
 * dropped. Subclasses build the perk in apply and hand it to addMemberPerk.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel

open class AllMemberPerk(var applyToSelf: Boolean = false): Perk() {
    override var name = ""

    /**
     * Holds one granted perk per receiving unit; addMemberPerk keeps it at one by detaching the
     * old perk before storing a new one.
     */
    var memberPerks = hashMapOf<UnitModel, Perk>()
    /**
     * True targets allies, with the holder itself included only when applyToSelf is set; false
     * targets enemies.
     */
    var allyPerk = true

    override fun onDead() {
        super.onDead()
        deactivate()
    }

    override fun onRevive() {
        activate()
    }

    override fun onBattleInit() {
        activate()
    }

    override fun onBattleEnd(win: Boolean) {
        super.onBattleEnd(win)
        (modelAttached as? UnitModel)?.let { mA ->
            //remove perks given to units outside the own party
            memberPerks.keys.toList().forEach { member ->
                if (member.party != mA.party) {
                    memberPerks[member]?.dettach()
                    // Removing inside the loop is allowed because the loop walks a toList copy of
                    // the keys, not the live map view.
                    memberPerks.remove(member)
                }
            }
        }
    }

    override fun onAllyAdded(member: UnitModel, activateMemberPerks: Boolean) {
        super.onAllyAdded(member, activateMemberPerks)
        // Both flags must be true here, while enemies joining are handled whatever flag the caller
        // passes.
        if (allyPerk && activateMemberPerks) apply(member)
    }

    override fun onEnemyAdded(member: UnitModel) {
        super.onEnemyAdded(member)
        if (!allyPerk) apply(member)
    }

    open fun apply(member: UnitModel?) { }
    open fun removeApplied(member: UnitModel?) { }

    fun addMemberPerk(member: UnitModel, perk: Perk) {
        memberPerks.getOrNull(member)?.dettach()
        // Only a perk that addPerk accepts is recorded; a rejected one is not tracked.
        if (member.addPerk(perk)) memberPerks[member] = perk
    }

    override fun onMemberRemoved(member: UnitModel) {
        super.onMemberRemoved(member)
        memberPerks.getOrNull(member)?.dettach()
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)

        activate()
    }

    override fun onAddedToParty(party: Party, activateMemberPerks: Boolean) {
        super.onAddedToParty(party, activateMemberPerks)

        if (activateMemberPerks) activate()
    }

    override fun activate() {
        super.activate()

        (modelAttached as? UnitModel).let{ mA ->
            if (allyPerk) {
                mA?.allies?.forEach {
                    // The holder can appear in its own allies list, so it is skipped unless
                    // applyToSelf is set.
                    if (it == mA) {
                        if (applyToSelf) apply(it)
                    }
                    else {
                        apply(it)
                    }
                }
            }
            else {
                mA?.getEnemies()?.forEach {
                    apply(it)
                }
            }
        }
    }

    override fun deactivate() {
        super.deactivate()

        (modelAttached as? UnitModel)?.let{ mA ->
        }

        // Entries stay in the map after detaching, so the next activate replaces them through
        // addMemberPerk.
        memberPerks.forEach { it.value.dettach() }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        deactivate()
    }

    override fun undoAttach() {
        (modelAttached as? UnitModel)?.let { deactivate() }

        // deactivate runs before super.undoAttach, while the perk is still attached.
        super.undoAttach()
    }
}
