/*
 * Builds a small window for publishing a mod, with editable fields for name, description, version
 * and change note, plus read-only folder name and published file ID labels. updateWindowContent
 * copies ModManager's current values into these widgets. Pressing the upload button writes the
 * edited text back through ModManager.setInfo and then calls ModManager.uploadMod. Each assignment
 * to uploadingState rewrites the status label, and while the state is Uploading every act frame
 * adds the API manager's progress percentage to it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.myControllerUtils.ControllerTextField
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ModManager
import com.jalnetor.game.managers.TooltipManager

class ModUploadWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {
    enum class UploadState {
        NotUploading,
        Preparing,
        Uploading,
        Complete,
        Failed
    }

    var item = false
    var skill = false;
    var unitClass = false;

    lateinit var infoLabel: Label
    lateinit var infoPane: MyControllerScrollPane
    lateinit var contentsTable: Table
    lateinit var uploadButton: TextButton
    val buttonTable: Table
    var contents: ArrayList<String> = ArrayList()
    var appearance = true

    lateinit var modNameTextBox: ControllerTextField
    lateinit var folderNameLabel: Label
    lateinit var descriptionTextBox: ControllerTextField
    lateinit var versionTextBox: ControllerTextField
    lateinit var changeNoteTextBox: ControllerTextField
    lateinit var publishedFileIDLabel: Label

    lateinit var statusLabel: Label
    /**
     * Only an assignment made after construction runs this setter, so the initial NotUploading
     * value leaves statusLabel empty until updateWindowContent or an upload attempt writes it.
     * Each state maps to one bundle key behind the shared prefix; Failed, for example, shows
     * bundle("upload_status") + " : " + bundle("upload_failed_message").
     */
    var uploadingState: UploadState = UploadState.NotUploading
        set(value) {
            field = value
            val statusMessage = when (value) {
                UploadState.NotUploading -> bundle("upload_status_not_uploading")
                UploadState.Uploading -> bundle("upload_status_uploading")
                UploadState.Complete -> bundle("upload_status_upload_done")
                UploadState.Failed -> bundle("upload_failed_message")
                UploadState.Preparing -> bundle("upload_status_preparing")
            }
            statusLabel.setText(bundle("upload_status") + " : " + statusMessage)
        }

    override fun act(delta: Float) {
        super.act(delta)
        // Only the Uploading state is refreshed per frame. The percentage is appended with no
        // separator, so a progress of 42 reads as the uploading text followed directly by "42%". A
        // null apiManager or a null progress value leaves the previous text in place.
        if (uploadingState == UploadState.Uploading) {
            val progressPercent = Global.apiManager?.updateProgressPercent
            if (progressPercent != null) {
                statusLabel.setText(bundle("upload_status") + " : " + bundle("upload_status_uploading") + "${progressPercent}%")
            }

        }
    }

    /**
     * Reloads every field from ModManager, so edits that were not uploaded are discarded. The
     * status text is reset directly rather than through uploadingState, so the stored state keeps
     * whatever value it had.
     */
    fun updateWindowContent() {
        statusLabel.setText(bundle("upload_status") + " : " + bundle("upload_status_not_uploading"))
        modNameTextBox.setText(ModManager.modName)
        folderNameLabel.setText(ModManager.folderName)
        // The workshop version is shown through toString, and the text the user types is later
        // passed to setInfo as a string.
        versionTextBox.setText(ModManager.workshopVersion.toString())
        descriptionTextBox.setText(ModManager.description)
        changeNoteTextBox.setText(ModManager.changeNote)

        publishedFileIDLabel.setText(ModManager.infoID)
    }

    var title: String? = null

    /**
     * Construction order matters. statusLabel must exist before uploadingState is assigned, and
     * title must be set before nameLabel reads it with !!.
     */
    init {
        infoLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE))
        infoLabel.style.font.data.markupEnabled = true
        infoPane = createScrollPane(infoLabel, "no-background")
        infoPane.setScrollingDisabled(true, false)
        contentsTable = Table(Global.assets.uiSkin)
        uploadButton = TextButton(I18NManager.getBundle("upload_mod"), Global.assets.uiSkin)
        buttonTable = Table()
        contents = ArrayList()

        appearance = true
        modNameTextBox = ControllerTextField("", Global.assets.uiSkin)
        folderNameLabel = Label("", Global.assets.uiSkin)
        descriptionTextBox = ControllerTextField("", Global.assets.uiSkin)
        versionTextBox = ControllerTextField("", Global.assets.uiSkin)
        changeNoteTextBox = ControllerTextField("", Global.assets.uiSkin)
        // The tooltip pops up above the label, 180 units wide, and explains the ID, which the user
        // cannot edit here.
        publishedFileIDLabel = Label("", Global.assets.uiSkin).apply {
            addTooltip(
                bundle("published_file_id"),
                null, bundle("published_file_id_desc"), 180f, TooltipManager.EPosition.Upper
            )
        }
        statusLabel = Label("", Global.assets.uiSkin)

        // Read with !! below, so this must stay before the nameLabel call.
        title = bundle("mod_upload_title")

        addNameTableCenter()
        // contentsTable spans two columns at a fixed 300 by 160 size, and the button row below it
        // stretches across the full width.
        table.add(contentsTable).colspan(2).width(300f).height(160f).pad(5f).top().row()
        table.add(buttonTable).pad(5f).height(30f).expandX().fillX().row()

        nameLabel.setText(title!!)

        contentsTable.apply {

            val settingsTable = Table(Global.assets.uiSkin)
            settingsTable.apply {
                add(bundle("mod_name"))
                add(modNameTextBox).width(100f).space(2f).row()
                add(bundle("folder_name"))
                add(folderNameLabel).width(100f).space(2f).row()
                add(bundle("mod_description"))
                add(descriptionTextBox).width(100f).space(2f).row()
                add(bundle("mod_version"))
                add(versionTextBox).width(100f).space(2f).row()
                add(bundle("change_note"))
                add(changeNoteTextBox).width(100f).space(2f).row()
                add(bundle("published_file_id"))
                add(publishedFileIDLabel).width(100f).space(2f).row()
            }


            add(statusLabel).pad(10f).padTop(25f).row()
            add(settingsTable).pad(10f).row()

            val spacerTable = Table()
            add(spacerTable) //占位，不然最后一行不起效果
        }

        buttonTable.apply {
            add(uploadButton).pad(10f)
        }

        // With the label untouchable, hit detection lands on the button itself rather than on its
        // text child.
        uploadButton.label.setTouchable(Touchable.disabled)
        uploadButton.onTouchDown {
            val modName = modNameTextBox.text
            val version = versionTextBox.text
            val description = descriptionTextBox.text
            val changeNote = changeNoteTextBox.text
            // setInfo must run before uploadMod so that the upload uses the values just typed
            // rather than ModManager's earlier ones. A true result only moves the window to
            // Preparing, and a false one goes straight to Failed.
            ModManager.setInfo(modName, version, description, changeNote)
            if (ModManager.uploadMod()) {
                uploadingState = UploadState.Preparing;
            } else {
                uploadingState = UploadState.Failed
            }
            true
        }
    }

    /**
     * The text fields and the ID label are always registered for controller focus. The upload
     * button is added, and made the first focused actor, only when isClickable reports it can be
     * pressed.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        modNameTextBox.addFocusableActor()
        versionTextBox.addFocusableActor()
        descriptionTextBox.addFocusableActor()
        changeNoteTextBox.addFocusableActor()
        publishedFileIDLabel.addFocusableActor()


        if (uploadButton.isClickable()) {
            addFocusableActor(uploadButton)
            setFirstFocuseActor(uploadButton)
        }
    }
}
