/*
 * A base window for one building that shows its name, level, description and upgrade text, and
 * sells a reroll of the building for souls. Assigning building passes it to the shared upgrade
 * table and fires the onBuildingChanged hook for subclasses. update refreshes the labels and price
 * from the current building, or from windowName when there is none. The reroll button either pays
 * at once on touch or, when the long-press setting is on, must be held while a coroutine fills the
 * hotkey's progress bar.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.UpgradeBuildingTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

open class BuildingWindow(
  autoClose: Boolean,
  hotKeyToClose: Boolean,
  windowSize: BaseWindow.EWindowSize,
  windowPos: BaseWindow.EWindowPosition = BaseWindow.EWindowPosition.Center,
  borderImageName: String? = null,
  centeredTitle: Boolean = false
) : BaseWindow(autoClose, hotKeyToClose, windowSize, windowPos, borderImageName, centeredTitle) {

  /**
   * Setting null leaves the upgrade table on its previous building, but onBuildingChanged still
   * runs on every assignment.
   */
  var building: BuildingModel? = null
    set(value) {
      field = value
      if (value != null) upgradeTable.building = value
      onBuildingChanged()
    }

  open var buildingName = ""

  /**
   * Shows the current reroll price in souls; touches are disabled so they fall through to the
   * button's listener.
   */
  val reRollStatTable = StatTable(EStat.Soul, 0)
  .also { it.touchable = Touchable.disabled }

  /**
   * The icon also ignores touches, so every press on the button reaches the reroll listener below.
   */
  val rerollButton = Button(Global.assets.uiSkin)
  .also { button ->
    val image = Image(Global.assets.getIcon("button_re_roll"))
    image.touchable = Touchable.disabled
    button.add(image).expandX()
    button.add(reRollStatTable).expand().right()
  }

  val upgradeTable = UpgradeBuildingTable()
  .also {
    // Lets the upgrade table refer back to this window.
    it.parentWindow = this
  }

  val upgradeMenuButton = TextButton(I18NManager.getBundle("upgrade"), Global.assets.uiSkin)
  .also { button ->
    button.setHotKey(GameInput.MENU_INFO)
    button.label.touchable = Touchable.disabled
    // Hands this window's own upgrade table to the shared upgrade window before opening it;
    // returning true consumes the touch.
    button.onTouchDown {
      Windows.upgradeBuildingWindow.apply {
        this.upgradeTable = this@BuildingWindow.upgradeTable
        open()
      }
      return@onTouchDown true
    }
  }

  open fun onBuildingChanged() {}

  init {

    // MENU_UPGRADE opens the upgrade menu on a tap and triggers the upgrade button on a long
    // press; MENU_DELETE long-presses reroll.
    enrollHotKey(GameInput.MENU_UPGRADE, upgradeMenuButton)
    enrollLongPressHotKey(GameInput.MENU_UPGRADE, upgradeTable.upgradeButton)
    enrollLongPressHotKey(GameInput.MENU_DELETE, rerollButton)

    rerollButton.addTooltip(
      I18NManager.getBundle("reroll"), I18NManager.getBundle("reroll_desc"),
      width = 180f, tooltipPos = TooltipManager.EPosition.Upper
    )

    // Marks the button's hotkey badge as long-press, if the button has one, so it can show hold
    // progress.
    val hotkey = rerollButton.children.find { it is HotKeyActor }
    if (hotkey is HotKeyActor) hotkey.longPress = true

    // Rerolling costs souls; with long press enabled the button has to be held for longPressTime
    val longPressTime = 800L
    // buttonPressed is the cancel signal for the hold coroutine: exit and touchUp clear it.
    // soundPlayed limits the hover sound to once per enter/exit pair.
    rerollButton.addListener(object : InputListener() {
      private var buttonPressed = false
      private var soundPlayed = false
      override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed) {
          soundPlayed = true
          SoundManager.playSound("button_click.wav")
        }
      }

      override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        buttonPressed = false
        soundPlayed = false
      }

      override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
      }

      override fun touchDown(
        event: InputEvent, x: Float, y: Float, pointer: Int, button: Int
      ): Boolean {
        // In info mode, or while the button is disabled, the touch is consumed without rerolling.
        if (Global.infoMode) return true
        val rerolButton = rerollButton
        if (rerolButton is Button && rerolButton.isDisabled) return true

        // Long press counts as enabled unless the setting is explicitly false, including when no
        // settings are loaded.
        val longPress = Settings.setting?.longPress != false
        if (!longPress) {
          SoundManager.playSound("button_click2.wav")
          this@BuildingWindow.building?.let { building ->
            val playerParty = Global.mc.playerParty
            val price = building.reRollPrice
            if (playerParty != null && price <= playerParty.soul) {
              building.apply {
                SoundManager.playSound("button_click2.wav")
                playerParty.addSoul(-price)

                // Only prices of 1 or 2 grow, by two, so 1 becomes 3 and 2 becomes 4; 0 and prices
                // of 3 or more stay fixed.
                if (building.reRollPrice >= 1 && building.reRollPrice < 3) {
                  building.reRollPrice += 2
                }

                // The building is refreshed for the party first, then this window redraws the new
                // state, then the building is used.
                updateBuilding(Global.mc.playerParty)
                this@BuildingWindow.update()
                useBuilding()
              }
            } else {
              MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
            }
          }
        } else {
          // Checks souls before starting the hold so a player who cannot pay gets the message at
          // once rather than after 800 ms.
          val currentBuilding = this@BuildingWindow.building ?: return true
          val currentParty = Global.mc.playerParty
          if (currentParty == null || currentBuilding.reRollPrice > currentParty.soul) {
            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
            return true
          }
          buttonPressed = true
          val hotkey = rerolButton.children.find { it is HotKeyActor }
          val hotkeyActor = hotkey as? HotKeyActor
          val startTime = System.currentTimeMillis()
          var timeElepsed = 0L
          var canceled = false
          // Polls every 25 ms; after 400 ms of holding, progress is 400 / 800 = 0.5.
          KtxAsync.launch(handler) {
            while (timeElepsed < longPressTime) {
              delay(25L)
              // Releasing, leaving the button, or the button becoming unclickable resets the bar
              // and ends without charging.
              if (!rerolButton.isClickable() || !buttonPressed) {
                hotkeyActor?.progress = 0f
                canceled = true
                return@launch
              }
              timeElepsed = System.currentTimeMillis() - startTime
              hotkeyActor?.progress = timeElepsed.toFloat() / longPressTime
            }
            if (!canceled) {
              hotkeyActor?.progress = 0f
              SoundManager.playSound("button_click2.wav")
              this@BuildingWindow.building?.let { building ->
                val playerParty = Global.mc.playerParty
                val price = building.reRollPrice
                // Price and souls are checked again, since they may have changed during the hold;
                // a failure here shows no message.
                if (playerParty != null && price <= playerParty.soul) {
                  SoundManager.playSound("button_click2.wav")
                  playerParty.addSoul(-price)

                  if (building.reRollPrice in 1 until 3) {
                    building.reRollPrice += 2
                  }

                  building.updateBuilding(Global.mc.playerParty)
                  this@BuildingWindow.update()
                  building.useBuilding()
                }
              }
            }
          }
        }
        return true
      }
    })

    // Shows the player's resources in this window.
    showResources = true
  }

  /**
   * Three texts: a demo notice for buildings above level 1 in the demo build, info plus upgrade
   * text when the town allows the upgrade, or info plus a cannot-upgrade message otherwise. str
   * fills the bundle placeholders.
   */
  fun setUpgradeInfo(buildingName: String, vararg str: String) {
    val level = building?.buildingLevel ?: 1
    if (Global.mc.town.isUpgradable(building)) {
      if (Global.productType == PROD_TYPE.DEMO && level > 1) {
        upgradeTable.infoLable.setText(I18NManager.getBundle("building_not_upgradable_in_demo"))
      } else upgradeTable.infoLable.setText(I18NManager.getBundle("${buildingName}_info_text", *str) + "\n" +
        I18NManager.getBundle("${buildingName}_upgrade_text", *str))
    } else upgradeTable.infoLable.setText(I18NManager.getBundle("${buildingName}_info_text", *str) + "\n\n" +
      bundle("cannot_upgrade_msg"))
  }

  /**
   * With a building, the name gets a level suffix only above level 1, so level 3 reads as the
   * name, "lvl" and 3.
   */
  override fun update() {
    super.update()
    val buildingNameLocal = building?.name
    if (buildingNameLocal != null) {
      reRollStatTable.setStat(EStat.Soul, building?.reRollPrice ?: 0)
      val level = building?.buildingLevel ?: 1
      if (level > 1) {
        nameLabel.setText(I18NManager.getObjName(buildingNameLocal) + " " + I18NManager.getBundle("lvl") + " " + level)
      } else nameLabel.setText(I18NManager.getObjName(buildingNameLocal))
      descLabel.setText(I18NManager.getObjDesc(buildingNameLocal))
      // The level, as text, is the only argument passed into the info and upgrade strings.
      setUpgradeInfo(buildingNameLocal, level.toString())
      upgradeTable.update()
    } else {
      // With no building, the window's own name keys the title and description.
      windowName?.let {
        nameLabel.setText(I18NManager.getObjName(it))
        descLabel.setText(I18NManager.getObjDesc(it))
      }
    }
  }
}
