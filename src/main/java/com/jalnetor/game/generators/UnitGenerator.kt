/*
 * Turns string names into ready-to-use game models: obstacles, devices, elemental and weather
 * jars, town buildings and items, and places units onto a room's floors. Most lookups go through
 * the asset maps on Global.assets (obsMap, deviceMap, abilityInfoMap and the item templates), so
 * each factory returns null, or throws where `!!` is used, when a name has no matching entry.
 * Placement enters through set(): it picks a free floor, resolves the name through createUnit(),
 * which tries the special trap and jar codes first and then falls back to unit template, obstacle
 * and device, and finally registers the model with the room. setAlly() and setEnemy() wrap set()
 * and add party membership. The defaults read the shared game state: the current room and player
 * party from Global.mc, and the floor under the cursor from Global.vc.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.pick
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.AbyssalPortal
import com.jalnetor.game.model.buildings.AlchemyLabModel
import com.jalnetor.game.model.buildings.AltarOfPromotion
import com.jalnetor.game.model.buildings.BarracksModel
import com.jalnetor.game.model.buildings.BlackSmith
import com.jalnetor.game.model.buildings.BuildPlace
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.model.buildings.CardShopModel
import com.jalnetor.game.model.buildings.Church
import com.jalnetor.game.model.buildings.DruidTemple
import com.jalnetor.game.model.buildings.GraveYard
import com.jalnetor.game.model.buildings.GuildModel
import com.jalnetor.game.model.buildings.HallOfXP
import com.jalnetor.game.model.buildings.Houses
import com.jalnetor.game.model.buildings.LibraryModel
import com.jalnetor.game.model.buildings.MagicLibraryModel
import com.jalnetor.game.model.buildings.ManaRepository
import com.jalnetor.game.model.buildings.NoviceUnitShopModel
import com.jalnetor.game.model.buildings.Portal
import com.jalnetor.game.model.buildings.PotionShopModel
import com.jalnetor.game.model.buildings.RageRepository
import com.jalnetor.game.model.buildings.School
import com.jalnetor.game.model.buildings.ScrollShopModel
import com.jalnetor.game.model.buildings.TempleOfTheDeadModel
import com.jalnetor.game.model.buildings.TownEntrance
import com.jalnetor.game.model.buildings.TownHall
import com.jalnetor.game.model.buildings.UnitMercShopModel
import com.jalnetor.game.model.buildings.UnitShopModel
import com.jalnetor.game.model.buildings.WeaponShopModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.TrapButtonModel
import com.jalnetor.game.model.devices.WindTrapModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import ktx.collections.set

/**
 * Holds no state of its own; every method builds new models or reads the global controllers and
 * asset maps.
 */
object UnitGenerator {
    /**
     * The safe cast returns null both when the name is absent from obsMap and when the entry is
     * not an ObsTemplate; a null level becomes 1.
     */
    fun createObstacle(name:String?, level:Int?):UnitModel? {
        return (Global.assets.obsMap[name] as? UnitModel.ObsTemplate)?.createObstacle(level?:1)
    }
    /**
     * Mirrors createObstacle, but reads deviceMap and DeviceTemplate; a null level is again
     * created at level 1.
     */
    fun createDevice(name:String?, level:Int?):DeviceModel? {
        return (Global.assets.deviceMap[name] as? DeviceModel.DeviceTemplate)?.createDevice(level?:1)
    }

    /**
     * Draws a random name from the floor's tile set list of indestructible obstacles. It returns
     * null when the tile set or the list is null, or when no name is drawn.
     */
    fun createIndestructaleObstacle(room: Room? = Global.mc.currentRoom, floor: FloorModel, level: Int? = 1):UnitModel? {
        val name = floor.tileSet?.indestructableObstacleNames?.getRandom()
        return if (name != null) {
            (Global.assets.obsMap[name] as? UnitModel.ObsTemplate)?.createObstacle(level?:1)
        } else {
            null
        }
    }
    /**
     * Works like createIndestructaleObstacle but uses the artificial obstacle list and calls
     * createObstacle() without a level, so the template's own default level applies.
     */
    fun createArtificialObstacle(room: Room? = Global.mc.currentRoom, floor: FloorModel):UnitModel? {
        val name = floor.tileSet?.artificialObstacleNames?.getRandom()
        return if (name != null) {
            (Global.assets.obsMap[name] as? UnitModel.ObsTemplate)?.createObstacle()
        } else {
            null
        }
    }

    /**
     * Builds a bare DEVICE-typed model without any template. The idle animation key defaults to
     * the unit's own name, and the dead animation is "empty".
     */
    fun createDeviceOfVU(name: String, vuName: String = name):UnitModel {
        val model = UnitModel()
        model.name = name
        model.animNames[EAnim.IDLE] = vuName
        model.animNames[EAnim.DEAD] = "empty"
        model.unitType = EUnitType.DEVICE
        return model
    }


    /**
     * Returns a destructible obstacle named "chest_box" that shows the "crate" animation. It is an
     * anonymous subclass of UnitModel that adds no overrides.
     */
    fun createChest(item: ItemModel): UnitModel {
        val chest = object : UnitModel() {}
        chest.animNames[EAnim.IDLE] = "crate"
        chest.animNames[EAnim.DEAD] = "empty"
        chest.unitType = EUnitType.OBS_DEST
        chest.name = "chest_box"
        return chest
    }
    /**
     * Maps a weather word to its obstacle template key. Any unknown word falls back to "cold_jar",
     * so "windy" gives the same jar as "cold".
     */
    fun createWeatherJar(type: String):UnitModel {
        val s = when (type) {
            "cold" -> "cold_jar"
            "hot" -> "hot_jar"
            "rain" -> "rain_jar"
            "clear" -> "clear_jar"
            else -> "cold_jar"
        }
        // The `!!` throws NullPointerException when the chosen jar template is missing from
        // obsMap.
        return createObstacle(s, 1)!!
    }

    /**
     * Builds a weather jar by hand instead of from a template. The jar calls kill() right after
     * the base activation handling, and its deadAbility is made mana-free so the effect does not
     * depend on any caster's mana.
     */
    fun createWeatherJar2(type: String):UnitModel {
        val unit = object : UnitModel() {
            override fun onActivated(activator: UnitModel?) {
                super.onActivated(activator)
                kill()
            }
        }
        // An "empty" dead animation is set so that nothing of the jar stays drawn after it dies.
        unit.animNames[EAnim.DEAD] = "empty"
        unit.drawRipple = true
        unit.name = type + "_jar"
        unit.unitType = EUnitType.OBS_EXPLOSIVE
        // For a type other than the four listed, no branch matches, so the idle animation and
        // deadAbility stay unset while the name still becomes type + "_jar".
        when (type) {
            "cold" -> {
                unit.animNames[EAnim.IDLE] = "cold_jar"
                // The `!!` throws when abilityInfoMap has no entry under this key; the same holds
                // for each branch below.
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["cold_jar"]!!).also {
                    it.manaFree = true
                }
            }
            "hot" -> {
                unit.animNames[EAnim.IDLE] = "hot_jar"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["hot_jar"]!!).also {
                    it.manaFree = true
                }
            }
            "rain" -> {
                unit.animNames[EAnim.IDLE] = "rain_jar"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["rain_jar"]!!).also {
                    it.manaFree = true
                }
            }
            "clear" -> {
                // "clear" breaks the pattern: it uses the "clear_weather_jar" key for both the
                // animation and the ability, while the unit name is still "clear_jar".
                unit.animNames[EAnim.IDLE] = "clear_weather_jar"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["clear_weather_jar"]!!).also {
                    it.manaFree = true
                }
            }
        }
        return unit
    }

    /**
     * The default argument is evaluated on every call. It picks one of five types at random; Holy
     * is left out of that pool but is still accepted when passed explicitly.
     */
    fun createElementalTrap(type: EDmgType? =  pick(arrayOf(EDmgType.Fire, EDmgType.Blight, EDmgType.Lightning, EDmgType.Ice, EDmgType.Dark))):UnitModel {
        // A null type, or any type not listed, falls back to "fire_jar". Traps built here are
        // template obstacles, unlike the hand-built ones in createElementalTrap2.
        val s = when (type) {
            EDmgType.Fire -> "fire_jar"
            EDmgType.Lightning -> "lightning_jar"
            EDmgType.Ice -> "ice_jar"
            EDmgType.Blight -> "poison_jar"
            EDmgType.Holy -> "holy_jar"
            EDmgType.Dark -> "dark_jar"
            else -> "fire_jar"
        }
        // The `!!` throws when the chosen jar template is missing from obsMap.
        return createObstacle(s, 1)!!
    }


    /**
     * Builds an explosive barrel whose deadAbility carries the element. Its overrides let callers
     * preview the area and effect that activation would cause. As with the weather jar, the barrel
     * calls kill() right after the base activation handling.
     */
    fun createElementalTrap2(type: EDmgType? =  pick(arrayOf(EDmgType.Fire, EDmgType.Blight, EDmgType.Lightning, EDmgType.Ice, EDmgType.Dark))):UnitModel {
        val unit = object : UnitModel() {
            override fun onActivated(activator: UnitModel?) {
                super.onActivated(activator)
                kill()
            }
            // Looks up whatever occupies the barrel's own cell (xx, yy) in the current room and
            // computes the splash of deadAbility around it. The result is null if there is no
            // deadAbility, no current room, or nothing at that cell.
            override fun getActivatedRegion(info: StatChangeInfo?, showTrajectory: Boolean, activator: UnitModel?): List<ModelNode>? {
                val targetModel = Global.mc.currentRoom?.get(xx, yy)
                return deadAbility?.let { ability -> targetModel?.let {
                    TargetComputer.computeSplash(this, it, pos, ability)
                } }
            }

            // Reports the primary stat change of deadAbility, so a preview shows the explosion's
            // effect rather than the activator's.
            override fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
                return deadAbility?.getPrimaryStatChangeInfo()
            }

        }
        unit.animNames[EAnim.DEAD] = "empty"
        unit.drawRipple = true
        // A null or unlisted type gives an empty prefix, so the name becomes "_jar", and the `else
        // -> {}` below leaves the idle animation and deadAbility unset.
        val sType = when (type) {
            EDmgType.Fire -> "fire"
            EDmgType.Lightning -> "lightning"
            EDmgType.Ice -> "ice"
            EDmgType.Blight -> "poison"
            EDmgType.Holy -> "holy"
            EDmgType.Dark -> "dark"
            else -> ""
        }
        unit.name = "${sType}_jar"
        unit.unitType = EUnitType.OBS_EXPLOSIVE
         // Each element picks both the barrel sprite and the ability key. Holy maps to
         // "light_barrel" and "light_trap", not to "holy" keys.
         when (type) {
            EDmgType.Fire -> {
                unit.animNames[EAnim.IDLE] = "explosive_barrel"
                // The `!!` throws if the ability key is missing; mana-free means the explosion
                // does not consume mana.
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["fire_trap"]!!).also {
                    it.manaFree = true
                }
            }
            EDmgType.Lightning -> {
                unit.animNames[EAnim.IDLE] = "lightning_barrel"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["lightning_trap"]!!).also {
                    it.manaFree = true
                }
            }
            EDmgType.Ice -> {
                unit.animNames[EAnim.IDLE] = "ice_barrel"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["ice_trap"]!!).also {
                    it.manaFree = true
                }
            }
            EDmgType.Blight -> {
                unit.animNames[EAnim.IDLE] = "poison_barrel"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["poison_trap"]!!).also {
                    it.manaFree = true
                }
            }
            EDmgType.Holy -> {
                unit.animNames[EAnim.IDLE] = "light_barrel"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["light_trap"]!!).also {
                    it.manaFree = true
                }
            }
            EDmgType.Dark -> {
                unit.animNames[EAnim.IDLE] = "dark_barrel"
                unit.deadAbility = Ability(Global.assets.abilityInfoMap["dark_trap"]!!).also {
                    it.manaFree = true
                }
            }
            else -> {}
        }
        return unit
    }

    /**
     * Places the named model through set() and then adds it to the player party. Nothing is added
     * when set() returns null.
     */
    fun setAlly(name: String, floor: FloorModel? = Global.vc.floorOnCursor?.model):UnitModel? {
        return set(name, floor)?.also {
            Global.mc.playerParty?.addMember(it)
        }
    }
    /**
     * Places the model through set(), marks it AI-controlled, and adds it to the current room's
     * primary enemy party. That party comes from Global.mc even when set() used its default room.
     */
    fun setEnemy(name: String, floor: FloorModel? = Global.vc.floorOnCursor?.model):UnitModel? {
        return set(name, floor)?.also {
            it.controlled = EControlled.AI
            Global.mc.currentRoom?.primaryEnemyParty?.addMember(it)
        }
    }
    /**
     * The result is null whenever floor is null. For the special names "corpse" and "scrap", the
     * returned value is the living template unit, while only its corpse is put on the floor as an
     * item.
     */
    fun set(name: String, floor: FloorModel? = Global.vc.floorOnCursor?.model, room: Room? = Global.mc.currentRoom, matchView: Boolean = true):UnitModel? {
        if (floor != null) {
            // The corpse is placed on the requested floor itself, before any occupancy check,
            // because the floor.content test below only runs for other names. A missing "Zombie"
            // template makes this return null.
            if (name == "corpse") {
                val unit = UnitModel.UnitTemplate.createUnit("Zombie", 1)
                if (unit != null) {
                    val corpse = unit.createCorpse()
                    room?.setItem(corpse, floor)
                    corpse.matchView()
                }
                return unit
            }
            // Works the same as the corpse case but uses a level-1 "Mechanasle" unit.
            if (name == "scrap") {
                val unit = UnitModel.UnitTemplate.createUnit("Mechanasle", 1)
                if (unit != null) {
                    val corpse = unit.createCorpse()
                    room?.setItem(corpse, floor)
                    corpse.matchView()
                }
                return unit
            }
            // An occupied floor is swapped for the nearest empty floor around its coordinates.
            // With a null room or no empty floor found, targetFloor is null and the method returns
            // null. Example: a "ftrap" on occupied (3,4) uses getEmptyFloorNear(3,4), then
            // createUnit builds the "fire_jar" obstacle, and setUnit places it.
            val targetFloor = if (floor.content != null)
                room?.getEmptyFloorNear(floor.xx, floor.yy)
            else
                floor
            if (targetFloor != null) {
                // "obstacle" is a keyword that draws a random artificial obstacle from the target
                // floor's tile set. The view is synced only when setUnit reports success, but the
                // obstacle is returned even if placement failed.
                if (name == "obstacle") {
                    return createArtificialObstacle(Global.mc.currentRoom, targetFloor)?.also { unit ->
                        if (room?.setUnit(unit, targetFloor) == true) {
                            if (matchView) {
                                unit.matchView()
                            }
                        }
                    }
                } else {
                    // The name resolves through createUnit first, then the obstacle map, then the
                    // device map, all at level 1 where a level applies.
                    return  (createUnit(name) ?: createObstacle(name, 1) ?: createDevice(name, 1))?.also { unit ->
                        if (unit is DeviceModel) {
                            if (room?.setDevice(unit, targetFloor) == true) {
                                if (matchView) {
                                    unit.matchView()
                                }
                            }
                        } else {
                            room?.setUnit(unit, targetFloor)
                            if (matchView) {
                                unit.matchView()
                            }
                        }
                    }


                }
            }
        }
        // This is reached when floor is null or when no empty target floor could be found.
        return null
    }

    /**
     * Maps a placeable unit name to the key of the skill it uses. Unknown names and null give
     * null. "htrap" gives "light_trap" and "ltrap" gives "lightning_trap".
     */
    fun getUnitSkill(name: String?):String? {
        // "auto_turret" and "bolt_turret" share "bolt_shooter". Names with no entry, such as
        // "wind_trap" or "trap_button", give null.
        return when (name) {
            "ftrap" -> {
               "fire_trap"
            }
            "itrap"-> "ice_trap"
            "htrap"-> "light_trap"
            "dtrap"-> "dark_trap"
            "ltrap"-> "lightning_trap"
            "ptrap"-> "poison_trap"
            "decoy"-> "taunt"
            "cannon"-> "shoot_cannon"
            "healing_ward" -> "heal_surrounding"
            "auto_turret", "bolt_turret" ->   "bolt_shooter"
            "gun_turret" ->   "gun_turret_shoot"
            "fire_mine" ->  "explosion"
            "lightning_mine" -> "lightning_explosion"
            "hookshot_trap" -> "hook_shot_trap"
            "push_trap" -> "push_device_action"
            else -> null
        }
    }

    /**
     * The short trap codes build template-backed jars through createElementalTrap, not the
     * hand-built barrels of createElementalTrap2. Wind traps, trap buttons and weather jars ignore
     * both level and autoPromote.
     */
    fun createUnit(name: String?, level: Int? = null, autoPromote: Boolean = false):UnitModel? {
        return when(name) {
            "dtrap" -> createElementalTrap(EDmgType.Dark)
            "itrap" -> createElementalTrap( EDmgType.Ice)
            "ftrap" -> createElementalTrap( EDmgType.Fire)
            "htrap" -> createElementalTrap( EDmgType.Holy)
            "ltrap" -> createElementalTrap( EDmgType.Lightning)
            "ptrap" -> createElementalTrap( EDmgType.Blight)
            "wind_trap" -> WindTrapModel()
            "trap_button" -> TrapButtonModel()
            "clear_jar" -> createWeatherJar("clear")
            "cold_jar" -> createWeatherJar("cold")
            "hot_jar" -> createWeatherJar("hot")
            "rain_jar" -> createWeatherJar("rain")
            else  -> {
                (UnitModel.UnitTemplate.createUnit(name, level, autoPromote = autoPromote)?:
                    createObstacle(name, level))?: createDevice(name, level)
            }
        }
    }

    /**
     * Each name gets its own subclass or a configured BuildingModel; unknown names give null. Some
     * branches set name, animation and height here, and others rely on what the subclass sets
     * itself.
     */
    fun createBuilding(buildingName: String):BuildingModel? {
        var model: BuildingModel? =
        when(buildingName) {
            "town_hall" -> TownHall()
            "library" -> LibraryModel().apply {
                this.name = buildingName
                this.destructible = true
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_library"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "school" -> School()
            "magic_library" -> MagicLibraryModel()

            "armor_shop" ->   WeaponShopModel(WeaponShopModel.GearShopType.Armor).apply { this.unitType = EUnitType.BUILDING
                    this.haveBlobShadow = false
                    this.modelHeight = Height(1.5f)
                    this.outlineable = true}


            "temple_of_the_dead" -> TempleOfTheDeadModel().apply {
                this.name = "temple_of_the_dead"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_hall_of_the_dead"
                this.haveBlobShadow = false
                this.modelHeight = Height(2f)
                this.outlineable = false
            }
            "potion_shop" -> PotionShopModel().apply {
                this.name = buildingName
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_potion_shop"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "abyssal_portal" -> AbyssalPortal()
            "town_wall" -> BuildingModel().apply {
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_wall"
                this.haveBlobShadow = false
                this.castShadowFromLight = false
                this.modelHeight = Height(1.0f)
                this.outlineable = false
            }
            "alchemy_lab" -> AlchemyLabModel()

            "barracks" -> BarracksModel()
            "blacksmith" -> BlackSmith()
            "church" -> Church()
            "druid_temple" -> DruidTemple()
            "graveyard" -> GraveYard()
            "town_entrance" -> TownEntrance()
            "hall_of_xp" -> HallOfXP()
            "rage_repo" -> RageRepository()
            "mana_repo" -> ManaRepository()
            "portal" -> Portal()

            "tavern" -> UnitShopModel().apply {
                this.name = buildingName
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_tavern"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "novice_tavern" -> NoviceUnitShopModel().apply {
                this.name = buildingName
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_tavern"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "card_shop" -> CardShopModel().apply {
                this.name = buildingName
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_card_shop"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "upgrade_skill_building" -> object : BuildingModel() {
                @Transient
                override var buildingPresenter: BuildingWindow? = Windows.skillUpgradeWindow as? BuildingWindow
            }.apply {
                this.name = buildingName
                this.destructible = true
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_skill_upgrade"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "altar_of_promotion" -> AltarOfPromotion()
            "guild" -> GuildModel().apply {
                    this.name = buildingName
                    this.unitType = EUnitType.BUILDING
                    this.animNames[EAnim.IDLE] = "town_guild"
                    this.haveBlobShadow = false
                    this.modelHeight = Height(1.5f)
                    this.outlineable = true
                }

            "weapon_shop" ->  WeaponShopModel(WeaponShopModel.GearShopType.Weapon).apply { this.unitType = EUnitType.BUILDING
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "ranged_weapon_shop" ->  WeaponShopModel(WeaponShopModel.GearShopType.RangedWeapon).apply { this.unitType = EUnitType.BUILDING
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "acc_shop" ->  WeaponShopModel(WeaponShopModel.GearShopType.Acc).apply { this.unitType = EUnitType.BUILDING
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = true
            }
            "book_shop" ->  LibraryModel().apply {
                this.name = buildingName
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_potion_shop"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = false
            }
            "scroll_shop" ->  ScrollShopModel().apply {
                this.name = buildingName
                this.unitType = EUnitType.BUILDING
                this.animNames[EAnim.IDLE] = "town_scroll_shop"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.5f)
                this.outlineable = false
            }
            "build_place" ->  BuildPlace()
            "houses" -> Houses().apply {
                this.name = buildingName
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_house"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.0f)
                this.outlineable = false
                this.useBuilding(false)
            }

            "barrels" -> BuildingModel().apply {
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_barrels"
                this.haveBlobShadow = false
                this.modelHeight = Height(1.0f)
                this.outlineable = false
            }
            "trees" -> BuildingModel().apply {
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_trees"
                this.haveBlobShadow = false
                this.modelHeight = Height(3.0f)
                this.outlineable = false
            }
            "observatory" -> BuildingModel().apply {
                this.name = "observatory"
                this.destructible = true
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_observatory"
                this.haveBlobShadow = false
                this.modelHeight = Height(2.0f)
                this.outlineable = false
                this.useBuilding(false)
            }

            "hawkman_merc_camp" -> UnitMercShopModel("Hawkman").apply {
                this.name = "hawkman_merc_camp"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_hawkman_merc_camp"
                this.haveBlobShadow = false
                this.modelHeight = Height(2f)
                this.outlineable = false
            }
            "feline_merc_camp" -> UnitMercShopModel("Catman").apply {
                this.name = "feline_merc_camp"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_feline_merc_camp"
                this.haveBlobShadow = false
                this.modelHeight = Height(2f)
                this.outlineable = false
            }

            "groffin_merc_camp" -> UnitMercShopModel("Groffin").apply {
                this.name = "groffin_merc_camp"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_groffin_merc_camp"
                this.haveBlobShadow = false
                this.modelHeight = Height(2f)
                this.outlineable = false
            }
            "taves_merc_camp" -> UnitMercShopModel("Taves").apply {
                this.name = "taves_merc_camp"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_taves_merc_camp"
                this.haveBlobShadow = false
                this.modelHeight = Height(2f)
                this.outlineable = false
            }
            "sardil_merc_camp" -> UnitMercShopModel("Sardil").apply {
                this.name = "sardil_merc_camp"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_sardil_merc_camp"
                this.haveBlobShadow = false
                this.modelHeight = Height(2f)
                this.outlineable = false
            }
            "robot_merc_camp" -> UnitMercShopModel("Robot").apply {
                this.name = "robot_merc_camp"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_robot_merc_camp"
                this.haveBlobShadow = false
                this.modelHeight = Height(2f)
                this.outlineable = false
            }

            "fel_merc_camp" -> UnitMercShopModel("Fel").apply {
                this.name = "fel_merc_camp"
                this.unitType = EUnitType.OBS_INDEST
                this.animNames[EAnim.IDLE] = "town_fel_merc_camp"
                this.haveBlobShadow = false
                this.modelHeight = Height(2.5f)
                this.outlineable = false
            }

            else -> null
        }
        // After construction, a destructible building whose used count is zero or below gets the
        // NotUsed icon. In this method, only library, upgrade_skill_building and observatory set
        // destructible here; other buildings depend on their own classes.
        if (model != null) {
            if (model.destructible && model.used <= 0) {
                model.iconType = PathComputer.EIconType.NotUsed
            }
        }
        return model
    }
    /**
     * Dispatches on the name's suffix. "fire_scroll" gives ScrollModel("fire") and "heal_book"
     * gives BookModel("heal"); any other name goes to the item templates and gives null when no
     * template matches.
     */
    fun createItem(name: String): ItemModel? {

        // "_scroll" is tested before "_book", so "x_book_scroll" becomes ScrollModel("x_book").
        if (!name.endsWith("_scroll")) {
            if (!name.endsWith("_book")) {
                return Global.assets.getItemTemplate(name)?.createItem()
            } else {
                return BookModel(name.removeSuffix("_book"))
            }
        } else {
            return ScrollModel(name.removeSuffix("_scroll"))
        }
    }


}
