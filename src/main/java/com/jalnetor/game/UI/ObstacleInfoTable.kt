/*
 * Builds an info panel for an obstacle or other unit: a localized name, a portrait, a wrapped
 * description and, when an ability can be found, its range and stat-change tables. setInfo
 * rebuilds the panel from scratch on each call, re-adding the same child widgets held in fields,
 * so the panel shows only the latest model. Text is collected into one string and set on the label
 * once, at the end. Obstacle stats and ability lookup apply only when the model is an
 * ObstacleModel.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk

class ObstacleInfoTable : TintedTable() {
    var nameLabel: BaseWindow.UnderlinedLabel = BaseWindow.UnderlinedLabel("", BaseWindow.EFontSize.Large)
    var potraitTable: PotraitTable = PotraitTable()
    val contentLabel: Label = Label("", Global.assets.uiSkin)
    var rangeTable: SkillRangeTable = SkillRangeTable(false)
    var statChangeInfoTable: StatChangeInfoTable = StatChangeInfoTable()

    fun setInfo(obstacleModel: UnitModel?) {
        // Clearing first empties the panel, so a null model leaves it blank rather than showing
        // the previous unit.
        clear()

        if (obstacleModel == null) return

        val t = Table(Global.assets.uiSkin)
        // Every later widget goes into this inner table, so the pad and top alignment apply to the
        // whole panel.
        add(t).pad(8f).expand().top()

        var nameTable = Table(Global.assets.uiSkin)

        nameLabel.text = I18NManager.getObjName(obstacleModel!!.name)
        nameTable.add(nameLabel).left().row()
        t.add(nameTable).pad(5f).width(180f).row()

        t.add(potraitTable).size(80f, 40f).padBottom(15f).row()
        potraitTable.unitModel = obstacleModel


        t.add(contentLabel).left().pad(5f).colspan(2).width(200f).row()
        // Wrapping uses the fixed 200 width set on the cell above; without it, long descriptions
        // would widen the panel.
        contentLabel.setWrap(true)

        var text = I18NManager.getObjDesc(obstacleModel!!.name)
        // The blank line separates the description from the stats below; with no description, the
        // stats start at the top.
        if (text.length > 0)
            text += "\n\n"


        if (obstacleModel is ObstacleModel) {
            val hp = obstacleModel.hp
            val n = obstacleModel.n

            text += "${bundle("HP")}: $hp\n"
            // The operate line is shown only for obstacles that have an activation skill; a count
            // of 0 or less reads as infinite.
            if (obstacleModel.activationSkill != null) {
                text += "${bundle("operate_n")}: ${if (n > 0) n else bundle("infinite") + "\n"}"
            }

            var ability = obstacleModel.activationSkill

            // Ability order: activation skill, then death ability, then the perk fallback below.
            if (ability == null) {
                ability = obstacleModel.deadAbility
            }
            var sourcePerk: Perk? = null
            // Without an own skill, fall back to the first ability of the first custom perk that has one
            if (ability == null) {
                val perks = obstacleModel.perks
                if (perks != null) {
                    for (perk in perks) {
                        val perkAbility = (perk as? CustomPerk)?.abilities?.values?.toList()?.getOrNull(0)
                        if (perkAbility != null) {
                            ability = perkAbility
                            sourcePerk = perk
                            break
                        }
                    }
                }
            }

            // Perk text is added only when the ability came from a perk, since sourcePerk stays
            // null otherwise.
            if (sourcePerk != null) {
                text += (sourcePerk.getPerkDescription(null, true) ?: "")
            }

            if (ability != null) {
                t.add(rangeTable).row()
                rangeTable.setAbility(ability, false)
                statChangeInfoTable.setInfo(null, ability.info, ability.level, false, false, true, true)
                t.add(statChangeInfoTable).row()
            }


        }



        // trimEnd drops trailing newlines, so a description with no stats, such as "desc\n\n", is
        // shown as "desc".
        text = text.trimEnd()
        contentLabel.setText(text)
    }
}
