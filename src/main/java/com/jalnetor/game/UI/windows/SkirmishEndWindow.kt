/*
 * Shows the result of a finished skirmish: a victory or defeat banner animated on the UI stage,
 * plus one portrait per member of the side chosen for display. open() decides the outcome from
 * playerWin and the party types, fills winnerTable with PotraitTable entries, then runs a fade,
 * hold and move-up sequence on the banner. The base window's own open only runs once that sequence
 * ends, after which a short coroutine brings the banner to the front. The portraits list is shared
 * with updateOutlines, and onWindowClosed stops and removes both banners so that the next open
 * starts clean.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.ImgLabelActor
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Party
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.actors.then
import ktx.async.KtxAsync
import ktx.collections.isNotEmpty
import java.io.FileNotFoundException

class SkirmishEndWindow : BaseWindow(true, true, EWindowSize.Half) {
    var corruptionIncreased = false

    /**
     * Must be set before open(). When true, the player's party is taken as the winner and the
     * room's first party as the loser; when false, the two roles swap.
     */
    var playerWin = true

    val buttonTable: Table = Table()
    val resultResourceTable: Table = Table(Global.assets.uiSkin)
    /**
     * Both banners are built once and reused. They are added to the UI stage rather than to this
     * window's table, so they float on their own and have to be removed in onWindowClosed.
     */
    var victoryTable: ImgLabelActor = ImgLabelActor(I18NManager.getBundle("victory"), "victory_smaller", true)
    var defeatTable: ImgLabelActor = ImgLabelActor(I18NManager.getBundle("defeat"), "defeat_smaller", true)
    var buttons: ArrayList<Group> = arrayListOf()
    var potraits: ArrayList<PotraitTable> = arrayListOf()

    val winnerTable: Table = Table(Global.assets.uiSkin)
    val loserTable: Table = Table(Global.assets.uiSkin)
    var winnerLabel: Label = Label(I18NManager.getBundle("winners"), Global.assets.uiSkin, "title", Color.WHITE)
    /**
     * An empty spacer row 110 units high, spanning two columns, placed above the winner label.
     */
    var titleEmptyTable: Table = Table(Global.assets.uiSkin)

    init {
        tintBackground = true
        clickToClose = true

        table.add(titleEmptyTable).height(110f).colspan(2).row()
        table.add(winnerLabel).row()
        table.add(winnerTable).row()
    }
    override fun open(): Boolean {
        autoClose = true
        hotKeyToClose = true
        clickToClose = true
        // open can run more than once on the same instance, so the tables and the portrait list
        // are cleared first; otherwise portraits from the last skirmish would pile up.
        winnerTable.clearChildren()
        loserTable.clearChildren()
        potraits.clear()
        var playerParty: Party? = if (playerWin) {
            Global.mc.playerParty
        } else {
            Global.mc.currentRoom?.parties?.getOrNull(0)
        }
        var enemyParty: Party? = if (playerWin) {
            Global.mc.currentRoom?.parties?.getOrNull(0)
        } else {
            Global.mc.playerParty
        }
        // The defeat branch runs only when the chosen winner isn't a Player party but the other
        // side is. For example, with playerWin false and an AI party at room index 0, playerParty
        // is that AI party and enemyParty is mc.playerParty, so this branch runs. Every other
        // combination, including two Player parties, takes the team-colour branch.
        if (playerParty?.partyType != Party.EPartyType.Player && enemyParty?.partyType == Party.EPartyType.Player) {
            // defeat
            winnerLabel.setText("")

            if (enemyParty != null) {
                // If members is empty, membersBefore is used instead, so the table can still show
                // who took part.
                var members = if (enemyParty.members.isNotEmpty()) {
                    enemyParty.members
                } else {
                    enemyParty.membersBefore
                }
                if (members != null) {
                    // Six or more members switch to small portraits 24 units high, with a row
                    // break after every sixth. For example, 8 members give a row of 6 and then a
                    // row of 2; 5 members give one row of tall 75-unit portraits.
                    var groupRow = members.size >= 6
                    for (i in 0 until members.size) {
                        val member = members[i]
                        val potraitHolderTable = Table(Global.assets.uiSkin)
                        val potrait = PotraitTable()
                        potraits.add(potrait)
                        potrait.drawOutline = true
                        potrait.drawStand = true
                        potrait.unitModel = member
                        potrait.small = groupRow
                        potraitHolderTable.add(potrait).size(40f, if (groupRow) 24f else 75f).padLeft(5f).padRight(5f)
                            .row()
                        winnerTable.add(potraitHolderTable)
                        if (groupRow && (i + 1) % 6 == 0) {
                            winnerTable.row()
                        }
                    }
                }
                // Ends the portrait rows, then adds an expanding empty cell after them.
                winnerTable.row()
                winnerTable.add(Table()).expand()
            }

            var destination = defeatTable
            Global.ui_stage.addActor(destination)
            destination.setPosition(
                ViewController.centerUIX() - destination.width / 2,
                ViewController.centerUIY() - destination.height / 2
            )
            // Starts fully transparent so that the fadeIn below begins from invisible.
            destination.color.a = 0f
            // turnMessageSpeed 1 slows the animation and 3 speeds it up. With setting 1, the fade
            // and the hold each take 0.625 s and the move takes 0.875 s; with setting 3 they take
            // 0.125 s and 0.175 s.
            var multiplier = when (Settings.setting?.turnMessageSpeed) {
                1 -> 1.25f
                3 -> 0.25f
                else -> 1f
            }
            // wait fade in, then move top
            var waitTime = 0.5f * multiplier
            var action: Action =
                Actions.fadeIn(waitTime).then(Actions.delay(waitTime)).then(
                    Actions.moveTo(
                        ViewController.centerUIX() - destination.width / 2,
                        ViewController.UI_HEIGHT / 2 + 65f,
                        0.7f * multiplier
                    )
                ).then(ExtActions.execute {
                    // The window itself opens only after the banner has reached its top position.
                    // After 150 ms the banner is brought in front of the window, or removed if
                    // another window has become the last one in the meantime.
                    super.open()
                    KtxAsync.launch(handler) {
                        var shownTable = destination
                        // short wait before bringing the banner to the front
                        delay(150)
                        shownTable.toFront()
                        if (Global.vc.lastWindow != this@SkirmishEndWindow) {
                            shownTable.remove()
                        }
                    }
                })
            destination.addAction(action)
        } else {
            // The input method with index 0 shows the green team, as does no input method (the
            // first side against an AI opponent). A null party or any other index shows red.
            if (playerParty != null && (playerParty.inputMethod?.index ?: 0) == 0) {
                winnerLabel.color = Color.GREEN
                winnerLabel.setText(bundle("green_team"))
            } else {
                winnerLabel.color = Color.RED
                winnerLabel.setText(bundle("red_team"))
            }

            if (playerParty != null ) {
                // super tiny
                var groupRow = playerParty.members.size >= 6
                for (i in 0 until playerParty.members.size) {
                    val member = playerParty.members[i]
                    val potraitHolderTable = Table(Global.assets.uiSkin)
                    val potrait = PotraitTable()
                    potraits.add(potrait)
                    potrait.drawOutline = true
                    potrait.drawStand = true
                    potrait.unitModel = member
                    potrait.small = groupRow
                    potraitHolderTable.add(potrait).size(40f, if (groupRow) 24f else 75f).padLeft(5f).padRight(5f)
                        .row()
                    winnerTable.add(potraitHolderTable)
                    if (groupRow && (i + 1) % 6 == 0) {
                        winnerTable.row()
                    }
                }
                winnerTable.row()
                winnerTable.add(Table()).expand()
            }

            var destination = victoryTable
            Global.ui_stage.addActor(destination)
            destination.setPosition(
                ViewController.centerUIX() - destination.width / 2,
                ViewController.centerUIY() - destination.height / 2
            )
            destination.color.a = 0f
            var multiplier = when (Settings.setting?.turnMessageSpeed) {
                1 -> 1.25f
                3 -> 0.25f
                else -> 1f
            }
            // The win sound plays only in this branch, at the start of the banner animation.
            SoundManager.playSound("battle_win.wav")
            // wait fade in, then move top
            var waitTime = 0.5f * multiplier
            var action: Action =
                Actions.fadeIn(waitTime).then(Actions.delay(waitTime)).then(
                    Actions.moveTo(
                        ViewController.centerUIX() - destination.width / 2,
                        ViewController.UI_HEIGHT / 2 + 65f,
                        0.7f * multiplier
                    )
                ).then(ExtActions.execute {
                    super.open()
                    KtxAsync.launch(handler) {
                        var shownTable = destination
                        // short wait before bringing the banner to the front
                        delay(150)
                        shownTable.toFront()
                        if (Global.vc.lastWindow != this@SkirmishEndWindow) {
                            shownTable.remove()
                        }

                    }
                })
            destination.addAction(action)
        }
        // Runs right away on the new portraits, even though the window itself appears later, at
        // the end of the animation.
        updateOutlines()
        return true
    }

    /**
     * The portrait whose unitModel equals unit gets a yellow outline; all the others are reset to
     * white, so calling this again after unit changes moves the highlight.
     */
    fun updateOutlines() {
        for (i in potraits) {
            if (i.unitModel == unit) {
                i.outlineColor = Color.YELLOW
            } else {
                i.outlineColor = Color.WHITE
            }
        }
    }

    /**
     * Raises both banners; only the one added to the stage in open is visible.
     */
    override fun afterFadeIn() {
        super.afterFadeIn()
        victoryTable.toFront()
        defeatTable.toFront()
    }

    /**
     * clearActions stops any unfinished banner sequence, so its execute step cannot call open
     * again after the window has closed.
     */
    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        super.onWindowClosed()
        victoryTable.clearActions()
        victoryTable.remove()
        defeatTable.clearActions()
        defeatTable.remove()
    }

    /**
     * firstFocuseActor is reset before the loop, so the first entry of buttons becomes the
     * starting focus, or null if the list is empty.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        firstFocuseActor = null
        for (i in buttons) {
            addFocusableActor(i)
            if (firstFocuseActor == null) {
                firstFocuseActor = i
            }
        }
    }
}
