/*
 * Base game object: it holds a grid position and a height range, a facing, an optional contained
 * model stacked on top of it, and a perk list that is created on first use. The companion helpers
 * and the plus/minus operators find neighbours through Global.mc and the current room. Assigning
 * content pushes this container's column and top height down to the contained model. Perks enter
 * through addPerk, which enforces per-name uniqueness and stacking, and leave through removePerk,
 * the undo paths and the bulk removals. Every combat, turn and phase hook forwards to each
 * attached perk inside a SnapshotArray begin/end snapshot, so perks may add or remove perks while
 * being notified.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.View
import kotlinx.coroutines.delay

open class Model {
    companion object {
        /**
         * Sentinel instance with every coordinate and its height set to -1, for places that need a
         * non-null Model when no real object exists.
         */
        val nullModel = Model(-1, -1, -1f, -1f)

        /**
         * The compass helpers ask for ModelDir values a quarter turn away from their names: east
         * asks for SOUTH, west for NORTH, south for WEST and north for EAST. The *_TOP_OF variants
         * below use the same mapping.
         */
        fun EAST_OF(model: Model?): Model? {
            return Global.mc.getModelNear(model, ModelDir.SOUTH)
        }

        fun WEST_OF(model: Model?): Model? {
            return Global.mc.getModelNear(model, ModelDir.NORTH)
        }

        fun SOUTH_OF(model: Model?): Model? {
            return Global.mc.getModelNear(model, ModelDir.WEST)
        }

        fun NORTH_OF(model: Model?): Model? {
            return Global.mc.getModelNear(model, ModelDir.EAST)
        }

        fun ABOVE_OF(model: Model): Model? {
            return Global.mc.getModelNear(model, ModelDir.ABOVE)
        }

        fun BELOW_OF(model: Model): Model? {
            return Global.mc.getModelNear(model, ModelDir.BELOW)
        }

        /**
         * Ahead and behind follow the model's own facing. Behind negates the direction through the
         * minus operator, so both resolve through Global.mc.getModelNear.
         */
        fun AHEAD_OF(model: Model): Model? {
            return model + model.modelDir
        }

        fun BEHIND_OF(model: Model): Model? {
            return model - model.modelDir
        }

        fun TOP_OF(model: Model?): Model? {
            return Global.mc.getModelTop(model)
        }

        fun TOP_TILE_OF(model: Model?): Model? {
            return Global.mc.getTopTile(model)
        }

        /**
         * Returns null when there is no current room.
         */
        fun EAST_TOP_OF(model: Model): Model? {
            return Global.mc.currentRoom?.getModelNearTop(model, ModelDir.SOUTH)
        }

        fun WEST_TOP_OF(model: Model): Model? {
            return Global.mc.currentRoom?.getModelNearTop(model, ModelDir.NORTH)
        }

        fun SOUTH_TOP_OF(model: Model): Model? {
            return Global.mc.currentRoom?.getModelNearTop(model, ModelDir.WEST)
        }

        fun NORTH_TOP_OF(model: Model): Model? {
            return Global.mc.currentRoom?.getModelNearTop(model, ModelDir.EAST)
        }

        fun get(pos: ModelPosition): Model? {
            return Global.mc.getModel(pos)
        }

        operator fun get(xx: Int, yy: Int, zz: Float): Model? {
            return Global.mc.getModel(xx, yy, zz)
        }

        /**
         * Starts from the bottom model of the column at (xx, yy) and returns the topmost model
         * stacked on it.
         */
        fun topOf(xx: Int, yy: Int): Model? {
            return Model.TOP_OF(Global.mc.getBottom(xx, yy))
        }
    }

    var name: String = ""

    open val nameToShow: String
        get() {
            return I18NManager.getObjName(name)
        }

    override fun toString(): String {
        return nameToShow
    }

    /**
     * The setter recomputes topHeight only when the bottom height changes, using the new zz plus
     * modelHeight, so a new position with the same zz keeps the old topHeight. Changing fields of
     * pos directly bypasses this setter.
     */
    internal var pos: ModelPosition = ModelPosition()
        set(value) {
            if (field.zz != value.zz) {
                topHeight = value.zz + modelHeight
            }
            field = value
        }
    /**
     * Has no initialiser, so every constructor must assign it; the invariant is topHeight =
     * bottomHeight + modelHeight.
     */
    internal var topHeight: Height
    /**
     * Changing the height moves the top and leaves the bottom in place; for example, bottom 1 with
     * a new height of 2 gives top 3. Assigning an equal value does nothing.
     */
    internal var modelHeight : Height = Height(1f)
        set(value){
            if(field != value){
                field = value
                topHeight = bottomHeight + value
            }
        }

    var pauseAnim = false;

    open var color: Color = Color(Color.WHITE)
    var fixDir = false;
    /**
     * While fixDir is set, assignments are silently ignored. On a real change the new facing is
     * stored before onDirectionChanged runs, so overrides already see it in modelDir.
     */
    internal var modelDir = ModelDir.WEST
        set(value){
            if(!fixDir && field !=value){
                val prevDir = field
                field = value
                onDirectionChanged(prevDir,value)
            }
        }
    /**
     * Assigning content at once snaps it to this model's column and stacks its bottom on this
     * model's topHeight. Clearing the field to null leaves the old content's position as it was.
     */
    internal open var content: Model? = null
        set(value) {
            field = value
            if (value != null) {
                value!!.updatePositionFromContainer(this)
            }
        }
    var noView = false

    /**
     * Reads and writes go straight to pos.coord, so no height bookkeeping runs.
     */
    var coord: Coord
        get() {
            return pos.coord
        }
        set(vector) {
            pos.coord = vector
        }
    @Transient
    var tempFloor: FloorModel? = null
    /**
     * The private setter keeps topHeight in step: pos.zz takes the value and topHeight becomes
     * value + modelHeight.
     */
    var bottomHeight: Height
        get() {
            return pos.zz
        }
        private set(value) {
            pos.zz = value
            topHeight = value + modelHeight
        }
    var xx: Int
        get() {
            return pos.xx
        }
        set(value) {
            pos.xx = value
        }
    var yy: Int
        get() {
            return pos.yy
        }
        set(value) {
            pos.yy = value
        }
    open var onRoom = true
    internal var vuName = ""

    var modelToAttach: Model? = null
    var attachOffset: Vector3? = null

    /**
     * A default model sits at the default ModelPosition with height 1.
     */
    constructor() {
        modelHeight = Height(1f)
        topHeight = bottomHeight + modelHeight
    }

    /**
     * Sets the position fields directly instead of going through the pos setter, and computes
     * topHeight once at the end; for example, zz 2 and h 1.5 give top 3.5.
     */
    constructor(xx: Int, yy: Int, zz: Float, h: Float) {
        pos.xx = xx
        pos.yy = yy
        pos.zz = Height(zz)
        modelHeight = Height(h)
        topHeight = bottomHeight + modelHeight
    }

    open fun createViews() {
        ///- virtual method, implement it in subclasses.
    }

    /**
     * d counts the quarter turns passed to ModelDir.rotate90. The call goes through the modelDir
     * setter, so it has no effect while fixDir is set.
     */
    fun rotate90(d: Int = 1, matchView: Boolean = false) {
        modelDir = modelDir.rotate90(d)
        if (matchView) {
            matchView()
        }
    }

    /**
     * Clears fixDir for this one assignment and then restores the previous flag, so
     * onDirectionChanged still fires if the facing actually changes.
     */
    fun forceChangeDir(modelDir: ModelDir) {
        val prev = fixDir
        fixDir = false
        this.modelDir = modelDir
        fixDir = prev
    }

    open fun onDirectionChanged(fromDir: ModelDir, toDir: ModelDir) {

    }

    var leftR : Float? = null
    var rightR : Float? = null
    var frontR : Float? = null
    var backR : Float? = null

    @Transient
    open var view: View? = null

    /**
     * Stays null until the first addPerk or enablePerks. Every query and hook below treats null as
     * having no perks.
     */
    var perks: SnapshotArray<Perk>? = null

    fun hasPerk(func: (Perk) -> Boolean): Boolean {
        return perks?.find { func(it) } != null
    }

    fun hasPerk(name: String): Boolean {
        return findPerk { it.name == name } != null
    }

    fun findPerk(func: (Perk) -> Boolean): Perk? {
        return perks?.find { func(it) }
    }

    /**
     * Builds a localized trait block from Trait and Quirk perks, skipping the perk named
     * SkillShowPerk. The i18n description is used when it is non-empty, with a newline added;
     * otherwise a CustomPerk supplies its own, and other perk classes give an empty description.
     * Entries use libGDX colour markup. The header is added only when at least one entry exists,
     * and trailing whitespace is trimmed.
     */
    val traitDescription:String
        get() {
            var result = ""

            if (perks != null) {
                perks!!.forEach(fun(perk) {
                    val customPerk = perk as? CustomPerk
                    if (perk.name != "SkillShowPerk") {
                        if (perk.perkType == Perk.EPerkType.Trait || perk.perkType == Perk.EPerkType.Quirk) {
                            var perkDescription = ""
                            val customDescription = I18NManager.getPerkDesc(perk.name)
                            val perkName = I18NManager.getPerkName(perk.name)
                            if (customDescription != "") {
                                perkDescription = customDescription + "\n"
                            } else {
                                perkDescription = customPerk?.getPerkDescription(null, true) ?:""
                            }
                            result += " * [GREEN]" + perkName + "[]:\n   " + perkDescription
                        }
                    }
                })
            }
            if (result != "") {
                result = "\n# " + bundle("traits") + "\n\n" + result
            }
            return result.trimEnd()
        }

    /**
     * A floor answers itself; anything else is looked up in the given room, so the result is null
     * when the room is null.
     */
    open fun floor(room: Room? = Global.mc.currentRoom): FloorModel? {
        return if (this is FloorModel) this else room?.get(this)
    }

    /**
     * For a floor, the contained model is cast with as UnitModel?, which expects that content to
     * be null or a UnitModel; any other content type throws ClassCastException.
     */
    open fun unit(): UnitModel? {
        return if (this is UnitModel) this else if (this is FloorModel) this.content as UnitModel? else null
    }

    fun below(room: Room? = Global.mc.currentRoom): Model? {
        return room?.getBelow(this)
    }

    /**
     * Restores the top = bottom + height invariant after pos or modelHeight fields were changed
     * without their setters.
     */
    fun computeTopHeight() {
        topHeight = modelHeight + bottomHeight
    }

    open fun updateContentPosition() {
        content?.updatePositionFromContainer(this)
    }

    /**
     * Copies the column coordinates and sets the bottom to a new Height built from the container's
     * top, which also recomputes this model's top. For example, a floor with top 1 holding content
     * of height 1 gives the content bottom 1 and top 2. The base version does not move this
     * model's own content.
     */
    open fun updatePositionFromContainer(container: Model) {
        pos.xx = container.pos.xx
        pos.yy = container.pos.yy
        bottomHeight = Height(container.topHeight)
    }

    /**
     * Creates a view on demand through Global.vc and then syncs it; if creation leaves view null,
     * nothing is matched.
     */
    open fun matchView() {
        if (view == null) {
            Global.vc.createView(this)
        }
        view?.match()
    }

    open fun showMessage(str: String, delay:Float = 1f, color: Color = Global.assets.uiSkin.getColor("base_font_color")) {
        //// superclass do nothing
    }

    /**
     * Acts only when debug is true: it shows the message, then suspends the coroutine for
     * waitDelay milliseconds. waitDelay defaults to delay converted from seconds, so 1.5f gives
     * 1500.
     */
    open suspend fun debugMessage(str: String, debug: Boolean = false, delay:Float = 1f, color: Color = Global.assets.uiSkin.getColor("base_font_color"),
                                  waitDelay : Long = (delay*1000).toLong()) {
        if(debug){
            showMessage(str,delay, color)
            delay(waitDelay)
        }
    }

    /**
     * Offsets the position by dir and asks the room for the bottom floor there; returns null when
     * no room is given.
     */
    fun nearFloor(dir: ModelDir, room: Room? = Global.mc.currentRoom): FloorModel? {
        return room?.getBottomFloor(pos + dir)
    }

    fun nearstNonEmptyFloor(dir: ModelDir, containPit: Boolean, room: Room? = Global.mc.currentRoom): FloorModel? {
        return room?.getNearstBottomFloor(pos, dir, containPit)
    }

    //// judge if a height value is inside the model's bottomheight and topheight
    fun isContainHeight(h: Float, thick: Boolean = false): Boolean {
        // Half-open test bottom <= h < top + pad, where pad is 0.25 only for non-floor models with
        // thick set. For example, a unit spanning 1..2 with thick accepts h = 2.1 because 2.1 <
        // 2.25.
        return bottomHeight.h <= h &&
                topHeight.h + (if (this is FloorModel || !thick) {
                    0f
                } else {
                    0.25f
                }) > h
    }

    //// judge if it has intersection between two objects height range
    fun isContainHeight(bottom: Float, top: Float): Boolean {
        // Overlap counts a shared edge at this model's bottom, since bottom == top passes, but not
        // at its top, since topHeight == bottom fails. For example, this 1..2 against 0..1 gives
        // true, and against 2..3 gives false.
        return bottomHeight <= top && topHeight > bottom
    }

    fun isContainHeight(height: Height): Boolean {
        // Same half-open rule as the Float overload, without padding: the bottom height counts as
        // inside and the top height does not.
        return bottomHeight <= height && height < topHeight
    }

    open fun onUnitCollied(other: Model) {

    }

    /**
     * Looks up the neighbour one step in dir through Global.mc; minus looks in the negated
     * direction.
     */
    operator fun plus(dir: ModelDir): Model? {
        return Global.mc.getModelNear(this, dir)
    }

    operator fun minus(dir: ModelDir): Model? {
        return Global.mc.getModelNear(this, -dir)
    }

    fun dist1(other: Model?): Int {
        return coord.dist1(other?.coord)
    }

    fun dist1(xx: Int, yy: Int): Int {
        return coord.dist1(xx, yy)
    }

    fun distInf(other: Model): Int {
        return coord.distInf(other.coord)
    }

    fun distInf(xx: Int, yy: Int): Int {
        return coord.distInf(xx, yy)
    }

    /**
     * Rejects null and an instance already attached, then creates the array if needed. For perks
     * that are one-per-model, status effects or stackable (except the one named StatusEffectPerk),
     * a same-named perk blocks the add; it is stacked into that perk when that one is stackable
     * and isSamePerk agrees. Otherwise the perk is attached, logged, given onAttached and may
     * raise a tip. Returns true only when the perk was actually added, so a stack merge returns
     * false.
     */
    open fun addPerk(perk: Perk?, log: Boolean = true):Boolean {
        if (perk == null) {
            return false
        }
        if (perks?.contains(perk) == true) {
            return false
        }
        if (perks == null) {
            enablePerks()
        }
        if (perks != null) {
            if (perk.name != "StatusEffectPerk" &&
                (perk.oneForModel || perk.perkType == Perk.EPerkType.StatusEffect || perk.stackable)
            ) {
                perks!!.forEach {
                    if (it.name == perk.name) {
                        if (it.stackable && it.isSamePerk(perk)) {
                            it.stack(perk)
                        }
                        return false
                    }
                }
            }
            // modelAttached is set before the perk is inserted and before onAttached, so the perk
            // already knows its owner inside its attach callback.
            perk.modelAttached = this
            perks!!.add(perk)
            if(log) {
                LogManager.addLog(LogManager.ELogType.LOG_PerkAdd, perk, this)
            }
            perk.onAttached(this)
            // Tips are suppressed outside gameplay and while a tutorial runs.
            if(InputManager.inGame && !TutorialManager.isRunning){
                InGameTipManager.onPerkAdded(this,perk)
            }
            return true
        }
        return false
    }

    /**
     * Returns false when PerkGenerator yields null. A non-null duration replaces the generated one
     * before the perk is added, with logging on.
     */
    open fun addPerk(perkName: String, level: Int, duration: Int? = null):Boolean {
        return addPerk(PerkGenerator.createPerk(perkName, level)?.also {
            if (duration != null) {
                it.duration = duration
            }
        })
    }

    /**
     * A negative baseAccuracy skips the roll. The roll happens before the null check, so a null
     * perk can still show the resisted message. On a passed roll the perk goes to addPerk with
     * logging on.
     */
    open fun addPerk(perk: Perk?, baseAccuracy: Int):Boolean {
        if (baseAccuracy >= 0 && !Randomizer.static.isInPercent(baseAccuracy)) {
            showMessage(I18NManager.getBundle("resisted"))
            return false
        }
        return addPerk(perk)
    }

    open fun addPerk(perkName: String, level: Int, baseAccuracy: Int):Boolean {
        return addPerk(PerkGenerator.createPerk(perkName, level), baseAccuracy)
    }

    fun enablePerks() {
        // Replaces the array with an empty one, so calling this while perks exist drops them
        // without any detach callbacks.
        perks = SnapshotArray<Perk>(Perk::class.java)
    }

    /**
     * Only flags the perks; they stay attached, but the position, turn and phase hooks below skip
     * flagged perks.
     */
    fun nullifyPerks() {
        perks?.forEach {
            it.toRemove = true
        }
    }

    /**
     * Removes perks not marked duringDungeon that are removeAfterBattle, are status effects, or
     * have a non-negative duration; perks with a negative duration stay. Each pass iterates a
     * snapshot so removePerk can edit the array mid-loop, and up to five passes run so perks
     * changed by removal callbacks are revisited. The loop stops early only if no removal has
     * happened in any pass so far.
     */
    fun removeTemporalAndStatusEffectPerks() {
        var found = false
        for (i in 0 until 5) {
            perks?.apply {
                begin().forEach {
                    if (it != null && !it.duringDungeon) {
                        when {
                            it.removeAfterBattle -> {
                                removePerk(it)
                                found = true
                            }
                            it.perkType == Perk.EPerkType.StatusEffect -> {
                                removePerk(it)
                                found = true
                            }
                            // return@forEach skips just this perk and acts as a continue.
                            it.duration < 0 -> return@forEach
                            else -> {
                                found = true
                                removePerk(it)
                            }
                        }
                    }
                }
                end()
            }
            if (!found) {
                break
            }
        }
    }

    /**
     * On the model, only duringDungeon status effects are removed. On a unit's inventory items,
     * every duringDungeon perk is removed whatever its type.
     */
    fun dungeonEndRemovePerks() {
        perks?.apply {
            begin().forEach {
                if (it != null && it.duringDungeon && it.perkType == Perk.EPerkType.StatusEffect) {
                    removePerk(it)
                }
            }
            end()
        }
        if (this is UnitModel) {
            inventory?.slots?.forEach {
                val itemModel = it.itemModel
                itemModel?.perks?.apply {
                    begin().forEach { perk ->
                        if (perk != null && perk.duringDungeon && itemModel != null) {
                            itemModel.removePerk(perk)
                        }
                    }
                    end()
                }
            }
        }
    }

    /**
     * Removal is by identity; a perk not in the array, or a model without perks, is a no-op. On
     * success the perk is logged and detached, every remaining perk is told through onPerkRemoved,
     * and only then is modelAttached cleared, so the callbacks can still see the owner.
     */
    open fun removePerk(perk: Perk?, log: Boolean = true) {
        if (perk == null) {
            return
        }
        perks?.apply {
            if (removeValue(perk, true)) {
                if (log) {
                    LogManager.addLog(LogManager.ELogType.LOG_PerkRemove, perk, this@Model)
                }
                perk.onDettached(this@Model)
                begin().forEach {
                    it?.onPerkRemoved(perk)
                }
                end()
                perk.modelAttached = null
            }
        }
    }

    /**
     * Clears the array directly, with no logging or detach callbacks.
     */
    open fun debugRemovePerks() {
        perks?.apply {
            clear()
        }
    }

    /**
     * Handles only RemovePerk stat changes and returns null for anything else. Flag args are
     * parsed with toBooleanStrict, which throws for any text other than true or false. The status
     * effect type must match an enum name exactly, and an unknown name leaves no type filter.
     */
    open fun getPerksToRemove(info:StatChangeInfo?):List<Perk>?{
        if(info?.statChangeType == EStatChangeType.RemovePerk){
            val name = info.arg
            val removeNegaMagic = info.args?.get("removeNegativeMagic")?.toBooleanStrict() ?: false
            val removePosiMagic = info.args?.get("removePositiveMagic")?.toBooleanStrict() ?:false
            val statusEffectTypeName = info.args?.get("statusEffectType")
            var statusEffectType : Perk.EStatusEffectType? = null
            if(statusEffectTypeName != null){
                for (type in Perk.EStatusEffectType.values()) {
                    if (type.name == statusEffectTypeName) {
                        statusEffectType = type
                        break
                    }
                }
            }
            return getPerksToRemove(name,removePosiMagic, removeNegaMagic,statusEffectType)
        }
        return null
    }

    /**
     * Collects perks that match by status effect type, by magic buff or nerf, or by exact name; a
     * perk that meets several criteria is added once per criterion. Returns null, not an empty
     * list, when nothing matches or there are no perks.
     */
    open fun getPerksToRemove(perkName: String? = null, removePosiMagic: Boolean = false, removeNegaMagic: Boolean = false,
                              statusEffectType: Perk.EStatusEffectType? = null):List<Perk>?{
        var list :ArrayList<Perk>? = null
        perks?.forEach {
            if (it.perkType == Perk.EPerkType.StatusEffect) {
                if (statusEffectType != null) {
                    if (it.statusEffectType == statusEffectType) {
                        if(list == null) list = ArrayList()
                        list!!.add(it)
                    }
                }
                if ((removePosiMagic && it.statusEffectType == Perk.EStatusEffectType.MagBuff) ||
                    (removeNegaMagic && it.statusEffectType == Perk.EStatusEffectType.Nerf)) {
                    if(list == null) list = ArrayList()
                    list!!.add(it)
                }
            }
            if (perkName != null) {
                if (it.name == perkName) {
                    if(list == null) list = ArrayList()
                    list!!.add(it)
                }
            }
        }
        return list
    }

    /**
     * Detaches through Perk.dettach instead of removePerk. The list is built first, so the array
     * is not iterated while it changes.
     */
    open fun removePerks(perkName: String? = null, removePosiMagic: Boolean = false, removeNegaMagic: Boolean = false,
                         statusEffectType: Perk.EStatusEffectType? = null) {
        getPerksToRemove(perkName, removePosiMagic, removeNegaMagic, statusEffectType)?.forEach {
            it.dettach()
        }
    }

    /**
     * Both bulk removals consider only status effects and split them by
     * statusEffectType.isNegative. Iteration uses a snapshot because dettach may change the array.
     */
    open fun removeAllNegativePerks() {
        perks?.apply {
            begin().forEach {
                if( it != null && it.perkType == Perk.EPerkType.StatusEffect && it.statusEffectType.isNegative()){
                    it.dettach()
                }
            }
            end()
        }
    }

    open fun removeAllPositivePerks() {
        perks?.apply {
            begin().forEach {
                if( it != null && it.perkType == Perk.EPerkType.StatusEffect && ! it.statusEffectType.isNegative()){
                    it.dettach()
                }
            }
            end()
        }
    }

    /**
     * Re-adds the perk without addPerk's uniqueness and stacking checks and without logging, then
     * lets the perk undo its detach. Does nothing if the perks array was never created.
     */
    fun undoRemovePerk(perk: Perk?) {
        if (perk == null) {
            return
        }

        perks?.apply {
            add(perk)
            perk.undoDettach()
        }
    }

    open val description: String
        get() {
            return I18NManager.getObjDesc(name)
        }

    open fun canBeActivated(): Boolean {
        return false
    }

    open val activationIconType: PathComputer.EIconType
        get() = PathComputer.EIconType.Operate
    open fun onActivated(activator: UnitModel?){

    }

    open fun autoInteract(unit: UnitModel?, spendResource: Boolean = false) {
        //do nothing
    }

    open fun onUnitArrived(unit: Model, floor:FloorModel, floorFrom:FloorModel?, undo: Boolean = false) {

    }

    open fun onUnitLeave(unit: Model, floor: Model, undo: Boolean = false) {

    }

    /**
     * Each hook from here on forwards to every attached perk inside begin/end, so a perk may
     * remove itself or others during its callback. Where a hook has a forInform flag, it is passed
     * through unchanged.
     */
    open fun beforeComputeHit(
        caster: Model?,
        floor: FloorModel?,
        info: StatChangeInfo,
        forInform: Boolean = false
    ) {
        perks?.apply {
            begin().forEach {
                it?.beforeComputeHit(caster, floor, info, forInform)
            }
            end()
        }
    }

    open fun beforeHit(
        caster: Model?,
        target: Model?,
        floor: FloorModel,
        info: StatChangeInfo,
        forInform: Boolean = false
    ) {
        perks?.apply {
            begin().forEach {
                it?.beforeHit(caster,floor,info,forInform)
            }
            end()
        }
    }

    open fun beforeContentHit(
        caster: Model?,
        info: StatChangeInfo,
        forInform: Boolean = false
    ) {
        perks?.apply {
            begin().forEach {
                it?.beforeContentHit(caster, info, forInform)
            }
            end()
        }
    }

    open fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform:Boolean = false, targetData: TargetData? = Global.cm.currentTargetData) {
        perks?.apply {
            begin().forEach {
                if (it != null) {
                    it.onHit(caster, target, floor, info, forInform, targetData)
                    // Fire damage strips perks flagged removeOnFire, but only on a real hit and
                    // never when forInform is set; the perk still receives the hit first.
                    if (!forInform && info.dmgType == EDmgType.Fire && it.removeOnFire) {
                        it.dettach()
                    }
                }
            }
            end()
        }
    }

    open fun onNotHit(target: Model?, info: StatChangeInfo?, forInform: Boolean = false) {
        perks?.apply {
            begin().forEach {
                it?.onNotHit(target, info, forInform)
            }
            end()
        }
    }

    open fun beforeAct(
        target: Model?,
        floor: FloorModel?,
        info: StatChangeInfo,
        forInform:Boolean = false
    ) {
        perks?.apply {
            begin().forEach {
                it?.beforeAct(target ,floor,info , forInform)
            }
            end()
        }
    }

    open fun onAct(
        target: Model,
        info: StatChangeInfo,
        forInform: Boolean = false,
        targetData: TargetData? = null
    ) {
        perks?.apply {
            begin().forEach {
                it?.onAct(target, info, forInform, targetData)
            }
            end()
        }
    }

    open fun onSuccess(target: Model?, info: StatChangeInfo) {
        perks?.apply {
            begin().forEach {
                it?.onSuccess(target, info)
            }
            end()
        }
    }

    open fun afterAct(
        target: Model?,
        info: StatChangeInfo,
        forInform:Boolean = false
    ) {
        perks?.apply {
            begin().forEach {
                it?.afterAct(target,info, forInform)
            }
            end()
        }
    }

    open fun afterHit(
        caster: Model?,
        info: StatChangeInfo,
        forInform:Boolean = false
    ) {
        perks?.apply {
            begin().forEach {
                it?.afterHit(caster, info, forInform)
            }
            end()
        }
    }

    open fun onGuard(attacker: Model?, info: StatChangeInfo?) {
        perks?.apply {
            begin().forEach {
                it?.onGuard(attacker, info)
            }
            end()
        }
    }

    open fun onDodge(attacker: Model?, info: StatChangeInfo?) {
        perks?.apply {
            begin().forEach {
                it?.onDodge(attacker, info)
            }
            end()
        }
    }

    open fun onRollFailed() {
        perks?.apply {
            begin().forEach {
                it?.onRollFailed()
            }
            end()
        }
    }

    /**
     * Unlike the combat hooks, the position, turn and phase hooks skip perks already flagged
     * toRemove.
     */
    open fun positionChanged(beforeFloor: FloorModel?, afterFloor: FloorModel?,room: Room? = Global.mc.currentRoom){
        perks?.apply {
            begin().forEach {
                if(it != null && !it.toRemove){
                    it.onPositionChanged(beforeFloor,afterFloor,room)
                }
            }
            end()
        }
    }

    open fun onTurnInit(){
        perks?.apply {
            begin().forEach {
                if(it != null && !it.toRemove) {
                    it.onTurnInit()
                }
            }
            end()
        }
    }

    open fun onPhaseInit(){
        perks?.apply {
            begin().forEach {
                if(it != null && !it.toRemove) {
                    it.onPhaseInit()
                }
            }
            end()
        }
    }

    open fun onPhaseEnd(){
        perks?.apply {
            begin().forEach {
                if(it != null && !it.toRemove) {
                    it.onPhaseEnd()
                }
            }
            end()
        }
    }

    open fun onTurnEnd(){
        perks?.apply {
            begin().forEach {
                if(it != null && !it.toRemove) {
                    it.onTurnEnd()
                }
            }
            end()
        }
    }

    /**
     * Reverses addPerk by identity, without logging or onPerkRemoved notices. Actor views of the
     * perk's effect models are taken out of the current room's view before undoAttach runs.
     */
    fun undoAddPerk(perk: Perk?) {
        if(perk == null) return
        if(perks?.removeValue(perk,true) == true){
            perk.effectModels?.forEach {
                Global.mc.currentRoom?.view?.removeActor(it.view as? ActorView)
            }
            perk.undoAttach()
        }
    }

    open fun getTooltipString(): String {
        return this.description
    }

    /**
     * Places this model through the current room; returns null when there is no room and the
     * room's result otherwise.
     */
    fun setUnit(to: ModelPosition):Boolean? {
        return Global.mc.currentRoom?.setUnit(this, to.xx, to.yy)
    }

    fun setUnit(to: Coord):Boolean? {
        return Global.mc.currentRoom?.setUnit(this, to.xx, to.yy)
    }

    open fun removeFromRoom(room: Room? = Global.mc.currentRoom):Boolean? {
        return room?.remove(this)
    }

    /**
     * A null target keeps the current facing; otherwise the direction comes from comparing the two
     * positions.
     */
    fun dirTo(to: Model?): ModelDir {
        return if (to == null) {
            modelDir
        } else {
            pos.directionTo(to.pos)
        }
    }

    /**
     * Converts the offset from this model's coord to the target into a ModelDir.
     */
    fun dirTo(to: Coord): ModelDir {
        return (to - coord).toModelDir()
    }
}
