/*
 * Builds and draws a full-screen map of unit classes. On first open, setWindow turns configured
 * lists of initial and leader classes into level-by-level hierarchies with getClassHiearchy, lays
 * each out as rows of ClassInfoButtons with getClassHierachyTable, then links every button to the
 * buttons of the classes it can change into. classButtonsMap is the shared state: keyed by class
 * name in insertion order, it dedupes buttons across both hierarchies and feeds arrow drawing,
 * per-frame unlock updates and controller focus. The tree table draws arrows with the ShapeDrawer
 * that update keeps current, then draws its children.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.UI.CulledTable
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.isChangeableClass
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.UnitModel
import ktx.collections.set
import space.earlygrey.shapedrawer.ShapeDrawer

class ClassMapWindow : BaseWindow(true, true, BaseWindow.EWindowSize.FillScreen, BaseWindow.EWindowPosition.Center, null, true, false) {
    var pane: MyControllerScrollPane? = null
    /**
     * Guards setWindow so the layout and buttons are built only once, however often the window is
     * opened.
     */
    var setWindow: Boolean = false
    var shapeDrawer: ShapeDrawer? = null
    /**
     * One button per class name, in the order buttons were created; getClassHierachyTable skips
     * any name already here, so a class reachable from several roots or from both hierarchies gets
     * a single button.
     */
    val classButtonsMap: OrderedMap<String, ClassInfoButton> = OrderedMap<String, ClassInfoButton>()
    /**
     * Arrow colors picked per root column by index modulo the array size, so a seventh root (index
     * 6) reuses the first color.
     */
    var colors: Array<Color> = arrayOf(
        Color(0.6f, 0.3f, 0.3f, 1f), Color(0.3f, 0.6f, 0.3f, 1f), Color(0.3f, 0.4f, 0.6f, 1f), Color(0.5f, 0.5f, 0.3f, 1f), Color(0.5f, 0.3f, 0.5f, 1f), Color(0.3f, 0.5f, 0.5f, 1f)
    )
    /**
     * Scratch vectors reused by drawArrow on every call instead of allocating per arrow per frame;
     * their values are only meaningful within one call.
     */
    val d = Vector2(0f, 0f)
    val dScl = Vector2(0f, 0f)
    val o = Vector2(0f, 0f)
    val v1 = Vector2(0f, 0f)
    val v2 = Vector2(0f, 0f)
    val v3 = Vector2(0f, 0f)
    val fontPos = Vector2(0f, 0f)

    init {
        nameLabel.setText(I18NManager.getBundle("class_tree"))
        primaryScrollPane = pane
    }

    override fun update() {
        val _shapeDrawer = shapeDrawer
        // The drawer is bound to a batch, so it is rebuilt whenever the stage's batch differs from
        // the one it was made with.
        if (_shapeDrawer == null || _shapeDrawer.batch != Global.ui_stage.batch) {
            shapeDrawer = ShapeDrawer(Global.ui_stage.batch, Global.assets.whiteRegion)
        }
        super.update()
        // Unlock state is re-read every frame, so buttons reflect unlocks made while the window is
        // open.
        for (entry in classButtonsMap) {
            entry.value.setUnlock(Global.mpm?.isUnlocked(entry.value.classUnit?.className) ?: false)
        }
    }

    override fun open(): Boolean {
        // Layout is built lazily here rather than in init, so the class data is read on first
        // open.
        setWindow()
        return super.open()
    }

    fun setWindow() {
        if (!setWindow) {
            setWindow = true

            val tree = object : CulledTable() {
                var _v1 = Vector2(0f, 0f)
                var _v2 = Vector2(0f, 0f)

                override fun draw(batch: Batch, parentAlpha: Float) {
                    val _shapeDrawer = shapeDrawer
                    if (_shapeDrawer != null) {
                        for (cb1 in classButtonsMap) {
                            _v1.set(0f, 0f)
                            // Each endpoint is the button's origin converted into the window's
                            // coordinates, then shifted by (18, 10) so arrows start and end inside
                            // the button rather than at its corner.
                            _v1 = cb1.value.localToActorCoordinates(this@ClassMapWindow, _v1)
                            _v1 = _v1.add(18f, 10f)
                            val childNr = cb1.value.childrenClassButtons
                            if (childNr != null) {
                                for (cb2 in childNr) {
                                    // On non-desktop devices an arrow is drawn only if at least
                                    // one of its end buttons has isDrawn set, which skips arrows
                                    // between buttons that were both culled.
                                    if (Settings.deviceType == DEVICE_TYPE.DESKTOP || cb1.value.isDrawn || cb2.first.isDrawn) {
                                        _v2.set(0f, 0f)
                                        _v2 = cb2.first.localToActorCoordinates(this@ClassMapWindow, _v2)
                                        _v2 = _v2.add(18f, 10f)
                                        drawArrow(batch, _v1, _v2, cb2.second, cb1.value.arrowColor)
                                    }
                                }
                            }
                        }
                    }
                    // The flags are cleared after the arrows and before the children draw, so
                    // whatever sets them while this frame's children draw is what the next frame's
                    // arrow check reads.
                    for (cb1 in classButtonsMap) {
                        cb1.value.isDrawn = false
                    }
                    super.draw(batch, parentAlpha)
                }

                // Draws children without a transform: the table's own position is set to zero and
                // temporarily added to each child's position, then both are restored, so children
                // land at parent-space coordinates.
                override fun drawChildren(batch: Batch, parentAlpha: Float) {
                    var parentAlpha = parentAlpha
                    parentAlpha *= color.a
                    val children = children
                    // begin/end on the snapshot array lets children be added or removed during
                    // drawing without disturbing this loop.
                    val actors = children.begin()
                    val cullingArea: Rectangle? = this.cullingArea
                    if (cullingArea != null) {
                        // Draw children only if inside culling area.
                        val cullLeft = cullingArea.x
                        val cullRight = cullLeft + cullingArea.width
                        val cullBottom = cullingArea.y
                        val cullTop = cullBottom + cullingArea.height
                        val x = x
                        val y = y
                        setX(0f)
                        setY(0f)
                        for (i in 0 until children.size) {
                            val child = actors[i]
                            if (!child.isVisible) continue
                            val cx = child.x
                            val cy = child.y
                            // The test uses the child's local position, before the offset is
                            // added, so the culling area is in this table's own coordinates; a
                            // child is skipped only if its box lies entirely outside.
                            if (cx <= cullRight && cy <= cullTop && cx + child.width >= cullLeft && cy + child.height >= cullBottom) {
                                child.x += x
                                child.y += y
                                child.draw(batch, parentAlpha)
                                child.x = cx
                                child.y = cy
                            }
                        }
                        setX(x)
                        setY(y)
                    } else {
                        val x = x
                        val y = y
                        setX(0f)
                        setY(0f)
                        var i = 0
                        val n = children.size
                        while (i < n) {
                            val child = actors[i]
                            if (child.isVisible) {
                                val cx = child.x
                                val cy = child.y
                                child.x = cx + x
                                child.y = cy + y
                                child.draw(batch, parentAlpha)
                                child.x = cx
                                child.y = cy
                            }
                            i++
                        }
                        setX(x)
                        setY(y)
                    }
                    children.end()
                }
            }

            // The initial hierarchy is built first, so a class that appears in both lists gets its
            // button and column color from the initial table, even though the leader table is
            // placed above it.
            val initialClassMap = (Global.assets.crawlPediaList?.classmap_initial_classes)?.let {getClassHiearchy(it) }
            val initialTable = initialClassMap?.let { initialClassMap -> getClassHierachyTable(initialClassMap) }

            val leaderClassMap = (Global.assets.crawlPediaList?.classmap_leader_classes)?.let {getClassHiearchy(it) }
            val leaderTable = leaderClassMap?.let { leaderClassMap -> getClassHierachyTable(leaderClassMap) }

            val classMap = CulledTable()
            classMap.add(leaderTable).growX().row()
            classMap.add(initialTable).growX().row()

            val mainScreenTable = CulledTable()
            mainScreenTable.background = Global.assets.patternBackGround
            pane = createScrollPane(mainScreenTable)
            mainScreenTable.add(nameTable).expandX().row()
            mainScreenTable.add(tree).grow()
            primaryScrollPane = pane
            table.background = Global.assets.fancyFrameBackGround
            table.add(pane).grow()
            tree.add(classMap).grow()


            //add children
            for (cb1 in classButtonsMap) {
                val uc = Global.assets.unitClassMap.get(cb1.value.classUnit?.className ?: "")
                val list = ArrayList<Pair<ClassInfoButton, Int>>()
                cb1.value.childrenClassButtons = list
                uc.changeableClasses?.forEach {
                    classButtonsMap.getOrNull(it.className)?.let { child -> list.add(Pair(child, it.minLevel)) }
                }
            }

        }
    }

    /**
     * Walks each root level by level. Slot [i][0] holds root i and slot [i][k] holds the classes k
     * changes away. Only 4 slots exist, so the walk stops after 3 changes below a root. The
     * loop also stops at the first level that adds nothing.
     */
    fun getClassHiearchy(initialClasses: Array<String>?): Array<Array<ArrayList<UnitModel.UnitClass>>>? {
        return initialClasses?.let {
            // One row per root with 4 depth slots; a root that is missing from unitClassMap or is
            // locked in a non-commercial build keeps all slots empty but still advances index, so
            // column positions match the input order.
            val classArray = Array(initialClasses.size) { Array(4) { ArrayList<UnitModel.UnitClass>() } }
            //children
            var clonedQueue = ArrayList<UnitModel.UnitClass>()
            var tempQueue = ArrayList<UnitModel.UnitClass>()
            var index = 0
            for (s in initialClasses) {
                val uc = Global.assets.unitClassMap.get(s)
                if (uc != null && (Global.productType == PROD_TYPE.COMMERCIAL || Global.mpm?.isUnlocked(uc.name) == true)) {
                    classArray[index][0].add(uc)
                    clonedQueue.clear()
                    clonedQueue.add(uc)
                    var depth = 0
                    var deeper = true
                    // Example: root A changes to B and C, and B changes to D; slots become [A],
                    // [B, C], [D], and the pass at depth 3 adds nothing and ends the loop. A class
                    // reached from two parents at one depth is added twice.
                    while (deeper && depth < classArray[index].size - 1) {
                        depth++
                        deeper = false
                        for (it in clonedQueue) {
                            it.changeableClasses?.forEach {
                                val uc = Global.assets.unitClassMap[it.className]
                                if (uc != null) {
                                    deeper = true
                                    tempQueue.add(uc)
                                    classArray[index][depth].add(uc)
                                }
                            }
                        }
                        // The swap makes the level just collected the next parents and reuses the
                        // cleared list for the level after.
                        clonedQueue.clear()
                        val tempQueue2 = tempQueue
                        tempQueue = clonedQueue
                        clonedQueue = tempQueue2
                    }
                }
                index++
            }
            return@let classArray
        }
    }

    fun getClassHierachyTable(classArray: Array<Array<ArrayList<UnitModel.UnitClass>>>?): Table? {
        return  classArray?.let{
            val classTable = CulledTable()
            // Only depths 0 to 2 become rows, so classes in slot 3 get no button from this table.
            for (depth in 0 until 3) {
                var horizontal = 0
                for (index in 0 until classArray.size) {
                    val color = colors[index % colors.size]
                    val array = classArray[index][depth]
                    val hierarchyClassTable = CulledTable()
                    for (uc in array) {
                        if (!classButtonsMap.containsKey(uc.name)) {
                            // The archetype is requested as male when the isChangeableClass check
                            // passes for that class, otherwise as female; if no archetype comes
                            // back, no button is made.
                            val sex = if (isChangeableClass("Human", uc.name, ESex.Male)) ESex.Male else ESex.Female
                            Global.assets.getClassArcheoType(null, null, uc.name, sex)?.let {
                                val cb = ClassInfoButton()
                                cb.arrowColor = color
                                cb.setUnit(null, it, Global.mpm?.isUnlocked(uc.name) ?: false)
                                classButtonsMap[uc.name] = cb

                                cb.onTouchDown {
                                    Windows.classInfoWindow.nameToInfo = uc.name
                                    Windows.classInfoWindow.open()
                                    true
                                }
                                // horizontal flips for each new class name in a row, including
                                // ones that got no button, giving alternate top padding of 12 and
                                // 50 so neighbouring buttons are staggered vertically.
                                hierarchyClassTable.add(cb).size(50f, 60f).pad(12f).padTop(if(horizontal == 0) 12f else 50f)
                            }
                            horizontal = if (horizontal == 0) 1 else 0
                        }
                    }
                    classTable.add(hierarchyClassTable).pad(5f).padRight(15f).grow()
                }
                classTable.row()
            }
            return@let classTable
        }
    }

    /**
     * The arrowhead is built along the unit direction d with half-width 5: for from (0, 0) and to
     * (100, 0), the tip v1 is (52, 0), the base corners are (40, 5) and (40, -5), and the level
     * label is drawn at x ≈ 26.7, y = 0.
     */
    fun drawArrow(batch: Batch?, from: Vector2, to: Vector2, level: Int, color: Color) {
        val font = Global.assets.littleLargeFont
        shapeDrawer?.line(from, to, color, 2f)
        d.set(to.x - from.x, to.y - from.y).nor()
        o.set(d).rotateDeg(90f).nor().scl(5f)
        dScl.set(d).scl(52f)
        v1.set(from).add(dScl)
        d.scl(40f)
        v2.set(from).add(o).add(d)
        v3.set(from).add(o.scl(-1f)).add(d)
        shapeDrawer?.filledTriangle(v1, v2, v3, color)
        // d is already scaled to 40, so scaling by 2/3 places the label about 26.7 units from the
        // start; fontPos.y is read after the set and add in the first argument have run.
        font.draw(batch, level.toString(), fontPos.set(from).add(d.scl(2f / 3f)).x, fontPos.y)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // Buttons become focusable in creation order, which gives controller navigation the order
        // of the hierarchy tables.
        for (entry in classButtonsMap) {
            addFocusableActor(entry.value)
        }
        // If no button has this name, get returns null and no first focus actor is set.
        firstFocuseActor = classButtonsMap.get("Adventurer")
    }
}
