/*
 * Builds a detail panel for one stat. setInfo rebuilds the whole table from the chosen EStat,
 * switching to its parent first when the stat asks for parent info. It then stacks a name header,
 * a parent-name line, the description, the formula, a description tree, child-stat buttons, and
 * either a mastery level grid or a list of classes that need a knowledge stat. The header tables,
 * labels and stat image are fields kept across calls, while all other rows are created fresh each
 * time. Interactive actors created during setInfo are collected in actorsToFocus, which
 * addFocusableActors registers afterwards, so that call belongs after setInfo.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.Node
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.isNotNullOrEmpty
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class StatInfoTable : Table() {

    /**
     * The stat actually shown after setInfo, which may be the parent of the one passed in; the
     * school map button reads it when clicked.
     */
    var statType: EStat? = null

    /**
     * Header row reused across setInfo calls, with an image slot, the centered name and an empty
     * right slot, laid out once in init.
     */
    var nameTable: Table = Table()
    var nameLabel = Label("", Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color"))
    var typeTable: Table = Table()
    var typeLabel = Label("", Global.assets.uiSkin)

    var imgTable = Table()
    /**
     * One image actor reused for every stat; setInfo clears imgTable, re-adds it and then calls
     * setStat.
     */
    var statImage = StatTable.StatImage()


    /**
     * Opens the school skill window at school level 3 only when the shown stat is a knowledge
     * stat; the handler returns true either way, so the touch counts as handled.
     */
    val schoolMapButton = TextButton(bundle("skill_map_button"), Global.assets.uiSkin).apply {
        onTouchDown {
            statType?.let { statType ->
                if (statType.isKnowledge()) {
                    Windows.schoolSkillInfoWindow.schoolToShow = statType.toSchool()
                    Windows.schoolSkillInfoWindow.schoolLevel = 3
                    Windows.schoolSkillInfoWindow.open()
                }
            }
            true
        }
    }

    // Actors that can receive focus for keyboard/controller navigation
    var actorsToFocus = ArrayList<Actor>()

    /**
     * Column widths of 60, 130 and 60 keep the name centered between the image and the equally
     * wide right slot.
     */
    init {

        nameLabel.setAlignment(Align.center)

        val table = Table()
        nameTable.defaults().grow()
        nameTable.add(imgTable).width(60f)
        nameTable.add(nameLabel).center().width(130f)
        nameTable.add(table).width(60f)

        val rightInnerTable = Table()
        rightInnerTable.defaults().space(1f)
        // Applied to the nameTable defaults after its three cells already exist, so it affects
        // only cells added later.
        nameTable.defaults().padBottom(3f)
        table.add(rightInnerTable)

        nameTable.background = Global.assets.underlineBackGroundTitle


    }

    fun setInfo(statType: EStat) {
        var def = statType
        // When showParentInfo is true and a parent exists, the parent replaces the stat, so
        // statType, parent and children below all describe the substituted stat.
        if (def.showParentInfo()) {
            def.getParent()?.let {
                def = it
            }
        }
        actorsToFocus.clear()
        this.statType = def
        val parent = def.getParent()
        val children = def.getChildren()

        // Drops every earlier row; the reused header tables are re-added into a new midTable, and
        // their text is overwritten below.
        clear()
        imgTable.clearChildren()
        clearChildren()
        val midTable = Table(Global.assets.uiSkin)

        midTable.defaults().space(8f).expandX()
        add(midTable).growX().pad(10f).expand().top()


        imgTable.add(statImage).right()
        statImage.setStat(def)
        val name = def.getName()
        nameLabel.setText(name)
        midTable.add(nameTable).growX().padTop(5f).spaceBottom(2f).height(40f).row()

        midTable.add(typeTable).growX().expand().spaceTop(0f).top().height(20f).row()
        typeTable.clearChildren()
        val inn = Table()
        inn.add(typeLabel).row()
        // The type line shows the parent stat's name, or stays empty for a stat without a parent.
        typeLabel.setText(parent?.getName() ?: "")

        typeTable.add(inn).right().expandX()


        val descNode = def.getDescNode()

        val shortDesc = Label("", Global.assets.uiSkin)

        // Joins the description and long description with a blank line between them; trimEnd
        // removes the trailing newlines, so an empty long description leaves no blank tail.
        val fullText = (def.getDesc() + "\n\n" + def.getLongDesc() + "\n").trimEnd()
        if (fullText.isNotNullOrEmpty()) {
            shortDesc.setWrap(true)
            shortDesc.setAlignment(Align.topLeft)
            midTable.add(shortDesc).padLeft(5f).padRight(5f).growX().row()
            shortDesc.setText(fullText)
        }

        if (def.getFormula().isNotNullOrEmpty()) {

            val formula = def.getFormula()
            val formulaL = Label("", Global.assets.uiSkin)
            formulaL.setWrap(true)
            // A multiline formula starts on the line after "Name =", and a single-line formula
            // follows on the same line; the [YELLOW]…[] pair is libGDX color markup.
            if (formula.contains("\n"))
                formulaL.setText("[YELLOW][${def.getName()}][] =\n$formula")
            else
                formulaL.setText("[YELLOW][${def.getName()}][] = $formula")
            midTable.add(formulaL).growX().row()
        }


        // root=true makes the top node render as text even when its content matches a stat name.
        if (descNode != null) {
            val descT = getDesc(descNode, true)
            midTable.add(descT).growX().row()
        }

        //Children
        children?.let { children ->
            val nameL = BaseWindow.UnderlinedLabel(def.getName())
            midTable.add(nameL).expandX().pad(10f).padTop(15f).row()
            val childrenTable = Table()

            var i = 0
            // Buttons go two per row: a row break follows indices 1, 3 and 5, so five children
            // give rows of 2, 2 and 1.
            for (stat in children) {
                val arrow1 = StatInfoButton(stat)
                actorsToFocus.add(arrow1)
                arrow1.onTouchDown {
                    Windows.statInfoWindow.statType = stat
                    Windows.statInfoWindow.open()
                    true
                }
                arrow1.addTooltip(text = stat.getDesc(), tooltipPos = TooltipManager.EPosition.Upper, width = 160f)
                childrenTable.add(arrow1).space(2f)
                if (i % 2 == 1) childrenTable.row()
                i++
            }
            midTable.add(childrenTable).row()
        }

        if (def.isMastery()) {
            val mastery = Global.assets.getMastery(def)
            if (mastery != null) {

                val masteryTable = Table(Global.assets.uiSkin)
                // The grid width is the length of the longest of the three per-level arrays, with
                // a missing array counted as 0.
                val maxLevelAmount = Math.max(Math.max(mastery.amountModForLevel?.size ?: 0
                        , mastery.accModForLevel?.size ?: 0), mastery.penaltyReduceForLevel?.size ?: 0)
                // Rounds up to whole blocks of 8 levels, so 10 levels give 2 blocks showing levels
                // 0 to 15; levels past the array ends are still read through the getters.
                val rows = (maxLevelAmount + 7) / 8
                for (r in 0 until rows) {
                    // level starts at r*8. The header, amount and accuracy rows loop with their
                    // own index, while the reduce row advances level itself up to r*8+8.
                    var level = r * 8
                    masteryTable.add(bundle("lvl")).space(5f) //Level
                    for (i in level..level + 7) {
                        masteryTable.add(i.toString()).space(5f)
                    }
                    masteryTable.row()
                    if (mastery.amountModForLevel != null) {
                        masteryTable.add(bundle("amount")).space(5f) //Amount
                        for (i in level..level + 7) {
                            masteryTable.add(mastery.getAmountMod(i).toString()).space(5f)
                        }
                        masteryTable.row()
                    }
                    if (mastery.accModForLevel != null) {
                        masteryTable.add(bundle("acc")).space(5f) //Accuracy
                        for (i in level..level + 7) {
                            masteryTable.add(mastery.getAccMod(i).toString()).space(5f)
                        }
                        masteryTable.row()
                    }
                    if (mastery.penaltyReduceForLevel != null) {
                        masteryTable.add(bundle("reduce")).space(5f) //Reduce
                        while (level < r * 8 + 8) {
                            masteryTable.add(mastery.getPenaltyReduceMod(level).toString()).space(5f)
                            level++
                        }
                        masteryTable.row()
                    }
                    masteryTable.row()
                    // A 4-pixel spacer separates each block of 8 levels.
                    masteryTable.add().height(4f).row()
                }
                midTable.add(masteryTable).space(10f).padTop(10f).row()
            }
        } else if (def.isKnowledge()) {
            // Groups normal classes by how much of this knowledge stat their base stats hold,
            // capped at 3. A value of 5 lands in bucket 3, and a value of 0 or a missing entry is
            // left out.
            val classesByNReq = HashMap<Int, ArrayList<UnitModel.UnitClass>>()
            for (entry in Global.assets.unitClassMap) {
                val uc = entry.value
                if (uc.classType == UnitModel.UnitClass.EClassType.NormalClass) {

                    var nReq = uc.baseStats?.getOrNull(def.name) ?: 0
                    nReq = Math.min(3, nReq)
                    if (nReq > 0) {
                        // Creates and stores the bucket's list the first time that bucket is used.
                        val list = classesByNReq.getOrNull(nReq) ?: ArrayList<UnitModel.UnitClass>().also { classesByNReq[nReq] = it }
                        list.add(uc)
                    }
                }
            }

            val learnableClassesTable = Table()
            midTable.add(BaseWindow.UnderlinedLabel(bundle("knowledge_learnable_classes")))
                    .height(16f)
                    .pad(4f)
                    .expandX()
                    .left()
                    .colspan(15)
                    .row()
            midTable.add(learnableClassesTable).left().padLeft(15f).padBottom(4 + 3f).row()
            midTable.row()

            // Buckets are listed in order from 1 to 3 and empty ones are skipped; class buttons go
            // two per row, with a break after every even count.
            for (i in 1..3) {
                val get = classesByNReq.getOrNull(i)
                if (get != null) {
                    learnableClassesTable.add(Label("- ${bundle("LVL")} $i -", Global.assets.uiSkin)).row()
                    val inner = Table()
                    learnableClassesTable.add(inner).spaceBottom(5f).row()
                    var countX = 0
                    for (uc in get) {
                        inner.add(ClassInfoTable.ChangeableClassButton(uc, false)).width(105f).height(20f).pad(2f)
                        if (++countX % 2 == 0) {
                            inner.row()
                        }
                    }
                }
            }


            midTable.add(schoolMapButton).pad(5f).row()
            actorsToFocus.add(schoolMapButton)
        }

        // Every stat with a parent gets a link button that reopens the stat info window on that
        // parent.
        if (parent != null) {
            val parentTable = Table(Global.assets.uiSkin)
            parentTable.add(bundle("parent_stat") + " : ")
            val arrow1 = StatInfoButton(parent)
            actorsToFocus.add(arrow1)
            parentTable.add(arrow1).space(2f)
            midTable.add(parentTable).row()
            arrow1.onTouchDown {
                Windows.statInfoWindow.statType = parent
                Windows.statInfoWindow.open()
                true
            }
        }
        // An empty growing cell takes up the leftover height, keeping the content at the top.
        midTable.add().growY()

        // Reset the scroll position of the enclosing scroll pane
        val par = this.parent
        // The scroll position resets only while this table already sits inside the scroll pane;
        // otherwise this step is skipped.
        if (par is MyControllerScrollPane) {
            par.scrollPercentX = 0f
            par.scrollPercentY = 0f
            par.updateVisualScroll()
        }
    }

    /**
     * Recursively turns a string tree into nested tables. A non-root node whose content equals an
     * EStat name becomes a short-name label plus a focusable StatTable. Every other node looks up
     * the bundle keys content, content_desc, content_long_desc and content_formula, and shows text
     * only when the name entry is non-empty.
     */
    fun getDesc(node: Node<String>, root: Boolean): Table {
        val content = node.content

        val descStat = EStat.values().find { it.name == content }

        val t = Table(Global.assets.uiSkin)
        if (!root && descStat != null) {
            val actor = StatTable(descStat)
            actorsToFocus.add(actor)
            t.add("[YELLOW][${descStat.getShortName()}][]")
            t.add(actor).expandX().left().row()
        } else {
            val descName = bundle(node.content.toString())
            val desc = bundle(node.content.toString() + "_desc")
            val longDesc = bundle("${node.content}_long_desc")
            val formula = bundle("${node.content}_formula")
            if (descName.isNotNullOrEmpty()) {
                //Header
                val descL = Label("", Global.assets.uiSkin)
                descL.setAlignment(Align.left)
                descL.setWrap(true)
                t.add(descL).growX().row()

                if (desc.isNotNullOrEmpty()) {

                    // With both a description and a formula, the long description and the formula
                    // follow after blank lines. With a description but no formula, only "Name:
                    // desc" is shown and the long description is left out.
                    if (formula.isNotNullOrEmpty()) {

                        descL.setText("$desc\n\n$longDesc\n\n[YELLOW][$descName][] =\n$formula")
                        descL.setWrap(true)
                    } else
                        descL.setText("[YELLOW][$descName][]: $desc")
                } else {
                    // Without a description, only the formula is shown; with neither, the label
                    // stays empty.
                    if (formula.isNotNullOrEmpty()) {
                        if (formula.contains("\n"))
                            descL.setText("[YELLOW][$descName][] =\n$formula")
                        else
                            descL.setText("[YELLOW][$descName][] = $formula")
                    }
                }
            }

        }
        val childTable = Table()
        // Child nodes sit in a table padded 10 pixels on each side, so each deeper level of the
        // tree is indented further.
        if (node.children != null) {
            var childAdded = false
            for (c in node.children!!) {

                val childT = getDesc(c, false)
                if (childT != null) {
                    childTable.add(childT).growX().row()
                    childAdded = true
                }
            }
            if (childAdded) {
                t.add(childTable).growX().padLeft(10f).padRight(10f).padTop(5f).padBottom(5f)
            }
        }
        return t
    }

    /**
     * Registers every collected actor for focus and returns true only when the list held at least
     * one actor.
     */
    fun addFocusableActors(): Boolean {
        var kept = false
        for (a in actorsToFocus) {
            a.addFocusableActor()
            kept = true
        }
        return kept
    }
}
