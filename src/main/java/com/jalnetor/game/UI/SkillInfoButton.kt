/*
 * Shows one entry (an ability, a bare skill description, a book in a slot, a stat increase or a
 * perk) as a scene2d button with a centred icon, a small slot badge and a short label, and can
 * apply that entry to a unit. Each content setter loads the icon and badge, sets the price where
 * it has one and refreshes shortName, so the fields read by draw follow whichever content was
 * assigned last. Tooltips, the info windows and the learn logic each pick the content through a
 * priority chain of null checks over the same properties. Flags such as drawStat, sellButton,
 * dimmed and showMinLevel only change what draw paints, while checkAvailable must be called from
 * outside to refresh the availability flags that draw reads.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getSimpleName
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.stats.EStat
import kotlin.math.max

/**
 * Uses the skin's "outline" button style, whose down drawable also serves as the background while
 * the button is selected.
 */
class SkillInfoButton : Button(Global.assets.uiSkin, "outline") {
    var skillInfo: SkillInfo? = null
        set(value) {
            typeIcon = null
            if (value != null) {
                icon = Global.assets.getIcon(value.iconName ?: "default")
                when (value.slotType) {
                    EAbilitySlotType.Main -> {
                        typeIcon = Global.assets.getStatIcon("icon_main")
                    }
                    EAbilitySlotType.Support -> {
                        typeIcon = Global.assets.getStatIcon("icon_support")
                    }
                    EAbilitySlotType.Reaction -> {
                        typeIcon = Global.assets.getStatIcon("icon_counter")
                    }
                    EAbilitySlotType.Passive -> {
                        typeIcon = Global.assets.getStatIcon("icon_passive")
                    }
                    EAbilitySlotType.ClassSkill -> {
                        typeIcon = Global.assets.getStatIcon("icon_passive")
                    }
                }
                if (value.delayed) {
                    typeIcon = Global.assets.getStatIcon("icon_delayed")
                }
            }
            // Stored before updateShortName runs because that method reads this property. The
            // price then falls back to 50 when the info or its base price is null, so clearing the
            // skill sets price to 50, not 0.
            field = value
            updateShortName()
            price = value?.basePrice ?: 50
        }
    var ability: Ability? = null
        set(value) {
            typeIcon = null
            skillInfo = if (value != null) {
                value.info
            } else {
                null
            }
            setSlotTypeIcon(skillInfo)
            field = value
            updateShortName()
        }
    var perkName: String? = null
        set(value) {
            // Icon and shortName are refreshed only when the name changes, so assigning the same
            // name again has no visible effect. The icon comes from the created perk, then from
            // perkInfo's default icon, then "trait", which means a perkInfo assigned beforehand
            // changes the fallback.
            var fresh = false
            if (field != value) {
                icon =
                    Global.assets.getPerkIcon(PerkGenerator.createPerk(value)?.iconName
                        ?: (perkInfo?.defaultIconName ?: "trait"))
                fresh = true
            }
            field = value
            if (fresh) {
                updateShortName()
            }
        }
    var perkInfo: CustomPerk.PerkInfo? = null
        set(value) {
            typeIcon = null
            if (value != null) {
                // falls back to the new perk's default icon
                icon = Global.assets.getPerkIcon(value.iconName ?: (value.defaultIconName ?: "trait"))
            }
            field = value
            updateShortName()
        }
    var bookSlot: Slot? = null
        set(value) {
            field = value
            val info = (value?.itemModel as? BookModel)?.ability?.info
            if (value != null) {
                icon = Global.assets.getIcon(info?.iconName ?: "default")
            }
            setSlotTypeIcon(info)
            price = value?.price ?: 0
            soulPrice = value?.soulPrice ?: 0
        }
    var statType: EStat? = null
        set(value) {
            field = value
            if (value != null) {
                icon = value.getIcon()
            }
            setSlotTypeIcon(null)
            updateShortName()
        }
    /**
     * Small badge drawn in the top-left corner, only while drawStat is on and the button is not
     * dimmed.
     */
    var typeIcon: TextureRegion? = null
    var shortName: String = ""
    var icon: TextureRegion? = null
    /**
     * checkAvailable writes this flag and weaponTypeAvailable. If either is false, draw tints the
     * icon and the badge with the cooling colour.
     */
    var available = true
    var weaponTypeAvailable = true
    var goldIcon: TextureAtlas.AtlasRegion = Global.assets.smallGoldIcon
    var soulIcon: TextureAtlas.AtlasRegion = Global.assets.smallSoulIcon
    /**
     * Gold and soul prices are drawn only in the sellButton layout.
     */
    var price: Int = 0
    var soulPrice: Int = 0
    private var selected = false
    /**
     * Size of a stat increase used by the learn logic; null counts as 1.
     */
    var amount: Int? = null
    /**
     * With setMax, a stat entry raises the stat up to amount instead of adding to it, and it is
     * learnable only while the stat is below amount.
     */
    var setMax = false

    /**
     * Hides charges, mana cost, badge and school level, and greys the icon and the text.
     */
    var dimmed = false

    var showMinLevel = false
        set(value) {
            field = value
            if (value) {
                levelNeedString = bundle("lvl") + " " + max(1, abConstraint?.minLevel ?: 1)
            }
        }
    var drawShortName = true
    var drawSchoolLevel = false
    var drawStat = true
    var drawUsed = false
    var equipped = false

    var level = 1
        set(value) {
            field = value
            updateShortName()
        }

    var dimmedColor = Color(0.2f, 0.2f, 0.2f, 1f)
    var sellButton = false

    var levelNeedString = ""
    var abConstraint: UnitModel.UnitTemplate.AbilityConstraint? = null

    /**
     * While selected, the pressed drawable is returned whatever the pointer is doing.
     */
    override fun getBackgroundDrawable(): Drawable {
        return if (selected) {
            style.down
        } else {
            super.getBackgroundDrawable()
        }
    }

    fun getSelected(): Boolean {
        return selected
    }

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    /**
     * Takes the name from the first non-null source in the order ability, skillInfo, statType,
     * perkInfo, perkName, then simplifies it. The level is appended only when it is above 1: a
     * simplified name N gives "N 3" at level 3 and just "N" at level 1. With no source, shortName
     * becomes empty.
     */
    fun updateShortName() {
        val name: String? = when {
            ability != null -> {
                I18NManager.getAbName(ability!!.name)
            }
            skillInfo != null -> {
                I18NManager.getAbName(skillInfo!!.name)
            }
            statType != null -> {
                statType!!.getName()
            }
            perkInfo != null -> {
                I18NManager.getPerkName(perkInfo?.perkName ?: "")
            }
            perkName != null -> {
                I18NManager.getPerkName(perkName ?: "")
            }
            else -> {
                null
            }
        }
        val simpleName = name?.let { it.getSimpleName() }
        if (simpleName != null) {
            shortName = simpleName
            if (level > 1) {
                shortName = "$simpleName $level"
            }
        } else {
            shortName = ""
        }
    }

    /**
     * Only abilities can be unavailable. During battle or battle preparation the ability decides
     * from the owner, and in any other state it counts as available. The weapon-type check runs in
     * every state. A null owner is passed straight on to the ability.
     */
    fun checkAvailable(owner: UnitModel?) {
        if (ability != null) {
            if (Global.mc.metaState.equalsAmong(
                        Environment.EMetaState.Battle,
                        Environment.EMetaState.PrePareBattle
                )
            ) {
                available = ability?.isAvailable(owner) ?: false
            } else {
                available = true
            }
            weaponTypeAvailable = ability?.checkWeaponType(owner) ?: false
        } else {
            available = true
            weaponTypeAvailable = true
        }
    }

    /**
     * Same mapping as the skillInfo setter: ClassSkill shares the passive badge, and the delayed
     * flag overrides the slot badge. Null clears the badge.
     */
    fun setSlotTypeIcon(skillInfo: SkillInfo?) {
        if (skillInfo != null) {
            when (skillInfo.slotType) {
                EAbilitySlotType.Main -> {
                    typeIcon = Global.assets.getStatIcon("icon_main")
                }
                EAbilitySlotType.Support -> {
                    typeIcon = Global.assets.getStatIcon("icon_support")
                }
                EAbilitySlotType.Reaction -> {
                    typeIcon = Global.assets.getStatIcon("icon_counter")
                }
                EAbilitySlotType.Passive -> {
                    typeIcon = Global.assets.getStatIcon("icon_passive")
                }
                EAbilitySlotType.ClassSkill -> {
                    typeIcon = Global.assets.getStatIcon("icon_passive")
                }
            }
            if (skillInfo.delayed) {
                typeIcon = Global.assets.getStatIcon("icon_delayed")
            }
        } else {
            typeIcon = null
        }
    }

    /**
     * A touch on a visible button plays the click sound, opens the info window for the content and
     * returns true to claim the touch. A hidden button returns false and lets the event pass on.
     * An ability set through its setter also fills skillInfo, so the skill window receives the
     * info, not the ability. Hovering shows setTooltip with addedStr appended, and leaving
     * releases the tooltip. Each call adds another listener.
     */
    fun addDefaultListener(addedStr: String? = null) {
        var soundPlayed = false
        addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (isVisible) {
                    SoundManager.playSound("button_click2.wav")
                    soundPlayed = false
                    val skillInfo = this@SkillInfoButton.skillInfo
                    val perkInfo = this@SkillInfoButton.perkInfo
                    val perkName = this@SkillInfoButton.perkName
                    if (skillInfo != null) {
                        Windows.skillInfoWindow.setAndOpen(skillInfo = skillInfo)
                    } else if (perkInfo != null) {
                        Windows.perkInfoWindow.level = level
                        Windows.perkInfoWindow.perkInfo = perkInfo
                        Windows.perkInfoWindow.open()
                    } else if (perkName != null) {
                        Windows.tooltipWindow.open(
                            I18NManager.getPerkName(perkName),
                            PerkGenerator.getStatusEffectType(perkName)?.getName() ?: "",
                            I18NManager.getPerkDesc(perkName),
                            true
                        )
                    }
                    return true
                }
                return false
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (addedStr != null) {
                    setTooltip(addedStr)
                } else {
                    setTooltip()
                }
            }
        })
    }

    /**
     * Hover-only version of addDefaultListener, with no touch handling and no sound.
     */
    fun addTooltip(addedStr: String? = null) {
        addListener(object : InputListener() {
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (addedStr != null) {
                    setTooltip(addedStr)
                } else {
                    setTooltip()
                }
            }
        })
    }


    /**
     * Chooses the tooltip in the order skillInfo, statType, perkInfo, perkName and appends
     * addedStr to the description. Ability buttons are covered through their skillInfo. Skill
     * tooltips use TooltipManager's defaults, while stat and perk tooltips pass 200f and
     * EPosition.Upper. When no content is set, no tooltip is set.
     */
    fun setTooltip(addedStr: String? = null) {
        val skillInfo = this.skillInfo
        val statType = this.statType
        val level = level
        if (skillInfo != null) {
            TooltipManager.setTooltip(
                this,
                I18NManager.getAbName(skillInfo.name),
                null,
                I18NManager.getAbDesc(skillInfo.name) + (addedStr?:"")
            )
        } else if (statType != null) {
            TooltipManager.setTooltip(
                this,
                I18NManager.getBundle("increase_stat_message", statType.getName()),
                null,
                statType.getInfo() + (addedStr?:""),
                200f,
                TooltipManager.EPosition.Upper
            )
        } else if (perkInfo != null) {
            TooltipManager.setTooltip(
                this,
                I18NManager.getPerkName(perkInfo?.perkName ?: ""),
                perkInfo?.perkType?.getName(),
                perkInfo?.getPerkInfoDescription(level, simpleInfo = true) + (addedStr?:""),
                200f,
                TooltipManager.EPosition.Upper
            )
        } else if (perkName != null) {
            TooltipManager.setTooltip(
                this,
                I18NManager.getPerkName(perkName ?: ""),
                null,
                I18NManager.getPerkDesc(perkName ?: "") + (addedStr?:""),
                200f,
                TooltipManager.EPosition.Upper
            )
        }
    }

    /**
     * Unlike the touch handler, this checks ability before skillInfo and so hands the whole
     * ability to the skill window. A stat gets a plain tooltip window built from its name and its
     * info text.
     */
    fun showInfo() {
        val ability = this.ability
        val skillInfo = this.skillInfo
        val statType = this.statType
        if (ability != null) {
            Windows.skillInfoWindow.setAndOpen(ability)
        } else if (skillInfo != null) {
            Windows.skillInfoWindow.setAndOpen(skillInfo = this.skillInfo)
        } else if (statType != null) {
            Windows.tooltipWindow.open(bundle("increase_stat_message", statType.getName()),
                null,
                statType.getInfo())
        } else if (perkInfo != null) {
            Windows.perkInfoWindow.level = level
            Windows.perkInfoWindow.perkInfo = perkInfo
            Windows.perkInfoWindow.open()
        } else {
            if (perkName != null) {
                Windows.tooltipWindow.open(I18NManager.getPerkName(perkName ?: ""),
                    null,
                    I18NManager.getPerkDesc(perkName ?: ""))
            }
        }
    }


    /**
     * Tells whether learn can succeed for this unit. Any skill and any perk name count, but
     * perkInfo alone does not. A party stat needs a party and must be one of the four that learn
     * handles. Any other stat must exist on the unit, and with setMax its value must be below
     * amount: amount 5 against a value of 5 gives false, against 4 gives true. A null unit is
     * never learnable.
     */
    fun checkLearnableOnSkillWindow(unit: UnitModel?): Boolean {
        val skillInfo = this.skillInfo
        if (unit != null) {
            if (skillInfo != null) {
                return true
            } else if (statType != null) {
                val amount = amount ?: 1
                if (statType!!.isPartyStat()) {
                    if (unit.party != null) {
                        when (statType) {
                            EStat.MaxHire,
                            EStat.MaxMana,
                            EStat.ManaCharge,
                            EStat.MaxRage,
                            -> {
                                return true
                            }
                            else -> {
                                return false
                            }
                        }
                    } else {
                        return false
                    }
                } else {
                    val stat = unit.getStat(statType!!)
                    if (stat != null) {
                        if (!setMax || ((amount) > stat.value())) {
                            return true
                        }
                    }
                }
            } else if (perkName != null) {
                return true
            }
        }
        return false
    }

    /**
     * Applies the entry to the unit and returns whether it did. With both skillInfo and
     * abConstraint, the constrained learnSkill overload is used; otherwise a skill is learned at
     * this button's level and setMax is passed on. After a change succeeds, the learnableAbilities
     * entry whose content matches the skill, stat or perk name is removed. The Elvis return inside
     * each removeValue call means a missing entry still returns true and removes nothing.
     */
    fun learn(unit: UnitModel): Boolean {
        val skillInfo = this.skillInfo
        val abConstraint = this.abConstraint
        if (skillInfo != null && abConstraint != null) {
            if (unit.learnSkill(
                    skillInfo,
                    abConstraint,
                    equipIfPossible = true
                )
            ) {
                return true
            }
        } else {
            if (skillInfo != null) {
                if (unit.learnSkill(
                        skillInfo,
                        level,
                        equipIfPossible = true,
                        setMax = setMax
                    )
                ) {
                    unit.learnableAbilities.removeValue(
                        unit.learnableAbilities.find { it.content == this.skillInfo?.name }
                            ?: return true,
                        true
                    )
                    return true
                }
            } else if (statType != null) {
                val amount = amount ?: 1
                if (statType!!.isPartyStat()) {
                    // A unit without a party cannot take a party stat.
                    val party = unit.party ?: return false
                    when (statType) {
                        EStat.MaxHire -> {
                            party.hirePoint += amount
                        }
                        EStat.MaxMana -> {
                            party.maxMana += amount
                        }
                        EStat.ManaCharge -> {
                            party.manaCharge += amount
                        }
                        EStat.MaxRage -> {
                            party.maxRage += 100
                        }
                        else -> {
                            return false
                        }
                    }
                    unit.learnableAbilities.removeValue(
                        unit.learnableAbilities.find { it.content == this.statType?.name }
                            ?: return true,
                        true
                    )
                    return true
                } else {
                    val stat = unit.getStat(statType!!)
                    if (stat != null) {
                        // Without setMax the base stat grows by exactly 1, whatever amount holds,
                        // and changed() is called after the base is modified.
                        if (!setMax) {
                            unit.getStat(statType!!)?.addBaseStat(1)
                            unit.getStat(statType!!)?.changed()
                            unit.learnableAbilities.removeValue(
                                unit.learnableAbilities.find { it.content == this.statType?.name }
                                    ?: return true,
                                true
                            )
                            return true
                        } else if (amount > stat.value()) {
                            stat.addBaseStat((amount - stat.value()).toInt())
                            stat.changed()
                            unit.learnableAbilities.removeValue(
                                unit.learnableAbilities.find { it.content == this.statType?.name }
                                    ?: return true,
                                true
                            )
                            return true
                        }
                    }
                }
            } else if (perkName != null) {
                // createPerk must return a perk for this name; a null result throws at the !!
                // here.
                unit.addPerk(PerkGenerator.createPerk(perkName!!)!!)
                unit.learnableAbilities.removeValue(
                    unit.learnableAbilities.find { it.content == perkName }
                        ?: return true,
                    true
                )
                return true
            }
        }
        return false
    }

    override fun act(delta: Float) {
        super.act(delta)
        setBounds(x, y, width, height)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        // Until the icon is drawn, the paint colour is the actor's own colour.
        batch.color = color
        val pixelFont = Global.assets.pixelFont
        val pixelOutlinedFont = Global.assets.pixelOutlinedFont
        val font = Global.assets.font
        val pixelLargeFont = Global.assets.pixelLargeFont
        val ability = ability
        val info = ability?.info ?: skillInfo
        val coolingTimeNeed = ability?.coolingTimeNeed ?: 0
        // Without an ability, the cooling time comes from info.coolingTime(1), and a missing info
        // gives 0.
        val coolingTime = ability?.coolingTime ?: info?.coolingTime(1) ?: 0
        val maxCharge = ability?.maxCharge ?: skillInfo?.maxCharge ?: 0
        // Mana cost is 0 when the ability is mana-free or there is no info; below it is drawn only
        // for abilities.
        val manaCost = if ((ability?.manaFree == true) || (info == null)) 0
        else info.manaCost
        // Without an ability, the charge shown is the info's maximum, so a button with only a
        // skill shows it full.
        val charge = ability?.currentCharge ?: info?.maxCharge ?: 0
        val infoFont = Global.assets.infoFont
        // The button background is drawn first so that the icon and text sit on top of it.
        super.draw(batch, parentAlpha)
        if (drawStat) {
            // Dimmed overrides the cooling tint because it is applied last.
            if (coolingTimeNeed > 0 || !weaponTypeAvailable || !(available)) {
                batch.color = SkillButton.coolingColor
            }
            if (dimmed) {
                batch.color = dimmedColor
            }
        }
        val icon = icon
        if (icon != null) {
            // The icon is centred at its native size: on a 40 px wide button a 32 px icon starts 4
            // px in from the left.
            batch.draw(icon, x + (width - icon.regionWidth) / 2,
                y + (height - icon.regionHeight) / 2,
                icon.regionWidth.toFloat(),
                icon.regionHeight.toFloat())
        }
        batch.color = Color.WHITE
        if (drawStat) {
            if (!dimmed && maxCharge > 0) {
                pixelFont.color = Color.GREEN
                // "X" marks no charges left. The right offset follows the number drawn: a
                // two-digit charge such as 12 is drawn 10 px from the right edge, a one-digit
                // charge 6 px.
                pixelFont.draw(
                    batch,
                    if (charge > 0) charge.toString() else "X",
                    x + width - if (charge <= 0) 8f else if (charge < 10) 6f else 10f,
                    y + height - 2
                )
                pixelFont.color = Color.WHITE
            }

            pixelFont.color = Color.SKY
            // The mana cost goes in the bottom-left corner.
            if (!dimmed && ability != null && !ability.manaFree && manaCost > 0) {
                pixelFont.draw(batch, manaCost.toString(), x + 3, y + 10)
            }
            pixelFont.color = Color.WHITE

        }

        // The usage count is drawn at the same bottom-left spot as the mana cost.
        if (drawUsed) {
            pixelOutlinedFont.draw(batch, "${ability?.used ?: 0}", x + 3, y + 10)
        }

        if (drawStat) {
            // Remaining cooldown is drawn large and red in the centre, but only while the weapon
            // type is usable. Otherwise a positive base cooling time is drawn small in the
            // bottom-right, and a blocked weapon type adds a large red X in the centre spot.
            if (coolingTimeNeed > 0 && weaponTypeAvailable) {
                pixelLargeFont.color = Color.RED
                pixelLargeFont.draw(
                    batch,
                    coolingTimeNeed.toString(),
                    x + width / 2 - 2,
                    y + height / 2 + 4
                )
                pixelLargeFont.color = Color.WHITE
            } else if (coolingTime > 0) {
                pixelFont.color = Color.RED
                pixelFont.draw(batch, coolingTime.toString(), x + width - 6, y + 10)
                pixelFont.color = Color.WHITE
            }
            if (!weaponTypeAvailable) {
                pixelLargeFont.color = Color.RED
                pixelLargeFont.draw(
                    batch,
                    "X",
                    x + width / 2 - 2,
                    y + height / 2 + 4
                )
                pixelLargeFont.color = Color.WHITE
            }
        }
        batch.color = Color.WHITE
        // The sell layout puts the name above the button and the prices below it. The normal
        // layout puts the name below and the minimum level above.
        if (sellButton) {
            if (drawShortName) {
                infoFont.draw(
                    batch,
                    shortName,
                    x - 4,
                    y + height + 10,
                    0,
                    shortName.length,
                    width + 4,
                    Align.center,
                    false,
                    "-"
                )
                // Gold shows when there is a gold price or when there is no soul price, so an
                // entry with both at 0 shows a gold 0. Price 30 with soulPrice 5 draws gold at x
                // and souls 21 px to the right. Price 0 with soulPrice 5 draws souls alone at x.
                if (price != 0 || soulPrice == 0) {
                    if(dimmed) {
                        font.color = Color.GRAY
                    } else {
                        font.color = Color.YELLOW
                    }
                    batch.draw(goldIcon, x, y - 10)
                    font.draw(batch, price.toString(), x + 10, y - 2)
                }
                if (soulPrice != 0) {
                    if(dimmed) {
                        font.color = Color.GRAY
                    } else {
                        font.color = Color.PINK
                    }
                    if (price == 0) {
                        batch.draw(soulIcon, x, y - 10)
                        font.draw(batch, soulPrice.toString(), x + 10, y - 2)
                    } else {
                        batch.draw(soulIcon, x + 21, y - 10)
                        font.draw(batch, soulPrice.toString(), x + 31, y - 2)
                    }
                }
                font.color = Color.WHITE
            }
        } else {
            if (drawShortName) {
                if(dimmed) {
                    font.color = dimmedColor
                }
                font.draw(
                    batch,
                    shortName,
                    x - 4,
                    y - 2,
                    0,
                    shortName.length,
                    width + 8,
                    Align.center,
                    false,
                    "-"
                )
                font.color = Color.WHITE
            }

            if (showMinLevel) {
                if(dimmed) {
                    font.color = dimmedColor
                }
                font.draw(
                    batch,
                    levelNeedString,
                    x,
                    y + height + 9
                )
                font.color = Color.WHITE
            }
        }
        batch.color = Color.WHITE
        if (drawStat) {
            // The badge tint follows availability only, not the cooldown.
            batch.color = if (available && weaponTypeAvailable) Color.WHITE else SkillButton.coolingColor

            if (!dimmed) {
                typeIcon?.let {
                    batch.draw(it, x + 1, y + height - it.regionHeight - 1)
                }
            }
            batch.color = Color.WHITE
        }

        // The equipped label sits above the button, where the sell layout also draws the name.
        if (equipped) {
            pixelFont.color = Color.YELLOW
            pixelFont.draw(batch, bundle("equipped"), x + 4, y + height + 10)
            pixelFont.color = Color.WHITE
        }

        // School level is drawn near the top edge only when it is above 1 and the button is not
        // dimmed.
        if (!dimmed && drawSchoolLevel && (info?.schoolLevel ?: 0) > 1) {
            pixelFont.color = Color.YELLOW
            pixelFont.draw(batch, (info?.schoolLevel ?: 0).toString(), x + 11, y + height - 2)
            pixelFont.color = Color.WHITE
        }
    }
}
