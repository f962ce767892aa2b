/*
 * Checks that the game starts up to the menu, and that settings and key bindings survive a round
 * trip through their local files. Each body runs inside Headless.game. Every test that changes
 * Settings.setting or a file keeps the old value and puts it back in a finally block, writing it
 * again so that later tests read the same files. The resolution test alternates Headless.game
 * blocks, which drive the settings window, with Headless.waitFor, which polls until the resize and
 * any window opening have ended, then checks the menu's layout at the new size.
 */
package com.jalnetor.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.Input
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.SettingsWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start to the menu, and the settings and key bindings that the game writes and reads back. */
class StartTest {
    @Test
    fun startsToTheMenuWithDataLoadedAndDefaultsWritten() = Headless.game {
        // Headless waits for the menu screen: here, what the start loaded and wrote.
        assertTrue(Global.assets.unitClassMap.size > 0 && Global.assets.itemTemplateMap.size > 0)
        // A non-null Global.mpm shows that the start created the meta progress manager.
        assertNotNull(Global.mpm)
        assertTrue(Gdx.files.local("settings.json").exists())
        // The meta progress file sits under the user profile directory, not at the root of local
        // storage.
        assertTrue(Gdx.files.local(SaveManager.userProfileDir + "meta_progress.sav").exists())
    }

    @Test
    fun theSoulToUnlockAClassIsThatOfItsOwnEntry() = Headless.game {
        // Nothing unlocked yet: each entry costs more than the one before it.
        val mpm = MetaProgressManager()
        // Archer is looked up both as an entry and as a class name, and both lookups must give the
        // same soul cost.
        assertEquals(mpm.getSoulToUnlock("Archer"), mpm.getSoulToUnlockClass("Archer"))
        // A class named by its short name must cost as much as its full entry path, here
        // NaturesDisciple/Druid/Sage for Druid.
        assertEquals(mpm.getSoulToUnlock("NaturesDisciple/Druid/Sage"), mpm.getSoulToUnlockClass("Druid"))
    }

    @Test
    fun settingsAreSavedAndReadBack() = Headless.game {
        // The start must already have read or built a setting, or the !! fails the test.
        val setting = Settings.setting!!
        val before = setting.copy()
        try {
            setting.language = "GERMAN"
            setting.music_volume = 0.25f
            // Flipping the old value makes sure the saved value differs from the old one, whatever
            // that was.
            setting.skipIntro = !before.skipIntro
            Settings.writeSetting()
            // Clearing the in-memory setting forces readSetting to rebuild it from the file just
            // written.
            Settings.setting = null
            assertTrue(Settings.readSetting())
            assertEquals("GERMAN", Settings.setting!!.language)
            assertEquals(0.25f, Settings.setting!!.music_volume, 0f)
            assertEquals(!before.skipIntro, Settings.setting!!.skipIntro)
        } finally {
            // The copy is put back and written, so the file on disk matches the state before the
            // test.
            Settings.setting = before
            Settings.writeSetting()
        }
    }

    @Test
    fun aBrokenOrPartlyInvalidSettingsFileFallsBackToDefaults() = Headless.game {
        // The object itself is kept rather than a copy, because this test replaces
        // Settings.setting and never edits it.
        val before = Settings.setting!!
        val file = Gdx.files.local("settings.json")
        try {
            // The false argument overwrites the file instead of appending to it.
            file.writeString("{ not json", false)
            Settings.setting = null
            // Text that doesn't parse makes readSetting return false and leaves the defaults in
            // place.
            assertFalse(Settings.readSetting())
            assertEquals(Settings.defaultSetting.language, Settings.setting!!.language)

            // The file parses but holds an unknown language and a zoom of 0. Only the music volume
            // is a usable value.
            file.writeString("{language:KLINGON,zoom:0,music_volume:0.5}", false)
            Settings.setting = null
            // readSetting still reports success. The bad fields fall back to their defaults, and
            // the valid volume of 0.5 is kept.
            assertTrue(Settings.readSetting())
            assertEquals(Settings.defaultSetting.language, Settings.setting!!.language)
            assertEquals(Settings.defaultSetting.zoom, Settings.setting!!.zoom)
            assertEquals(0.5f, Settings.setting!!.music_volume, 0f)
        } finally {
            Settings.setting = before
            Settings.writeSetting()
        }
    }

    @Test
    fun keyBindingsAreSavedAndReadBack() = Headless.game {
        try {
            // Keyboard keys and mouse buttons share one map: the mouse button is stored under its
            // code MouseButtons.FMB.v.
            InputManager.keyMapping.inGameMapping[Input.Keys.F7] = GameInput.values()[5]
            InputManager.keyMapping.inGameMapping[MouseButtons.FMB.v] = GameInput.values()[6]
            Settings.writeKeyBinding()
            // Resetting to the defaults means the asserts can only pass if readKeyBinding restores
            // the bindings from the file.
            InputManager.setDefaultKeyMapping()
            assertTrue(Settings.readKeyBinding())
            assertEquals(GameInput.values()[5], InputManager.keyMapping.inGameMapping[Input.Keys.F7])
            assertEquals(GameInput.values()[6], InputManager.keyMapping.inGameMapping[MouseButtons.FMB.v])
        } finally {
            // The file is deleted and read again so that the test's bindings don't outlast the
            // test.
            Gdx.files.local("key_binding.json").delete()
            Settings.readKeyBinding()
        }
    }

    @Test
    fun aResolutionAppliedInTheSettingsLaysTheMenuOutAtTheNewSize() {
        // The real Graphics is kept so the wrapper below can delegate to it and the finally block
        // can restore it.
        val graphics = Headless.game { Gdx.graphics }
        val before = Headless.game { Settings.setting!!.copy() }
        try {
            // The settings window is opened once, and each pass of the loop drives its video tab.
            Headless.open { Windows.settingsWindow }
            // Windowed, then full screen at another multiplier: each lays the menu out again.
            for ((mode, mul) in listOf(SettingsElts.EScreenMode.WINDOWED to 3, SettingsElts.EScreenMode.FULL_SCREEN to 2)) {
                Headless.game {
                    // The headless display refuses mode changes: here the window takes the size asked for.
                    Gdx.graphics = object : Graphics by graphics {
                        override fun supportsDisplayModeChange() = true
                        override fun setWindowedMode(width: Int, height: Int) = true
                        override fun setFullscreenMode(displayMode: Graphics.DisplayMode) = true
                    }
                    Windows.settingsWindow.setTab(SettingsWindow.ETab.Video)
                    val video = Headless.all(Windows.settingsWindow)
                    // A select box is found by whether it holds the item, so the test doesn't
                    // depend on the order of the boxes on the tab.
                    fun pick(item: String) = video.filterIsInstance<ControllerSelectBox<String>>().first { item in it.items }.setSelected(item)
                    pick(mode.getName())
                    pick("1920:1080")
                    pick("x$mul")
                    // The apply button is found by its localized label from bundle.
                    ConsoleTest.tap(video.filterIsInstance<TextButton>().first { it.text.toString() == bundle("settings_apply_screen") })
                }
                // The loop goes on only once the screen size change and any window being added
                // have both finished.
                Headless.waitFor(30) { !Global.game.screenSizeChanged && !BaseWindow.windowBeingAdded }
                Headless.game {
                    val menu = Global.game.screen as MenuScreen
                    assertEquals(mode, Settings.setting!!.screen_mode)
                    // The UI width is the chosen width divided by the multiplier: 1920 / 3 = 640
                    // windowed, then 1920 / 2 = 960 in full screen.
                    assertEquals(1920f / mul, ViewController.UI_WIDTH, 0f)
                    assertEquals(ViewController.UI_WIDTH, menu.table.width, 0f)
                    assertEquals(ViewController.UI_HEIGHT, menu.table.height, 0f)
                    // The menu's button table is centred vertically: its middle sits at half the
                    // UI height.
                    assertEquals(ViewController.UI_HEIGHT / 2, menu.menuButtonTable.y + menu.menuButtonTable.height / 2, 0f)
                    // The settings window stays open through the resize.
                    assertTrue(Windows.settingsWindow.hasParent())
                }
            }
        } finally {
            Headless.game {
                // Windows close before Graphics and the setting are put back, and the setting is
                // written so the file matches.
                Global.vc.closeAllWindows()
                Gdx.graphics = graphics
                Settings.setting = before
                Settings.writeSetting()
            }
        }
    }
}
