package com.jalnetor.game.perks

import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.stats.EStat

class CustomPerk : Perk() {

    // Adds a tooltip to the actor that describes what the perk item applies
    fun Actor.setTooltip(perkItem: PerkInfo.PerkItem, pos: TooltipManager.EPosition) {
        val applyArg = perkItem.applyArg
        val stat = perkItem.statToChange
        when (perkItem.applyType) {
            PerkInfo.EApply.Ability -> {
                if (applyArg != null) {
                    val abName = I18NManager.getAbName(applyArg)
                    val abDesc = I18NManager.getAbDesc(applyArg)
                    addTooltip(abName, null, abDesc, 180f, pos)
                    onTouchDown { showAbilityStates(applyArg) }
                }
            }
            PerkInfo.EApply.AddSkill -> {
                if (applyArg != null) {
                    val abName = I18NManager.getAbName(applyArg)
                    val abDesc = I18NManager.getAbDesc(applyArg)
                    addTooltip(abName, null, abDesc, 180f, pos)
                    onTouchDown { showAvailableSkills(applyArg) }
                }
            }
            PerkInfo.EApply.Perk -> {
                if (applyArg != null) {
                    val perkName = I18NManager.getPerkName(applyArg)
                    val perkDesc = I18NManager.getPerkDesc(applyArg)
                    addTooltip(perkName, null, perkDesc, 180f, pos)
                }
            }
            PerkInfo.EApply.Stat -> {
                if (stat != null)
                    addTooltip(stat.name, null, stat.desc, 180f, pos)
            }
            PerkInfo.EApply.Steal -> {
                // HP gets the life-steal title; any other stat uses the resource-steal title and
                // must be non-null here. The body also requires level to be set, and falls back to
                // an empty string when getInfo returns null.
                val name = if (perkItem.statToChange == EStat.HP) I18NManager.getBundle("life_steal") else I18NManager.getBundle("resource_steal", stat!!.name)
                addTooltip(name, null, perkItem.getInfo(level = level!!, showLevel = false)
                        ?: "", 180f, pos)
            }
            PerkInfo.EApply.ArmorCrush -> {
                addTooltip(I18NManager.getBundle("armor_crush_title"), null, I18NManager.getBundle("armor_crush_desc"), 180f, pos)
            }
            PerkInfo.EApply.EquipStat -> {
                // Only "NoPenalty" gets a tooltip. Other arguments leave the actor without one.
                when(applyArg) {
                    "NoPenalty" -> addTooltip(I18NManager.getBundle("no_penalty"), null, I18NManager.getBundle("no_penalty_desc"), 180f, pos)
                }
            }
            else -> {}
        }
    }

    fun checkTarget(target: Model?, unitTargets: List<Model>? = null, targetType: PerkInfo.ETarget): Boolean {
        // A null target never matches, even for target types that accept anything.
        if (target == null)
            return false

        // Target types other than FirstTarget and LastTarget accept any non-null target.
        return when (targetType) {
            // Targets match by coord, so any model on the first target's cell counts.
            PerkInfo.ETarget.FirstTarget -> unitTargets?.firstOrNull()?.coord == target.coord
            PerkInfo.ETarget.LastTarget -> unitTargets?.lastOrNull()?.coord == target.coord
            else -> true
        }
    }
}
