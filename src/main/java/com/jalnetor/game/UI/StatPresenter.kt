/*
 * Shows one stat as an icon followed by a number label, or as "stat/stat2" when a second stat is
 * set. Assigning stat runs setImage, which rebuilds the layout, and then update, which refreshes
 * the text. update keeps the last shown number in numValue so it can flash a signed change when
 * showDifference is on. The listener attached in init shows a tooltip on hover. On touch it opens
 * a stat info window, the controller window or a tooltip window, depending on the HUD type.
 * hideDigit replaces the number with " ??" and stops the hover tooltip until showDigit is called.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.showMessage
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.stats.Stat

open class StatPresenter(drawUnderline: Boolean = true): Table(Global.assets.uiSkin){
    var hideDigit = false
    var enter = false
    var image: StatTable.StatImage? = null
    var isLarge = false //모바일에서 아이콘을 약간 키움.
    var showDifference = false //해당 stat이 변동되는 경우 +/- 형태로 보여줄 것인가?
    var showInfoWindowWhenTouch = true
    var controller : StatController? = null //선택사항임.
    var stat: Stat? = null //보여줄 stat임.
        set(value) {
            // Clearing numValue when a different stat is assigned makes the next update record a
            // new baseline instead of flashing a difference between two unrelated stats.
            if (field == null || field != value) numValue = null
            field = value
            // setImage must run before update, because update reads the image it creates.
            setImage()
            update()
        }

    var stat2: Stat? = null //stat1/stat2 형태로 보여주고자 할 때 사용. Numerator/Denominator 임.
        set(value) {
            if (value !=null) {
                field = value
                update()
            }
        }

    open fun update(){ //show digit
        if (hideDigit){
            digitLabel.setText(" ??")
        } else{
            (stat)?.let {
                // A ranged stat shows "min~max" and rebuilds the row with a fixed 30x16 label,
                // replacing the size chosen by setImage.
                if (it.rangedValue){
                    digitLabel.setText("${it.min()}~${it.max()}")
                    clearChildren()
                    add(image).left()
                    add(digitLabel).left().size(30f, 16f)
                } else {
                    // The compared number is stat2's value when stat2 is set, otherwise stat's.
                    // For example, numValue 5 and a new value of 8 give diff 3, shown as "+3". A
                    // negative diff such as -2 already prints its own minus sign.
                    val newNum = (stat2?:stat)?.value() ?: 0
                    // The first update after a reset only records the baseline and shows no
                    // change.
                    if (numValue != null && numValue != newNum && showDifference){
                        val diff = newNum - (numValue?:0)
                        if (diff != 0) digitLabel.showMessage(if (diff > 0) "+$diff" else "$diff" )
                    }
                    numValue = newNum
                    // With stat2 set the text reads numerator over denominator, e.g. "3/10".
                    stat2?.let{stat2->
                        digitLabel.setText("${it.value()}/${stat2.value()}") }
                    ?: run {digitLabel.setText("${it.value()}") }
                }
            }?: run{
                digitLabel.setText("")
            }
        }
    }
    /**
     * Sets the text directly instead of going through update, so numValue is left untouched while
     * hidden.
     */
    fun hideDigit(){
        digitLabel.setText(" ??")
        hideDigit = true
    }
    fun showDigit(){
        hideDigit = false
        update()
    }
    lateinit var digitLabel : Label
    var numValue: Int? = null
    /**
     * Rebuilds the row as image then label. The label width depends on platform: 24 on mobile when
     * isLarge, 17 on mobile otherwise, and 15 elsewhere. The height is always 13. setLarge only
     * sets the flag, so call it before stat is assigned.
     */
    fun setImage(){ //여기서 Layout 결정.
        setIcon() //여기서 image 설정

        clearChildren()

        add(image).left()
        var width : Float

        if (Global.isMobile()){
            if (isLarge) {
                image?.scaleX = 1.3f
                image?.scaleY = 1.3f
                width = 24f
            }
            else {
                image?.scaleX = 1.2f
                image?.scaleY = 1.2f
                width = 17f
            }
        }
        else {
            image?.scaleX = 1f
            image?.scaleX = 1f
            width = 15f
        }

        add(digitLabel).size(width, 13f).padRight(2f)

        digitLabel.setAlignment(Align.center)
    }
    fun setLarge(){
        isLarge = true
    }
    var region : TextureRegion? = null
    /**
     * A new StatImage is created only when the stat type yields an icon; otherwise image keeps
     * whatever it held before, which may be null.
     */
    open fun setIcon(){
        region =  stat?.statType?.getIcon()
        region?.let{
            image = StatTable.StatImage()
            image?.setStat(stat?.statType)
        }
    }

    fun addBasicListener() = addListener(defaultListener)
    fun removeBasicListener() = removeListener(defaultListener)

    var defaultListener = object: ClickListener() {
        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            super.enter(event, x, y, pointer, fromActor) //hover
            image?.enter = true
            // The tooltip text prefers stat2's info and falls back to stat's, then to an empty
            // string.
            if (!hideDigit) TooltipManager.setTooltip(this@StatPresenter, null, null,
                stat2?.getInfo()?: stat?.getInfo()?:"", 180f, TooltipManager.EPosition.Down)
        }

        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            // In info mode the touch is consumed without opening any window.
            if (Global.infoMode) return true

            // On Desktop and Handheld HUDs a touch always opens the stat info window for the stat
            // type, ignoring both controller and showInfoWindowWhenTouch.
            if (Settings.setting?.hudType.equalsAmong(SettingsElts.EHUDType.Desktop, SettingsElts.EHUDType.Handheld)) {
                (stat?.statType)?.let { statType-> //controller는 보여주지 않음.
                    Windows.statInfoWindow.statType = statType
                    Windows.statInfoWindow.open()
                }
            }
            else if (showInfoWindowWhenTouch) { //Show tooltip
                val controller = controller
                // The controller window is used only when a controller exists and is visible;
                // otherwise the tooltip window opens for stat2, or for stat if stat2 is unset.
                if (controller?.isVisible == true)
                    Windows.statControllerWindow.setAndOpen(controller)
                else (stat2?:stat)?.let {
                    Windows.tooltipWindow.open(it)
                }
            }
            return true
        }

        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
            super.exit(event, x, y, pointer, toActor)
            image?.enter = false
            TooltipManager.releaseTooltip()
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
    }
    fun act(){
    }
    /**
     * init runs after the property initializers above, so defaultListener already exists when
     * addBasicListener is called.
     */
    init{
        if (drawUnderline) background = (Global.assets.underlineBackGroundSimple)
        addBasicListener()
        digitLabel = Label("", Global.assets.uiSkin, "info_outlined", "base_font_color").apply { setAlignment(Align.left) }
    }
}
