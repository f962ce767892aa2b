package com.jalnetor.game.model

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.ArrayMap
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.WeatherManager
import java.util.LinkedList

class Room(
    data: RoomData,
    dungeon:Dungeon?,
    val index:Int,
    var roomInfo: DungeonFloorGenerator.RoomInfo? = null,
    var party: Party? = null,
    var dungeonInfo: Dungeon.DungeonInfo = dungeon?.info?: Global.assets.dungeonInfoMap["ruin"]!!,
    val createFloorModel:Boolean = false,
) {
    var type: DungeonFloorGenerator.RoomInfo.ERoomType? = null
    /**
     * Keyed by getIndex(xx, yy), so every read and write must go through that same formula.
     */
    val floors: ArrayMap<Int, FloorModel> = ArrayMap()

    enum class ETemperature {
        Cold,
        Normal,
        Hot;

        val ambient: Vector3
            get() = when ( this) {
                Hot -> Vector3(0.08f, 0.05f, -0.03f)
                Normal -> Vector3(0f, 0f, 0f)
                Cold -> Vector3(-0.1f, -0.1f, 0.1f)
            }

        fun getName(): String {
            return bundle("ETemperature.$name")
        }

    }


    enum class EClimate{
        None,
        Rain,
        Snow;
        fun getName(): String {
            return bundle("EClimate.$name")
        }
    }

    private lateinit var baseTemperature:ETemperature
    private var pourType:Dungeon.DungeonInfo.EPourType? = null
    private var envHazardName:String? = null
    private lateinit var baseClimate:EClimate
    private var SIZE_X = 0
    private var SIZE_Y = 0

    val center: FloorModel? get() = get(SIZE_X / 2, SIZE_Y / 2)
    val centerFloor: FloorModel? get() = get(SIZE_X / 2, SIZE_Y / 2)
    val centerCoord get() = Coord(SIZE_X / 2,SIZE_Y / 2)


    /**
     * Must run before baseTemperature or baseClimate is read, because both are lateinit and would
     * throw until assigned here.
     */
    fun setDefaultTemperatureClimate(dungeon:Dungeon,roomInfo: DungeonFloorGenerator.RoomInfo?){
        this.envHazardName = roomInfo?.envHazard
        // Precedence is the room's own value, then the dungeon default, then Normal.
        this.baseTemperature = roomInfo?.temperature?:dungeon.defaultTemperature?: ETemperature.Normal
        this.pourType = roomInfo?.pourType
        // An explicit room climate wins. Otherwise a dungeon that always pours gets Snow when the
        // base is Cold and Rain otherwise, and None in every other case.
        this.baseClimate = roomInfo?.climate ?: if( dungeon.pourType == Dungeon.DungeonInfo.EPourType.Always){
            if( this.baseTemperature == ETemperature.Cold) EClimate.Snow else EClimate.Rain
        }else{
            EClimate.None
        }
        // The current climate starts equal to the base, so later weather changes have the base to
        // return to.
        this.climate = this.baseClimate
        WeatherManager.changeTemperatureInstantly( this, this.baseTemperature , true)
    }

    fun getIndex(xx: Int, yy: Int): Int {
        // Row stride is SIZE_X*2+3, wider than the room. With SIZE_X = 10 the stride is 23, so (2,
        // 1) maps to key 25.
        return xx + (SIZE_X * 2 + 3) * yy
    }

    fun getBottomFloor(xx: Int, yy: Int): FloorModel? {
        val index = getIndex(xx, yy)
        return floors[index]
    }

    /**
     * The start corner is the sum of the first dir.v+1 directions scaled to the far edge. The walk
     * then moves along dir turned 90 degrees until it leaves the grid. Each entry is the cell one
     * step outward in dir, so entries may be null.
     */
    fun getWalls(dir: ModelDir): List<FloorModel?> {
        val center = Coord(0, 0)
        val dirC = dir.toCoord()
        val edgeC = dir.rotate90(1).toCoord()
        var floor:Coord = Coord(0, 0)
        for (i in 0..dir.v) {
            floor += ModelDir.get(i).toCoord().times(Coord(SIZE_X-1,SIZE_Y-1))
        }
        
        val dst = mutableListOf<FloorModel?>()
        do {
            // 計算結果が範囲内か判定
            if(floor.xx < 0 || SIZE_X <= floor.xx || floor.yy < 0 || SIZE_Y <= floor.yy){
                break
            }
            dst.add( get( center + floor + dirC))
            floor += edgeC
        } while( true)
        return dst
    }

    fun getFloor(model: Model): FloorModel? {
        if (model is FloorModel) {
            return model
        }
        val floor = getBottomFloor(model.xx, model.yy)
        if (floor?.content == model) {
            return floor
        }
        if (floor?.content?.content == model) {
            return floor
        }
        // Falls back to the bottom floor when the model is found nowhere in the stack.
        return if (floor?.upperFloor?.content == model) floor?.upperFloor else floor
    }

    fun getBottomFloor(model: Model): Model? {
        return getBottomFloor(model.xx, model.yy)
    }

    fun getBottomFloor(modelPos: ModelPosition): FloorModel? {
        return getBottomFloor(modelPos.xx, modelPos.yy)
    }
    fun getNearstBottomFloor(modelPos: ModelPosition,dir: ModelDir,containPit:Boolean): FloorModel? {
        val MAX = SIZE_X
        val MIN = -3
        val MAX_Y = SIZE_Y
        val MIN_Y = -3
        var x = modelPos.xx
        var y = modelPos.yy
        val dirC = when (dir) {
            ModelDir.SOUTH -> Coord(0, -1)
            ModelDir.NORTH -> Coord(0, 1)
            ModelDir.WEST -> Coord(-1, 0)
            ModelDir.EAST -> Coord(1,0)
            else -> Coord(0,0)
        }
        // The floor is probed before the bound test, so one step past the bound (from -3 up to
        // SIZE) is still checked.
        do {
            x += dirC.xx
            y += dirC.yy
            val floor = get( x,y)
            if(floor!=null && (containPit || !floor.isPit())){
                return floor
            }
        } while (MIN<=x&&x<=MAX && MIN_Y<=y && y<=MAX_Y)
        return null
    }

    fun get(model: Model): FloorModel? {
        return getFloor(model)
    }

    fun get(coord: Coord): FloorModel? {
        return getBottomFloor(coord.xx, coord.yy)
    }

    fun get(xx: Int, yy: Int): FloorModel? {
        return getBottomFloor(xx, yy)
    }

    fun get(mp: ModelPosition): FloorModel? {
        return get(mp.xx, mp.yy)
    }

    /**
     * Searches from n steps away back toward coord and returns the farthest existing floor. Coord
     * itself is never checked, and n <= 0 yields null.
     */
    fun get(coord: Coord, dir: ModelDir, n: Int): FloorModel? {
        val dirC = when (dir) {
            ModelDir.SOUTH -> Coord(0, -1)
            ModelDir.NORTH -> Coord(0, 1)
            ModelDir.WEST -> Coord(-1, 0)
            ModelDir.EAST -> Coord(1,0)
            else -> Coord(0,0)
        }
        var nextPos = coord + dirC * n
        for (i in n downTo 1) {
            val floor = get( nextPos)
            if (floor != null) {
                return floor
            }
            nextPos -= dirC
        }
        return null
    }

    operator fun set(xx: Int, yy: Int, floor: FloorModel) {
        floors.put(getIndex(xx, yy), floor)
    }

    fun getHeight(xx: Int, yy: Int): Any {
        val top = getTop(xx, yy)
        // Returns an Int 0 when there is no top model, and otherwise the float sum of z and model
        // height.
        return (if (top != null) getTop(xx,yy)?.let{ it.pos.zz.h + it.modelHeight.h } ?: 0 else 0)
    }

    fun getHeight(modelPos:ModelPosition): Any {
        return getHeight( modelPos.xx, modelPos.yy )
    }

    fun getModel(xx: Int, yy: Int, height: Height): Model? {
        val bottom = getBottomFloor(xx, yy)
        var floor: Model? = bottom
        // Climbs the stack past every model whose top is at or below height. The one reached must
        // still contain height, otherwise the result is null.
        while (floor != null && floor.topHeight <= height) {
            floor = floor.content
        }
        return if (floor != null && floor.isContainHeight(height)) floor else null
    }

    fun getModel(xx: Int, yy: Int, h: Float, thick: Boolean = false): Model? {
        var floor: Model? = getBottomFloor(xx, yy)
        var n = 0
        // With thick set, non-floor models count as 0.25 taller, so a point just above them still
        // hits them.
        while (floor != null && floor!!.topHeight.h + (if (floor !is FloorModel && thick ) 0.25f else 0f)  <= h) {
            n++; if(n>5) n = 6
            floor = floor.content
        }
        return if (floor != null && floor!!.isContainHeight(h, thick)) floor else null
    }

    fun getModel(xx: Int, yy: Int, bottomH: Float,topH:Float): List<Model> {
        val dst = mutableListOf<Model>()
        var floor: Model? = getBottomFloor(xx, yy)
        // Stops climbing once a model starts above topH. Every overlapping model below that is
        // collected.
        while (floor != null && floor!!.bottomHeight <= topH) {
            if( floor.isContainHeight(bottomH, topH) ){
                dst.add(floor)
            }
            floor = floor.content
        }
        return dst
    }

    fun getModel(pos: ModelPosition): Model? {
        return getModel(pos.xx, pos.yy, pos.zz)
    }

    fun getRndEmptyFloor(): FloorModel? {
        // Up to 101 random picks, so this may return null even when an empty, unreserved floor
        // exists.
        for (i in 0..100) {
            val modelPos = floors.getValueAt(Randomizer.static.nextInt(floors.size))
            if ( modelPos.isEmptyAndNotReserved()) return modelPos
        }
        return null
    }

    /**
     * size <= 0 means no limit. When a limit is set, the result is the first matches in map order,
     * not the nearest.
     */
    fun getEmptyFloors(containReserved: Boolean = false, size: Int = -1): LinkedList<FloorModel> {
        var list: LinkedList<FloorModel> = LinkedList()
        if (containReserved) {
            floors.forEach {
                if (it.value.isEmpty()) {
                    list.add(it.value)
                    if (size > 0 && list.size >= size) {
                        return list
                    }
                }
            }
        } else {
            floors.forEach {
                if (it.value.isEmptyAndNotReserved()) {
                    list.add(it.value)
                    if (size > 0 && list.size >= size) {
                        return list
                    }
                }
            }
        }
        return list
    }


    fun getFloorsToSetTrap(): MutableList<FloorModel> {
        return floors.values().filter { 
            !it.isReserved()
            && it.isWalkable()
            && !it.isDoor()
            && !it.isBridge()
            && (it.content == null || ( (it.content as? UnitModel)?.unitType!=EUnitType.DEVICE ) )
            && (it.deviceOnFloor == null)
            && (1<=it.xx && it.xx<SIZE_X-1)
            && (1<=it.yy && it.yy<SIZE_Y-1)
        }.toMutableList()
    }

    fun getEmptyFloorsFromCenter(n: Int = 1,excludeReserved:Boolean = false): LinkedList<FloorModel> {
        return getEmptyFloorsFrom(SIZE_X / 2, SIZE_Y / 2, n,excludeReserved )
    }

    fun getEmptyFloorNear(xxOrigin: Int, yyOrigin: Int): FloorModel? {
        val emptyFloor = getBottomFloor(xxOrigin, yyOrigin)
        // Uses isEmpty only, so reserved floors can be returned.
        if(emptyFloor?.isEmpty() ?: false) return emptyFloor
        val max_num:Int = maxOf(SIZE_X,SIZE_Y)
        var xx = xxOrigin
        var yy = yyOrigin
        var nSpin = 1
        var nMove = 0
        var setBreak = true
        var dir = Coord(1,0)
        // Spiral outward from the origin
        do{
            nMove++
            xx+=dir.xx
            yy+=dir.yy
            val emptyFloor = getBottomFloor(xx,yy)
            if(emptyFloor?.isEmpty() ?: false){
                return emptyFloor
            }
            if(nSpin<=nMove){
                var next = Coord(-dir.yy,dir.xx)
                dir = next
                nMove = 0
                if( setBreak ) {
                    setBreak = false
                }else{
                    nSpin++
                    setBreak = true
                }
            }
        }while( nMove<=max_num || !setBreak)
        return null
    }

    fun getFloorNear(xxOrigin: Int, yyOrigin: Int, func:(FloorModel?)->Boolean): FloorModel? {
        val emptyFloor = getBottomFloor(xxOrigin, yyOrigin)
        if( func( emptyFloor)) return emptyFloor
        val max_num:Int = maxOf(SIZE_X,SIZE_Y)
        var xx = xxOrigin
        var yy = yyOrigin
        var nSpin = 1
        var nMove = 0
        var setBreak = true
        var dir = Coord(1,0)
        // Spiral outward from the origin
        do{
            nMove++
            xx+=dir.xx
            yy+=dir.yy
            val emptyFloor = getBottomFloor(xx,yy)
            if( func( emptyFloor))
                return emptyFloor
            if(nSpin<=nMove){
                var next = Coord(-dir.yy,dir.xx)
                dir = next
                nMove = 0
                if( setBreak ) {
                    setBreak = false
                }else{
                    nSpin++
                    setBreak = true
                }
            }
        }while( nMove<=max_num || !setBreak)
        return null
    }

    fun getFloorsNear(xxOrigin: Int, yyOrigin: Int,dist:Int,rectangular:Boolean = false,containOrigin:Boolean = true): List<FloorModel> {
        val dst = mutableListOf<FloorModel>()
        // Scans a (2*dist+1)-sided square, e.g. up to 9 cells for dist = 1. The list is sorted
        // nearest first by dist1.
        for( dx in -dist..dist) {
            for( dy in -dist..dist){
                val xx = xxOrigin + dx
                val yy = yyOrigin + dy
                val floor = get(xx,yy)
                if( floor!=null && ( containOrigin || xx!=xxOrigin || yy!=yyOrigin) ){
                    dst.add( floor)
                }
            }
        }
        dst.sortBy { it.dist1(xxOrigin, yyOrigin) }
        // The rectangular result keeps the whole square, walls and doors included. Otherwise cells
        // are limited to dist1 <= dist and to walkable non-doors.
        return if( rectangular ){
            dst
        }else{
            dst.filter{ it.dist1(xxOrigin,yyOrigin)<=dist && it.isWalkable()&&!it.isDoor()}
        }
    }

    fun getFloorsFar(xxOrigin: Int, yyOrigin: Int,dist:Int,rectangular:Boolean = false): List<FloorModel> {
        val dst = floors.values().filterNotNull().toMutableList()
        // Farthest first. Only cells beyond dist that are walkable and not doors are kept.
        dst.sortBy { -it.dist1(xxOrigin, yyOrigin) }
        return dst.filter{ it.dist1(xxOrigin,yyOrigin)>dist && it.isWalkable() && !it.isDoor()}
    }

    fun getFloorsNear(model: Model,dist:Int,rectangular:Boolean = false,containOrigin:Boolean = true): List<FloorModel> {
        return getFloorsNear( model.xx, model.yy, dist, rectangular, containOrigin )
    }

}
