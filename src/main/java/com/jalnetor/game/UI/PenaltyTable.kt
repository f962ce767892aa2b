/*
 * Provides a small row of a stat icon followed by an optional text label, rebuilt by one of
 * several setStat overloads. Each overload clears the row, re-adds the same image and label
 * widgets as needed, and calls pack so the table takes its preferred size. Overloads taking an
 * EStat use that stat's icon and record statType; those taking a string look up an icon by name.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.stats.EStat

open class PenaltyTable : Table {
    var statType = EStat.Mana
    var description: String? = null
    var penaltyName: String? = null
    var digitLabel: Label = Label("", Label.LabelStyle(Global.assets.infoFont, Color.WHITE))

    var image: Image = Image()
    var image2: Image = Image()

    constructor() : super()
    constructor(_statType: EStat, num: Int) {
        setStat(_statType, num)
    }

    constructor(icon: String, txt: String) {
        setStat(icon, txt)
    }

    constructor(_statType: EStat, numMin: Int = -1, numMax: Int = -1) {
        setStat(_statType, numMin, numMax)
    }


    constructor(icon: String, penalty: Int?) {
        setStat(icon, penalty)
    }

    fun setStat(_statType: EStat, num: Int = -1, numMax: Int = -1) {
        statType = _statType

        // If the stat has no icon, the image keeps whatever drawable it had before, but it is
        // still added to the row.
        clearChildren()
        add(image).size(12f).left().padLeft(1f)
        val r = _statType.getIcon()
        if (r != null)
            image!!.drawable = TextureRegionDrawable(r)


        // A negative num shows the icon alone. For example, num 2 with numMax 5 shows "2-5" in a
        // 23-wide cell, and numMax of 0 or less shows just "2" in a 13-wide cell.
        if (num >= 0) {
            if (numMax > 0) {
                digitLabel.setText("$num-$numMax")
                add(digitLabel).left().size(23f, 12f).padLeft(1f)
            } else {
                digitLabel.setText(num.toString())
                add(digitLabel).left().size(13f, 12f).padLeft(1f)
            }
        }

        pack()
    }

    fun setStat(_statType: EStat, strTxt : String) {
        statType = _statType

        clearChildren()
        // Unlike the numeric overload, the label here is always added and has no fixed size, so
        // its width follows the text.
        add(image).size(12f).left().padLeft(1f)
        val r = _statType.getIcon()
        if (r != null)
            image!!.drawable = TextureRegionDrawable(r)


        digitLabel.setText(strTxt)
        add(digitLabel).left().padLeft(1f)

        pack()
    }

    fun setIcon(icon: String, hideDigitLabel: Boolean = true) {
        clearChildren()
        // The icon is looked up by name, and a missing name leaves the previous drawables in
        // place.
        if (Global.assets.getStatIcon(icon) != null) {
            image.setDrawable(TextureRegionDrawable(Global.assets.getStatIcon(icon)))
            image2.setDrawable(TextureRegionDrawable(Global.assets.getStatIcon(icon)))
        }

        add(image).size(12f).left().padLeft(1f)

        if (hideDigitLabel) {
            digitLabel.remove()
        }

        pack()
    }

    fun setStat(icon: String, num: Int?) {
        clearChildren()
        if (Global.assets.getStatIcon(icon) != null) {
            image!!.drawable = TextureRegionDrawable(Global.assets.getStatIcon(icon))
            image2!!.drawable = TextureRegionDrawable(Global.assets.getStatIcon(icon))

            // The image is added only when the named icon exists, so a missing icon gives a label
            // with no image beside it.
            add(image).size(12f).left().padLeft(1f)
        }

        digitLabel.remove()

        // Null and zero both hide the number, leaving only the icon; for example, 3 shows "3".
        if (num != null && num != 0) {
            digitLabel.setText(num.toString())
            add(digitLabel).left().size(13f, 12f).padLeft(1f)
        }

        pack()
    }

    fun setStat(icon: String, txt: String) {
        clearChildren()
        if (Global.assets.getStatIcon(icon) != null) {
            image!!.drawable = TextureRegionDrawable(Global.assets.getStatIcon(icon))
            image2!!.drawable = TextureRegionDrawable(Global.assets.getStatIcon(icon))

            add(image).size(12f).left().padLeft(1f)
        }

        digitLabel.remove()
        digitLabel.setText(txt)
        add(digitLabel).left().padLeft(1f)

        pack()
    }

    /**
     * This changes only the label text; it does not re-add the label or call pack, so the row
     * keeps its current layout and size.
     */
    fun setDigit(num: Int) {
        digitLabel.setText(num.toString())
    }

    fun setText(text: String) {
        digitLabel.setText(text)
    }
}
