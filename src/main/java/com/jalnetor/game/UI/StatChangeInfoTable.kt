/*
 * Builds a scene2d Table that lists what a skill does at a given level, one numbered entry after
 * another: damage, healing, perks it applies, items, summons, steals, pushes and plain stat or
 * resource changes. setInfo clears the table and passes each stat change entry (or each entry of
 * each conditional group) to a local builder. That builder chooses a layout from the entry's stat
 * change type and appends labels, nested tables and info buttons as new rows. Types that apply a
 * perk go through setPerkInfo, which looks the perk up in the asset perk map and adds its
 * description, stat buttons and skill buttons. When upgrade info is asked for, next-level values
 * become diff suffixes placed after the current numbers.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.diffStr
import com.jalnetor.game.basics.diffStrMul
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.parseUnitNames
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk
import ktx.actors.KtxInputListener
import kotlin.math.max

/**
 * Column of skill-effect rows styled with the shared UI skin. setInfo fills it and can be called
 * again to rebuild it, because it starts by removing all children.
 */
class StatChangeInfoTable : Table(Global.assets.uiSkin) {
    /**
     * Rebuilds the rows for info at skillLevel, and a null info leaves the table empty. Only when
     * showUpgradeInfo and isUpgradable are both true does each entry also read its values at
     * skillLevel + 1. simpleInfo drops the extra perk buttons, smallWidth narrows wrapped labels
     * from 255 to 180 pixels, and skillOwner is passed only to perk descriptions.
     */
    fun setInfo(
        skillOwner: com.jalnetor.game.model.UnitModel?,
        info: SkillInfo?,
        skillLevel: Int,
        showUpgradeInfo: Boolean,
        isUpgradable: Boolean,
        simpleInfo: Boolean,
        smallWidth: Boolean = false
    ) {
        // Children are cleared before the null check, so a null info also removes whatever an
        // earlier call built.
        clearChildren()

        info ?: return

        // Every cell added straight to this table, including those added by setPerkInfo, starts
        // from these defaults: 2 pixels of padding and left alignment. Nested tables created below
        // keep their own defaults.
        defaults().pad(2f).left()
        var status = false

        // Adds the rows describing one stat change entry of the skill
        fun sub(index: Int, statChangeInfo: AbilityInfoStatChangeInfo) {
            // Next-level values are fetched only when both upgrade flags hold. Otherwise nextEntry
            // stays null, and the diff suffixes below are built against null.
            val nextEntry = if (showUpgradeInfo && isUpgradable) {
                statChangeInfo.getStatChangeInfo(skillLevel + 1, false)
            } else {
                null
            }
            // currEntry is the entry resolved at the current skill level, and almost every branch
            // below reads its numbers from it. RemovePerk is the exception: it reads arg and args
            // from the level-independent statChangeInfo instead.
            val currEntry = statChangeInfo.getStatChangeInfo(skillLevel, false)
            // Each diff is a suffix string built by the diffStr helpers from the current value and
            // the next-level value, with diffStrMul used for the percentage fields. Every label
            // text places the suffix straight after its number, so the current value always comes
            // first.
            val amountDiff = currEntry.amount diffStr nextEntry?.amount

            val amountPercentDiff = currEntry.amountPercent diffStrMul nextEntry?.amountPercent
            val CritDiff = currEntry.crit diffStr nextEntry?.crit
            val critPercentDiff = currEntry.critPercent diffStrMul nextEntry?.critPercent
            val accuracyDiff = currEntry.accuracy diffStr nextEntry?.accuracy
            val accPercentDiff = currEntry.accPercent diffStrMul nextEntry?.accPercent
            val durationDiff = currEntry.duration diffStr nextEntry?.duration

            currEntry?.let {
                // targetText is created fresh for each entry and starts empty. Only the Item and
                // Summon branches assign it, and later branches of the same entry never see those
                // values.
                var targetText = ""
                // Three PenaltyTable widgets hold the amount, accuracy and crit parts. Only the
                // Damaging and Healing layouts ever add any of them to the table.
                val amountLabelTable = PenaltyTable("", "")
                val accuracyLabelTable = PenaltyTable("", "")
                val critLabelTable = PenaltyTable("info_crit", "")
                // Each listed damage type sets a stat on the amount widget and yields a text
                // prefix built from the type's short name, ending in a space. Types that are not
                // listed get an empty prefix. Healing later replaces the stat with the holy one.
                var damageTypeString = when (it.dmgType) {
                    EDmgType.Abs -> {
                        amountLabelTable.setStat("", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "
                    }

                    EDmgType.PhysicalMelee -> {
                        amountLabelTable.setStat("", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "
                    }

                    EDmgType.PhysicalRanged -> {
                        amountLabelTable.setStat("", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    EDmgType.Force -> {
                        amountLabelTable.setStat("info_dam_force", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    EDmgType.Fire -> {
                        amountLabelTable.setStat("info_dam_fire", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    EDmgType.Ice -> {
                        amountLabelTable.setStat("", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    EDmgType.Lightning -> {
                        amountLabelTable.setStat("info_dam_lightning", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    EDmgType.Blight -> {
                        amountLabelTable.setStat("info_dam_poison", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    EDmgType.Holy -> {
                        amountLabelTable.setStat("info_dam_holy", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    EDmgType.Dark -> {
                        amountLabelTable.setStat("info_dam_dark", "")
                        "${it.dmgType.shortName} ${I18NManager.getBundle("")} "

                    }

                    else -> {
                        ""

                    }
                }
                // Each branch builds the layout for one stat change type. The when is followed by
                // a return, so sub adds exactly one layout per entry and then ends.
                when (it.statChangeType) {
                    EStatChangeType.Damaging -> {
                        // A damaging entry gets its own nested table, so the "# n :" prefix, the
                        // amount and the accuracy/crit stats form a small grid. index is
                        // zero-based, hence the + 1 in the prefix.
                        val table = Table(Global.assets.uiSkin)
                        table.defaults().spaceRight(2f)
                        add(table).row()
                        status = true

                        table.add("# ${index + 1} : ")
                        // The amount type decides how amount, accuracy and crit are worded.
                        // RelativeToStat, RelativeToCurrHP, MaxAbsRel and any unlisted type add
                        // nothing after the prefix, but setPerkInfo still runs afterwards.
                        when (it.amountType) {
                            AbilityInfoStatChangeInfo.EAmountType.Absolute -> {
                                amountLabelTable.setText("$damageTypeString: ${it.amount}${amountDiff}")

                                accuracyLabelTable.setText("${I18NManager.getBundle("")} ${it.accuracy}$accuracyDiff")
                                critLabelTable.setText("${I18NManager.getBundle("crit")} ${it.crit}$CritDiff")
                                table.add(amountLabelTable).left()
                                // With upgrade info shown, the amount widget ends its row. The
                                // empty cell added next then fills the prefix column, so the
                                // accuracy/crit table lines up under the amount. Without upgrade
                                // info, the amount, the empty cell and the stats all stay on one
                                // row.
                                if (showUpgradeInfo) {
                                    table.row()
                                }
                                val statTable = Table()
                                statTable.add(accuracyLabelTable)
                                statTable.add(critLabelTable)
                                table.add()
                                table.add(statTable).left()
                            }

                            AbilityInfoStatChangeInfo.EAmountType.RelativeToStat -> {

                            }

                            AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP -> {
                                // The amount is written as a percentage of maximum HP through a
                                // bundle template, with its diff inside the filled-in value.
                                amountLabelTable.setText(
                                    "$damageTypeString: ${
                                        bundle(
                                            "",
                                            "${it.amountPercent}%$amountPercentDiff"
                                        )
                                    }"
                                )

                                accuracyLabelTable.setText("${I18NManager.getBundle("")} ${it.accuracy}$accuracyDiff")
                                critLabelTable.setText("${I18NManager.getBundle("crit")} ${it.crit}$CritDiff")
                                // Unlike the Absolute layout, this one always starts a new row
                                // after the amount, whether or not upgrade info is shown.
                                table.add(amountLabelTable).row()
                                val statTable = Table()
                                statTable.add(accuracyLabelTable)
                                statTable.add(critLabelTable)
                                table.add()
                                table.add(statTable).left()

                            }

                            AbilityInfoStatChangeInfo.EAmountType.RelativeToCurrHP -> {}
                            AbilityInfoStatChangeInfo.EAmountType.MainWeapon -> {
                                // Weapon-based values show the percentage unless it is exactly 100
                                // and the flat value is nonzero; in that case the flat value is
                                // shown. For example, amountPercent 150 shows "150%",
                                // amountPercent 100 with amount 8 shows "8", and 100 with amount 0
                                // shows "100%". Accuracy and crit follow the same rule with their
                                // own fields.
                                val amount = if (it.amountPercent!=100||it.amount==0) "${it.amountPercent}%${amountPercentDiff}" else  "${it.amount}${amountDiff}"

                       val acc=if (it.accPercent!=100||it.accuracy==0) "${it.accPercent}%$accPercentDiff" else  "${it.accuracy}${accuracyDiff}"
                        val crt=if (it.critPercent!=100||it.crit==0) "${it.critPercent}%$critPercentDiff" else  "${it.crit}${CritDiff}"
                               amountLabelTable.setText(I18NManager.getBundle("") + ": ${amount}")

                      accuracyLabelTable.setText(I18NManager.getBundle("") + " $acc")
                       critLabelTable.setText(I18NManager.getBundle("crit") + " $crt")
                       table.add(amountLabelTable).left()
                                if (showUpgradeInfo) {
                                    table.row()
                                }
                                val statTable = Table()
                                statTable.add(accuracyLabelTable)
                                statTable.add(critLabelTable)
                                table.add()
                                table.add(statTable).left()

                            }

                            AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                                // Off-hand weapon values are always written as percentages for
                                // amount, accuracy and crit, whatever the flat fields hold.
                                amountLabelTable.setText(
                                    I18NManager.getBundle("") + ": " +
                                           "${it.amountPercent}%${amountPercentDiff}"
                                )

                                accuracyLabelTable.setText(I18NManager.getBundle("")
                                        + " ${it.accPercent}%$accPercentDiff")

                                critLabelTable.setText(I18NManager.getBundle("crit")
                                        + " ${it.critPercent}%${critPercentDiff}")
                                table.add(amountLabelTable).left()
                                if (showUpgradeInfo) {
                                    table.row()
                                }
                                val statTable = Table()
                                statTable.add(accuracyLabelTable)
                                statTable.add(critLabelTable)
                                table.add()
                                table.add(statTable).left()

                            }

                           AbilityInfoStatChangeInfo.EAmountType.MaxAbsRel -> {

                           }

                            AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP -> {
                                // Written as "Max(percent of max HP, flat amount)", and each part
                                // keeps its own diff suffix.
                                amountLabelTable.setText(
                                    "$damageTypeString: Max(${
                                        bundle(
                                            "",
                                            "${it.amountPercent}%$amountPercentDiff"
                                        )
                                    }" + ", ${it.amount}${amountDiff})"
                                )

                                accuracyLabelTable.setText("${I18NManager.getBundle("")} ${it.accuracy}${accuracyDiff}")
                                critLabelTable.setText("${I18NManager.getBundle("crit")} ${it.crit}${CritDiff}")
                                table.add(amountLabelTable).row()
                                val statTable = Table()
                                statTable.add(accuracyLabelTable).left()
                                statTable.add(critLabelTable).left()
                                table.add()
                                table.add(statTable).left()

                            }

                            else -> {}
                        }
                        // After the numbers, a damaging entry also passes through setPerkInfo,
                        // which accepts Damaging among its types. It adds perk rows only when the
                        // entry's arg or conditional args name perks.
                        setPerkInfo(
                            it,
                            info,
                            skillLevel,
                            accuracyDiff,
                            nextEntry,
                            durationDiff,
                            isUpgradable,
                            showUpgradeInfo,
                            simpleInfo,
                            skillOwner,
                            index,
                            smallWidth
                        )
                        return
                    }

                    EStatChangeType.Healing -> {
                        // Healing uses the same numbered grid as damage, but with 4 pixels of
                        // spacing and the holy stat on the amount widget.
                        val table = Table(Global.assets.uiSkin)
                        table.defaults().spaceRight(4f)
                        add(table).row()
                        table.add("# ${index + 1} : ")
                        status = true
                        amountLabelTable.setStat("info_dam_holy", "")
                        // Only the amount widget is added in each case. MaxAbsRelHP shows
                        // Max(percent, flat), RelativeToMAXHP shows a percentage, and any other
                        // amount type shows the flat amount.
                        if (it.amountType == AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP) {
                            amountLabelTable.setText(
                                "${I18NManager.getBundle("heal")}: Max(${
                                    bundle(
                                        "",
                                        "${it.amountPercent}%${amountPercentDiff}"
                                    )
                                }, ${it.amount}${amountDiff})"
                            )
                            accuracyLabelTable.setText("${I18NManager.getBundle("")} ${it.accPercent}%$accPercentDiff")
                            critLabelTable.setText("${I18NManager.getBundle("crit")} ${it.critPercent}%${critPercentDiff}")
                            table.add(amountLabelTable).row()

                        } else if (it.amountType == AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP) {
                            amountLabelTable.setText(
                                "${I18NManager.getBundle("heal")}: ${bundle("", "${it.amountPercent}%${amountPercentDiff}")}"
                            )
                            table.add(amountLabelTable).row()
                        } else {
                            amountLabelTable.setText("${I18NManager.getBundle("heal")}: ${it.amount}${amountDiff}")
                            accuracyLabelTable.setText("${I18NManager.getBundle("")} ${it.accuracy}$accuracyDiff")
                            critLabelTable.setText("${I18NManager.getBundle("crit")} ${it.crit}$critPercentDiff")
                            table.add(amountLabelTable)
                        }

                    }

                    // Terrain, Move, Buff, Debuff and Restrict entries have no numbers of their
                    // own here. Their whole row comes from setPerkInfo.
                    EStatChangeType.Terrain -> {
                        setPerkInfo(
                            it,
                            info,
                            skillLevel,
                            accuracyDiff,
                            nextEntry,
                            durationDiff,
                            isUpgradable,
                            showUpgradeInfo,
                            simpleInfo,
                            skillOwner,
                            index,
                            smallWidth
                        )

                    }

                    // An item entry is a single wrapped label. It holds the item name parsed from
                    // arg, the amount in parentheses when it is positive, and the duration on a
                    // second line when it is positive.
                    EStatChangeType.Item -> {
                        val amountLabel = Label("", Global.assets.uiSkin)

                        val accuracy = when {
                            it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                            else -> ""
                        }
                        var duration = when {
                            it.duration > 0 -> "  ${
                                I18NManager.getBundle("duration")  }: ${it.duration}$durationDiff   "
                            else -> ""
                        }
                        val amountInfo = when {
                            it.amount > 0 -> "(${I18NManager.getBundle("amount")}: ${it.amount}${amountDiff})"
                            else -> ""
                        }

                        // The leading newline puts the duration under the item name. An empty
                        // duration stays off the label altogether.
                        if (duration != "") {
                            duration = "\n  " + duration
                        }

                        // A null arg, or a null result from parseUnitNames, leaves the name part
                        // empty instead of failing.
                        amountLabel.setText("# ${index + 1} : ${bundle("item.bundle")} ${
                            it.arg?.let { it.parseUnitNames() ?: "" } ?: "" }" + amountInfo+ " " + duration)

                        amountLabel.setWrap(true)
                        // colspan 10 lets the label span the cells of wider rows. The fixed width,
                        // 180 or 255 pixels, is what gives setWrap a width to break lines at.
                        add(amountLabel).colspan(10).width(if (smallWidth) 180f else 255f).row()

                        // With conditional args, each key that names an item template gets a row
                        // with the item's name, the skill level and an info button. Any other key
                        // only ends the current row.
                        if (it.conditionalArgs != null) {
                            if (showUpgradeInfo && isUpgradable) {
                                // When upgrading, targetText becomes the level diff between
                                // skillLevel and skillLevel + 1. It is shared by every item row of
                                // this entry and appended after the level.
                                targetText = skillLevel diffStr skillLevel + 1


                            }
                            it.conditionalArgs?.forEach {
                                val value = it.value
                                if (Global.assets.itemTemplateMap.containsKey(it.key)) {
                                    val table = Table(Global.assets.uiSkin)

                                    // Each row is the item's object name, then a bundle text, then
                                    // skillLevel and the level diff, in a 150-pixel cell.
                                    table.add(
                                        "${I18NManager.getObjName(it.key)} ${bundle("")}$skillLevel" + "$targetText"
                                    ).width(150f)
                                        .space(2f)


                                    val infoPanelButton = TextButton(
                                        bundle("info"),
                                        Global.assets.uiSkin
                                    )
                                    infoPanelButton.addListener(
                                        object : KtxInputListener() {
                                            override fun touchDown(
                                                event: InputEvent,
                                                x: Float,
                                                y: Float,
                                                pointer: Int,
                                                button: Int
                                            ): Boolean {

                                                // The item window is cleared of any unit and given
                                                // the item archetype built for the skill's level.
                                                // That way the item stats it shows match the level
                                                // being described.
                                                Windows.itemInfoWindow.unit = null
                                                Windows.itemInfoWindow.itemModel = Global.assets.getItemArcheoType(it.key, skillLevel)
                                                Windows.itemInfoWindow.open()
                                                return true
                                            }
                                        }
                                    )
                                    table.add(infoPanelButton).row()
                                    add(table)
                                        .row()

                                } else {

                                    row()
                                }
                            }
                        } else {
                            // Without conditional args, an info button appears only when arg
                            // itself is an item template key. Otherwise nothing follows the label.
                            if (it.arg != null) {
                                if ((Global.assets.itemTemplateMap.containsKey(it.arg)))
                                {

                                    val infoPanelButton = TextButton(
                                        bundle("info"),
                                        Global.assets.uiSkin
                                    )
                                    infoPanelButton.addListener(
                                        object : KtxInputListener() {
                                            override fun touchDown(
                                                event: InputEvent,
                                                x: Float,
                                                y: Float,
                                                pointer: Int,
                                                button: Int
                                            ): Boolean {
                                                Windows.itemInfoWindow.unit = null
                                                Windows.itemInfoWindow.itemModel = Global.assets.getItemArcheoType(it.arg, skillLevel)
                                                Windows.itemInfoWindow.open()
                                                return true
                                            }
                                        }
                                    )
                                    add(infoPanelButton).row()
                                }
                            }
                        }

                    }
                    EStatChangeType.Move -> {
                        setPerkInfo(
                            it,
                            info,
                            skillLevel,
                            accuracyDiff,
                            nextEntry,
                            durationDiff,
                            isUpgradable,
                            showUpgradeInfo,
                            simpleInfo,
                            skillOwner,
                            index,
                            smallWidth
                        )

                    }
                    // Water and Grass entries add nothing to the table.
                    EStatChangeType.Water -> {

                        return
                    }
                    EStatChangeType.Grass -> {

                        return
                    }
                    EStatChangeType.Buff -> {
                        setPerkInfo(
                            it,
                            info,
                            skillLevel,
                            accuracyDiff,
                            nextEntry,
                            durationDiff,
                            isUpgradable,
                            showUpgradeInfo,
                            simpleInfo,
                            skillOwner,
                            index,
                            smallWidth
                        )

                    }

                    EStatChangeType.Debuff -> {
                        setPerkInfo(
                            it,
                            info,
                            skillLevel,
                            accuracyDiff,
                            nextEntry,
                            durationDiff,
                            isUpgradable,
                            showUpgradeInfo,
                            simpleInfo,
                            skillOwner,
                            index,
                            smallWidth
                        )


                }

                // Persuade, BreakItem and Steal rows are added only when accuracy is positive.
                // With zero accuracy these entries show nothing at all.
                EStatChangeType.Persuade -> {
                val table = Label("", Global.assets.uiSkin)
                val accuracy = when {
                    it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                    else -> ""
                }

                if (accuracy != "") {
                    // The persuade bundle template is filled with the target names parsed from
                    // arg, followed by the accuracy text.
                    table.setText(
                        "# ${index + 1} : ${
                            I18NManager.getBundle(
                                "persuade",
                                it.arg?.let { it.parseUnitNames() } ?: targetText
                            )
                        } $accuracy"
                    )
                    table.setWrap(true)
                    add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()
                }
            }

            EStatChangeType.BreakItem -> {
                val amountLabel = Label("", Global.assets.uiSkin)
                val accuracy = when {
                    it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                    else -> ""
                }

                if (accuracy != "") {
                    // The bundle key is built from arg plus "_break", so each kind of broken
                    // object needs its own key. The parsed names from arg fill the template.
                    amountLabel.setText(
                        "# ${index + 1} : ${
                            I18NManager.getBundle(
                                it.arg + "_break",
                                it.arg?.let { it.parseUnitNames() } ?: targetText
                            )
                        } $accuracy"
                    )
                    amountLabel.setWrap(true)
                    add(amountLabel).colspan(10).width(if (smallWidth) 180f else 255f).row()
                }
            }

            EStatChangeType.Restrict -> {
                setPerkInfo(
                    it,
                    info,
                    skillLevel,
                    accuracyDiff,
                    nextEntry,
                    durationDiff,
                    isUpgradable,
                    showUpgradeInfo,
                    simpleInfo,
                    skillOwner,
                    index,
                    smallWidth
                )


            }

            // The removed perk is named by the first rule that holds: an explicit arg perk name,
            // both magic flags, only the positive flag, only the negative flag, then a status
            // effect type name from args. Anything else shows "???".
            EStatChangeType.RemovePerk -> {
                val label = Label("", Global.assets.uiSkin)
                val arg = statChangeInfo.arg
                // toBooleanStrict accepts only the exact strings "true" and "false" and throws on
                // any other value. A missing key, or null args, gives false.
                val removePositiveMagic = statChangeInfo.args?.get("removePositiveMagic")?.toBooleanStrict() ?: false
                val removeNegativeMagic = statChangeInfo.args?.get("removeNegativeMagic")?.toBooleanStrict() ?: false
                // A type name that matches no EStatusEffectType yields null rather than failing,
                // and the entry then falls through to "???".
                val statusEffectType = statChangeInfo.args?.get("statusEffectType")?.let { typeName ->
                    Perk.EStatusEffectType.values().firstOrNull { type -> type.name == typeName }
                }
                val perkName = when {
                    arg != null -> I18NManager.getPerkName(arg)
                    removePositiveMagic && removeNegativeMagic -> bundle("RemovePerkArg.#AllMagic#")
                    removePositiveMagic -> bundle("RemovePerkArg.#PositiveMagic#")
                    removeNegativeMagic -> bundle("RemovePerkArg.#NegativeMagic#")
                    statusEffectType != null -> statusEffectType.getName() ?: "???"
                    else -> "???"
                }
                label.setText("# ${index + 1} : ${bundle("remove_perk")}: $perkName ")
                label.setWrap(true)
                add(label).colspan(10).width(if (smallWidth) 180f else 255f).row()
            }

            EStatChangeType.Summon -> {
                // These flags are read with toBoolean, so only a case-insensitive "true" turns one
                // on. Any other text, or a missing key, leaves the flag off.
                val lonelyOne = it.args?.get("onlyOne")?.toBoolean() ?: false
                val substitute = it.args?.get("substitute")?.toBoolean() ?: false
                val randomRelativeHP = it.args?.get("setRelativeHP")?.toBoolean() ?: false
                val levelToCaster = it.args?.get("levelToCaster")?.toBoolean() ?: false

                val table = Label("", Global.assets.uiSkin)

                val accuracy = when {
                    it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                    else -> ""
                }
                var duration = when {
                    it.duration > 0 -> "  ${I18NManager.getBundle("duration")}: ${it.duration}${durationDiff}   "
                    else -> ""
                }


                if (duration != "") {
                    duration = "\n  " + duration

                }
                // The count shown is at least 1: amount 0 or less prints 1, while amount 3 prints
                // 3. setRelativeHP wins over substitute when both are set. Each active flag adds
                // its note on its own line after the duration.
                table.setText(
                    "# ${index + 1} : ${I18NManager.getBundle("add_obj", it.arg?.let { it.parseUnitNames() } ?: "")} (${
                        bundle(
                            ""
                        )
                    }: ${max(1, it.amount)}${amountDiff}) $duration${
                        if (lonelyOne) {
                            "\n("+bundle("only_one_desc")+")"
                        }
                        else ""
                    }${
                        if (randomRelativeHP) {
                            "\n("+bundle("shape_shifting")+")"
                        }
                        else if (substitute) {
                            "\n("+bundle("substitute_desc")+")"
                        }
                        else ""
                    }${
                        if (levelToCaster) {
                            "\n("+bundle("level_to_caster_desc")+")"
                        }
                        else ""
                    }"
                )
                table.setWrap(true)
                add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()

                // The summon targets come from conditional args when these exist; otherwise they
                // come from arg.
                if (it.conditionalArgs != null) {
                    // For "choose", the keys themselves are the candidate classes. Each showable
                    // class gets its name and an info button, and each other key only ends the
                    // row.
                    if (it.arg=="choose") {
                        it.conditionalArgs?.forEach {
                            val value = it.key
                            if (Windows.classInfoWindow.isShowable(value)) {

                                val table = Table(Global.assets.uiSkin)
                                table.add(I18NManager.getObjName(value))
                                    .width(150f)
                                    .space(2f)
                                table.add(createSummonInfoButton(value)).row()
                                add(table).row()

                            } else {
                                row()
                            }
                        }
                    } else {
                        it.conditionalArgs?.forEach {
                            // A value may hold extra parts after "|". Only the part before the
                            // first "|" is checked and given to the button, so "a|b" becomes "a",
                            // while the label still passes the full value to getUnitName.
                            var value = it.value?:""
                            val key=it.key
                            if (it.value != null) {
                                if (value.contains('|')) {
                                    value = value.split('|').getOrNull(0)?:""
                                }
                            }
                            if (Windows.classInfoWindow.isShowable(value)) {

                                val table = Table(Global.assets.uiSkin)
                                table.add(bundle(key)+": "+Windows.classInfoWindow.getUnitName(it.value))
                                    .width(150f)
                                    .space(2f)
                                table.add(createSummonInfoButton(value)).row()
                                add(table).row()

                            } else {
                                row()
                            }
                        }
                    }
                } else {

                    // Without conditional args, the same first-part rule applies to arg, and the
                    // result is kept in targetText for the checks below. A null arg leaves
                    // targetText empty.
                    if (it.arg != null) {
                        if (it.arg!!.contains('|')) {
                            targetText = it.arg!!.split('|').getOrNull(0)?:""
                        } else {
                            targetText = it.arg!!
                        }
                    }
                    // Target kinds are tried in order. An item template gets an item info button,
                    // and a showable class gets a summon info button. Anything else gets a
                    // name-and-description label, then a button for the unit's skill.
                    if (Global.assets.itemTemplateMap.containsKey(targetText)) {
                        val infoPanelButton = TextButton(
                            bundle("info"),
                            Global.assets.uiSkin
                        )
                        val itemName=targetText
                        infoPanelButton.addListener(
                            object : KtxInputListener() {
                                override fun touchDown(
                                    event: InputEvent,
                                    x: Float,
                                    y: Float,
                                    pointer: Int,
                                    button: Int
                                ): Boolean {
                                    // Unlike the Item branch, the archetype is fetched without a
                                    // level, and only when the button is pressed.
                                    val model=Global.assets.getItemArcheoType(itemName)
                                    Windows.itemInfoWindow.unit = null
                                    Windows.itemInfoWindow.itemModel = model
                                    Windows.itemInfoWindow.open()
                                    return true
                                }
                            }
                        )
                        add(infoPanelButton).row()



                    } else {
                        if (Windows.classInfoWindow.isShowable(targetText)) {
                            add(createSummonInfoButton(targetText!!)).row()
                        } else  {
                            val name = I18NManager.getObjName(targetText)
                            val desc = I18NManager.getObjDesc(targetText)
                            row()
                            val lab = Label("$name: " + desc, Global.assets.uiSkin)
                            lab.setWrap(true)

                            add(lab).width(if (smallWidth) 180f else 255f).row()
                            val unitskill = UnitGenerator.getUnitSkill(targetText)
                            val skinfo = unitskill?.let { Global.assets.getAbilityInfo(it) }
                            // When the unit has no skill, or its skill has no ability info, sub
                            // returns right after the description label, so no skill button is
                            // added.
                            skinfo?: return

                            val infoPanelButton = TextButton(
                                I18NManager.getAbName(skinfo.name),
                                Global.assets.uiSkin
                            )
                            infoPanelButton.addListener(
                                object : KtxInputListener() {
                                    override fun touchDown(
                                        event: InputEvent,
                                        x: Float,
                                        y: Float,
                                        pointer: Int,
                                        button: Int
                                    ): Boolean {

                                        Windows.skillInfoWindow.setAndOpen(null, skinfo)
                                        return true
                                    }
                                }
                            )
                            add(infoPanelButton).row()
                        }
                    }
                }

            }

            EStatChangeType.Steal -> {
                val table = Label("", Global.assets.uiSkin)
                val accuracy = when {
                    it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                    else -> ""
                }

                if (accuracy != "") {
                    // For arg "Gold", the stolen amount and its diff follow the name; any other
                    // arg appends targetText instead. The bundle key is arg plus "_steal".
                    table.setText(
                        "# ${index + 1} : ${
                            I18NManager.getBundle(
                                it.arg + "_steal",
                                it.arg?.let { it.parseUnitNames() } ?: ""
                            )
                        }${if (it.arg == "Gold") " :" + it.amount + amountDiff else targetText} $accuracy"
                    )
                    table.setWrap(true)
                    add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()
                }
            }

            // Push is shown even with zero accuracy, unlike the accuracy-gated types. An amount of
            // 0 or less reads as the "infinite" bundle text, while amount 2 shows 2.
            EStatChangeType.Push -> {
                val table = Label("", Global.assets.uiSkin)

                val accuracy = when {
                    it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                    else -> targetText
                }

                table.setText(
                    "# ${index + 1} : ${bundle("Push")}: ${
                        if (it.amount > 0) it.amount
                        else bundle(
                            "infinite"
                        )
                    } ${accuracy}"
                )
                table.setWrap(true)
                add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()

            }

            // System entries add nothing to the table.
            EStatChangeType.System -> {

            }

                    // Stat and Resource entries show the arg's bundle text and the raw amount,
                    // with no amount diff. A null arg leaves the name blank.
                    EStatChangeType.Stat -> {
                        val table = Label("", Global.assets.uiSkin)
                        val accuracy = when {
                            it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                            else -> ""
                        }

                        table.setText(
                            "# ${index + 1} :${
                                if (it.arg!=null) {
                                    bundle(
                                        it.arg
                                    )
                                } else {
                                    ""
                                }
                            }: ${it.amount} $accuracy"
                        )
                        table.setWrap(true)
                        add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()

            }

                    EStatChangeType.Resource -> {
                        val table = Label("", Global.assets.uiSkin)
                        val accuracy = when {
                            it.accuracy > 0 -> "  ${I18NManager.getBundle("")}: ${it.accuracy}${accuracyDiff}   "
                            else -> ""
                        }

                        table.setText(
                            "# ${index + 1} :${
                                if (it.arg!=null) {
                                    bundle(
                                        it.arg
                                    )
                                } else {
                                    ""
                                }
                            }: ${it.amount} $accuracy"
                        )
                        table.setWrap(true)
                        add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()

                    }

                    else -> {}
                }

                return

            }
        }

        // Conditional groups take precedence: when at least one exists, the plain statChangeInfos
        // list is not shown at all.
        val conditionalStatChangeInfos = info.conditionalStatChangeInfos
        if (conditionalStatChangeInfos?.isNotEmpty() == true) {
            conditionalStatChangeInfos.forEach { entry ->
                add().height(10f).row()
                // Each group gets a 10-pixel spacer and a yellow header written in libGDX color
                // markup. Entry numbering restarts at 1 in every group, because indexes come from
                // each group's own list.
                add(Label("[YELLOW]** ${bundle(entry.key)} **[]", Global.assets.uiSkin)).expandX()
                    .left().row()

                entry.value.forEachIndexed { index, abilityStatChangeInfo ->
                    sub(index, abilityStatChangeInfo)
                }
            }
        } else {
                info.statChangeInfos.forEachIndexed { index, abilityStatChangeInfo ->
                    sub(index, abilityStatChangeInfo)
                }
            }

            // A final empty, expanding cell takes up the table's leftover space instead of the
            // content cells.
            add().expand()

    }

    /**
     * @param [info] is the base value, [nextInfo] optional extra normal upgrade
     */
    @Suppress("DuplicatedCode")
    private fun setPerkInfo(
        info: StatChangeInfo,
        skillInfo: SkillInfo,
        skillLevel: Int,

        accuracyDiff: String,
        nextInfo: StatChangeInfo?,
        durationDiff: String,
        isUpgradable: Boolean,
        showUpgradeInfo: Boolean,
        simpleInfo: Boolean,
        model: UnitModel?,
        index: Int,
        smallWidth: Boolean,
    ) {
        // Only the perk-applying types are handled, and any other type adds nothing. Among them,
        // an arg other than "demolish" gives one perk row. A missing arg with conditional args
        // gives one perk row per condition. Every other case adds nothing.
        if (info.statChangeType.equalsAmong(
                EStatChangeType.Damaging,
                EStatChangeType.Buff,
                EStatChangeType.Debuff,
                EStatChangeType.Restrict,
                EStatChangeType.Move,
                EStatChangeType.Terrain
            )
        ) {
            if (info.arg != null) {
                if (info.arg != "demolish") {
                    val perkInfo: CustomPerk.PerkInfo?
                    perkInfo = if (skillInfo.perkName != null) skillInfo.perkName.let {
                        Global.assets.perkInfoMap.getOrNull(
                            it
                        )
                    }
                    else (if (info.arg=="#Custom") skillInfo.perkName else info.arg).let { Global.assets.perkInfoMap.getOrNull(it) }
                    val perkName = if (skillInfo.perkName != null) skillInfo.perkName
                    else (if (info.arg=="#Custom") skillInfo.perkName else info.arg)
                    // The owner's own perk shows no accuracy
                    val accuracy = when {
                        skillInfo.perkName != null -> ""
                        info.accuracy > 0 -> "  ${
                            I18NManager.getBundle("")
                        }: ${info.accuracy}${accuracyDiff}"
                        else -> ""
                    }
                    // For the skill's own perk, the perk level follows the skill: amount is
                    // skillLevel and the next level is skillLevel + 1. Otherwise amount is the
                    // entry's amount, raised to 1 when it is zero or less. nextAmount comes from
                    // the next-level entry in the same way and is 1 when there is no such entry.
                    val amount: Int = if (skillInfo.perkName != null) skillLevel
                    else (if (info.amount > 0) info.amount else 1)

                    val nextAmount: Int =
                        if (skillInfo.perkName != null) skillLevel + 1 else (if ((nextInfo?.amount
                                ?: 0) > 0
                        ) nextInfo?.amount ?: 1 else 1)

                    val table = Label("", Global.assets.uiSkin)
                    var duration = when {
                        info.duration > 0 -> "  ${
                            I18NManager.getBundle("duration")
                        }: ${info.duration}${durationDiff}"

                        else -> ""
                    }
                    // Accuracy and duration share one line, placed under the header whenever
                    // either is present. The duration variable is reused to hold that combined
                    // text.
                    val complete = accuracy + duration
                    if (complete != "") {
                        duration = "\n" + complete
                    }
                    val statusEffectType = perkInfo?.statusEffectType
                    val typeInfo = if (statusEffectType != null && statusEffectType != Perk.EStatusEffectType.None) {
                        "[WHITE]" + I18NManager.getBundle("type") + ": " + statusEffectType.getName() + "[]"
                    } else ""

                    // The upgrade flag passed to the description holds only when upgrades are
                    // shown and the perk level actually rises. Amount 2 with nextAmount 3 passes
                    // true, while a missing next entry makes nextAmount 1 and the flag false.
                    val desc = if (perkInfo!=null) {
                        "\n# [GREEN]${I18NManager.getPerkName(perkName?:"")}[] \n" +
                            perkInfo.getPerkInfoDescription(
                                amount,
                                isUpgradable && showUpgradeInfo && amount < nextAmount,
                                simpleInfo,
                                model
                            )
                    } else "\n# [GREEN]${I18NManager.getPerkName(perkName?:"")}[] \n  "+"${I18NManager.getPerkDesc(perkName?:"")}"
                    // The header key differs between the skill's own perk and a perk applied to
                    // the target. Both keys take the localized perk name.
                    table.setText(
                        "# ${index + 1} : ${
                            I18NManager.getBundle(
                                if (skillInfo.perkName != null) "add_perk_skill_owner" else "add_perk_target",
                                I18NManager.getPerkName(perkName ?: "")
                            )
                        }" +
                            " $duration\n$desc"
                    )

                    table.setWrap(true)

                    add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()
                    // The detail widgets are skipped in simple mode. They are a summon info button
                    // when the perk names a showable unit, one button per perk stat that opens the
                    // stat window, and one 170-pixel button per perk skill with known ability info
                    // that opens the skill window.
                    if (!simpleInfo) {
                        PerkGenerator.getPerkUnitName(perkName)?.let {
                            if (Windows.classInfoWindow.isShowable(
                                    it
                                )
                            ) {
                                add(
                                    createSummonInfoButton(
                                        it
                                    )
                                ).row()
                            }
                        }

                        perkInfo?.perkStats?.forEach {
                            val statInfo = StatInfoButton(it)
                            statInfo.addListener(
                                object : KtxInputListener() {
                                    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                                        Windows.statInfoWindow.statType = it
                                        Windows.statInfoWindow.open()
                                        return true
                                    }
                                }
                            )
                            add(statInfo).row()
                        }

                        perkInfo?.perkSkillNames?.forEach {
                            val skinfo = Global.assets.getAbilityInfo(it)

                            if (skinfo != null) {
                                val skillChangeInfoTableSmall = SkillInfoButton2(skinfo)
                                add(skillChangeInfoTableSmall)
                                    .width(170f)
                                    .row()
                                skillChangeInfoTableSmall.addListener(
                                    object : KtxInputListener() {
                                        override fun touchDown(
                                            event: InputEvent,
                                            x: Float,
                                            y: Float,
                                            pointer: Int,
                                            button: Int
                                        ): Boolean {

                                            Windows.skillInfoWindow.setAndOpen(null, skinfo)
                                            return true
                                        }
                                    }
                                )
                            }
                        }

                    }
                }
            } else if (info.conditionalArgs != null)
            {
                // In the conditional form, a first label carries the numbered prefix with accuracy
                // and duration. Each condition then gets its own wrapped label below it.
                var table = Label("", Global.assets.uiSkin)
                val uncon = run {
                    var s =
                        if (info.accuracy > 0) "  ${I18NManager.getBundle("")}: ${info.accuracy}${accuracyDiff}" else ""
                    if (info.duration > 0) {
                        s += "  ${I18NManager.getBundle("duration")}: ${info.duration}$durationDiff"
                    }
                    s
                }
                var s = ""
                //Add uncon stuff at start of the first line
                s += "# ${index + 1} : ${uncon}" + "\n"
                table.setText(s)
                table.setWrap(true)
                add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()

                info.conditionalArgs?.forEach {
                    // Each key is a condition bundle key and each value a perk key. Amount is
                    // raised to 1 as in the arg case, and the upgrade flag again needs nextAmount
                    // to be above amount.
                    val con = bundle(it.key)
                    val perkInfo = Global.assets.perkInfoMap.getOrNull(it.value)
                    val amount: Int = when {
                        info.amount > 0 -> info.amount
                        else -> 1
                    }
                    val nextAmount: Int = if ((nextInfo?.amount ?: 0) > 0) nextInfo?.amount ?: 1 else 1
                    table = Label("", Global.assets.uiSkin)
                    val statusEffectType = perkInfo?.statusEffectType
                    val typeInfo = if (statusEffectType != null && statusEffectType != Perk.EStatusEffectType.None) ("[WHITE]"+
                        I18NManager.getBundle("type")
                            + ": " + statusEffectType
                            .getName()+"[]") else ""
                    // Without PerkInfo, the plain perk description is used with a trailing
                    // newline, so both kinds of text end the same way before the row.
                    var desc = if (perkInfo != null) {
                        perkInfo.getPerkInfoDescription(
                            amount,
                            isUpgradable && showUpgradeInfo && amount < nextAmount,
                            simpleInfo,
                            model
                        ) ?: ""
                    } else I18NManager.getPerkDesc(it.value?:"")+"\n"

                    // The green perk name heads the description, whether the text came from
                    // PerkInfo or from the plain perk description.
                    desc = "[GREEN]${I18NManager.getPerkName(it.value ?: "")}[]\n$desc"

                    s +=
                        " * ${con} : ${
                            I18NManager.getBundle(
                                "add_perk_target",
                                I18NManager.getPerkName(it.value ?: "")
                            )
                        }" + "$desc"
                    table.setText(
                        " * ${con} : $desc"
                    )
                    table.setWrap(true)
                    add(table).colspan(10).width(if (smallWidth) 180f else 255f).row()
                }
            }
        }
    }
    /**
     * Builds an info button for a unit or obstacle name. When pressed, it opens the obstacle info
     * window if the name is a key of obsMap, and the class info window otherwise.
     */
    fun createSummonInfoButton(summonName: String): TextButton {
        val infoPanelButton = TextButton(
            bundle("info"),
            Global.assets.uiSkin
        )
        // With the label untouchable, presses land on the button itself rather than on its label.
        infoPanelButton.label.touchable = Touchable.disabled
        infoPanelButton.addListener(
            object : KtxInputListener() {
                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    // Obstacle names are checked first, so a name that is both an obstacle and a
                    // class opens the obstacle window.
                    if (Global.assets.obsMap.containsKey(summonName)) {
                        Windows.obsInfoWindow.obs = Global.assets.getObsArcheType(summonName)
                        Windows.obsInfoWindow.open()
                    } else {
                        summonName?.let {
                            Windows.classInfoWindow.nameToInfo = summonName
                            Windows.classInfoWindow.open()
                        }
                    }
                    return true
                }
            }
        )
        return infoPanelButton
    }

}
