/*
 * Rebuilds a two-column table describing one perk. The first row holds a growing name label and a
 * 12-unit icon, and the second holds a description spanning both columns. The text depends on the
 * perk's type: poison damage, the ability being cast, the skill shown, or otherwise the name with
 * its status type and duration. The same two label instances are re-added on every call.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.perks.CastingMagic
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.SkillShowPerk
import com.jalnetor.game.perks.statusEffects.Poisoned

class PerkInfoTable() : Table(Global.assets.uiSkin) {
    /**
     * Both labels wrap, so long localized text flows onto more lines instead of widening the
     * table.
     */
    var nameLabel = Label("Bummer", Label.LabelStyle(Global.assets.infoFont, Color.WHITE)).apply {
        setWrap(true)
    }
    var perkLabel = Label("Bummer", Label.LabelStyle(Global.assets.font, Color.WHITE)).apply {
        setWrap(true)
    }

    fun setPerkInfo(perk: Perk?) {
        // Clearing first removes the rows from the previous call, so repeated calls do not stack
        // up; a null perk leaves the table empty.
        clear()
        perk?.also { perk ->
            var duration = perk.getDurationText()
            var statusType = ""
            perk.also {
                // For example, a perk of a non-None type yields ": [GREEN]<type>[] ". Only the
                // fallback branch uses this value.
                statusType = if (it.statusEffectType != Perk.EStatusEffectType.None) {
                    ": [GREEN]${it.statusEffectType.getName()}[] "
                } else {
                    ""
                }
            }
            when (perk) {
                is Poisoned -> {
                    // The title shows the poison amount followed by the localized damage word and
                    // the duration.
                    nameLabel.setText("${I18NManager.getPerkName("Poisoned")} :${perk.info?.amount} ${bundle("dmg")}$duration")
                    add(nameLabel).growX().padLeft(5f).left()
                    // `row()` closes the first row, so the description starts on a new line.
                    add(PerkIconPresenter(perk.iconName)).size(12f).padLeft(1f).padRight(4f).left().row()
                    perkLabel.setText(I18NManager.getPerkDesc("PoisonedArg", "${perk.info?.amount}"))
                    // `colspan(2)` lets the description run under both the name and the icon.
                    add(perkLabel).growX().colspan(2).expandX().padLeft(5f).left()
                }
                is CastingMagic -> {
                    // The title names the ability being cast and the description is that ability's
                    // text, not the perk's.
                    nameLabel.setText("${I18NManager.getBundle("casting")} ${perk.abilityToCast.getNameToShow()} $duration")
                    add(nameLabel).growX().padLeft(5f).left()
                    add(PerkIconPresenter(perk.iconName)).size(12f).padLeft(1f).padRight(4f).left().row()
                    perkLabel.setText(I18NManager.getAbDesc(perk.abilityToCast.info.name))
                    add(perkLabel).growX().colspan(2).expandX().padLeft(5f).left()
                }
                is SkillShowPerk -> {
                    // The skill title carries no duration text.
                    nameLabel.setText("${bundle("skill")}: ${perk.skill.getNameToShow()} ")
                    add(nameLabel).growX().padLeft(5f).left()
                    add(PerkIconPresenter(perk.iconName)).size(12f).padLeft(1f).padRight(4f).left().row()
                    perkLabel.setText(I18NManager.getAbDesc(perk.skill.info.name))
                    add(perkLabel).growX().colspan(2).expandX().padLeft(5f).left()
                }
                else -> {
                    // Any other perk uses its own name and description, plus the status type and
                    // duration computed above.
                    nameLabel.setText(I18NManager.getPerkName(perk.name) + statusType + duration)
                    add(nameLabel).growX().padLeft(5f).left()
                    add(PerkIconPresenter(perk.iconName)).size(12f).padLeft(1f).padRight(4f).left().row()
                    perkLabel.setText(I18NManager.getPerkDesc(perk.name))
                    add(perkLabel).growX().colspan(2).expandX().padLeft(5f).left()
                }
            }
        }

    }
}
