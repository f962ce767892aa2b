/*
 * Plays a scripted cut-scene inside a window. Opening it builds the skip, end and next buttons and
 * shows the base window. Then `applyCutScene` clears the stage and launches a coroutine that adds
 * the skip button, attaches `screen` inside the clipped `scene`, awaits the overridable `run()`,
 * and then either ends or offers an end button. Subclasses animate inside `run()` through suspend
 * helpers that add actors to `screen` and pause the coroutine. `job`, the `next` flag and
 * `functionToApply` are the state shared between the buttons, the coroutine and `end()`.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.rafaskoberg.gdx.typinglabel.TypingLabel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.actors.along
import ktx.async.KtxAsync

open class CutSceneWindow : BaseWindow(false, false, EWindowSize.Normal)
{
    /**
     * `scene` is the black, clipped backdrop placed in the window table; `screen` is the layer
     * that cut-scene actors go on, put inside `scene` by `addScreen`.
     */
    var scene: SceneScreen = SceneScreen()
    var screen: Table = Table()
    /**
     * Holds the coroutine started by `applyCutScene` so that `clearScene` can cancel it.
     */
    var job: Job? = null
    /**
     * Invoked after skipping or pressing the end button, but not when `endAutomatically` ends the
     * scene.
     */
    var functionToApply: (() -> Unit)? = null

    var infoLabel: Label = Label ( "", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE))

    lateinit var endButton: TextButton
    lateinit var skipButton: TextButton
    lateinit var nextButton: TextButton

    var next = false
    open var endAutomatically = false

    init
    {
        showHotKeyInfo = false
        // The flag sits on the font's data, so it holds for every label sharing that same
        // BitmapFont object.
        infoLabel.style.font.data.markupEnabled = true
        table.add(scene).pad(5f).grow()
    }

    /**
     * `open` calls this before `super.open`, so the lateinit buttons exist before `applyCutScene`
     * places them; each call builds fresh buttons.
     */
    fun setButtons()
    {
        skipButton = TextButton(I18NManager.getBundle("skip_button"), Global.assets.uiSkin, "transparent")
        endButton = TextButton(I18NManager.getBundle("end_button"), Global.assets.uiSkin, "transparent")
        nextButton = TextButton(I18NManager.getBundle("next_button"), Global.assets.uiSkin, "transparent")

        skipButton.label.touchable = Touchable.disabled
        endButton.label.touchable = Touchable.disabled
        nextButton.label.touchable = Touchable.disabled

        val group = skipButton

        // Marks the skip button's first HotKeyActor child as long-press.
        for (actor in group.children) {
            if (actor is HotKeyActor) {
                actor.longPress = true
                break
            }
        }

        // Hold time in milliseconds needed before a long-press skip fires.
        val time : Long = 800L

        group.addListener(object : InputListener() {

            // Cleared by `exit` and `touchUp` and polled by the hold coroutine, so releasing or
            // sliding off the button cancels the skip.
            private var buttonPressed = false
            private var soundPlayed = false

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                // Plays the hover sound once per entry; `exit` re-arms it.
                if(!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                    TooltipManager.releaseTooltip()
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                buttonPressed = false
                soundPlayed = false
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                buttonPressed = false
                super.touchUp(event, x, y, pointer, button)
            }


            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (!Global.infoMode && (group !is Button || !(group).isDisabled)) {

                    val setting = Settings.setting
                    // A null setting is treated as long press being enabled.
                    if(setting == null || setting.longPress)
                    {
                        buttonPressed = true

                        var hotKeyActor: HotKeyActor? = null

                        for (actor in group.children) {
                            if (actor is HotKeyActor) {
                                hotKeyActor = actor
                                break
                            }
                        }

                        val start = System.currentTimeMillis()
                        var timeElapsed = 0L

                        var canceled = false

                        // For example, releasing after 500 ms leaves progress at 0.625, then the
                        // next poll resets it to 0 and cancels; holding past 800 ms ends the loop
                        // and the skip runs.
                        KtxAsync.launch(handler) {
                            // poll every 25 ms until the button is released or the hold time has elapsed
                            while (timeElapsed < time) {

                                delay(25)

                                if (!group.isClickable() || !buttonPressed) {
                                    canceled = true
                                    hotKeyActor?.progress = 0f
                                    break
                                }

                                timeElapsed = System.currentTimeMillis() - start
                                // Fraction of the hold done, e.g. 400 ms gives 0.5.
                                hotKeyActor?.progress = timeElapsed.toFloat() /time
                            }

                            if(!canceled)
                            {
                                hotKeyActor?.progress = 0f

                                SoundManager.playSound("button_click2.wav")
                                skip()
                                functionToApply?.invoke()
                            }
                        }

                    }
                    else
                    {
                        SoundManager.playSound("button_click2.wav")
                        skip()
                        functionToApply?.invoke()
                    }
                }
                // Returning true keeps this listener subscribed to the matching `touchUp`, which
                // scene2d only delivers to listeners that accepted `touchDown`.
                return true
            }
        })

        // Sets the flag polled by `waitUntilNext` and takes the button away at once.
        nextButton.onTouchDown {
            next()
            nextButton.remove()
            true
        }

        endButton.onTouchDown {
            end()
            functionToApply?.invoke()
            true
        }

        skipButton.width = 80f
        endButton.width = 80f
        nextButton.width = 80f

        // Binds MENU_CANCEL to the skip button as a long-press hotkey.
        enrollLongPressHotKey(GameInput.MENU_CANCEL, group)
    }

    fun addSkipButton()
    {
        skipButton.remove()
        table.addActor(skipButton)
        // Bottom-right corner with 15 px margins, based on the table width at call time.
        skipButton.setPosition(table.width - skipButton.width - 15f, 15f)
    }

    fun addEndButton()
    {
        // The end button replaces the skip button in the same corner and takes MENU_PROCEED.
        enrollHotKey(GameInput.MENU_PROCEED, endButton)
        skipButton.remove()
        endButton.remove()
        table.addActor(endButton)
        endButton.setPosition(table.width - endButton.width - 15f, 15f)
    }

    fun addNextButton()
    {
        enrollHotKey(GameInput.MENU_PROCEED, nextButton)
        table.addActor(nextButton)
        // On an 800 px table, skip/end span 705–785, while next spans 600–680, to their left.
        nextButton.setPosition(table.width - 200f, 15f)
    }

    /**
     * Resets the flag, shows the next button and polls every 50 ms until `next()` is called, so
     * `run()` pauses here.
     */
    suspend fun waitUntilNext()
    {
        next = false

        addNextButton()

        while(!next)
        {
            delay(50L)
        }

        nextButton.remove()
    }

    fun next()
    {
        next = true
    }

    /**
     * Subclasses put their animation here; `applyCutScene` awaits it before ending or showing the
     * end button.
     */
    open suspend fun run()
    {
        //scene animation
    }

    enum class EPosition
    {
        Left,
        Right,
        Up,
        Down,
        Center
    }

    /**
     * Adds a wrapping typing label sized per position and suspends until it finishes typing. For
     * example, Down on an 800x600 scene gives 760x240 at (20, 30).
     */
    suspend fun setTypingText(text : String, pos : EPosition = EPosition.Down)
    {
        val label = TypingLabel(text, Global.assets.uiSkin, "large", "base_font_color")

        screen.addActor(label)

        label.setWrap(true)

        when(pos)
        {
            EPosition.Up ->
            {
                label.setSize(scene.width - 40, scene.height / 3)
                label.setPosition(20f, (scene.height - label.height - 30))
            }
            EPosition.Down ->
            {
                label.setSize(scene.width - 40, scene.height / 2.5f)
                label.setPosition(20f, 30f)
            }
            EPosition.Left ->
            {
                label.setAlignment(Align.center)
                label.setWidth((scene.width - 80)/2)
                label.pack()
                label.setWidth((scene.width - 80)/2)
                label.setPosition(20f, scene.height /2 - label.height/2)
            }
            EPosition.Right ->
            {
                label.setAlignment(Align.center)
                label.setWidth((scene.width - 80)/2)
                label.pack()
                label.setWidth((scene.width - 80)/2)
                label.setPosition(scene.width /2 + 20, scene.height /2 - label.height/2)
            }
            EPosition.Center ->
            {
                label.setSize(scene.width - 40, scene.height /2)
                label.setPosition(20f, (scene.height - label.height)/2)
            }
        }

        label.setAlignment(Align.topLeft)

        // A short pause, then checks every 250 ms, so callers resume only once the whole text has
        // been typed.
        delay(100L)

        while(!label.hasEnded())
        {
            delay(250L)
        }
    }

    fun getImage(imgName : String) : Image
    {
        val img = Image(Global.assets.getUIImage(imgName))
        return img
    }

    fun setImage(img : Actor?) : Actor?
    {
        if(img != null)
        {
            screen.addActor(img)
            // Centred horizontally with its bottom edge at the scene's top, so it starts above the
            // visible area until moved.
            img.setPosition((scene.width - img.width)/2, scene.height)
            return img
        }

        return null
    }

    suspend fun toCenter(img : Actor, time : Long, delayTime : Long = time, dX : Float = 0f, dY : Float = 0f, fadeIn : Boolean = false)
    {
        // Moves the actor's centre to the scene centre shifted by dX and dY; by default it waits
        // as long as the move takes.
        setActor(img, time, delayTime, scene.width/2 + dX, scene.height/2 + dY, fadeIn)
    }

    /**
     * Moves the actor so its centre lands on (x, y) over `time` ms. For example, a 100x50 actor
     * sent to (400, 300) goes to (350, 275). The default `delayTime` of -1 returns without
     * waiting.
     */
    suspend fun setActor(actor: Actor?, time : Long = 0L, delayTime : Long = -1L, x : Float = 0f, y : Float = 0f, fadeIn : Boolean = false)
    {
        if(actor != null)
        {
            screen.addActor(actor)

            if(fadeIn)
            {
                // Starts fully transparent so the parallel fade rises from zero while it moves.
                actor.color = Color(1f, 1f, 1f, 0f)

                actor.addAction(Actions.fadeIn(0.001f * time) along
                    Actions.moveTo(-actor.width /2 +x, -actor.height/2 +y, 0.001f * time)
                )
            }
            else
                actor.addAction(Actions.moveTo(-actor.width /2 +x, -actor.height/2 +y, 0.001f * time))

            if(delayTime > 0)
                delay(delayTime)
        }
    }

    fun clearScene()
    {
        // Stops any running cut-scene coroutine before the backdrop is emptied and reset to opaque
        // black.
        job?.cancel()

        scene.clearChildren()
        scene.clearActions()
        scene.setBackColor(Color((0f / 255), (0f / 255), (0f / 255), (255f / 255)))
    }

    fun end()
    {
        skipButton.remove()
        endButton.remove()
        clearScene()
        // Hides the window table and stops the music after the buttons and scene are cleared.
        hideTable()
        SoundManager.stopMusic()
    }

    fun skip()
    {
        end()
    }

    /**
     * Resets both layers to black and fades the music out, then waits 300 ms before showing skip
     * and 100 ms before attaching `screen`, then runs the scene.
     */
    fun applyCutScene()
    {
        clearScene()
        screen.clearChildren()
        screen.setColor(Color((0f / 255), (0f / 255), (0f / 255), (255f / 255)))

        SoundManager.fadeOutMusic()

        job = KtxAsync.launch(handler)
        {
            delay(300L)

            addSkipButton()

            delay(100L)

            // `clearScene` emptied `scene` first, so `screen` is added only once per run.
            addScreen()

            run()

            if(endAutomatically)
                end()
            else
                addEndButton()
        }
    }

    fun addScreen()
    {
        scene.add(screen).grow()
    }

    /**
     * Fades over 1.5 s and waits as long, then empties `screen` and restores full alpha, since the
     * fade leaves it transparent and its children inherit that alpha.
     */
    suspend fun clearScreen(fadeOut : Boolean = true)
    {
        if(fadeOut)
        {
            screen.addAction(Actions.fadeOut(1.5f))
            delay(1500L)
        }

        screen.clearChildren()
        screen.setColor(Color((0f / 255), (0f / 255), (0f / 255), (255f / 255)))
    }

    override fun open(ftAfterClose: (() -> Unit)?): Boolean
    {
        // The cut-scene starts only if the base window actually opened.
        setButtons()

        return if (super.open(ftAfterClose))
            {
                applyCutScene()
                true
            }
            else {
                false
            }
    }

    /**
     * The first flush draws earlier batched sprites before the scissor applies; the second draws
     * the children while the clip is still active, before `clipEnd`.
     */
    class SceneScreen : TintedTable()
    {
        init
        {
            setBackColor(Color((0f / 255), (0f / 255), (0f / 255), (255f / 255)))
        }

        override fun draw(batch: Batch, parentAlpha: Float)
        {
            batch.flush()

            if (clipBegin(x, y, width, height))
            {
                super.draw(batch, parentAlpha)

                batch.flush()
                clipEnd()
            }
        }
    }
}
