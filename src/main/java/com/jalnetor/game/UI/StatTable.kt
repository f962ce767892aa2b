/*
 * Shows a stat icon, optionally followed by a count, with hover and touch handling on the icon.
 * listenedImage records which StatImage already carries the listener. Because of that, the
 * repeated addListener calls from init, the constructors, setStatOnly and setStat attach only one
 * listener per image instance. A touch opens the school skill window when the stat is a knowledge
 * stat, passing amount as the level, and the stat info window otherwise. StatImage draws the icon
 * and overlays a knowledge or mastery marker, plus a selection frame while hovered.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.stats.EStat

/**
 * addListener adds the listener to the current image only once.
 */
open class StatTable(): TintedTable() { //stat 이름은 안나옴.
    var statType : EStat = EStat.Mana
    var image = StatImage()
    var digitLabel = com.badlogic.gdx.scenes.scene2d.ui.Label("",
        Label.LabelStyle(Global.assets.infoFont, Color.WHITE))
    var amount = 0
    private var listenedImage: StatImage? = null

    /**
     * init has already added image and label; setStatOnly clears the row and re-adds only the
     * image.
     */
    constructor(statType: EStat): this(){
        setStatOnly(statType)
        addListener()
    }
    constructor(statType: EStat, num: Int): this(){
        setStat(statType, num)
        // With the table set to Touchable.disabled, scene2d hit-testing skips the table and its
        // children, so this variant is display-only.
        touchable = Touchable.disabled
        addListener()
    }
    fun setStatOnly(statType: EStat){
        this.statType = statType
        clearChildren()
        add(image).left().height(20f)
        image.setStat(statType)
        addListener()
    }
    fun setStat(statType: EStat, num: Int? = null){
        this.statType = statType
        image.setStat(statType, num)
        addListener()
        // Alignment is treated like a missing number: it shows only the icon and resets amount to
        // 0.
        if (num != null && statType != EStat.Alignment) { //alignment는 Digit 안보여줌.
            // If the label is already in the row, only its text changes, which avoids rebuilding
            // the cells.
            if (!digitLabel.hasParent()) {
                clearChildren()
                add(image).left().height(20f).padRight(2f)
                add(digitLabel).padRight(4f)
            }
            digitLabel.setText("$num")
            amount = num
        }
        else{ //stat icon만 보여줌
            clearChildren()
            add(image)
            digitLabel.remove()
            amount = 0
        }
    }
    /**
     * Changes only the text and amount. If a previous setStat removed the label, the new number is
     * stored but not shown.
     */
    fun setDigit(digit: Int){
        digitLabel.setText("$digit")
        amount = digit
    }
    init{
        digitLabel.touchable = Touchable.disabled
        add(image).left().height(20f).padRight(2f)
        add(digitLabel).padRight(4f)
        addListener()
    }
    fun addListener(){
        // The check compares by identity, so replacing image with a new StatImage lets the next
        // call attach a fresh listener to it.
        if (listenedImage === image) return
        listenedImage = image
        image?.addListener(object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor) //hover
                image?.enter = true
                // statType is read at hover time, so the tooltip follows later setStat calls
                // without re-adding the listener.
                TooltipManager.setTooltip(this@StatTable,
                    statType.getName(),
                    statType.getParent()?.getName(),
                    statType.getDesc(), 180f, TooltipManager.EPosition.Down)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                image?.enter = false
                TooltipManager.releaseTooltip()
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (Global.infoMode) return true
                if (statType.isKnowledge()) {
                    Windows.schoolSkillInfoWindow.schoolToShow = statType.toSchool()
                    // amount is the last number given to setStat or setDigit, or 0 when only the
                    // icon is shown.
                    Windows.schoolSkillInfoWindow.schoolLevel = amount
                    Windows.schoolSkillInfoWindow.open()
                }
                else {
                    Windows.statInfoWindow.statType = statType
                    Windows.statInfoWindow.open()
                }
                return true
            }
        })
    }

    class StatImage(region: TextureRegion? = Global.assets.getStatIcon("stat_empty")): Image(region){
        var subRegion : TextureRegionDrawable? = null //knowledge/mastery 표시 용
        var selectedRegion = TextureRegionDrawable(Global.assets.getStatIcon("stat_select"))
        var enter = false

        /**
         * A null type returns with the drawable and subRegion unchanged. smallIcon picks the small
         * icon and ignores num. If the icon lookup returns null, the drawable stays as it was.
         * Types that are neither knowledge nor mastery clear subRegion.
         */
        fun setStat(type: EStat?, num: Int? = null, smallIcon: Boolean = false){
            if (type == null) return
            (if (smallIcon) type?.getSmallIcon() else type?.getIcon(num))?.let{
                drawable = TextureRegionDrawable(it)
            }
            ( if (type?.isKnowledge() == true) "stat_knowledge_type"
            else if (type?.isMastery() == true) "stat_mastery_type"
            else null)?.let{ subRegion = TextureRegionDrawable(Global.assets.getStatIcon(it)) }?: let{subRegion = null
            }
        }

        override fun draw(batch: Batch, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            // Both overlays use the image's drawn bounds, scaled by scaleX and scaleY, so they
            // stay aligned with the icon when it is enlarged.
            subRegion?.draw(batch, x + imageX, y + imageY, imageWidth * scaleX, imageHeight * scaleY )
            if (enter) {
                // validate brings the layout up to date before the selection frame reads imageX,
                // imageY and the image size.
                validate()
                selectedRegion?.draw(batch, x + imageX, y + imageY, imageWidth * scaleX, imageHeight * scaleY )
            }
        }
    }
}
