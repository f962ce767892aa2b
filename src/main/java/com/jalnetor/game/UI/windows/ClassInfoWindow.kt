/*
 * Shows the ClassInfoTable for a given name inside a scroll pane that also serves as the window's
 * primary scroll pane. Setting nameToInfo fills the table and scrolls back to the top left.
 * isShowable and getUnitName resolve names against the same asset maps. A plain name may be a
 * character, a race or a class. A name containing '/' is looked up by the part before it, as a
 * race.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.ClassInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager

class ClassInfoWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Center) {
    /**
     * Setting null keeps the previous contents and scroll position.
     */
    var nameToInfo: String? = null
        set(value) {
            field = value

            if (value != null) {
                classInfoTable.setInfo(value)

                skillInfoPane.scrollPercentX = 0f
                skillInfoPane.scrollPercentY = 0f
                // Applies the reset scroll at once instead of easing toward it.
                skillInfoPane.updateVisualScroll()
            }
        }


    var classInfoTable = ClassInfoTable()
    var skillInfoPane = createScrollPane(classInfoTable, "no-background")

    init {
        setHotKeyInfoTableY(20f)

        primaryScrollPane = skillInfoPane

        nameLabel.setText(I18NManager.getBundle("class_info"))
        addNameTableCenter()

        table.defaults().space(10F)

        val infoTable = TintedTable()
        table.add(infoTable).pad(5f).grow()

        infoTable.add(skillInfoPane).grow()
    }

    /**
     * Example: "x/y" is showable when "x" is a known race, whatever "y" is.
     */
    fun isShowable(name: String?): Boolean {
        if (name == null) return false

        if (!name.contains('/')) {
            val nameTrim = name.trim()
            Global.assets.charInfoMap.get(nameTrim)?.let { return true }
            if (Global.assets.obsMap.containsKey(name)) return true

            Global.assets.unitRaceMap.get(nameTrim)?.let { return true }
            Global.assets.unitClassMap.get(nameTrim)?.let { return true }
        } else {
            // The race is the part before the '/'
            val nameSplit = name.trim().split('/')
            Global.assets.unitRaceMap.get(nameSplit[0])?.let { return true }
        }

        return false
    }

    /**
     * Returns an empty string for null or unmatched names; a character name returns at once,
     * without a trailing space.
     */
    fun getUnitName(name: String?): String {
        var result = ""

        if (name == null) return result

        if (!name.contains('/')) {
            val nameTrim = name.trim()
            Global.assets.charInfoMap.get(nameTrim)?.let {
                return I18NManager.getObjName(it.name)
            }

            // A race name wins over a class name
            Global.assets.unitRaceMap.get(nameTrim)?.let { result = I18NManager.getObjName(it.name) + " " }
                ?: Global.assets.unitClassMap.get(nameTrim)?.let { result += I18NManager.getObjName(it.name) }

            // Example: a race match gives the race name plus a trailing space, while a class-only
            // match gives the bare class name, since += appends to the empty result.
            return result
        } else {
            val nameSplit = name.trim().split('/')
            // Example: for "x/y" only race "x" is looked up, and the result keeps the trailing
            // space.
            Global.assets.unitRaceMap.get(nameSplit[0])?.let { return I18NManager.getObjName(it.name) + " " }
        }

        return result
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        addFocusableActor(skillInfoPane)

        // The scroll pane takes the initial focus.
        firstFocuseActor = skillInfoPane
    }
}
