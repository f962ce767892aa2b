/*
 * Builds the title menu: a background, a scaled illustration, the title image, a framed column of
 * text buttons, a row of small icon buttons, and a bottom-left strip of progress, achievement,
 * ranking and mod buttons. The init block creates the icon buttons and the fixed actors, then
 * calls setMenu, which creates the text buttons, packs and places the tables, registers the
 * focusable actors and replaces the global ViewController. Each button hands off to a window in
 * Windows, to GameSessionManager or to the app exit call. Placement is computed from
 * ViewController.UI_WIDTH and UI_HEIGHT. Skirmish and mods appear only on commercial desktop
 * builds.
 */
package com.jalnetor.game.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.save.SaveManager

class MenuScreen : BaseMenuScreen() {

  /**
   * Assigned in setMenu, not init, so any read before setMenu runs throws
   * UninitializedPropertyAccessException.
   */
  lateinit var startButton: Button
  lateinit var continueButton: TextButton
  lateinit var tutorialButton: Button
  lateinit var menuExitButton: Button
  lateinit var settingsButton: Button
  lateinit var fpsLabel: Label
  lateinit var questModeStartButton: Button
  lateinit var simulationButton: Button
  /**
   * Fills the stage (see init). Most children are added with addActor, so they keep the positions
   * set by hand; only the labels from showCheckingFailed and showExpireMessage go into a layout
   * cell.
   */
  var table = Table()
  var illustTable = Table()
  var titleTexture: TextureAtlas.AtlasRegion? = Global.assets.getUIImage("title_text")
  val title = Image(titleTexture)
  val illust = Image(Global.assets.getUIImage("title_illust"))
  lateinit var infoButton: UnitButton
  lateinit var exitButton: UnitButton
  lateinit var menuButton: UnitButton
  lateinit var steamPageButton: UnitButton
  lateinit var discordButton: UnitButton
  lateinit var crashLogButton: UnitButton
  lateinit var creditsButton: UnitButton
  lateinit var updateLogButton: UnitButton
  lateinit var quickStartButton: Button
  lateinit var gameInfoButton: Button
  lateinit var skirmishButton: Button
  val menuButtonTable = Table()
  val etcTable = Table()
  lateinit var progressLabel: Label
  lateinit var progressButton: UnitButton
  lateinit var achievementButton: UnitButton
  lateinit var rankingsButton: UnitButton
  lateinit var modsButton: UnitButton
  /**
   * Must run only after setMenu has assigned every text button; the UnitButtons are assigned
   * earlier in init. It also refreshes the continue button, so the keyboard and controller focus
   * list and the continue state are rebuilt together.
   */
  override fun setFocusableActors() {
    super.setFocusableActors()
    stage.addFocusableActor(startButton)
    stage.addFocusableActor(continueButton)
    stage.addFocusableActor(settingsButton)
    stage.addFocusableActor(menuExitButton)
    stage.addFocusableActor(discordButton)
    stage.addFocusableActor(crashLogButton)
    stage.addFocusableActor(quickStartButton)
    stage.addFocusableActor(skirmishButton)
    stage.addFocusableActor(tutorialButton)
    stage.addFocusableActor(gameInfoButton)
    stage.addFocusableActor(updateLogButton)
    stage.addFocusableActor(creditsButton)
    stage.addFocusableActor(menuButton)
    stage.addFocusableActor(progressButton)
    stage.addFocusableActor(modsButton)
    stage.addFocusableActor(achievementButton)
    stage.addFocusableActor(rankingsButton)

    // Focus starts on the tutorial button, not the first row (continue).
    firstFocusableActor = tutorialButton
    checkAndSetContinuable()
  }

  /**
   * Covers three cases. A save exists at saveIndexBefore: the text is "menu_continue" and the
   * button is enabled. No save but quick start info exists: the text is "menu_quick_start" and the
   * button is enabled. Neither exists: the text is "menu_continue" and the button is disabled. The
   * click handler in setMenu follows the same priority.
   */
  fun checkAndSetContinuable() {
    // saveIndexBefore may be null when there is no account setting; the value is passed to
    // saveExists as is.
    val isSilmLoadable = SaveManager.saveExists(Settings.accountSetting?.saveIndexBefore)
    val isQuickStartLoadable = SaveManager.quickStartInfoExists()
    val bundleStr = when {
      !isSilmLoadable && isQuickStartLoadable -> "menu_quick_start"
      else -> "menu_continue"
    }
    continueButton.setText(I18NManager.getBundle(bundleStr))
    continueButton.setDisabled(!isSilmLoadable && !isQuickStartLoadable)
  }

  /**
   * The label goes in as a table cell, so the fill-parent table's layout centers it on screen.
   */
  fun showCheckingFailed() {
    val label = Label("Sorry having a problem checking the date.\n\n(Internet connection problem?)",
        Label.LabelStyle(Global.assets.littleLargeFont, Global.assets.uiSkin.getColor("base_font_color")))
    table.add(label)
  }

  fun showExpireMessage() {
    val label = Label("Sorry the beta is expired.",
        Label.LabelStyle(Global.assets.littleLargeFont, Global.assets.uiSkin.getColor("base_font_color")))
    table.add(label)
  }

  /**
   * Runs once, at the end of init. It resets the model, builds the text-button column, lays out
   * the screen and handles first-launch and version-change work. It expects exitButton and
   * menuButton to exist already, because their sizes are used here.
   */
  fun setMenu() {
    Global.mc = ModelController()
    Global.clearAndGC()//memory management
    val setting = Settings.setting
    // Sits left of exitButton with a 10-unit gap, using the same top offset as exitButton.
    menuButton.setSize(32f, 32f)
    menuButton.setPosition(ViewController.UI_WIDTH - exitButton.width - menuButton.width - 10,
        ViewController.UI_HEIGHT - exitButton.height - 5 - 15)
    // defaults() affects only cells added after it, so it has to come before the rows below.
    menuButtonTable.defaults().pad(0f)
    // Controllers are queried only when gamepads are allowed in settings; useController becomes
    // true only if at least one controller is connected.
    val controllers = if (Settings.setting?.allowGamePad == true) Controllers.getControllers() else null
    if (controllers != null && controllers.size > 0) {
      ViewController.useController = true
    } else {
      ViewController.useController = false
    }
    continueButton = TextButton(I18NManager.getBundle("menu_continue"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java])
    // The label ignores touches, so touches land on the button and its onTouchDown listener. Every
    // text button below does the same.
    continueButton.label.setTouchable(Touchable.disabled)
    continueButton.onTouchDown {
      Sounds.playSelectSound()
      // The save at saveIndexBefore is continued; without one the quick start info is used.
      val index = Settings.accountSetting?.saveIndexBefore
      if (index != null && SaveManager.saveExists(index)) GameSessionManager.loadAndContinue(index) else GameSessionManager.quickStart()
      true
    }
    tutorialButton = TextButton(I18NManager.getBundle("menu_tutorial"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      onTouchDown {
        Sounds.playSelectSound()
        GameSessionManager.startTutorial()
        true
      }
    }
    startButton = TextButton(I18NManager.getBundle("menu_start"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      onTouchDown {
        // The screen is passed to the selection window before that window is refreshed and opened.
        Windows.controllerSaveFileSelectionWindow.menuScreen = this@MenuScreen
        Windows.controllerSaveFileSelectionWindow.update()
        Windows.controllerSaveFileSelectionWindow.open()
        true
      }
    }
    skirmishButton = TextButton(I18NManager.getBundle("skirmish"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      onTouchDown {
        Sounds.playSelectSound()
        Windows.skirmishWindow.update()
        Windows.skirmishWindow.open()
        true
      }
    }

    quickStartButton = TextButton(I18NManager.getBundle("menu_new_game"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      onTouchDown {
        Sounds.playSelectSound()
        GameSessionManager.quickStart()
        true
      }
    }
    gameInfoButton = TextButton(I18NManager.getBundle("menu_game_info"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      onTouchDown {
        Sounds.playSelectSound()
        Windows.crawlPediaWindow.open()
        true
      }
    }
    simulationButton = TextButton("Simulation", Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      addListener(object : ClickListener() {})
    }
    simulationButton.isVisible = false


    settingsButton = TextButton(I18NManager.getBundle("menu_settings"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      onTouchDown {
        Sounds.playSelectSound()
        Windows.settingsWindow.open()
        // The window is opened first, then its controls are loaded from the current settings.
        Windows.settingsWindow.setAllControlsFromCurrentSettings()
        true
      }
    }

    menuExitButton = TextButton(I18NManager.getBundle("menu_exit"), Global.assets.uiSkin["title_menu_text", TextButton.TextButtonStyle::class.java]).apply {
      label.setTouchable(Touchable.disabled)
      onTouchDown {
        Gdx.app.exit()
        true
      }
    }
    // Must come after continueButton is created, because it overwrites the text and the disabled
    // state set in the constructor.
    checkAndSetContinuable()
    menuButtonTable.add(continueButton).size(100f, 30f).row()
    menuButtonTable.add(startButton).size(100f, 30f).row()
    menuButtonTable.add(tutorialButton).size(100f, 30f).row()
    // Skirmish is a row only on commercial desktop builds. The column therefore has 7 rows of 30
    // units there and 6 elsewhere, which changes the packed height used in setMenuPosition.
    if (Global.productType == PROD_TYPE.COMMERCIAL && Settings.deviceType == DEVICE_TYPE.DESKTOP)
      menuButtonTable.add(skirmishButton).size(100f, 30f).row()
    menuButtonTable.add(gameInfoButton).size(100f, 30f).row()
    menuButtonTable.add(settingsButton).size(100f, 30f).row()
    menuButtonTable.add(menuExitButton).size(100f, 30f).row()

    table.addActor(menuButtonTable)
    table.addActor(etcTable)
    menuButtonTable.background = Global.assets.titleFancyFrameBackGround
    // pack sizes the column to its rows plus any background padding, for example at least 7 × 30 =
    // 210 units tall. etcTable then takes the same width so the two frames line up.
    menuButtonTable.pack()
    etcTable.setSize(menuButtonTable.width, 40f)
    table.validate()
    // The menu table is placed first, so its x is final before illustTable is centered beside it.
    setMenuPosition()
    // Centers the illustration in the space right of the menu. With menu x 20, width 100, UI_WIDTH
    // 1280 and illustration width 480: 120 + 1160 / 2 − 240 = 460. Vertically it is centered on
    // the UI.
    illustTable.setPosition(menuButtonTable.x + menuButtonTable.width +
        (ViewController.UI_WIDTH - (menuButtonTable.x + menuButtonTable.width)) / 2 - illustTable.width / 2,
        ViewController.UI_HEIGHT * 0.5f - illustTable.height / 2)
    // Runs a second time because the title's x comes from illustTable.x, which only gets its final
    // value on the line above.
    setMenuPosition()
    setFocusableActors()
    // Any existing ViewController is disposed before being replaced, so the old one is not left
    // behind when the menu is rebuilt.
    if (Global.isVCInitilized()) Global.vc.dispose()
    Global.vc = ViewController(Global.assets)
    table.addActor(buttonInfoTable)
    setButtonInfos()
    SoundManager.stopAmbientMusic()
    SoundManager.setMusic("title_dark_abyss.ogg", true)
    // A null versionStr means first launch: the version is stored, default bindings are filled in
    // and, for three languages, a notice window opens. A changed version stores the new value and
    // opens the update log. The same version does nothing here.
    if (setting?.versionStr == null) {
      setting?.versionStr = Global.ver
      Settings.writeSetting()
      // Runs only on first launch or a version change. Because assignMouseAndAnalogue fills only
      // empty mappings, bindings the player set are kept.
      assignMouseAndAnalogue()
      if (setting?.language?.equalsAmong("GERMAN", "SPANISH", "JAPANESE") == true) {
        Windows.confirmWindow?.setAndOpenWindow(bundle("language_notice_title"), bundle("language_notice_text"), {}, {}, "GitHub", bundle("close"), false)
      }
    } else if (setting?.versionStr != Global.ver) {
      setting?.versionStr = Global.ver
      Settings.writeSetting()
      Windows.updateLogWindow.open()
      assignMouseAndAnalogue()
    }
    table.addActor(infoButton)
    infoButton.setPosition(ViewController.UI_WIDTH - infoButton.width - 5f, 100f)
    // Overrides the false set in init: the info button shows only with a touch-only HUD and the
    // debug flag on.
    infoButton.isVisible = Global.isTouchOnlyHUD() && Global.debugEnableConsoleAndInfo
  }

  /**
   * Fills in default mouse buttons only when no mouse button is mapped at all, and both analogue
   * sticks only when both are unmapped. A player who mapped one stick keeps that mapping, and the
   * other stick is not filled. Each group is written to disk only if it changed.
   */
  fun assignMouseAndAnalogue() {
    //Mouse default setting
    if (InputManager.keyMapping.noMouseButtonAssigned()) {
      InputManager.keyMapping.setInGameButton(MouseButtons.LMB.v, GameInput.SELECT)
      InputManager.keyMapping.setInGameButton(MouseButtons.RMB.v, GameInput.CANCEL)
      InputManager.keyMapping.setInGameButton(MouseButtons.MMB.v, GameInput.TOGGLE_PAN)
      InputManager.keyMapping.setInGameButton(MouseButtons.WHEEL_UP.v, GameInput.ZOOMIN)
      InputManager.keyMapping.setInGameButton(MouseButtons.WHEEL_DOWN.v, GameInput.ZOOMOUT)
      Settings.writeKeyBinding()
    }
    //Controller analogue default setting
    if (InputManager.controllerMapping.getInGameKey(ControllerButton.LEFTANALOGUE.ordinal) == null && InputManager.controllerMapping.getInGameKey(ControllerButton.RIGHTANALOGUE.ordinal) == null) {
      InputManager.controllerMapping.setInGameKey(ControllerButton.LEFTANALOGUE.ordinal, GameInput.MOVE_DIGITAL)
      InputManager.controllerMapping.setInGameKey(ControllerButton.RIGHTANALOGUE.ordinal, GameInput.PAN)
      Settings.writeControllerBinding()
    }
  }

  /**
   * Heights above 405 put the extra-button frame under the menu column. Smaller heights center the
   * column and move the frame to the bottom-right corner.
   */
  fun setMenuPosition() {
    if (ViewController.UI_HEIGHT > 405) {
      title.setPosition(illustTable.x + illustTable.width / 2 - title.width / 2, ViewController.UI_HEIGHT - title.height - 10)
      // Centers the column but keeps it below the title, and never lower than 85. With UI_HEIGHT
      // 540, column height 250 and title height 100: min(415, 175) = 175, then max(85, 175) = 175.
      // The frame then sits at 175 − 10 − 40 = 125.
      menuButtonTable.setPosition(20f, Math.max(85f, Math.min(
          ViewController.UI_HEIGHT / 2 - menuButtonTable.height / 2,
          ViewController.UI_HEIGHT - title.height - 15 - menuButtonTable.height)))
      etcTable.setPosition(20f, menuButtonTable.y - 10 - etcTable.height)
    } else {
      title.setPosition(illustTable.x + illustTable.width / 2 - title.width / 2, ViewController.UI_HEIGHT - title.height - 10)
      menuButtonTable.setPosition(20f, ViewController.UI_HEIGHT / 2 - menuButtonTable.height / 2)
      etcTable.setPosition(ViewController.UI_WIDTH - etcTable.width - 10, 20f)
    }
  }

  /**
   * Runs after the property initializers above, so title, illust and the tables exist here. It
   * ends by calling setMenu, which needs the UnitButtons created first.
   */
  init {
    infoButton = UnitButton("button_info", "transparent", GameInput.UNDO, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)
    infoButton.onTouchDown {
      Windows.buttonInfoWindow.open(Global.mc.selectedModel)
      true
    }
    // Hidden by default; setMenu decides its final visibility.
    infoButton.isVisible = false
    exitButton = UnitButton("button_exit", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    exitButton.onTouchDown {
      Gdx.app.exit()
      true
    }
    exitButton.addTooltip(I18NManager.getBundle("menu_exit"), null, I18NManager.getBundle("menu_exit_desc"), TooltipManager.EPosition.Down, 180f)
    menuButton = UnitButton("button_menu", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    menuButton.onTouchDown {
      Windows.settingsWindow.open()
      true
    }
    menuButton.addTooltip(I18NManager.getBundle("menu_settings"), null, I18NManager.getBundle("menu_settings_desc"), TooltipManager.EPosition.Down, 180f)

    steamPageButton = UnitButton("button_steam", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    steamPageButton.onTouchDown {
      Sounds.playSelectSound()
      true
    }
    steamPageButton.addTooltip(I18NManager.getBundle("menu_steam_page"), null, I18NManager.getBundle("menu_steam_page_desc"), TooltipManager.EPosition.Upper, 180f)
    discordButton = UnitButton("button_discord", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    discordButton.onTouchDown {
      Sounds.playSelectSound()
      true
    }
    discordButton.addTooltip(I18NManager.getBundle("menu_discord"), null, I18NManager.getBundle("menu_discord_desc"), TooltipManager.EPosition.Upper, 180f)
    crashLogButton = UnitButton("button_crash_log", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    crashLogButton.onTouchDown {
      Sounds.playSelectSound()
      Windows.errorLogWindow.open()
      true
    }
    crashLogButton.addTooltip(I18NManager.getBundle("menu_crash_log"), null, I18NManager.getBundle("menu_crash_log_desc"), TooltipManager.EPosition.Upper, 180f)
    creditsButton = UnitButton("button_heart", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    creditsButton.onTouchDown {
      Sounds.playSelectSound()
      Windows.creditsWindow.open()
      true
    }
    creditsButton.addTooltip(I18NManager.getBundle("menu_credits"), null, "...", TooltipManager.EPosition.Upper, 180f)

    updateLogButton = UnitButton("button_update_log", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    updateLogButton.onTouchDown {
      Sounds.playSelectSound()
      Windows.updateLogWindow.open()
      true
    }
    updateLogButton.addTooltip(I18NManager.getBundle("menu_update_log"), null, I18NManager.getBundle("menu_update_log_desc"), TooltipManager.EPosition.Upper, 180f)

    progressLabel = Label("", Global.assets.uiSkin)
    progressButton = UnitButton("locked_icon", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    progressButton.onTouchDown {
      Sounds.playSelectSound()
      Windows.metaProgressWindow.clearFacility=false
      Windows.metaProgressWindow.open()
      true
    }
    progressButton.addTooltip(bundle("unlock"), null, bundle("progression_desc"), TooltipManager.EPosition.Upper, 180f)

    achievementButton = UnitButton("achievement_icon", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    achievementButton.onTouchDown {
      Sounds.playSelectSound()
      Windows.achievementViewWindow.update()
      Windows.achievementViewWindow.open()
      true
    }
    achievementButton.addTooltip(bundle("achievements"), null, bundle("achievements_desc"), TooltipManager.EPosition.Upper, 180f)
    rankingsButton = UnitButton("rankings_icon", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    rankingsButton.onTouchDown {
      Sounds.playSelectSound()
      Windows.rankingWindow.open()
      true
    }
    rankingsButton.addTooltip(bundle("menu_rankings"), null, "...", TooltipManager.EPosition.Upper, 180f)

    modsButton = UnitButton("mod_icon", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
    modsButton.onTouchDown {
      Sounds.playSelectSound()
      Windows.modWindow.open()
      true
    }
    modsButton.addTooltip(I18NManager.getBundle("menu_mods"), null, I18NManager.getBundle("menu_mods_desc"), TooltipManager.EPosition.Upper, 180f)

    val bgImage = Image(Global.assets.getUIImage("title_screen_background"))
    // Added to the stage first, so it is drawn behind every later actor.
    stage.addActor(bgImage)
    bgImage.setSize(stage.width, stage.height)
    // Integer scale of the 480x360 illustration that still fits the UI
    val illustScale = Math.max(1, Math.min((ViewController.UI_WIDTH * 0.66 / 480f).toInt(), (ViewController.UI_HEIGHT / 360f).toInt()))
    // For example, 1920 × 1080 gives min(2, 3) = 2, so the illustration is 960 × 720; 1280 × 720
    // gives min(1, 2) = 1. It never drops below 1, even on small screens.
    illustTable.add(illust).size(480f * illustScale, 360f * illustScale)
    illustTable.pack()
    table.addActor(illustTable)
    table.setFillParent(true)
    etcTable.background = Global.assets.titleFancyFrameBackGround
    // Only these four icon buttons are placed in the frame under the menu column; each cell is 26
    // units.
    etcTable.add(discordButton).size(26f)
    etcTable.add(creditsButton).size(26f)
    etcTable.add(updateLogButton).size(26f)
    etcTable.add(crashLogButton).size(26f)
    table.addActor(title)
    // This stage becomes the global UI stage and the input processor, so menu input reaches it.
    Global.ui_stage = stage
    Gdx.input.inputProcessor = stage
    stage.addActor(table)


    val buildVerStr = Global.ver
    val demoStr = if (Global.productType == PROD_TYPE.DEMO) "DEMO " else ""

    val versionInfoLabel = Label(demoStr + buildVerStr + " /Made by janedoe /janedoe@mail.example", Label.LabelStyle(Global.assets.infoFont, Global.assets.uiSkin.getColor("base_font_color")))
    versionInfoLabel.setPosition(ViewController.UI_WIDTH - versionInfoLabel.width - 5f, 5f)
    // Each touch on the version label increments Global.debugN.
    versionInfoLabel.onTouchDown { Global.debugN++; true }
    stage.addActor(versionInfoLabel)

    // The text is set before the label is placed, so its packed width is known.
    setMetaProgressLabel()
    progressLabel.pack()

    val menuBottomButtonSizeBase = 20f
    // With a touch-only HUD the buttons are 24 units with 12-unit gaps from x = 20: progress 20,
    // achievements 56, rankings 92, mods 128. Otherwise they are 20 units with no gap from x = 5:
    // 5, 25, 45, 65.
    val menuBottomButtonSize = if (Global.isTouchOnlyHUD()) menuBottomButtonSizeBase * 1.2f else menuBottomButtonSizeBase
    val menuBottomButtonGap = if (Global.isTouchOnlyHUD()) 12f else 0f
    val menuBottomButtonX = if (Global.isTouchOnlyHUD()) menuBottomButtonSizeBase else 5f

    progressButton.setSize(menuBottomButtonSize, menuBottomButtonSize)
    achievementButton.setSize(menuBottomButtonSize, menuBottomButtonSize)
    modsButton.setSize(menuBottomButtonSize, menuBottomButtonSize)
    rankingsButton.setSize(menuBottomButtonSize, menuBottomButtonSize)

    stage.addActor(progressLabel)
    stage.addActor(progressButton)
    stage.addActor(achievementButton)
    stage.addActor(rankingsButton)
    if (Global.productType == PROD_TYPE.COMMERCIAL && Settings.deviceType == DEVICE_TYPE.DESKTOP) {
      stage.addActor(modsButton)
      modsButton.setPosition(menuBottomButtonX + (menuBottomButtonSize + menuBottomButtonGap) * 3, 5f)
    }
    progressButton.setPosition(menuBottomButtonX, 5f)
    achievementButton.setPosition(menuBottomButtonX + (menuBottomButtonSize + menuBottomButtonGap) * 1, 5f)
    rankingsButton.setPosition(menuBottomButtonX + (menuBottomButtonSize + menuBottomButtonGap) * 2, 5f)
    // The label sits 10 units after the last button: after the fourth slot when mods is shown,
    // otherwise after the third. On desktop this gives 5 + 80 + 10 = 95.
    if (Global.productType == PROD_TYPE.COMMERCIAL && Settings.deviceType == DEVICE_TYPE.DESKTOP)
      progressLabel.setPosition(menuBottomButtonX + (menuBottomButtonSize + menuBottomButtonGap) * 4 + 10f, 5f)
    else
      progressLabel.setPosition(menuBottomButtonX + (menuBottomButtonSize + menuBottomButtonGap) * 3 + 10f, 5f)

    val labelStyle = Label.LabelStyle()
    labelStyle.font = Global.assets.infoFont
    fpsLabel = Label("", labelStyle)
    table.addActor(fpsLabel)
    fpsLabel.setPosition(ViewController.UI_WIDTH - 100, ViewController.UI_HEIGHT - exitButton.height - 10)
    exitButton.setPosition(ViewController.UI_WIDTH - exitButton.width - 5,
        ViewController.UI_HEIGHT - exitButton.height - 5 - 15)
    // Scales the title by illustScale / 2, so it keeps its native size at scale 2 and is halved at
    // scale 1. The centering below is replaced once setMenuPosition aligns the title with the
    // illustration.
    title.setSize(title.width * illustScale / 2, title.height * illustScale / 2)
    title.setPosition(ViewController.UI_WIDTH / 2 - title.width / 2,
        ViewController.UI_HEIGHT - title.height - 5)
    // These steps run after setMenu, so the settings window, saved achievements and unlock display
    // start from the menu state that was just built.
    LogManager.endLogging()
    setMenu()

    Windows.settingsWindow.initWindow()
    SaveManager.saveAchievements()
    Global.mpm?.setUnlockedItemsToShow(true)
  }

  /**
   * When all items are unlocked it shows "no_unlock". Otherwise it shows score/target, for example
   * "120/300". A null Global.mpm falls into the second branch and shows "0/0".
   */
  fun setMetaProgressLabel() {
    if (Global.mpm?.isUnlockedAll == true) {
      progressLabel.setText(I18NManager.getBundle("no_unlock"))
    } else {
      progressLabel.setText(I18NManager.getBundle("next_unlock_progression",
          "${Global.mpm?.totalSoulScore ?: 0}/${Global.mpm?.unlockScore ?: 0}"))
    }
    progressLabel.pack()
  }

  fun openPartySelectionWindow() {}
}
