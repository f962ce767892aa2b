/*
 * Shows a scene2d window for browsing and managing mods. It has two scrollable lists, one for
 * applied mods and one for applicable mods, plus a description pane and a grid of action buttons.
 * update() rebuilds both lists from ModManager and gives each list button a touch-down handler.
 * That handler sets selectedModButton, stores the shared ModManager.folderName, relabels the
 * add/remove button and loads the description. The action buttons act on that shared folder name,
 * and several of them call update() afterwards so the lists show the change.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.stripIfLong
import com.jalnetor.game.managers.ModManager
import com.jalnetor.game.managers.TooltipManager

class ModWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center, null, false, false) {

    /**ui*/
    val appliedModsLabel: UnderlinedLabel = UnderlinedLabel(bundle("applied_mods"), EFontSize.Medium)
    val appliedModTable: TintedTable = TintedTable()
    /**
     * Horizontal scrolling is disabled and vertical scrolling stays on, so the fixed-width list
     * only grows downward.
     */
    val appliedModPane: MyControllerScrollPane = createScrollPane(appliedModTable, "no-background").also { it.setScrollingDisabled(true, false) }

    val applicableModsLabel: UnderlinedLabel = UnderlinedLabel(bundle("applicable_mods"), EFontSize.Medium)
    val applicableModTable: TintedTable = TintedTable()
    val applicableModPane: MyControllerScrollPane = createScrollPane(applicableModTable, "no-background").also { it.setScrollingDisabled(true, false) }

    val descriptionTable: TintedTable = TintedTable()
    /**
     * descriptionTable is declared above this field, so it already exists when apply adds the
     * label to it. The fixed 360 width together with wrap makes long info text wrap and scroll
     * vertically instead of widening the pane.
     */
    val descriptionLabel: Label = Label("", Global.assets.uiSkin).apply {
        descriptionTable.add(this).pad(10f).width(360f).growY()
        wrap = true
        setAlignment(Align.topLeft)
    }
    val descriptionPane: MyControllerScrollPane = createScrollPane(descriptionTable, "no-background").also { it.setScrollingDisabled(true, false) }

    val syncModButton: TextButton = TextButton(bundle("sync_mod"), Global.assets.uiSkin).apply {
        // Making the label untouchable lets touches reach the button itself, where the onTouchDown
        // handler is attached.
        label.touchable = Touchable.disabled
        this.onTouchDown {
            // The sync only happens inside the confirm callback, after which cached mod info is
            // cleared and the lists are rebuilt.
            Windows.confirmWindow.setAndOpenWindow(bundle("sync_mod"),
                bundle("sync_mod_confirm_text"), {
                    // If apiManager is null the sync call is skipped, but clearInfo and update
                    // still run.
                    Global.apiManager?.syncWorkshopMods(true)
                    ModManager.clearInfo()
                    update()
                }, null, true)
            true
        }

        addTooltip(bundle("sync_mod"), null, bundle("sync_mod_desc"), 180f, TooltipManager.EPosition.Upper)
    }

    val uploadModButton: TextButton = TextButton(bundle("upload_mod"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        this.onTouchDown {
            // folderName is the value last stored by a list button's handler; while it is null the
            // press does nothing but is still consumed.
            val folderName = ModManager.folderName
            if (folderName != null) {
                ModManager.readInfo(folderName)
                // The upload state is reset before the content refresh, so the window opens in the
                // not-uploading state.
                Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.NotUploading
                Windows.modUploadWindow.updateWindowContent()
                Windows.modUploadWindow.open()
            }
            true
        }
    }

    val deleteModButton: TextButton = TextButton(bundle("delete_mod"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        this.onTouchDown {
            val folderName = ModManager.folderName
            if (folderName != null) {
                Windows.confirmWindow.setAndOpenWindow(bundle("delete_mod_title"),
                    bundle("delete_mod_confirm_text"), {
                        // The lambda captured folderName when the button was pressed, so a later
                        // selection change does not alter which mod is deleted.
                        ModManager.deleteLocalMod(folderName)
                        ModManager.clearInfo()
                        update()
                    }, null, true)
            }
            true
        }
    }

    val applyModButton: TextButton = TextButton(bundle("save_and_apply"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        this.onTouchDown {
            // No update() follows here, so the lists are not rebuilt by this button.
            ModManager.applySelectedMods()
            true
        }
    }

    val createModButton: TextButton = TextButton(bundle("create_mod"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        this.onTouchDown {
            // Cached mod info is cleared before the create window opens.
            ModManager.clearInfo()
            Windows.modCreateWindow.open()
            true
        }
    }

    val enableOrDisableModButton: TextButton = TextButton(bundle("add_mod"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        this.onTouchDown {
            // Toggles membership of the current mod; update() then rebuilds both lists, which also
            // resets the selection to null.
            ModManager.selectOrDeselectMod()
            update()
            true
        }
    }

    class ModButton(var folderName: String, var displayedModName: String, var modWindow: ModWindow) : Button(Global.assets.uiSkin, "outline") {
        /**
         * The text is the display name cut by stripIfLong at 18, then the folder name cut at 12 in
         * parentheses.
         */
        val label: Label = Label("${displayedModName.stripIfLong(18)}(${folderName.stripIfLong(12)})", Global.assets.uiSkin).apply {
            add(this)
            touchable = Touchable.disabled
            touchable = Touchable.disabled
        }
        var buttonClicked: Boolean = false

        /**
         * While buttonClicked is true the button keeps its down drawable, so the selected mod
         * stays highlighted after the touch ends.
         */
        override fun getBackgroundDrawable(): Drawable {
            return if (buttonClicked) style.down else super.getBackgroundDrawable()
        }
    }

    var selectedModButton: ModButton? = null
        set(value) {
            field = value
            if (field != null) {
                // All flags are cleared before the new one is set, so at most one button in
                // modButtons looks pressed.
                for (button in modButtons) {
                    button.buttonClicked = false
                }
                field!!.buttonClicked = true

                //The currently selected mod is an applied mod
                deleteModButton.isDisabled = ModManager.mods?.contains(field!!.folderName) == true
                enableOrDisableModButton.isDisabled = false
                // Upload needs workshop support; a null apiManager counts as no support.
                uploadModButton.isDisabled = !(Global.apiManager?.workshopSupport ?: false)
            } else {
                deleteModButton.isDisabled = true
                enableOrDisableModButton.isDisabled = true
                uploadModButton.isDisabled = true
            }

            // The sync button state is recomputed on every assignment, including null.
            syncModButton.isDisabled = !(Global.apiManager?.workshopSupport ?: false)
        }

    var modButtons: ArrayList<ModButton> = arrayListOf()

    override fun open(): Boolean {
        if (super.open()) {
            ModManager.getModsFromSetting()
            return true
        }
        return false
    }

    override fun update() {
        ModManager.update()
        // Assigning null through the setter disables the per-mod buttons before the old buttons
        // are dropped.
        selectedModButton = null
        modButtons.clear()
        descriptionLabel.setText("")
        appliedModTable.clear()
        applicableModTable.clear()

        // A 4-pixel spacer row sits at the top, and the growY cell added after the loop pushes the
        // rows upward.
        appliedModTable.add().height(4f).row()
        // A null applied list is treated as empty.
        for (folderName in ModManager.mods ?: listOf()) {
            val displayedName = ModManager.getModName(folderName)
            val button = ModButton(folderName, displayedName, this).also {
                appliedModTable.add(it).height(20f).width(160f).space(2f).row()
                modButtons.add(it)
                it.onTouchDown {
                    selectedModButton = it
                    ModManager.folderName = folderName
                    // Buttons in the applied list relabel the toggle as remove; buttons in the
                    // applicable list below relabel it as add.
                    enableOrDisableModButton.setText(bundle("remove_mod"))
                    setModInfo(folderName)
                    true
                }
            }
        }
        appliedModTable.add().growY()

        applicableModTable.add().height(4f).row()
        for (folderName in (ModManager.possibleMods)) {
            val displayedName = ModManager.getModName(folderName)
            val button = ModButton(folderName, displayedName, this).also {
                applicableModTable.add(it).height(20f).width(160f).space(2f).row()
                modButtons.add(it)
                it.onTouchDown {
                    selectedModButton = it
                    ModManager.folderName = folderName
                    enableOrDisableModButton.setText(bundle("add_mod"))
                    setModInfo(folderName)
                    true
                }
            }
        }
        applicableModTable.add().growY()
        // Focus registration runs after modButtons has been refilled, so controller navigation
        // matches the new lists.
        addFocusableActors()
    }

    fun setModInfo(folderName: String) {
        try {
            // The file is read from the internal mods folder. A missing file and a read exception
            // each get their own fallback text that shows the folder name.
            val infoFile = Gdx.files.internal("mods/$folderName/info.txt")
            if (infoFile.exists()) {
                val infoContent = infoFile.readString()
                descriptionLabel.setText(infoContent)
            } else {
                descriptionLabel.setText("${bundle("name")}: $folderName(${bundle("no_info_file")})")
            }
        } catch (e: Exception) {
            descriptionLabel.setText("${bundle("name")}: $folderName(${bundle("failed_to_read_info")})")
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // The first focus target becomes the first mod button; with no mods it stays null.
        firstFocuseActor = null

        for (button in modButtons) {
            addFocusableActor(button)
            if (firstFocuseActor == null) firstFocuseActor = button
        }
        // The action buttons are registered after the list buttons, in this order, which sets the
        // navigation order.
        addFocusableActor(enableOrDisableModButton)
        addFocusableActor(applyModButton)
        addFocusableActor(createModButton)
        addFocusableActor(uploadModButton)
        addFocusableActor(deleteModButton)
        addFocusableActor(syncModButton)
    }

    /**
     * Resets the same state as the start of update() but does not rebuild the lists.
     */
    override fun clearWindow() {
        super.clearWindow()
        selectedModButton = null
        modButtons.clear()
        descriptionLabel.setText("")
        appliedModTable.clear()
        applicableModTable.clear()
    }
    
    init {
        // The left column stacks the applied and applicable lists at 180 wide. The right column
        // holds the 230-high description pane above a two-row grid of three buttons.
        val modTable = Table()
        val modWindowTable = Table()
        val appliedTable = Table()
        val applicableTable = Table()

        appliedTable.add(appliedModsLabel).expandX().height(17f).row()
        appliedTable.add(appliedModPane).pad(10f).padTop(4f).width(180f).height(120f).row()
        applicableTable.add(applicableModsLabel).expandX().height(17f).row()
        applicableTable.add(applicableModPane).pad(10f).padTop(4f).width(180f).height(120f).row()

        modTable.add(appliedTable).grow().row()
        modTable.add(applicableTable).grow().row()
        table.add(modTable).pad(10f).width(180f).grow()
        table.add(modWindowTable).pad(10f).width(380f).grow().row()

        val buttonTable = Table()
        modWindowTable.add(descriptionPane).height(230f).padBottom(10f).growX().row()
        modWindowTable.add(buttonTable).height(60f)

        buttonTable.add(enableOrDisableModButton).width(125f).space(4f)
        buttonTable.add(uploadModButton).width(125f).space(4f)
        buttonTable.add(deleteModButton).width(125f).space(4f).row()
        buttonTable.add(applyModButton).width(125f).space(4f)
        buttonTable.add(createModButton).width(125f).space(4f)
        buttonTable.add(syncModButton).width(125f).space(4f).row()

        // The per-mod buttons start disabled until a list button sets a selection; sync depends
        // only on workshop support.
        deleteModButton.isDisabled = true
        enableOrDisableModButton.isDisabled = true
        uploadModButton.isDisabled = true
        syncModButton.isDisabled = !(Global.apiManager?.workshopSupport ?: false)
    }
}
