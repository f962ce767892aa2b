/*
 * Builds a clipped scene2d map of dungeon nodes from a World, with one column of DungeonNodeView
 * per entry of world.nodes and lines joining each view to its successors. Assigning a different
 * world rebuilds everything through createWorldMapView, which lays views out by column and row,
 * attaches hover and click listeners, and links each view to views in the next column.
 * updateOrigin must run after a build, since it reads nodeViews, and shifts every view by a
 * horizontal origin. EdgeDrawer is added before the node views so its lines draw beneath them,
 * reading the shared nodes list and shapeDrawer.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.World
import space.earlygrey.shapedrawer.ShapeDrawer
import kotlin.math.max

object WorldMapTable : Table() {

    lateinit var nodeViews: ArrayList<Array<DungeonNodeView>>

    var OFFSETX: Float = 0f

    var OFFSETY: Float = 0f

    var shapeDrawer: ShapeDrawer? = null

    var world: World? = null
        set(value) {
            // Reassigning the same world does not rebuild, so current views and their positions
            // are kept.
            if (field != value) {
                field = value
                createWorldMapView()
            }
        }

    fun isNextNode(node: World.DungeonNode) =
        world?.currentNode?.nextNodes?.contains(node) ?: false

    fun getNextNodes(): List<World.DungeonNode>? {
        return world?.currentNode?.nextNodes
    }


    /**
     * Linear scan over every column, returning the first view whose node equals the argument, or
     * null when the node is null or has no view.
     */
    fun findNodeButton(node: World.DungeonNode?): DungeonNodeView? {
        if (node == null) return null

        for (nodeLevel in nodeViews) {
            for (button in nodeLevel) {
                if (button.node == node) {
                    return button

                }
            }
        }
        return null
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.flush()
        // Children are drawn only when clipBegin succeeds; the flush before it keeps earlier
        // batched drawing outside the clip, and the flush after it commits the clipped drawing
        // before the clip ends.
        if (clipBegin(x, y, width, height)) {
            super.draw(batch, parentAlpha)
            batch.flush()
            clipEnd()
        }
    }

    /**
     * One EdgeDrawer instance is kept and re-added after clearChildren on every rebuild.
     */
    var edgeDrawer = EdgeDrawer()

    fun createWorldMapView() {
        shapeDrawer = ShapeDrawer(Global.ui_stage.batch, Global.assets.whiteRegion)

        nodeViews = ArrayList<Array<DungeonNodeView>>()
        clearChildren()
        nodes.clear()
        addActor(edgeDrawer)
        world?.nodes?.size

        world?.nodes?.forEachIndexed() { i, nodes ->

            // centre each column vertically around its middle node
            val offset = 0.5f * (nodes.size - 1)
            // Rows are centred on y = 0, so a column i = 2 with three nodes has offset 1 and gets
            // x = 70 and y values 50, 0 and -50.
            nodeViews.add(Array(nodes.size)  {
                    j ->
                    val node = nodes[j]
                    // A null entry in a column throws here.
                    val view = DungeonNodeView(node!!)
                    view.x = i * dX
                    view.y = (offset - j) * dY
                    view.addListener(object: InputListener() {
                        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            TooltipManager.setTooltip(view, null, null, node.dungeonBiomeType?.getName() ?: "", 60f, TooltipManager.EPosition.Upper)
                            // Before any node is current, only the first node of the first column
                            // reacts; afterwards only the current node's next nodes do.
                            if (world?.currentNode == null && node == world?.nodes?.getOrNull(0)?.getOrNull(0)) { //allow mouse hover on the starting room
                                view.onEnter = true
                                SoundManager.playSound("button_click.wav")
                            } else if (world?.currentNode?.nextNodes?.contains(node) == true) {
                                SoundManager.playSound("button_click.wav")
                                view.onEnter = true
                            }
                        }

                        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            TooltipManager.releaseTooltip()
                            view.onEnter = false
                        }

                        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                            // In info mode the touch is consumed without selecting anything or
                            // playing a sound.
                            if (Global.infoMode) return true
                            if (world?.currentNode == null) {
                                if (node == world?.nodes?.getOrNull(0)?.getOrNull(0)) { //allow this click on starting room
                                    Windows.worldMapWindow.nodeToSelect = node
                                    Windows.worldMapWindow.setMapInfo(Windows.worldMapWindow.nodeToSelect)
                                    SoundManager.playSound("button_click2.wav")
                                }
                            } else if (isNextNode(node)){
                                Windows.worldMapWindow.nodeToSelect = node
                                Windows.worldMapWindow.setMapInfo(Windows.worldMapWindow.nodeToSelect)
                                SoundManager.playSound("button_click2.wav")
                            } else SoundManager.playSound("negative_blip.wav")
                            return true
                        }
                    })
                    view
                })
        }

        //connect starting nodes to next nodes
        nodeViews.last().last().isFinal = true
        // nextNodeIndexes are indices into the next column, so an index past its size throws; the
        // last column has no right neighbour and keeps its nextNodeViews unchanged.
        nodeViews.forEachIndexed { i, list ->
            val rightList = nodeViews.getOrNull( i + 1)
            if (rightList == null) return@forEachIndexed
            list.forEach { item ->
                item.nextNodeViews = item.node?.nextNodeIndexes?.map { rightList[it] }

            }
        }

        //add vector lines to canvas
        nodeViews.forEachIndexed { i, list ->
            //get next nodes
            val rightList = nodeViews.getOrNull( i + 1)
            // nodes ends up in column order and is the list EdgeDrawer walks.
            list.forEach { view ->
                nodes.add(view)
                addActor(view)
            }
        }
    }

    var dX  = 35f
    var dY = 50f

    var ORIGIN_X = 40f
    var ORIGIN_Y = 115f
    var nodes = ArrayList<DungeonNodeView>()

    /**
     * Each view's previous origin is subtracted first, restoring its raw layout position, so
     * repeated calls replace the origin instead of adding to it.
     */
    fun updateOrigin() {
        nodeViews.forEach {
            it.forEach { it ->
                it.x -= it.oriX
                it.y -= it.oriY
                it.current = false
            }
        }
        val current = findNodeButton(world?.currentNode)
        current?.current = true
        // A map narrower than 360 is centred on 180: eight columns give 8 × 35 = 280 and ORIGIN_X
        // = 180 − 140 = 40.
        if ((world?.nodes?.size?.toFloat() ?: 1f) * dX < 360f)
            ORIGIN_X = 180f - ((world?.nodes?.size?.toFloat() ?: 1f) * dX) / 2
        else
            ORIGIN_X = max(-(current?.x ?: 0f)+10f, 360f - (world?.nodes?.size?.toFloat() ?: 1f) * dX)

        nodeViews.forEachIndexed { i, list ->
            list.forEachIndexed { j, it ->
                it.oriX = ORIGIN_X
                it.oriY = ORIGIN_Y
                it.x += it.oriX
                it.y += it.oriY

                // Every view gets a fixed 32 by 16 size, which is why edges start and end at x +
                // 16 and y + 8.
                it.setBounds(it.x, it.y, 32f, 16f)
            }
        }

    }

    /**
     * Draws any children, then one line per link between node-view centres, yellow when the link
     * starts at the current node and white otherwise.
     */
    class EdgeDrawer: Group() {
        override fun draw(batch: Batch, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            applyTransform(batch, computeTransform())
            nodes.forEach { rootMapNode ->

                rootMapNode.nextNodeViews?.forEach { node ->
                shapeDrawer?.line(rootMapNode.x + 16f, rootMapNode.y + 8f, node.x + 16f, node.y + 8f, if (rootMapNode.current) Color.YELLOW else Color.WHITE)  }
            }
            // Restores the batch transform applied above, so later siblings draw unaffected.
            resetTransform(batch)
        }

    }
}
