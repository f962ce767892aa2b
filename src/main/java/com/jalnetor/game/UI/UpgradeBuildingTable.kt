/*
 * Shows a building's upgrade cost and info text with an upgrade button that spends the player
 * party's soul through the town model. Callers set building and parentWindow, then call update,
 * which rebuilds the layout and decides whether the button appears. A press upgrades at once when
 * the long-press setting is explicitly off. Otherwise it starts a coroutine that needs the button
 * held for 800 ms before upgrading. The listener callbacks and that coroutine share the captured
 * flags and pressId, and each upgrade asks parentWindow to refresh.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class UpgradeBuildingTable : TintedTable() {
    var upgradeButton: TextButton
    var infoLable: Label
    var statTable: StatTable

    /**
     * Must be set before update or a press; while it is null, update leaves the table empty and
     * presses do nothing.
     */
    var building: BuildingModel? = null
    var parentWindow: BaseWindow? = null

    init {
        // Инициализация статистики
        statTable = StatTable(EStat.Soul, 3).apply {
            touchable = Touchable.disabled
        }

        // Текст информации
        infoLable = Label("", Global.assets.uiSkin)

        // Кнопка улучшения
        upgradeButton = TextButton(I18NManager.getBundle("upgrade"), Global.assets.uiSkin).apply {
            label.touchable = Touchable.disabled // Отключаем touch для надписи кнопки
        }

        background = Global.assets.concaveBackground

        // The cost StatTable is placed inside the button itself, so the soul price shows on the
        // button.
        upgradeButton.add(statTable)

        // + LongPress
        (upgradeButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.apply {
            longPress = true
        }

        upgradeButton.apply {
            // These locals are captured by the listener and by the hold coroutine; pressId goes up
            // on every hold that starts, so an older coroutine can tell a newer press has replaced
            // it.
            var soundPlayed = false
            var buttonPressed = false
            var pressId = 0

            // Обработчики событий
            addListener(object : InputListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    // The hover sound plays once per entry; exit clears the flag so the next entry
                    // plays it again.
                    if (!soundPlayed) {
                        soundPlayed = true
                        SoundManager.playSound("button_click.wav")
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

                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {

                    // The press is consumed by returning true even when ignored, so info mode and
                    // a disabled button swallow it.
                    if (Global.infoMode) return true
                    if (isDisabled) return true
                    // Only an explicit false takes this branch; a null setting falls through to
                    // the hold path.
                    if (Settings.setting?.longPress == false) {
                        SoundManager.playSound("button_click2.wav")
                        val town = Global.mc.town
                        building?.run {
                            // The elvis binds tighter than <=, so a missing party counts as 0
                            // soul: a cost of 5 with no party fails and shows the message.
                            if (town.getUpgradeCost(this) <= Global.mc.playerParty?.soul ?: 0) {
                                town.upgradeBuilding(this, Global.mc.playerParty, true)
                                parentWindow?.update()
                            } else {
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
                            }
                        }
                        return true
                    }
                    val town = Global.mc.town
                    building?.let { building ->
                        val upgradeCost = town.getUpgradeCost(building)
                        if (upgradeCost <= Global.mc.playerParty?.soul ?: 0) {
                            val hotKeyActor = this@apply.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                            buttonPressed = true
                            // Example: a second press makes pressId 2, and the first coroutine,
                            // still holding 1, cancels on its next 25 ms tick.
                            val myPress = ++pressId
                            val start = System.currentTimeMillis()
                            var timeElapsed : Long = 0
                            var canceled = false

                            // Улучшение срабатывает после удержания кнопки 800 мс
                            KtxAsync.launch(handler) {
                                // Polls every 25 ms; a release, leaving the button, a newer press
                                // or an unclickable button cancels and resets progress. Progress
                                // is elapsed/800, so after 400 ms of holding it reads 0.5.
                                while (timeElapsed < 800) {
                                    delay(25)
                                    if (!this@apply.isClickable() || !buttonPressed || pressId != myPress) {
                                        canceled = true
                                        hotKeyActor?.apply {
                                            progress = 0f
                                        }
                                        break
                                    }
                                    timeElapsed = System.currentTimeMillis() - start
                                    hotKeyActor?.apply {
                                        progress = timeElapsed.toFloat() / 800
                                    }
                                }
                                if (!canceled) {
                                    hotKeyActor?.apply {
                                        progress = 0f
                                    }
                                    SoundManager.playSound("button_click2.wav")
                                    // The building is read again here, so the upgrade applies to
                                    // whichever building is set when the hold completes.
                                    this@UpgradeBuildingTable.building?.let { b ->
                                        Global.mc.town.upgradeBuilding(b, Global.mc.playerParty, true)
                                        parentWindow?.update()
                                    }
                                }
                            }
                        } else {
                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
                        }
                    }

                    return true
                }
            })
        }

        // Перенос текста
        infoLable.setWrap(true)
    }

    fun update() {
        // Rebuilds from scratch so the button can drop out once the building is no longer
        // upgradable.
        clearChildren()
        building?.let { building ->
            val town = Global.mc.town
            statTable.setDigit(town.getUpgradeCost(building))
            add(infoLable).width(275f).pad(2f).expand().row()
            // In the demo build only buildings at level 1 or below get the button; there a level 2
            // building shows only the info text.
            if (town.isUpgradable(building) && (Global.productType != PROD_TYPE.DEMO || building.buildingLevel <= 1)) {
                add(upgradeButton).space(2f).expand().bottom()
            }
        }
    }
}
