/*
 * A reusable tooltip window that shows one piece of content at a time (a skill, skill info, perk,
 * stat, stat type, item or free text) inside a scrollable TooltipTable. Every open overload first
 * calls clearVars, then assigns content, and the property setters fill tooltipTable as soon as
 * they get a non-null value. setWindow then rebuilds the layout from smallWindow and the chosen
 * content before the base open is called. The info button picks its action from buttonAction, then
 * skill, then stat.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.TooltipTable
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat

class TooltipWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Small, BaseWindow.EWindowPosition.Center) {
    //next is needed for complete reset, when new open command called again, cause only changed vars, and new will make update
    var skill: Ability? = null
        set(value) {
            // The owner is read at assignment time, so it has to be set before skill, as
            // open(skill, owner) does; with an owner the table also gets damage info for that
            // unit, without one only the skill text.
            field = value
            if (value != null) if (owner != null)
                tooltipTable.setSkillTextAndDmgInfo(value, owner!!, width = 270f) else tooltipTable.setSkillText(value, null, width = 270f)
        }
    var skillInfo: SkillInfo? = null
        set(value) {
            field = value
            if (value != null) tooltipTable.setAbilityInfoText(value)
        }
    var perkName: String? = null
        set(value) {
            field = value
            if (value != null)
                tooltipTable.setText(I18NManager.getPerkName(value), type = null, str = I18NManager.getPerkDesc(value), width = 270f)
        }
    var perkInfo: CustomPerk.PerkInfo? = null
        set(value) {
            field = value
            if (value != null)
                // A null perkName in the info becomes an empty key for the title lookup, while the
                // description comes from the info itself.
                tooltipTable.setText(I18NManager.getPerkName(value.perkName ?: ""), type = null, str = value.getPerkInfoDescription(), width = 270f)
        }
    var stat: Stat? = null
        set(value) {
            field = value
            if (value != null) tooltipTable.setText(value.getNameToShow(), type = null, str = value.getInfo(), width = 270f)
        }
    var statType: EStat? = null
        set(value) {
            field = value
            if (value != null) tooltipTable.setText(value.getName(), type = null, str = value.getInfo(), width = 270f)
        }
    var item: ItemModel? = null
        set(value) {
            field = value
            if (value != null) {
                tooltipTable.setItemInfo(value, null, width = 270f)
            }
        }
    /**
     * Read only by the skill setter and by the info button when it opens the skill info window.
     */
    var owner: UnitModel? = null
    var smallWindow = false

    var typeLabel = Label("", Global.assets.uiSkin)
    var infoName = bundle("info")
    var buttonAction: (() -> Unit)? = null
    /**
     * Drawn with no outline and a fully transparent background (alpha 0).
     */
    var tooltipTable = TooltipTable().apply {
        drawOutline = false
        bckColor = Color(1f, 1f, 1f, 0f)
    }
    /**
     * Long tooltip text scrolls inside this pane, whose size is fixed by setWindow.
     */
    var statInfoPane: MyControllerScrollPane = createScrollPane(tooltipTable, "no-background")
    var infoButton = TextButton(bundle("info"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled

        // A supplied buttonAction wins over the default behavior: it hides this window and then
        // runs the action. With no action, a skill opens the skill info window and a stat opens
        // the stat info window.
        onTouchDown {
            val ability = skill
            if (buttonAction != null) {
                hideTable()
                buttonAction?.invoke()
            } else if (ability != null) {
                Windows.skillInfoWindow.setAndOpen(ability, owner = owner)
                Windows.skillInfoWindow.open()
            } else if (stat != null) {
                // Only the stat's type is passed on, not the Stat instance.
                Windows.statInfoWindow.statType = stat?.statType
                Windows.statInfoWindow.open()
            }
            true
        }
    }
    val tintedTable = TintedTable()

    init {
        setHotKeyInfoTableY(20f)
    }

    fun setWindow() {
        table.clearChildren()
        tintedTable.clearChildren()
        table.add().height(20f).row()
        table.add(tintedTable).pad(5f).grow().row()
        // The pane is 290 wide and 120 high in small mode, 240 high otherwise.
        if (smallWindow) tintedTable.add(statInfoPane).size(290f, 120f).pad(5f)
        else tintedTable.add(statInfoPane).size(290f, 240f).pad(5f)

        // Skill info, perks, stat types, items and plain text get a button only when a
        // buttonAction is given.
        if (skill != null || stat != null || buttonAction != null)
            table.add(infoButton).grow()
    }

    /**
     * Both lambdas are invoked once here, so the text does not change while the window stays open.
     */
    fun open(titleFt: () -> String, textFt: () -> String, smallWindow:Boolean=false, buttonName: String = infoName, buttonAction: (() -> Unit)? = null) {
        clearVars()
        this.smallWindow = smallWindow
        this.buttonAction = buttonAction
        infoButton?.setText(buttonName)
        setWindow()
        tooltipTable.setText(name = titleFt.invoke(), type = null, str = textFt.invoke(), width = 270f)
        open()
    }
    fun open(title: String? = null, type: String? = null, text: String, smallWindow:Boolean=false, buttonName: String = infoName, buttonAction: (() -> Unit)? = null) {
        clearVars()
        this.smallWindow = smallWindow
        this.buttonAction = buttonAction
        infoButton?.setText(buttonName)
        setWindow()
        tooltipTable.setText(name = title, type = type, str = text, width = 270f)
        open()
    }
    fun open(skill: Ability?, owner: UnitModel? = null, buttonName: String = infoName, buttonAction: (() -> Unit)? = null) {
        clearVars()
        // With a null skill the window is only cleared and is not opened; the stat and item
        // overloads behave the same way.
        if (skill != null) {
            this.owner = owner
            this.skill = skill
            infoButton?.setText(buttonName)
            this.buttonAction = buttonAction
            setWindow()
            open()
        }
    }
    fun open(stat: Stat?, buttonName: String = infoName, buttonAction: (() -> Unit)? = null) {
        clearVars()
        if (stat != null) {
            this.stat = stat
            infoButton?.setText(buttonName)
            this.buttonAction = buttonAction
            setWindow()
            open()
        }
    }
    fun open(item: ItemModel?, buttonName: String = infoName, buttonAction: (() -> Unit)? = null) {
        clearVars()
        if (item != null) {
            this.item = item
            infoButton?.setText(buttonName)
            this.buttonAction = buttonAction
            setWindow()
            open()
        }
    }
    /**
     * Each non-null argument fills the table through its setter, in the order skillInfo, statType,
     * perkInfo, perkName.
     */
    fun open(skillInfo: SkillInfo? = null, statType: EStat? = null, perkInfo: CustomPerk.PerkInfo? = null, perkName: String? = null, buttonName: String = infoName, buttonAction: (() -> Unit)? = null) {
        clearVars()
        this.skillInfo = skillInfo
        this.statType = statType
        this.perkInfo = perkInfo
        // When perkInfo is given, perkName is ignored.
        if (perkInfo == null) this.perkName = perkName
        infoButton?.setText(buttonName)
        this.buttonAction = buttonAction
        setWindow()
        open()
    }
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(statInfoPane)
        // The button takes focus only while it is visible, and the scroll pane is always focused
        // first.
        if (infoButton?.isVisible == true) addFocusableActor(infoButton)
        setFirstFocuseActor(statInfoPane)
    }
    /**
     * Nulling the content properties runs their setters, which do nothing on null, so the table
     * text is released separately at the end.
     */
    fun clearVars() {
        skill = null
        this.skillInfo = null
        this.perkName = null
        stat = null
        statType = null
        item = null
        owner = null
        smallWindow = false
        buttonAction = null
        tooltipTable.releaseText()
    }
}
