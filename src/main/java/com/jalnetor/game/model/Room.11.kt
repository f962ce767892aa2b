package com.jalnetor.game.model

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.basics.RegexUtil
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.items.ItemModel
import kotlin.math.cos
import kotlin.math.tan

open class Room(val SIZE_X: Int, val SIZE_Y: Int, floorType:EFloorType, minHeightI:Int
		   ,homeInfo: Issey.HomeInfo?
		   ,val parentHomeIndex: Int = -1
		   ,val roomPartyInfo: Party.PartyInfo? = null
) {

    fun getFallingDamageTargets(model: UnitModel, dir: ModelDir, rad: Float): ArrayList<ModelNode>? {

        // Tilting by rad shortens the reach: a model 3 high at rad 0 gives h = 3.0, and with the
        // 0.05 margin that becomes 2 steps, not 3.
        val h = model.modelHeight.h * cos(rad)
        val stepNum: Int = ((h - 0.05).toInt())
        val tan = tan(rad)

        // Returns null when the model stands on no floor; otherwise returns a list, which may be
        // empty.
        val fallFloorModel = model.floor()?.let {fallFloor->
            val fallFloorHeight = fallFloor.modelHeight.h

            ArrayList<ModelNode>().apply {
                (1..stepNum).forEach { step ->
                    val floor = Global.mc.currentRoom?.get(fallFloor.coord.plus(step * dir.toCoord()))
                    // The falling body rises by tan(rad) per step above the fall floor, so step 2
                    // at tan 0.5 on a floor of height 1 checks height 2.0.
                    val targetHeight =  step * tan + fallFloorHeight
                    if (floor != null) {

                        // A unit is only listed, and marked as a target, when its vertical span
                        // covers the falling body's height at that step.
                        if (floor.content is UnitModel) {
                            if ((floor.content as UnitModel).bottomHeight.h <= targetHeight && targetHeight <= (floor.content as UnitModel).topHeight.h) {
                                add(ModelNode(floor, null).apply {target = true})
                            }
                        }

                        else {
                            // Floors without a unit are always listed, but never marked as a
                            // target.
                            add(ModelNode(floor, null))
                        }
                    }
                }
            }
        }

        return fallFloorModel

    }

    fun floorToString(model: FloorModel): String {

        val defaultTextureName = when {
            // Grass is checked first, so a tile with grass never shows the water or ice letter.
            model.terrain is GrassTerrain -> "G"
            model.waterTerrain is WaterTerrain -> "W"
            model.waterTerrain is IceTerrain -> "I"
            else -> "."
        }

        val topHeightChar = hStepToChar(model.topHeight.hStep)
        val bottomHeightChar = hStepToChar(model.tileSetMinHeight)

        // A '.' means the top height equals the bottom height.
        val hChar = if (bottomHeightChar == topHeightChar) '.' else topHeightChar

        val content = model.content
        // Always two characters, so every tile keeps the same width.
        val unitContentString = if (content is UnitModel) {
            when(content.unitType){
                EUnitType.OBS_INDEST -> "W"
                EUnitType.OBS_DEST -> "C"
                EUnitType.OBS_EXPLOSIVE -> {
                    when(model.name){

                        "fire_jar" -> "f"
                        "lightning_jar" -> "l"
                        "poison_jar" -> "p"
                        "ice_jar" -> "i"
                        else -> " "
                    }

                }
                else -> " "
            } + " "
        }
        else {
            "  "
        }

        return "$bottomHeightChar$hChar$defaultTextureName$unitContentString"
    }

    fun hStepToChar(hStep: Int): Char {
        val hStepToCharI = hStep - RoomGenerator.bottomHeightStep
        val topHeightI = hStepToCharI + 1
        // For example, an hStep one below the bottom height maps to '0', and the bottom height
        // maps to '1'.
        if (topHeightI >= 0 && topHeightI < 10) {
            return topHeightI.digitToChar()
        }
        // Heights outside the single digit range continue as letters ('a' follows '9')
        return (hStepToCharI + 88).toChar()
    }

    fun roomToString(roomName:String): String {

        var roomDataString = ""
        // Rows are written from the highest y down, so the text shows the room with y increasing
        // upward.
        for (yy in SIZE_Y - 1 downTo 0) {
            var line = roomDataString + "    "
            for (xx in 0 until SIZE_X) {
                val floor = get(xx, yy)
                // Cells with no floor print as "xxxx".
                line = line + (if (floor != null) floorToString(floor) else "xxxx") + "  "
            }
            roomDataString = line + "\n"
        }

        val rooms = "{\n" +
                "\n" +
                "  //A tile of room data is composed of four character\n" +
                "  // first: Tile Height\n" +
                "  // second: Terrain (W: water, G: grass, P: posion cloud)\n"+
                "  // third: Device/Unit/Item (W: weapon vendor, S: skill master ...)\n"+
                "  // Descriptions will be used as like #S, #T\n"+
                "\n" +
                "  name: ${roomName}\n" +
                "\n"+
                "  roomData: [\n" +
                roomDataString +
                "\n  ]\n" +
                "\n" +
                "  /*\n" +
                "  UnitDescriptions:[\n" +
                "    {\n" +
                "\n" +
                "      S: skeleton\n" +
                "\n" +
                "    }\n" +
                "  ]\n" +
                "\n" +
                "  DeviceDescriptions:[\n" +
                "    T: spikeTrap\n" +
                "  ]\n" +
                "  */\n" +
                "}\n"

        return rooms.trimIndent()

    }


	fun set(xx:Int, yy:Int, slot: Slot) {

    }

	fun set(xx:Int, yy:Int, itemModel: ItemModel) {

    }

	enum class EArriveType{EFall, EMoveFromDoor, ETeleport, ENoMotion}

	enum class ETemperature{Cold, Normal, Hot;
		val ambient get() = run {
			when(this){
				Cold-> Vector3(-0.1f, -0.1f, 0.1f)
				Normal->Vector3(0f, 0f, 0f)
				Hot->Vector3(0.08f, 0.05f, -0.03f)
			}
		}

		fun getName(): String =bundle("ETemperature.${name}")
	}

	enum class EClimate{None, Rain, Snow;
		fun getName(): String =bundle("EClimate.${name}")
	}

	class RoomData {

		lateinit var name: String

		var minHeight: Int = RoomGenerator.bottomHeightStep+1
		var skirmishQuestName: String? = null

		var roomData:Array<String>? = null
		var unitDescriptions: HashMap<String, UnitDescription> = HashMap()

		var addGrass :Boolean = false
		var addWater :Boolean = false
		var addTraps :Boolean = false

		var addArtificialObs :Boolean = false
		var addNatureObs :Boolean = false
		var addDestObs :Boolean = false

		var addWall :Boolean = true
		var addEnemies :Boolean = true


		fun processRoomData() {

			// The rows are trimmed and split on whitespace, so each entry is one tile. Afterwards
			// roomData is cleared, so a second call leaves roomDataProcessed unchanged.
			roomData?.let {
				roomDataProcessed = Array(it.size){ index->
					it[index].trimStart().trimEnd().split(RegexUtil.spaces).run { this.toTypedArray() }
				}
			}
			roomData = null

		}

		class UnitDescription{
			var isEnemy = false
			var partyIndex: Int = 0
			var defense = false
			var name = ""
		}

		/**
		 * Reading this before processRoomData has run on non-null roomData throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var roomDataProcessed: Array<Array<String>>
	}

	}
