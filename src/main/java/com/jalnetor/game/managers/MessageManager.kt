/*
 * Shows short-lived on-screen messages on the UI stage: a reusable warning label, small info
 * labels, stacking big messages, achievement banners and large title messages. Each show method
 * builds a widget from the shared skin, adds it to Global.ui_stage, places it from the stage size,
 * and attaches an action sequence that fades it in, waits, fades out and removes it. Stacking uses
 * the shared counters topMsgN, middleMsgN and bottomMsgN: a message reads a counter to choose its
 * slot, increments it, and a run action near the end of its sequence decrements it again. The
 * warning label stays on screen until removeWarningMessage is called.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.*
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.provider_apis.Achievements

/**
 * Singleton, so the slot counters below are shared by every caller of showMessage and
 * showBigMessage.
 */
object MessageManager {
    /** Warning message */
    var warningLabel = Label("", Global.assets.uiSkin, "fancy")
    /** How many messages in a certain place */
    var topMsgN: Int = 0
    /**
     * Grows and shrinks only through Middle messages from showBigMessage.
     */
    var middleMsgN: Int = 0
    /**
     * Shared by Bottom messages from both showMessage and showBigMessage, so the two kinds stack
     * into the same count.
     */
    var bottomMsgN: Int = 0
    var messageN = 0
    /**
     * Left and Right are handled only by showBigMessage and showTitleMessage; showMessage treats
     * Top, Left and Right alike.
     */
    enum class EMessagePosition {
        Bottom,
        Middle,
        Top,
        Left,
        Right
    }
    enum class EMessageType {
        Positive,
        Negative,
        Neutral
    }

    /**
     * Builds a fresh warning label from the current skin; later calls to showWarningMessage and
     * removeWarningMessage act on the new instance.
     */
    fun reInit() {
        warningLabel = Label("", Global.assets.uiSkin, "fancy")
    }

    /**
     * Reuses the single warningLabel, so a second call replaces the text and position of the first
     * warning rather than adding another. With no stage, only the text and size change: nothing is
     * shown and no sound plays.
     */
    fun showWarningMessage(message: String) {
        val stage = Global.ui_stage
        warningLabel.setText(message)
        warningLabel.setSize(320f, 40f)
        warningLabel.setAlignment(Align.center)
        warningLabel.isVisible = true
        if (stage != null) {
            stage.addActor(warningLabel)
            // Top centre: on an 800x480 stage x = (800 - 320) / 2 = 240 and y = 480 - 40 - 40 =
            // 400. No fade action is added, so the label remains until removed.
            warningLabel.setPosition(
                (stage.width - warningLabel.width) / 2,
                stage.height - warningLabel.height - 10f - 30f
            )
            SoundManager.playSound("negative_blip.wav")
        }
    }

    /**
     * Detaches the label from its parent; a label that was never added has no parent and is left
     * as is.
     */
    fun removeWarningMessage() {
        warningLabel.remove()
    }

    fun showMessage(
        message: String,
        msgPosition: EMessagePosition = EMessagePosition.Bottom
    ) {
        // Unlike the other show methods, this one requires a non-null stage; the !! throws
        // otherwise.
        val stage = Global.ui_stage!!
        val label = Label("", Global.assets.uiSkin, "info_outlined", Color.WHITE)
        label.width = 270f
        label.setText(message)
        // Packing sizes the label to its text, so the centring below uses the real width.
        label.pack()
        // Default top-centre spot, 10 units below the top edge; it stays in effect for Top, Left
        // and Right.
        label.setPosition((stage.width - label.width) / 2, stage.height - label.height - 10f)
        label.isVisible = true
        stage.addActor(label)

        // Middle messages are centred on the stage and do not touch any counter, so several of
        // them overlap.
        if (msgPosition == EMessagePosition.Middle) {
            label.setPosition(
                (stage.width - label.width) / 2,
                (stage.height - label.height) / 2
            )
            label.addAction(
                sequence(
                    fadeIn(0.1f),
                    delay(1f),
                    fadeOut(0.4f),
                    removeActor()
                )
            )
        } else if (msgPosition == EMessagePosition.Bottom) {
            // slot index this message moves into, taken before the counter grows
            val i = bottomMsgN++
            label.setPosition(
                (stage.width - label.width) / 2,
                label.height - 10
            )
            // Example: with two bottom messages active, i = 2, bottomMsgN becomes 3, and the label
            // slides from y = height - 10 to y = (height + 3) * 2 over 0.9 seconds. The move time
            // grows with the number of active messages. The counter is released only after the
            // fade-out, just before removal.
            label.addAction(
                sequence(
                    fadeIn(0.1f),
                    parallel(moveTo((stage.width - label.width) / 2, (label.height + 3) * i, bottomMsgN * 0.3f)),
                    delay(1f),
                    fadeOut(0.4f),
                    Actions.run { bottomMsgN-- },
                    removeActor()
                )
            )
        } else {
            // Top, Left and Right keep the top-centre spot from above, with no stacking.
            label.addAction(
                sequence(
                    fadeIn(0.1f),
                    delay(1f),
                    fadeOut(0.4f),
                    removeActor()
                )
            )
        }

    }

    fun showBigMessage(
        message: String,
        time: Float = 1f,
        msgPosition: EMessagePosition = EMessagePosition.Middle,
        type: EMessageType = EMessageType.Negative,
        pause: Boolean = false
    ) {
        // Returns before any counter changes, so skipping motion leaves the slots untouched.
        if (Global.debugSkipMotion)
            return
        val stage = Global.ui_stage
        val label = Label("", Global.assets.uiSkin, "fancy")
        label.setText(message)
        label.pack()
        // Width has a floor of 300 and the height is fixed at 35, so every slot below is 35 + 5 =
        // 40 units tall.
        if (label.width < 300f) {
            label.width = 300f
        }
        label.height = 35f
        label.setAlignment(Align.center)
        label.isVisible = true
        // With no stage, nothing is added and no counter is incremented.
        if (stage != null) {
            stage.addActor(label)

            // Neutral messages play no sound.
            when(type) {
                EMessageType.Positive -> {
                    SoundManager.playSound("positive_blip.wav")
                }
                EMessageType.Negative -> {
                    SoundManager.playSound("negative_blip.wav")
                }
                else -> {}
            }

            when (msgPosition) {
                // Top stacks downward. With height 480 and topMsgN = 1, y = 480 - 35 - 10 - 40 -
                // 30 = 365.
                EMessagePosition.Top -> {
                    label.setPosition(
                        (stage.width - label.width) / 2,
                        stage.height - label.height - 10f - (label.height+5) * topMsgN - 30f)
                    topMsgN++
                }
                // Middle stacks upward from the vertical centre: y = H/2 - 17.5 + 40 * middleMsgN.
                EMessagePosition.Middle -> {
                    label.setPosition(
                        (stage.width - label.width) / 2,
                        stage.height / 2f - label.height/2 + (label.height+5) * middleMsgN)
                    middleMsgN++
                }
                // Bottom stacks upward from y = 35 + 5 at slot 0, then 80 at slot 1.
                EMessagePosition.Bottom -> {
                    label.setPosition(
                        (stage.width - label.width) / 2,
                        label.height + (label.height+5) * bottomMsgN + 5f
                    )
                    bottomMsgN++
                }
                // Centred in the right half and stacked with the Top counter. With width 800 and a
                // label width of 300, x = 400 + (400 - 300) / 2 = 450.
                EMessagePosition.Right -> {
                    label.setPosition(
                        (stage.width / 2f + (stage.width / 2f - label.width)/2),
                        stage.height - label.height - (label.height+5) * topMsgN - 30f
                    )
                    topMsgN++
                }
                // Centred in the left half; it also shares topMsgN with Top and Right, so all
                // three stack together.
                EMessagePosition.Left -> {
                    label.setPosition(
                        (stage.width/2f - label.width)/2,
                        stage.height - label.height - (label.height+5) * topMsgN - 30f
                    )
                    topMsgN++
                }
            }

            if (pause) {
                label.addAction(
                    sequence(
                        fadeIn(0.1f),
                        delay(time),
                        fadeOut(0.1f),
                        Actions.run {
                            // Releases the same counter that the placement above incremented,
                            // after the fade-out and before removal.
                            when (msgPosition) {
                                EMessagePosition.Top -> topMsgN--
                                EMessagePosition.Middle -> middleMsgN--
                                EMessagePosition.Bottom -> bottomMsgN--
                                EMessagePosition.Right -> topMsgN--
                                EMessagePosition.Left -> topMsgN--
                            }
                        },
                        removeActor()
                    )
                )
            } else {
                label.addAction(
                    sequence(
                        fadeIn(0.1f),
                        delay(time),
                        fadeOut(0.1f),
                        Actions.run {
                            when (msgPosition) {
                                EMessagePosition.Top -> topMsgN--
                                EMessagePosition.Middle -> middleMsgN--
                                EMessagePosition.Bottom -> bottomMsgN--
                                EMessagePosition.Right -> topMsgN--
                                EMessagePosition.Left -> topMsgN--
                            }
                        },
                        removeActor()
                    )
                )
            }

        }
    }

    /**
     * Returns when the UI stage has not been set up yet.
     */
    fun showAchievement(ac: Achievements.ACHIEVEMENT) {
        if (!Global.isUIStageInitialized())
            return
        val table = TintedTable()
        val tableRight = Table()
        val tr = Global.assets.getAchievementIcon(ac.iconName)
        // With no icon for iconName, nothing is built or shown and no sound plays.
        if (tr != null) {
            val image = Image(tr)
            val title = Label(bundle("achievement") + " : " + ac.getName(), Global.assets.uiSkin, "little_large", "base_font_color")
            val desc = Label(ac.desc, Global.assets.uiSkin)
            // The icon sits on the left in a 32-unit cell; the right cell grows to fill the rest
            // and holds the title above the description.
            table.add(image).size(32f).pad(2f)
            table.add(tableRight).growX().pad(2f)
            table.bckColor = Color(0.05f, 0.05f, 0.1f, 0.7f)
            tableRight.add(title).growX().row()
            tableRight.add(desc).growX()
            val stage = Global.ui_stage
            // Fixed 350x35 banner at top centre, 30 units below the top edge, shown for 6 seconds.
            // It uses no slot counter.
            table.setSize(350f, 35f)
            table.isVisible = true
            if (stage != null) {
                stage.addActor(table)
                SoundManager.playSound("level_up.wav")
                table.setPosition(
                    (stage.width - table.width) / 2,
                    stage.height - table.height - 30f)
                table.addAction(
                    sequence(
                        fadeIn(0.1f),
                        delay(6f),
                        fadeOut(0.1f),
                        removeActor()
                    )
                )
            }
        }
    }


    /**
     * Shows one large fixed-size 380x80 label with no sound and no stacking counters, so repeated
     * titles at one position overlap.
     */
    fun showTitleMessage(
        message: String,
        time: Float = 0.5f,
        msgPosition: EMessagePosition = EMessagePosition.Middle,
        positive: Boolean = false,
        pause: Boolean = false
    ) {
        val stage = Global.ui_stage
        val label = Label("", Global.assets.uiSkin, "fancy_big")
        label.setText(message)
        label.setSize(380f, 80f)
        label.setAlignment(Align.center)
        label.isVisible = true
        if (stage != null) {
            stage.addActor(label)

            when (msgPosition) {
                EMessagePosition.Top -> {
                    // The extra 30-unit drop applies only on stages wider than 850. At 1000x600, y
                    // = 600 - 80 - 10 - 30 = 480.
                    label.setPosition((stage.width - label.width) / 2, stage.height - label.height - 10f - (if (stage.width > 850f) 30f else 0f))
                }
                EMessagePosition.Middle ->            label.setPosition((stage.width - label.width) / 2, stage.height / 2f - label.height / 2)
                // Bottom puts the label's lower edge at 85, one label height plus 5 above the
                // stage bottom.
                EMessagePosition.Bottom -> label.setPosition((stage.width - label.width) / 2, label.height + 5f)
                // Right and Left centre the label in their half of the stage, 30 units below the
                // top edge.
                EMessagePosition.Right -> {
                    label.setPosition(
                        (stage.width / 2f + (stage.width / 2f - label.width)/2),
                        stage.height - label.height - 30f
                    )
                }
                EMessagePosition.Left -> {
                    label.setPosition(
                        (stage.width/2f - label.width)/2,
                        stage.height - label.height - 30f
                    )
                }
            }

            if (pause) {
                label.addAction(
                    sequence(
                        fadeIn(0.1f),
                        delay(time),
                        fadeOut(0.1f),
                        removeActor()
                    )
                )
            } else {
                label.addAction(
                    sequence(
                        fadeIn(0.1f),
                        delay(time),
                        fadeOut(0.1f),
                        removeActor()
                    )
                )
            }

        }
    }

}
