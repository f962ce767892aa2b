package com.jalnetor.game.model

import com.badlogic.gdx.utils.ArrayMap
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.buildings.UnitShopModel
import com.jalnetor.game.model.devices.BarricadeSetter
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.devices.TrapSetter
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.model.shops_dungeon.ItemShopModel

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.NoSuchElementException

/**
 * A class that stores all the information about one room
 */
open class Room(){

    lateinit var coord: Coord
    lateinit var theme: DungeonFloorGenerator.Theme
    private var type: DungeonFloorGenerator.RoomInfo.ERoomType? = null
    var minHeight: Int = 0
        private set

    val floors = ArrayMap<Int, FloorModel>()

    /**
     * Indexed by door direction 0..3 after rotation; filled from door cells.
     */
    private val startPositions = arrayOfNulls<FloorModel>(4)
    private var roomDir: ModelDir? = null
    private var parties: ArrayList<Party>? = ArrayList()
    /**
     * Kryo's VersionFieldSerializer reads this field only from data written at version 260319 or
     * later; older data leaves it null.
     */
    @VersionFieldSerializer.Since(260319)
    private var biome: World.EDungeonBiomeType? = null
    private var realSize = 0
    private var SIZE_X = 0
    private var SIZE_Y = 0
    private var primaryModel: UnitModel? = null
    private var defenseTraps: HashSet<UnitModel>? = null
    private var trapSetters: HashMap<Coord, DeviceModel>? = null
    private var defendingDoorIndex: Int? = null


    /**
     * Creates a room from the given room data
     */
    constructor(roomData: RoomData,
                dungeon: Dungeon? = null,
                dungeonLevel: Int,
                roomInfo: DungeonFloorGenerator.RoomInfo? = null,
                playerParty: Party? = null,
                dungeonInfo: Dungeon.DungeonInfo,
                rearrangeGrass: Boolean = false
    ) : this() {
        // The room is made current before any floor or unit is built, so code reading
        // Global.mc.currentRoom during construction sees this room.
        this.biome = dungeon?.type;
        Global.mc.currentRoom = this;

        theme = dungeonInfo.defaultTheme;
        // The wall flag is cleared on a copy, leaving dungeonInfo.defaultTheme unchanged.
        if(!roomData.addWall){
            val tmp = theme.copy();
            tmp.hasWall = false;
            theme = tmp;
        }
        minHeight = roomData.minHeight;

        //the doors are rotated according to this
        val startDoorIndex = ((roomInfo?.startDoorIndex ?: ModelDir.NORTH.v) + (roomInfo?.dirMod ?: 0)) % 4;
        // Sums the stored door index and the rotation offset, wrapped to 0..3. Example:
        // startDoorIndex 3 with dirMod 2 gives 5 % 4 = 1.
        val startDoorIndex_Dir = ModelDir.get(startDoorIndex);
        this.roomDir = startDoorIndex_Dir;

        // Without roomInfo all four door types start as null.
        var apts = roomInfo?.doorTypes ?: Array<DoorDevice.EDoorType?>(4){null};

        //calculate the extents
        val _data = roomData.roomDataProcessed;
        // Index 1 keeps the layout as written; the other three indices each pick a different
        // rotation. Every direction char read below is turned by the same startDoorIndex, so it
        // stays in step with this layout.
        val data = when(startDoorIndex){
            0 -> rot3(_data);
            1 -> _data;
            2 -> rot1(_data);
            3 -> rot2(_data);
            else -> throw Exception("!")
        };
        var dy = data.size;
        // An empty layout throws here, before data[0] is read.
        if(data.isEmpty()) throw NoSuchElementException();
        var dx = data[0].size;
        // Rows may differ in length; the widest row sets SIZE_X. Example: rows of 5, 7 and 6 give
        // dx 7, dy 3 and realSize 21. Shorter rows just leave their missing cells without floors.
        for(y in 1..data.lastIndex){
            if(dx < data[y].size){
                dx = data[y].size;
            }
        }
        //dx = SIZE_X, dy = SIZE_Y

        realSize = dx * dy;
        SIZE_X = dx;
        SIZE_Y = dy;

        //create an array of custom spawns for doors
        val spawns = Array<FloorModel?>(4){null};

        val defenderUnits = HashMap<FloorModel, UnitModel>();

        //create floor tiles first
        data.indices.forEach { y ->
            data[y].indices.forEach { x ->
                val yy = (SIZE_Y - 1) - y;

                //the data carry the stair height
                val chH0 = data[y][x][0].toInt();
                // The first char is the floor height: '0'..'9' give 0..9 and 'a' upward gives 10
                // upward ('f' is 15). Only a height above 0 creates a floor.
                val h0 = when(chH0){
                    in '0'.toInt()..'9'.toInt() -> chH0 - '0'.toInt();
                    else -> chH0 - 'a'.toInt() + 10;
                }
                // Every cell needs at least two chars. '.' in the second char copies the first
                // height, giving a flat tile.
                val chH1 = data[y][x][1].toInt()
                val h1 = when(chH1){
                    '.'.toInt() -> h0;
                    in '0'.toInt()..'9'.toInt() -> chH1 - '0'.toInt();
                    else -> chH1 - 'a'.toInt() + 10;
                }

                // Differing heights make a sloped Hill tile.
                val randomTile =
                    if(h0 == h1)   FloorModel.ETileSetType.Ground;
                    else         FloorModel.ETileSetType.Hill;

                // Heights are shifted so that height 1 maps to RoomGenerator.bottomHeightStep.
                val bottomH0 = h0 + RoomGenerator.bottomHeightStep - 1;
                val bottomH1 = h1 + RoomGenerator.bottomHeightStep - 1;

                val z = 0.0f;
                if(h0 > 0){
                    // The constructor takes bottomH1 before the floor type and bottomH0 last.
                    val floor = FloorModel(x, yy, z, bottomH1, FloorModel.EFloorType.NormalFloor, this, randomTile, bottomH0);


                    // All floors are created in this first pass, so the second pass can look any
                    // cell up with get(x, yy).
                    floors.put(getIndex(x, yy), floor);
                }

            }
        }



        // The second pass reads the optional third and later chars. Cells without a floor are
        // skipped.
        data.indices.forEach {y ->
            data[y].indices.forEach {
                x ->
                val yy = (SIZE_Y - 1) - y;
                val floor = get(x, yy);

                if(floor != null){
                    //add water, ice and grass

                    if(data[y][x].length > 2){
                        val wateradd = data[y][x][2].toChar();
                        if(wateradd == 'W'){
                            floor.waterTerrain = WaterTerrain()
                            floor.hasBaseWater = true;
                        }else if(wateradd == 'G'){
                            // A random dense grass name is used, or "grass_vine" when the tile set
                            // has none.
                            floor.terrain = GrassTerrain(floor.tileSet?.denseGrassTileNames?.getRandom()  ?: "grass_vine");
                        } else if(wateradd == 'I'){
                            floor.waterTerrain = IceTerrain();
                        }
                    }

                    if(data[y][x].length > 3) {
                        // The fourth char picks the content. A 'T' cell must have a fifth char,
                        // since it is indexed without a bounds check.
                        when (data[y][x][3].toChar()) {
                            'W' -> {UnitGenerator.createIndestructaleObstacle(this , floor)?.let {
                                // The fifth char, when present, is the facing, turned by
                                // startDoorIndex.
                                data[y][x].getOrNull(4).charToDir(startDoorIndex)?.let {dir ->
                                    it.modelDir = dir;
                                }
                                setUnit(it, floor);
                            } }
                            'A' -> {
                                UnitGenerator.createArtificialObstacle(this, floor)?.let {
                                    var title = data[y][x].getOrNull(4);
                                    data[y][x].getOrNull(4).charToDir(startDoorIndex)?.let {dir ->
                                        it.modelDir = dir;
                                    }
                                    setUnit(it, floor);
                                }
                            }
                            'C' -> setUnit(UnitGenerator.createUnit("crate"), floor)
                            //elemental trap, the fifth char picks the element
                            'T' -> setUnit(when(data[y][x][4]){
                                'f' -> UnitGenerator.createElementalTrap(EDmgType.Fire)
                                'i' -> UnitGenerator.createElementalTrap(EDmgType.Ice)
                                'l' -> UnitGenerator.createElementalTrap(EDmgType.Lightning)
                                'p' -> UnitGenerator.createElementalTrap(EDmgType.Blight)
                                else -> UnitGenerator.createElementalTrap(EDmgType.Fire)
                            }, floor)
                            '#' -> {
                                // A missing fifth char becomes the tag "null" through Kotlin's
                                // nullable toString.
                                val unitTag = data[y][x].getOrNull(4).toString();
                                roomData.unitDescriptions.getOrNull(unitTag)?.let {ud ->
                                    UnitGenerator.createUnit(ud.name)?.let { unit ->
                                        if(ud.defense){
                                            // Defenders are kept aside and placed only after
                                            // addObstacles, near the end of the constructor. Their
                                            // floor is marked as a route meanwhile.
                                            defenderUnits[floor] = unit;
                                            floor.reservedType = FloorModel.EReservedType.ERoute;
                                            if(defenseTraps == null)
                                                defenseTraps = HashSet<UnitModel>();
                                            defenseTraps?.add(unit);
                                        }else{
                                            set(unit, floor);
                                        }

                                        if(ud.isEnemy){
                                            //add enemies to corresponding parties
                                            if(parties!!.getOrNull(ud.partyIndex) == null){
                                                for(i in parties!!.size..ud.partyIndex){
                                                    parties?.add(Party());
                                                }
                                            }
                                            parties
                                                    ?.getOrNull(ud.partyIndex)
                                                    ?.let {p ->
                                                        p.addMember(unit);
                                                        unit.controlled = EControlled.AI;
                                                        p.hostile = true;
                                                    };
                                        }

                                        // For '#' cells the facing comes from the sixth char,
                                        // because the fifth char is the unit tag.
                                        data[y][x].getOrNull(5).charToDir(startDoorIndex)?.let {dir ->
                                            unit.modelDir = dir;
                                        }
                                    }
                                }

                            }
                            '@' -> {
                                // '@' cells hold a setter chosen by the fifth char and stored by
                                // coordinate. Its names come from the "town" dungeon info and are
                                // null when that entry is absent.
                                floor.reservedType = FloorModel.EReservedType.ERoute;

                                data[y][x].getOrNull(4).let{c ->
                                    when(c){
                                        'T' -> {
                                            if(trapSetters == null) trapSetters = HashMap<Coord, DeviceModel>();
                                            trapSetters?.let {ft ->
                                                val coord = Coord(x, yy);
                                                val setter = TrapSetter();

                                                data[y][x].getOrNull(5).charToDir(startDoorIndex)?.let {dir ->
                                                    setter.modelDir = dir;
                                                }
                                                val dInfo = Global.assets.getDungeonInfoMap()["town"] as Dungeon.DungeonInfo?
                                                setter.trapNames = dInfo?.getSiegeTraps()

                                                ft[coord] = setter;
                                            }
                                        }
                                        'C' -> {
                                            if(trapSetters == null) trapSetters = HashMap<Coord, DeviceModel>();
                                            trapSetters?.let {ft ->
                                                val coord = Coord(x, yy);
                                                val setter = TrapSetter();
                                                data[y][x].getOrNull(5).charToDir(startDoorIndex)?.let {dir ->
                                                    setter.modelDir = dir;
                                                }
                                                val dInfo = Global.assets.getDungeonInfoMap()["town"] as Dungeon.DungeonInfo?
                                                setter.trapNames = dInfo?.getSiegeTurrets()

                                                ft[coord] = setter;
                                            }
                                        }
                                        'B' -> {
                                            if(trapSetters == null) trapSetters = HashMap<Coord, DeviceModel>();
                                            trapSetters?.let {ft ->
                                                val coord = Coord(x, yy);
                                                val setter = BarricadeSetter();
                                                data[y][x].getOrNull(5).charToDir(startDoorIndex)?.let {dir ->
                                                    setter.modelDir = dir;
                                                }
                                                val dInfo = Global.assets.getDungeonInfoMap()["town"] as Dungeon.DungeonInfo?
                                                setter.trapNames = dInfo?.getSiegeBarricades()

                                                ft[coord] = setter;
                                            }
                                        }
                                    }


                                }

                            }
                            'S' -> {
                                // Only the last 'S' cell stays as primaryModel.
                                val shopkeeper = UnitGenerator.createUnit("Tommy");
                                primaryModel = shopkeeper;
                                shopkeeper?.device = ItemShopModel(dungeonInfo, dungeonLevel);
                                setUnit(shopkeeper, floor);
                            }
                            'U' -> setUnit(AbilityUpgradeShopModel(), floor)
                            'I' -> {
                                // Half the time a scroll, falling back to "chain_lightning".
                                // Otherwise a chest, which is placed only if a consumable template
                                // is found.
                                if(Randomizer.static.nextFloat() < 0.5f){
                                    val si = Global.assets.getScrollInfoForDifficultyLevel(dungeonLevel , dungeonInfo);
                                    setItem(ScrollModel((si?.name ?: "chain_lightning")), floor);
                                }else{
                                    Global.assets.getItemTemplate(Global.assets.
                                    getConsumableNameForLevel(dungeon?.info, dungeonLevel))?.
                                            createItem()?.let {consumable ->
                                        setUnit(TresureChest(consumable), floor);
                                    }
                                }
                            }
                            'H' -> setUnit(UnitShopModel(), floor)
                            'p' -> {floor.reservedType = FloorModel.EReservedType.ERoute;}
                            'r' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;}
                            'w' -> floor.noWater = true;

                            'L' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                    addLeaderReservedPosition(data[y][x].getOrNull(4), startDoorIndex, floor);}
                            'R' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                    addRangedReservedPosition(data[y][x].getOrNull(4), startDoorIndex, floor);}
                            'M' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                    addMeleeReservedPosition(data[y][x].getOrNull(4), startDoorIndex, floor);}
                            '*' -> {
                                if(playerParty != null){
                                    data[y][x].getOrNull(4)?.let{c ->
                                        playerParty.get(Character.getNumericValue(c))?.let{
                                            setUnit(it, floor);
                                            data[y][x].getOrNull(5).charToDir(startDoorIndex)?.let {dir ->
                                                it.modelDir = dir;
                                            }
                                        }
                                    }
                                }
                            }
                            //door start positions
                            '>', '<', 'v', '^' -> {
                                val doorChar = data[y][x][3];
                                val doorIndex = charToDirIndex(doorChar, startDoorIndex);
                                // Only indices 0..3 record a spawn and a start position.
                                if(doorIndex >= 0 && doorIndex < 4){
                                    spawns[doorIndex] = floor;
                                    startPositions[doorIndex] = floor;
                                }
                                when(data[y][x].getOrNull(4)){
                                    'D' -> defendingDoorIndex = doorIndex;
                                    'F' -> {
                                        // 'F' upgrades the door to Reinforce unless it leads to
                                        // the next room. When roomInfo supplied apts, this writes
                                        // into roomInfo.doorTypes itself.
                                        if(apts[doorIndex] != DoorDevice.EDoorType.NextRoom)
                                            apts[doorIndex] = DoorDevice.EDoorType.Reinforce;

                                        //the reserved positions use the opposite direction of the door
                                        val reservedChar = when(doorChar){
                                            '<' -> '>';
                                            'v' -> '^';
                                            '^' -> 'v';
                                            else -> '<';
                                        }
                                        // The sixth char reserves a ranged or melee start on this
                                        // door tile, facing the opposite way.
                                        when(data[y][x].getOrNull(5)){
                                            'R' -> {
                                                floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                                addRangedReservedPosition(reservedChar, startDoorIndex, floor);
                                            }
                                            'M' -> {
                                                floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                                addMeleeReservedPosition(reservedChar, startDoorIndex, floor);
                                            }
                                        }
                                    }
                                }

                                if(playerParty != null){
                                    data[y][x].getOrNull(4)?.let{c ->
                                        playerParty.get(Character.getNumericValue(c))?.let {
                                            setUnit(it, floor);
                                            data[y][x].getOrNull(5).charToDir(startDoorIndex)?.let { dir ->
                                                it.modelDir = dir;
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }

                }

            }

        }

        // A grass tile takes a light grass name when at least one neighbour has no terrain or has
        // water or ice. The first such neighbour ends the check.
        if(rearrangeGrass){
            for(entry in floors){
                val v = entry.value;
                val gt = (v.terrain as? GrassTerrain);
                if(gt != null){
                    for(fi in 0..3){
                        val nf = v.nearFloor(ModelDir.get(fi), this);
                        if(nf != null){
                            if(nf.terrain == null || nf.waterTerrain is WaterTerrain || nf.waterTerrain is IceTerrain){
                                gt.setVuName(v.tileSet?.lightGrassTileNames?.getRandom() ?: "grass_vine");
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Without roomInfo the coordinate is (-1, -1) and type stays null.
        if(roomInfo != null){
            coord = roomInfo.coord;
            type = roomInfo.roomType;
        }else{
            coord = Coord(-1, -1);
        }
        // Doors and walls are set only after every cell is read, so spawns and the Reinforce
        // changes in apts are complete.
        RoomGenerator.setDoorsAndWalls(this, apts, spawns, roomInfo?.hasStartPosition);

        // Water is added only when both the room info and the room data allow it.
        if(roomInfo != null && roomInfo.hasWater && roomData.addWater){
            RoomGenerator.setWater(this);
        }
        if(theme.snowCovered){
            RoomGenerator.setSnow(this);
        }
        if(roomData.addGrass){
            RoomGenerator.addGrassTilesAndPuddles(this, theme.grassAmount);
        }
        // Obstacles go in before defenders are placed, so they cannot land on those route tiles
        // through set().
        RoomGenerator.addObstacles(this, dungeonInfo,
                roomData.addArtificialObs, roomData.addNatureObs, roomData.addDestObs);
        for((k, v) in defenderUnits){
            set(v, k);
            // A defender's floor loses any terrain, including grass added by the earlier steps.
            if(k.terrain != null){
                k.terrain = null;
            }
        }
        // Traps are added after defenders are set.
        if(roomData.addTraps){RoomGenerator.addTraps(this, dungeonInfo);}


        if(dungeon != null){
            setDefaultTemperatureClimate(dungeon, roomInfo);
        }
    }


}
