/*
 * Builds a full-screen window showing the enemy class tree as a grid of class buttons, with arrows
 * labelled by a minimum level from each class to every class it can change into. The window is
 * built lazily: open calls setWindow, which lays out the initial classes through a depth-first
 * walk (getClassGrid and placeClassInGrid), turns each grid cell into a ClassInfoButton stored in
 * classButtonsMap, and only then links each button to its child buttons. update keeps the
 * ShapeDrawer bound to the current stage batch. The class table's draw override draws the arrows
 * before its children.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.UI.CulledTable
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel.UnitClass

import ktx.collections.set

import space.earlygrey.shapedrawer.ShapeDrawer

class EnemyClassMap : BaseWindow(
    true,
    true,
    BaseWindow.EWindowSize.FillScreen,
    BaseWindow.EWindowPosition.Center,
    null,
    true,
    false
) {
    /**
     * Null until setWindow creates the scroll pane; setWindow assigns primaryScrollPane again once
     * the pane exists.
     */
    var pane: MyControllerScrollPane? = null

    /**
     * Guard so setWindow builds the content only once, however often the window is opened.
     */
    var setWindow = false
    var shapeDrawer: ShapeDrawer? = null
    /**
     * Keyed by class name, so a class reached from several parents gets exactly one button.
     * Iteration follows insertion order, which is grid order.
     */
    val classButtonsMap = OrderedMap<String, ClassInfoButton>()
    var colors: Array<Color> = arrayOf(
        Color(0.6f, 0.3f, 0.3f, 1f),
        Color(0.3f, 0.6f, 0.3f, 1f),
        Color(0.3f, 0.4f, 0.6f, 1f),
        Color(0.5f, 0.5f, 0.3f, 1f),
        Color(0.5f, 0.3f, 0.5f, 1f),
        Color(0.3f, 0.5f, 0.5f, 1f),
    )
    /**
     * Scratch vectors shared by drawArrow. Each call overwrites them, so they carry nothing
     * between calls.
     */
    val d = Vector2(0f, 0f)
    val dScl = Vector2(0f, 0f)
    val o = Vector2(0f, 0f)
    val v1 = Vector2(0f, 0f)
    val v2 = Vector2(0f, 0f)
    val v3 = Vector2(0f, 0f)
    val fontPos = Vector2(0f, 0f)

    init {
        primaryScrollPane = pane

        nameLabel.setText(I18NManager.getBundle("class_tree"))
    }

    override fun update() {
        // A new drawer is made whenever the stage's batch is no longer the one the drawer wraps.
        if (shapeDrawer == null || shapeDrawer!!.batch != Global.ui_stage.batch) {
            shapeDrawer = ShapeDrawer(Global.ui_stage.batch, Global.assets.whiteRegion)
        }
        super.update()

        classButtonsMap.forEach { entry ->
            entry.value.setUnlock(true)
        }
    }

    override fun open(): Boolean {
        // Builds the content before the base window opens, so the buttons already exist by then.
        setWindow()
        return super.open()
    }

    fun setWindow() {
        if (!setWindow) {
            setWindow = true

            val classTable = object : CulledTable() {
                var _v1 = Vector2(0f, 0f)
                var _v2 = Vector2(0f, 0f)
                override fun draw(batch: Batch, parentAlpha: Float) {
                    if (shapeDrawer != null) {
                        classButtonsMap.forEach { entry ->
                            val classInfoButton = entry.value
                            _v1.set(0f, 0f)
                            // The start point is the parent button's origin in this window's
                            // coordinates, shifted by a fixed offset. The end point below uses the
                            // same offset.
                            _v1 = classInfoButton.localToActorCoordinates(this@EnemyClassMap, _v1)
                            _v1.add(18f, 10f)
                            classInfoButton.childrenClassButtons?.forEach children@ { (childInfoButton, level) ->
                                // On non-desktop devices only arrows touching a drawn button are rendered
                                if (Settings.deviceType != DEVICE_TYPE.DESKTOP
                                    && !classInfoButton.isDrawn && !childInfoButton.isDrawn
                                ) {
                                    return@children
                                }
                                _v2.set(0f, 0f)
                                _v2 = childInfoButton.localToActorCoordinates(this@EnemyClassMap, _v2)
                                _v2.add(18f, 10f)

                                // The child's minimum level comes from the pair built in setWindow
                                // and is printed on the arrow.
                                drawArrow(batch, _v1, _v2, level, classInfoButton.arrowColor)
                            }
                        }
                    }

                    // The flags are cleared before the children draw, so the arrow pass above
                    // reads whatever they were set to while the previous frame drew.
                    classButtonsMap.forEach { entry -> entry.value.isDrawn = false }
                    super.draw(batch, parentAlpha)
                }
            }

            val paneTable = Table(Global.assets.uiSkin)
            paneTable.background = Global.assets.patternBackGround
            pane = createScrollPane(paneTable)

            // The title row sits inside the scroll pane, so it scrolls with the tree.
            paneTable.add(nameTable).expandX().row()
            paneTable.add(classTable).grow()

            primaryScrollPane = pane

            table.background = Global.assets.fancyFrameBackGround
            table.add(pane).grow()

            val classGrid = CulledTable()
            val classArray = getClassGrid(
                Global.assets.crawlPediaList?.classmap_enemy_initial_classes
            )
            val hierarchyTable = getClassGridTable(
                classArray
            )
            classGrid.add(hierarchyTable).row()
            classTable.add(classGrid).grow()

            // Linking runs only after getClassGridTable has created every button, so any child
            // lookup can succeed. A child with no button is skipped by return@cs.
            classButtonsMap.forEach { entry ->
                val uc = Global.assets.unitClassMap.get(entry.value.classUnit?.className ?: "")

                val list = ArrayList<Pair<ClassInfoButton, Int>>()
                entry.value.childrenClassButtons = list

                uc.changeableClasses?.forEach cs@{ cClass ->
                    val child = classButtonsMap.getOrNull(cClass.className) ?: return@cs
                    // The pair keeps the child button and the level needed to change into that
                    // class.
                    list.add(Pair(child, cClass.minLevel))
                }

            }
        }
    }

    /**
     * Breadth-first levels for each initial class: the class itself goes in slot 0, and each pass
     * collects every class reachable from the previous level into the next slot. The second index
     * holds 10 slots, so a chain can go at most nine levels deep. v advances even for an unknown
     * class, so the outer index always matches the input position.
     */
    fun getClassHiearchy(initialClasses: Array<String>?): Array<Array<ArrayList<UnitClass>>>? {
        if (initialClasses == null) return null

        val levelList = Array<Array<ArrayList<UnitClass>>>(initialClasses.size) { Array(10) { ArrayList<UnitClass>() } }

        var list0 = ArrayList<UnitClass>()
        var list1 = ArrayList<UnitClass>()

        var v = 0
        initialClasses.forEach { initialClass ->
            val iClass = Global.assets.unitClassMap.get(initialClass)
            if (iClass != null) {
                levelList[v][0].add(iClass)
                var childIndex = 0
                list0.clear()
                list0.add(iClass)

                do {
                    childIndex += 1
                    list0.forEach { userClass ->
                        userClass.changeableClasses?.forEach { changeableClass ->
                            Global.assets.unitClassMap.get(changeableClass.className)?.let { changedUserClass ->
                                list1.add(changedUserClass)
                                levelList[v][childIndex].add(changedUserClass)

                            }
                        }
                    }
                    // The finished level is cleared, and the two lists are swapped: the newly
                    // found classes become the next level, and the emptied list is reused for
                    // collecting.
                    list0.clear()
                    val tmp = list0
                    list0 = list1
                    list1 = tmp
                } while (list0.isNotEmpty())
            }
            v += 1
        }

        return levelList
    }

    // Places the class and its descendants depth-first; returns the next free row.
    fun placeClassInGrid(
        unitClassName: String,
        arrayToReturn: Array<Array<UnitClass?>>,
        rowIndex: Int,
        columnIndex: Int
    ): Int {
        // Example: A has children B and C, and B and C have none. A goes at (0,0) and B at (0,1),
        // which returns 1. C then goes at (1,1), which returns 2, so A returns 2. A leaf or an
        // unknown name returns the row plus one.
        var rowIndex = rowIndex
        val userClass = Global.assets.unitClassMap.get(unitClassName)
        if (userClass != null) {
            arrayToReturn[rowIndex][columnIndex] = userClass

            val changeableClasses = userClass.changeableClasses
            if (changeableClasses != null && changeableClasses.isNotEmpty()) {
                // Each child starts on the row its previous sibling returned, so siblings stack
                // downward in the next column.
                var row = rowIndex
                userClass.changeableClasses?.forEach { changeableClass ->
                    row = placeClassInGrid(changeableClass.className, arrayToReturn, row, columnIndex + 1)
                }
                return row
            }
        }
        rowIndex++
        return rowIndex
    }

    fun getClassGrid(initialClasses: Array<String>?): Array<Array<UnitClass?>>? {
        if (initialClasses == null) return null

        var rowIndex = 0
        // Fixed bounds of 30 rows by 10 columns. The total rows used and the tree depth must stay
        // within them.
        val arrayToReturn = Array<Array<UnitClass?>>(30) { arrayOfNulls<UnitClass>(10) }

        initialClasses.forEach { initialClass ->
            rowIndex = placeClassInGrid(initialClass, arrayToReturn, rowIndex, 0)
        }
        return arrayToReturn
    }

    fun getClassGridTable(classArray: Array<Array<UnitClass?>>?): Table? {
        if (classArray == null) return null
        val classTableGrid = CulledTable()

        // Every button gets the first color as its arrow color.
        val color = colors[0]
        classArray.forEach { classArray ->
            val classTable = CulledTable()

            // Empty cells are only kept before the first class of a row
            var hasUnitClasses = false
            classArray.forEach { userClass ->
                if (hasUnitClasses && userClass == null) {
                    return@forEach
                }
                if (userClass == null) {
                    // Spacer cells use the same size and padding as a button, so the columns line
                    // up across rows.
                    classTable.add().size(50f, 60f).pad(12f)
                } else {
                    // A class that already has a button adds no cell here, yet it still counts as
                    // a class for this row.
                    if (!classButtonsMap.containsKey(userClass.name)) {
                        val clonedUnitModel = Global.assets.getClassArcheoType(
                            null,
                            userClass.raceName,
                            userClass.name,
                            null
                        )

                        // If no archetype is found, the class gets neither a button nor a cell.
                        clonedUnitModel?.let {
                            val classInfo = ClassInfoButton()
                            classInfo.arrowColor = color

                            classInfo.setUnit(null, it, true)

                            classButtonsMap[userClass.name] = classInfo
                            // Tapping a button opens the class info window for that class name.
                            // Returning true marks the touch as handled.
                            classInfo.onTouchDown {
                                Windows.classInfoWindow.nameToInfo = userClass.name
                                Windows.classInfoWindow.open()
                                true
                            }
                            classTable.add(classInfo).size(50f, 60f).pad(12f)
                        }
                    }
                    hasUnitClasses = true
                }
            }

            // Rows with no class are skipped, so a missing class leaves no gap in the grid.
            if (!hasUnitClasses) return@forEach

            classTableGrid.add(classTable).expandX().left().pad(5f)
            classTableGrid.row()
        }

        return classTableGrid
    }

    fun drawArrow(batch: Batch?, from: Vector2, to: Vector2, level: Int, color: Color) {
        val font = Global.assets.littleLargeFont
        shapeDrawer?.line(from, to, color, 2f)

        // d is the unit direction from start to end, and o is perpendicular to it with length 5.
        d.set(to.x - from.x, to.y - from.y).nor()

        o.set(d).rotateDeg(90f).nor().scl(5f)

        val w = 40f

        // Example: from (0,0) to (100,0) puts the tip at (52,0) and the base corners at (40,5) and
        // (40,-5), so the arrowhead is 10 wide and 12 long.
        dScl.set(d).scl(52f)

        v1.set(from).add(dScl)

        d.scl(w)
        v2.set(from).add(o).add(d)

        // o.scl(-1) flips o in place to mirror the second base corner.
        v3.set(from).add(o.scl(-1f)).add(d)

        shapeDrawer?.filledTriangle(v1, v2, v3, color)

        // d has length 40 at this point, so the label lands two thirds of that along the line. In
        // the example it sits at about (26.7,0).
        fontPos.set(from).add(d.scl(2 / 3f))

        font.draw(batch, level.toString(), fontPos.x, fontPos.y)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        // Every class button becomes focusable. The first one in map order becomes the first focus
        // if none was set.
        classButtonsMap.forEach {
            addFocusableActor(it.value)
            if (firstFocuseActor == null) firstFocuseActor = it.value
        }
    }

}
