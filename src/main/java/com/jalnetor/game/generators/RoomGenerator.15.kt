/*
 * Carves a waterfall into a generated room by picking one of the highest elts on the template
 * border whose outer wall has no door and letting water run from that wall toward a lower
 * neighbouring elt. RoomTemplate elts decide the source and the direction; the room's FloorModel
 * cells are then swept row by row, sideways and downhill, never climbing. The room changes only
 * when more than ten cells are found: all other floors are raised, the path gets WaterTerrain, and
 * the template's createWaterFall flag and room.hasWaterfall are set.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.WaterTerrain

/**
 * Holds no state; the outcome of createWaterFall depends only on its arguments and
 * Randomizer.static.
 */
class RoomGenerator {

    enum class RoomHeightType {
        Plain,
        Middle,
        Hill,
        Any,
    }

    /** Добавить room waterfall к некоторым elt  */
    fun createWaterFall(roomTemplate: RoomTemplate, room: Room): Boolean {
        // найдём самые высокие ltl
        val bdryElts = HashSet<RoomElt>()
        // Indices 0 to 3 cover the four sides; the set drops elts that lie on two sides, such as
        // corners.
        for (i in 0..3) {
            bdryElts.addAll(roomTemplate.elts.getBdryElts(i))
        }
        // Needs at least one border elt, since maxOf throws on an empty collection.
        val maxBdryHeight = bdryElts.maxOf { it.heightStep }
        // только самые высокие ltl
        val maxBdryElts = bdryElts.filter { it.heightStep >= maxBdryHeight }
        // Shuffling makes the source random among equally high elts, and later ones are tried only
        // if earlier ones fail.
        val proposedElts = maxBdryElts.shuffled()
        for (elt in proposedElts) {
            // elt - самая высокая ltl.

            // далее найдём все направления, куда ведёт waterfall
            val waterfallDirs = mutableListOf<ModelDir>()
            // если elt на западной границе и на западной стороне нет двери
            if (elt.coord.xx == 0 && !elt.createDoor[ModelDir.WEST.v]) {
                // Water flows away from the doorless outer wall, so a west-edge elt sends it east
                // into the room; a corner elt can get two directions.
                waterfallDirs.add(ModelDir.EAST) // то waterfall ведёт на восток
            } else if (elt.coord.xx == roomTemplate.roomSizeX - 1 && !elt.createDoor[ModelDir.EAST.v]) {
                // если на восточной стороне нет двери
                waterfallDirs.add(ModelDir.WEST) // то waterfall ведёт на запад
            }
            // если elt на южной границе и на южной стороне нет двери
            if (elt.coord.yy == 0 && !elt.createDoor[ModelDir.SOUTH.v]) {
                waterfallDirs.add(ModelDir.NORTH) // то waterfall ведёт на север
            } else if (elt.coord.yy == roomTemplate.roomSizeY - 1 && !elt.createDoor[ModelDir.NORTH.v]) {
                // если на северной стороне нет двери
                waterfallDirs.add(ModelDir.SOUTH) // то waterfall ведёт на юг
            }
            for (waterfallDir in waterfallDirs) {
                // Null when the step leaves the template grid, which skips that direction.
                val newElt = roomTemplate.get(elt.coord + waterfallDir.toCoord())
                // если в направлении waterfall есть элемент
                if (newElt != null) {
                    // и этот элемент ниже ltl
                    if (newElt.heightStep < elt.heightStep) {
                        // то создать в ltl waterfall.
                        var iWaterfallY = waterfallDir.rotate90()
                        // все клетки waterfall
                        val waterfallElts = mutableListOf<FloorModel>()
                        // клетки текущего ряда waterfall
                        var elts = mutableListOf<FloorModel>()
                        // wf - центр waterfall
                        var wf = elt.getBdryFloors(room, waterfallDir.opposite())
                            ?.let { it[it.size / 2] }
                        // Each pass builds one row across the flow direction, then moves one step
                        // downstream; wf is that row's centre.
                        while (true) {
                            if (wf == null) break
                            // минимальная ширина ряда, после которой ряд обрывается на ровном месте
                            val remainedSteps = Randomizer.static.nextIntFromTo(2, 3)

                            // идём в одну сторону
                            // shift - центральная сдвигаемая ячейка
                            var shift: FloorModel? = wf
                            // prev - ячейка, из которой пришли
                            var prev: FloorModel? = null
                            // A row widens while the floor does not rise. Once it holds
                            // remainedSteps cells and the next cell is level, it stops. Example:
                            // remainedSteps 2, flat floor, gives wf plus one neighbour, while a
                            // downward slope keeps extending it.
                            while ((shift != null) && (elts.contains(shift) || (prev == null) || (shift.modelHeight <= prev.modelHeight))) {
                                if (!elts.contains(shift)) {
                                    elts.add(shift)
                                }
                                val newShift = shift.nearFloor(iWaterfallY, room)
                                if ((newShift != null) && !elts.contains(newShift)) {
                                    if (remainedSteps <= elts.size && shift.modelHeight == newShift.modelHeight) {
                                        break
                                    }
                                }
                                prev = shift
                                shift = newShift
                            }
                            // идём в другую сторону
                            iWaterfallY = iWaterfallY.opposite()
                            // Starts beside wf, because wf was already added by the first sweep.
                            shift = wf.nearFloor(iWaterfallY, room)
                            while ((shift != null) && (elts.contains(shift) || (prev == null) || (shift.modelHeight <= prev.modelHeight))) {
                                elts.add(shift)
                                val newShift = shift.nearFloor(iWaterfallY, room)
                                if ((newShift != null) && !elts.contains(newShift)) {
                                    if (remainedSteps <= elts.size && shift.modelHeight == newShift.modelHeight) {
                                        break
                                    }
                                }
                                prev = shift
                                shift = newShift
                            }
                            // Turns back so the next row sweeps in the same order as this one.
                            iWaterfallY = iWaterfallY.opposite()
                            waterfallElts.addAll(elts)
                            // следующий ряд - клетки не выше текущих в направлении waterfall
                            val temp = mutableListOf<FloorModel?>()
                            // Each cell may pass water one step downstream only if that floor is
                            // not higher; blocked cells become null and are dropped, so rows can
                            // narrow.
                            elts.forEach {
                                var newtemp = it.nearFloor(waterfallDir, room)
                                if ((newtemp != null) && newtemp.modelHeight <= it.modelHeight) {
                                    val el = newtemp
                                    temp.add(el)
                                } else {
                                    temp.add(null)
                                }
                            }
                            // The next centre is the highest reachable cell; when no cell can
                            // continue, wf is null and the loop ends.
                            wf = temp.filterNotNull().maxByOrNull { it.modelHeight.h }
                            elts.clear()
                            // Cells from several current cells can repeat here, but the contains
                            // checks above stop them being added twice within a row.
                            elts.addAll(temp.filterNotNull())
                        }
                        // Shorter paths are discarded without touching the room, and the next
                        // direction or elt is tried.
                        if (waterfallElts.size > 10) {
                            // поднять все полы комнаты, кроме waterfall.
                            val elts2 = room.floors.values().toList().filterNot { waterfallElts.contains(it) }
                            // Only floors off the path are raised, so the waterfall cells alone
                            // keep their old height.
                            elts2.forEach {
                                if (it != null) {
                                    it.raiseHeight(room, true)
                                    it.tileSetMinHeight += 1
                                }
                            }
                            waterfallElts.forEach {
                                it.waterTerrain = WaterTerrain()
                            }

                            // Flagged on the source wall side, the opposite of the flow direction.
                            roomTemplate.createWaterFall[waterfallDir.opposite().v] = true
                            room.hasWaterfall = true

                            // Stops at the first waterfall that succeeds, so a room gets at most
                            // one from this call.
                            return true
                        }
                    }
                }
            }
        }
        // No border elt had a lower neighbour that produced a long enough path.
        return false
    }
}
