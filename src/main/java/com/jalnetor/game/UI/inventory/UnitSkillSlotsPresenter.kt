/*
 * Shows a unit's skill slots as a panel of four rows: main, support, passive, and a last row with
 * the reaction slot next to the class slot. Thirteen slot presenters sit in one list whose index
 * order differs from the display order. Assigning unit binds each presenter to one inventory slot,
 * and setSlots places the presenters into per-category frame tables. The three optional fourth
 * slots are added only when they are bound. init builds the row structure once and then lays out
 * the slots; after changing unit, call update or setSlots so the optional slots appear or vanish.
 */
package com.jalnetor.game.UI.inventory

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SkillSlotPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel

class UnitSkillSlotsPresenter: TintedTable() {

    /**
     * The unit whose inventory slots the presenters display; the setter binds slots but does not
     * rebuild the layout.
     */
    var unit: UnitModel? = null
        set(value) {
            var inventory: UnitInventory? = value?.inventory
            // Assigning null skips all binding, so every presenter keeps the slots of the previous
            // unit and only the backing field is cleared.
            if(value != null) {
                // get throws IndexOutOfBoundsException when a non-null inventory holds fewer than
                // three main, support or passive slots, so each of those lists needs at least
                // three entries. A null inventory instead binds null everywhere.
                abilitySlotPresenters[0].abilitySlot = inventory?.mainSkillSlots?.get(0)
                abilitySlotPresenters[1].abilitySlot = inventory?.mainSkillSlots?.get(1)
                abilitySlotPresenters[2].abilitySlot = inventory?.mainSkillSlots?.get(2)
                abilitySlotPresenters[3].abilitySlot = inventory?.supportSkillSlots?.get(0)
                abilitySlotPresenters[4].abilitySlot = inventory?.supportSkillSlots?.get(1)
                abilitySlotPresenters[5].abilitySlot = inventory?.supportSkillSlots?.get(2)
                abilitySlotPresenters[6].abilitySlot = inventory?.reactionSkillSlot
                abilitySlotPresenters[7].abilitySlot = inventory?.passiveSkillSlots?.get(0)
                abilitySlotPresenters[8].abilitySlot = inventory?.passiveSkillSlots?.get(1)
                abilitySlotPresenters[9].abilitySlot = inventory?.passiveSkillSlots?.get(2)
                // The fourth entry is optional: getOrNull gives null when a list holds only three
                // slots, and setSlots then leaves that presenter out of its row.
                abilitySlotPresenters[10].abilitySlot = inventory?.mainSkillSlots?.getOrNull(3)
                abilitySlotPresenters[11].abilitySlot = inventory?.supportSkillSlots?.getOrNull(3)
                abilitySlotPresenters[12].abilitySlot = inventory?.passiveSkillSlots?.getOrNull(3)
                // The class slot is bound regardless of the other lists and has no optional
                // variant.
                classSkillSlotPresenter.abilitySlot = inventory?.classSkillSlot
            }
            // The field is written after binding, so the presenters are already bound by the time
            // unit reads the new value.
            field = value
        }

    /**
     * Index map: 0–2 main, 3–5 support, 6 reaction, 7–9 passive, 10 main fourth, 11 support
     * fourth, 12 passive fourth. The setter, setSlots and the comments below depend on these fixed
     * positions.
     */
    var abilitySlotPresenters: ArrayList<SkillSlotPresenter> = ArrayList<SkillSlotPresenter>().apply {
        add(0, SkillSlotPresenter()) //main 0
        add(1, SkillSlotPresenter())    //main 1
        add(2, SkillSlotPresenter())    //main 2
        add(3, SkillSlotPresenter())    //support 0
        add(4, SkillSlotPresenter())    //support 1
        add(5, SkillSlotPresenter())    //support 2
        add(6, SkillSlotPresenter())    //reaction 0
        add(7, SkillSlotPresenter())    //passive 0
        add(8, SkillSlotPresenter())    //passive 1
        add(9, SkillSlotPresenter())    //passive 2
        add(10, SkillSlotPresenter())   //main 3
        add(11, SkillSlotPresenter())   //support 3
        add(12, SkillSlotPresenter())   //passive 3
    }

    /**
     * Built non-clickable and info-only, and kept outside abilitySlotPresenters, so the loops in
     * lock and update never touch it.
     */
    var classSkillSlotPresenter = SkillSlotPresenter(clickable = false, infoOnly = true)

    /**
     * Holds the four category rows and is the only cell of this table.
     */
    val abilitySlotTable = Table()
    /**
     * Frame targets by category: 0 main, 1 support, 2 reaction, 3 passive, 4 class. frameTable3 is
     * shown in the third row and frameTable2 in the fourth.
     */
    val frameTable0 = Table()
    val frameTable1 = Table()
    val frameTable2 = Table()
    val frameTable3 = Table()
    val frameTable4 = Table()

    init {
        add(abilitySlotTable).row()

        //main skill slot(s)
        run {
            val mainSlotTable = Table()
            val autoAttackTable = Table()
            // Each row opens with a fixed 50 by 50 header cell holding the category label above
            // its icon.
            mainSlotTable.add(autoAttackTable).size(50f,50f)
            val mainLabel = Label(I18NManager.getBundle("main"), Global.assets.uiSkin)
            // The tooltip is shown while the pointer is over the label and released when it
            // leaves; the other category labels repeat this pattern with their own bundle keys.
            mainLabel.addListener(object : InputListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(
                        mainLabel,
                        I18NManager.getBundle("main_slots"),
                        null,
                        I18NManager.getBundle("main_desc"),
                        150f,
                        TooltipManager.EPosition.Left
                    )
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
            autoAttackTable.add(mainLabel).row()
            autoAttackTable.add(Image(Global.assets.getStatIcon("icon_main"))).padBottom(8f).expand()
            mainSlotTable.add(frameTable0)
            // Every row is fixed at 210 wide with 4 padding; row() closes it so the next category
            // starts below.
            abilitySlotTable.add(mainSlotTable).width(210f).pad(4f).row()
        }

        //support skill slot(s)
        run {
            val supportSlotTable = Table()
            val autoAttackTable = Table()
            supportSlotTable.add(autoAttackTable).size(50f,50f)
            val supportLabel = Label(I18NManager.getBundle("support"), Global.assets.uiSkin)
            supportLabel.addListener(object : InputListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(
                        supportLabel,
                        I18NManager.getBundle("support_slots"),
                        null,
                        I18NManager.getBundle("support_desc"),
                        150f,
                        TooltipManager.EPosition.Left
                    )
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
            autoAttackTable.add(supportLabel).row()
            autoAttackTable.add(Image(Global.assets.getStatIcon("icon_support"))).padBottom(8f).expand()
            supportSlotTable.add(frameTable1)
            abilitySlotTable.add(supportSlotTable).width(210f).pad(4f).row()
        }

        //passive skill slot(s)
        run {
            val passiveSlotTable = Table()
            val autoAttackTable = Table()
            passiveSlotTable.add(autoAttackTable).size(50f,50f)
            val passiveLabel = Label(I18NManager.getBundle("passive"), Global.assets.uiSkin)
            passiveLabel.addListener(object : InputListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(
                        passiveLabel,
                        I18NManager.getBundle("passive_slots"),
                        null,
                        I18NManager.getBundle("passive_slot_desc"),
                        150f,
                        TooltipManager.EPosition.Left
                    )
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
            autoAttackTable.add(passiveLabel).row()
            autoAttackTable.add(Image(Global.assets.getStatIcon("icon_passive"))).padBottom(8f).expand()
            // The passive row is added before the counter row, so passive slots appear third even
            // though their frame is numbered 3.
            passiveSlotTable.add(frameTable3)
            abilitySlotTable.add(passiveSlotTable).width(210f).pad(4f).row()

        }

        //counter skill slot(s)
        run {
            val counterSlotTable = Table()
            val autoAttackTable = Table()
            counterSlotTable.add(autoAttackTable).size(50f,50f)
            val reactionLabel = Label(I18NManager.getBundle("reaction"), Global.assets.uiSkin)
            reactionLabel.addListener(object : InputListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(
                        reactionLabel,
                        I18NManager.getBundle("reaction_slots"),
                        null,
                        I18NManager.getBundle("reaction_desc"),
                        150f,
                        TooltipManager.EPosition.Left
                    )
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
            autoAttackTable.add(reactionLabel).row()
            autoAttackTable.add(Image(Global.assets.getStatIcon("icon_counter"))).padBottom(8f).expand()
            counterSlotTable.add(frameTable2)

            //class skill slot, shown in the same row as the counter slot
            val emptyFrameTable = Table()
            val classLabel: Label = Label(I18NManager.getBundle("class"), Global.assets.uiSkin)
            // The class label uses the addTooltip helper with an upper position, unlike the
            // hand-built listeners on the other labels.
            classLabel.addTooltip(bundle("class_slot"), null, bundle("class_slot_desc"), 150f, TooltipManager.EPosition.Upper)
            // A 38 by 50 cell for the class label, placed between the reaction slot and the class
            // slot in the same row.
            counterSlotTable.add(emptyFrameTable).size(38f,50f)
            emptyFrameTable.run {
                add(classLabel).expand().top()
            }
            counterSlotTable.add(frameTable4)
            // The class presenter is added only here; setSlots never clears frameTable4, so it
            // stays in place through every relayout.
            frameTable4.add(classSkillSlotPresenter).size(38f)
            // This is the last row, so no row() follows; left() keeps its shorter content aligned
            // with the rows above.
            abilitySlotTable.add(counterSlotTable).width(210f).pad(4f).left()
        }

        // Lays out the slots once with the presenters' current bindings, before any unit is
        // assigned.
        setSlots()
    }

    // Toggles clickability of the ability slots; the class slot is not affected.
    fun lock(value: Boolean) {
        // A value of true makes every ability presenter unclickable and false makes them clickable
        // again.
        for(presenter in abilitySlotPresenters) {
            presenter.clickable = !value
        }
    }

    /**
     * Rebuilds the slot cells of the main, support, reaction and passive frames from the current
     * bindings, giving each presenter a 38 square cell.
     */
    fun setSlots() {
        frameTable0.run {
            // Clearing frames 0–3 first stops repeated calls from stacking duplicate cells in
            // these frames.
            clearChildren()
            frameTable1.clearChildren()
            frameTable2.clearChildren()
            frameTable3.clearChildren()
            add(abilitySlotPresenters[0]).left().size(38f)
            add(abilitySlotPresenters[1]).left().size(38f)
            add(abilitySlotPresenters[2]).left().size(38f)
            // Example: a unit with four main slots binds index 10, so the main frame gets four
            // cells; with three slots index 10 is null and only three are added.
            if(abilitySlotPresenters[10].abilitySlot != null) {
                add(abilitySlotPresenters[10]).left().size(38f)
            }
            // The run blocks are nested, so each unqualified add targets the innermost receiver;
            // here that is frameTable1, not frameTable0.
            frameTable1.run {
                add(abilitySlotPresenters[3]).left().size(38f)
                add(abilitySlotPresenters[4]).left().size(38f)
                add(abilitySlotPresenters[5]).left().size(38f)
                if(abilitySlotPresenters[11].abilitySlot != null) {
                    add(abilitySlotPresenters[11]).left().size(38f)
                }
                frameTable2.run {
                    add(abilitySlotPresenters[6]).left().size(38f)
                    frameTable3.run {
                        add(abilitySlotPresenters[7]).left().size(38f)
                        add(abilitySlotPresenters[8]).left().size(38f)
                        add(abilitySlotPresenters[9]).left().size(38f)
                        if(abilitySlotPresenters[12].abilitySlot != null) {
                            add(abilitySlotPresenters[12]).left().size(38f)
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes each ability presenter, then rebuilds the layout so the optional fourth slots
     * follow the current bindings; the class presenter is not refreshed here.
     */
    fun update() {
        for(presenter in abilitySlotPresenters) {
            presenter.update()
        }
        setSlots()
    }

    /**
     * Registers the thirteen ability presenters and then the class presenter with the UI stage for
     * focus, and finally calls addFocusableActor on the class presenter itself.
     */
    fun addFocusableActors() {
        for (presenter in abilitySlotPresenters) {
            addFocusableActor(presenter)
        }
        addFocusableActor(classSkillSlotPresenter)
        classSkillSlotPresenter.addFocusableActor()
    }

    /**
     * Forwards a single actor to the shared UI stage's focus registration.
     */
    fun addFocusableActor(actor: Actor) {
        Global.ui_stage.addFocusableActor(actor)
    }




}
