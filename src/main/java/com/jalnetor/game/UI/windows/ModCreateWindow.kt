/*
 * Collects a mod name, a folder name and four content toggles in a small window, then asks
 * ModManager to write a mod template from them. The init block builds the layout: the name fields
 * go on one row of contentsTable, the checkboxes on the row below, and the create button sits in
 * buttonTable. Each checkbox's touch listener flips its own box and copies the result into a
 * matching Boolean field, and createMod later passes those fields to ModManager.createModTemplate.
 * On success createMod hides the window, opens the confirmation window and refreshes the mod
 * window. addFocusableActors registers the same widgets for controller navigation.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.UI.myControllerUtils.ControllerTextField
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.ModManager
import com.jalnetor.game.managers.TooltipManager

class ModCreateWindow : BaseWindow(true, true, EWindowSize.Small) {
    var infoLabel: Label
    var infoPane: MyControllerScrollPane
    var contentsTable: Table = Table(Global.assets.uiSkin)
    var createButton = TextButton(I18NManager.getBundle("create_mod"), Global.assets.uiSkin)
    val buttonTable = Table()
    var contents = arrayListOf<String>()

    /**
     * These flags are passed to createModTemplate; appearance starts true, so a character is
     * included unless the user unchecks it. Each flag is kept in step with its checkbox only by
     * that box's touch listener.
     */
    var appearance = true
    var item = false
    var skill = false
    var unitClass = false

    /**
     * Both names are copied from the text fields only when createMod runs, so they hold the last
     * submitted values, not live input.
     */
    var modName = ""
    var folderName = ""
    var modNameTextBox = ControllerTextField("", Global.assets.uiSkin)
    var folderNameTextBox = ControllerTextField("", Global.assets.uiSkin)
    /**
     * The initial state is read from unitClass, which works because property initializers run in
     * declaration order and the flags are declared above.
     */
    var unitClassCheckBox = ControllerCheckBox(bundle("add_class")).apply {
        boxChecked = unitClass
        addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // The box is flipped and mirrored into unitClass before update() refreshes the
                // window; returning true marks the touch as handled by this listener.
                boxChecked = !boxChecked
                unitClass = boxChecked
                update()
                // Focus moves to the clicked box so controller navigation continues from it.
                Global.ui_stage.setFocusedActor(this@apply)
                return true
            }

            // On hover this shows a tooltip with the title and description, 200 wide and above the
            // box; exit releases it again.
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(
                    this@apply,
                    I18NManager.getBundle("add_class"),
                    null,
                    I18NManager.getBundle("add_class_desc"),
                    200f,
                    TooltipManager.EPosition.Upper
                )
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })
    }
    /**
     * This follows the same toggle, focus and tooltip pattern as unitClassCheckBox, bound to
     * appearance.
     */
    var appearanceCheckBox = ControllerCheckBox(bundle("add_character")).apply {
        boxChecked = appearance
        addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                boxChecked = !boxChecked
                appearance = boxChecked
                update()
                Global.ui_stage.setFocusedActor(this@apply)
                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(
                    this@apply,
                    I18NManager.getBundle("add_character"),
                    null,
                    I18NManager.getBundle("add_character_desc"),
                    200f,
                    TooltipManager.EPosition.Upper
                )
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })
    }
    /**
     * This follows the same pattern, bound to item.
     */
    var itemCheckBox = ControllerCheckBox(bundle("add_item")).apply {
        boxChecked = item
        addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                boxChecked = !boxChecked
                item = boxChecked
                update()
                Global.ui_stage.setFocusedActor(this@apply)
                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(
                    this@apply,
                    I18NManager.getBundle("add_item"),
                    null,
                    I18NManager.getBundle("add_item_desc"),
                    200f,
                    TooltipManager.EPosition.Upper
                )
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })
    }
    /**
     * This follows the same pattern, bound to skill.
     */
    var skillCheckBox = ControllerCheckBox(bundle("add_skill")).apply {
        boxChecked = skill
        addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                boxChecked = !boxChecked
                skill = boxChecked
                update()
                Global.ui_stage.setFocusedActor(this@apply)
                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(
                    this@apply,
                    I18NManager.getBundle("add_skill"),
                    null,
                    I18NManager.getBundle("add_skill_desc"),
                    200f,
                    TooltipManager.EPosition.Upper
                )
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })
    }
    /**
     * The title is nullable in type but set from bundle here, which is what the non-null assertion
     * in init relies on.
     */
    var title: String? = bundle("mod_create")

    init {
        // markupEnabled is set on the font's data object, which libGDX shares by every user of
        // that BitmapFont, so other labels drawn with littleLargeFont also get markup parsing.
        infoLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE)).apply {
            this.style.font.data.markupEnabled = true
        }
        // Scrolling is disabled on X and enabled on Y, so long text wraps to vertical scrolling
        // only.
        infoPane = createScrollPane(infoLabel, "no-background").apply { setScrollingDisabled(true, false) }
        addNameTableCenter()

        // contentsTable has a fixed size of 300 by 160, spans two columns and is pinned to the top
        // of its cell.
        table.add(contentsTable).colspan(2).width(300f).height(160f).pad(5f).top().row()
        table.add(buttonTable).pad(5f).height(30f).expandX().fillX().row()

        nameLabel.setText(title!!)

        val leftTable = Table(Global.assets.uiSkin)
        leftTable.add(bundle("mod_name"))
        leftTable.add(modNameTextBox).width(100f).row()
        leftTable.add(bundle("folder_name"))
        leftTable.add(folderNameTextBox).width(100f).row()
        contentsTable.add(leftTable).pad(10f).row()
        val rightTable = Table()
        rightTable.add(appearanceCheckBox).expandX().left().row()
        rightTable.add(itemCheckBox).expandX().left().row()
        rightTable.add(skillCheckBox).expandX().left().row()
        rightTable.add(unitClassCheckBox).expandX().left().row()
        contentsTable.add(rightTable)
        buttonTable.add(createButton).pad(10f)

        // The label is made untouchable so touches reach the button itself, where the onTouchDown
        // handler is attached.
        createButton.label.touchable = Touchable.disabled
        // The handler returns true to consume the touch whatever createMod returns.
        createButton.onTouchDown() { if (createMod()) { hideTable(); Windows.modWindow.update() }; true }
    }

    // Folder names may only contain ASCII letters, digits and underscores
    val regex = "^[a-zA-Z0-9_]*$".toRegex()

    fun createMod(): Boolean {
        modName = modNameTextBox.text
        folderName = folderNameTextBox.text
        // The pattern uses *, so an empty folder name also matches; "my_mod1" passes, while "my
        // mod" or "mod-1" fail and show need_a_proper_mod_name.
        if (regex.matches(folderName)) {
            // A null result means the template was created; any other value is an error text shown
            // as a big message with duration 2f.
            val errorMessage = ModManager.createModTemplate(folderName, modName, appearance, item, skill, unitClass)
            if (errorMessage == null) {
                hideTable()
                // The message gets the local path of the new folder, for example "mods/my_mod1/"
                // for the folder name my_mod1.
                Windows.confirmWindow.setAndOpenWindow(bundle("mod_created_title"), bundle("mod_created_message", Gdx.files.local("mods/$folderName/").path()), null, null, false)
                Windows.modWindow.update()
            }
            else MessageManager.showBigMessage(errorMessage, 2f)
        }
        else MessageManager.showBigMessage(bundle("need_a_proper_mod_name"), 2f)

        // Every path returns false, so the branch in the create button handler does not run;
        // hiding the window and refreshing modWindow happen inside this method instead.
        return false
    }

    /**
     * Text fields and checkboxes are always registered. The create button is added and made the
     * first focus only when it is clickable.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        modNameTextBox.addFocusableActor()
        folderNameTextBox.addFocusableActor()
        unitClassCheckBox.addFocusableActor()
        appearanceCheckBox.addFocusableActor()
        itemCheckBox.addFocusableActor()
        skillCheckBox.addFocusableActor()
        if (createButton.isClickable()) {
            addFocusableActor(createButton)
            setFirstFocuseActor(createButton)
        }
    }
}
