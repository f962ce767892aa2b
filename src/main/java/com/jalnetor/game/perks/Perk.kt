/*
 * Base type for effects that attach to a unit, item, floor, device or room. It holds named stat
 * modifiers, counts turns and phases since attaching and since activation, and spawns visual
 * effects. Subclasses override many hooks that do nothing here. onAttached records the target,
 * queues show-effect commands, adds a bottom effect and notifies the other perks on the target and
 * on the caster. Floor, item and device targets are also added to Global.mc.turnPerks so that
 * onTurnPerkTurnInit drives them. increasePhase and onTurnPerkTurnInit advance the counters and
 * queue a CRemovePerk once duration is passed; onDettached turns the modifiers off and tears down
 * the views.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.ECommands
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.Command
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.EMoveType
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import com.jalnetor.game.stats.StatModifier
import com.jalnetor.game.view.BottomEffectView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.VFXActor
import com.jalnetor.game.view.ViewUnitActor
import java.util.LinkedList

/**
 * Acts as the owner of every StatModifier it creates: enrollMod, enrollAndActivateMod and the
 * activate methods all pass this perk to the modifier.
 */
open class Perk : StatModifier.ModOwner {

    var className: String? = null
    override var name: String = ""

    var display = true
    var displayOnPerkInfoTable = true
    /**
     * Both conditions must hold. A Passive perk with display true is shown, while a Race perk is
     * hidden whatever display says.
     */
    fun displayOnInfoWindow() = display && perkType.displayOnInfoWindow()

    /**
     * Modifiers keyed by name, kept in insertion order. Enrolling a name that already exists
     * replaces the old entry without touching any stat it was added to.
     */
    protected val mods = LinkedHashMap<String, StatModifier>()

    open var removeOnFire = false
    open var removeAfterBattle = false
    open var duringDungeon = false
    open var oneForModel = false

    /**
     * A value of -1 means the perk never expires on its own. Any value of 0 or more is compared
     * against turnAfterAttached to decide removal.
     */
    open var duration = -1
    open var perkType = EPerkType.Trait
    open var iconName = "trait"
    open var statusEffectType = EStatusEffectType.None
    open var effectInfos: Array<SubCommandInfo>? = null
    open var activationEffectInfo: SubCommandInfo? = null
    var activationEffect: Model? = null
    /**
     * Backing store for effectModels. It stays null until the getter first runs.
     */
    private var effectModelList = null as LinkedList<Model>?
    var effectModels: LinkedList<Model>
        get() {
            // The getter creates the list on first access and stores it. Callers never get null,
            // and later reads return the same list that was filled.
            val list = effectModelList ?: LinkedList()
            effectModelList = list
            return list
        }
        set(value) {effectModelList = value}

    open var bottomEffectInfo: BottomEffectModel.BottomEffectInfo? = null
    open var targetType = ETargetType.EUnitTarget
    var level = 1
    open var importanceLevel = 0
    open var stackable = false
    /**
     * A value of -1 turns off automatic deactivation in increasePhase. Otherwise deactivate runs
     * once turnAfterActivated passes this value.
     */
    var activationDuration = -1
    /**
     * onAttached sets this to 1, so a perk with duration 2 lives through counts 1 and 2 and is
     * queued for removal when the count reaches 3.
     */
    var turnAfterAttached = 0
    open var aiControlTypes: Array<EAIControlType>? = null
    /**
     * Reset to 0 by activate and by stack, and set to -1 by deactivate. It only advances while the
     * perk is activated.
     */
    var turnAfterActivated = 0
    private var activated = false
    val isActivated
        get() = activated
    var ownerPerk: Perk? = null
    /**
     * Child perks. onDettached detaches each one when this perk is detached.
     */
    var perks: LinkedHashMap<String, Perk>? = null
    /**
     * Index of the current party phase within a turn. increasePhase wraps it modulo the number of
     * parties.
     */
    var phaseFlag = 0
    open var derived = false
    var toRemove = false
    /**
     * Starts at 1 and increases once for each stack call.
     */
    open var stacked = 1
    var showRemovedMessage = false

    /**
     * Shows the localized perk name, not the class or the raw name.
     */
    override fun toString(): String = I18NManager.getPerkName(name)

    open fun getPerkDescription(otherPerk: Perk? = null, simpleInfo: Boolean = false, showUpgrade: Boolean = false): String = I18NManager.getPerkDesc(name)

    open fun getPerkDescriptionTable(pos: TooltipManager.EPosition, simpleInfo: Boolean = false, showUpgrade: Boolean = false, prefWidth: Float? = null): Table = Table()

    enum class EAIControlType {
        None, AIControlled, AIPerception, AIStrategy
    }

    enum class EPerkType {
        StatusEffect, React, Active, Passive, Equip, ZoC, Env, Class, Trait, Quirk, LeaderTrait, DifficultyTrait, DungeonTrait, Race;

        /**
         * Example: Passive gives true; Class, Race, Equip and LeaderTrait give false.
         */
        fun displayOnInfoWindow() = !this.equalsAmong(EPerkType.Class, EPerkType.Race, EPerkType.Equip, EPerkType.LeaderTrait)

        fun getName(): String = "EPerkType.$name".bundle()
        fun getDesc(): String = "EPerkType.${name}_desc".bundle()
    }

    enum class EStatusEffectType {
        Scared, Frozen, Entangled, Bleeding, Poisoned, PhyBuff, MagBuff, Nerf, PhyNerf, Temperature, Climate, OnWater, EnvHazard, None;
        fun getName(): String = I18NManager.getBundle("EStatusEffectType.$name")
        fun getDesc(): String = I18NManager.getBundle("EStatusEffectType.${name}_desc")
        /**
         * Only the six listed types count as negative. Bleeding, Temperature, Climate, OnWater and
         * EnvHazard return false.
         */
        fun isNegative() = this.equalsAmong(EStatusEffectType.Scared, EStatusEffectType.Frozen, EStatusEffectType.Entangled, EStatusEffectType.Poisoned, EStatusEffectType.Nerf, EStatusEffectType.PhyNerf)
    }

    enum class ETargetType{
        EUnitTarget, EItemTarget, EFloorTarget, EPartyTarget, ERoomTarget
    }

    var caster: Model? = null
    open var roomAttached: Room? = null
    var modelAttached: Model? = null

    constructor()
    /**
     * Keeps the caster whose perks get onAddPerk when this perk is attached.
     */
    constructor(caster: Model?){
        this.caster = caster
    }
    /**
     * Sets the target directly without running onAttached, so no effects, messages or turn-perk
     * registration happen.
     */
    constructor(caster: Model?, attached: Model){
        this.caster = caster
        modelAttached = attached
    }

    /**
     * Resets the activation counter and the phase index, then queues the activation effect. That
     * effect only appears when a model is attached and the game is in progress.
     */
    open fun activate(){
        activated = true
        turnAfterActivated = 0
        phaseFlag = 0
        addActivateEffect(modelAttached)
    }

    /**
     * Removes the activation effect's view. A bottom-effect view is detached from the attached
     * unit's view, and a VFX actor is removed from its stage.
     */
    open fun deactivate(){
        activated = false
        turnAfterActivated = -1
        val effect = activationEffect
        if(effect != null){
            val view = effect.view
            if(view is BottomEffectView) view.remove(modelAttached?.view as? UnitView)
            else if(view is VFXActor) view.remove()
        }
        activationEffect = null
    }

    fun clearMods(){
        mods.clear()
    }

    /**
     * Only records the modifier. Nothing reaches a stat until activateMod or enrollAndActivateMod
     * adds it.
     */
    fun enrollMod(name: String, amount: Int, type: StatModifier.EModType = StatModifier.EModType.Add, duration: Int = -1, duringBattle: Boolean = false){
        mods[name] = StatModifier(this, amount, type, duration, duringBattle)
    }

    /**
     * Walks a copy of the entries so that removeMod can delete from the map during the loop. Mods
     * whose name matches no EStat leave stat null, which makes the condition false, so they are
     * kept just like knowledge and base stats.
     */
    fun removeNonKnowledgeMods(){
        for((name, mod) in mods.toList()){
            var stat = EStat.values().firstOrNull{it.name == name}
            if(stat?.isKnowledge() == false && stat.isBaseStat() == false) removeMod(name)
        }
    }

    /**
     * Takes the modifier off its stat before dropping it from the map, so the stat stops applying
     * it. Unknown names are ignored.
     */
    fun removeMod(name: String){
        mods[name]?.let{
            it.removeFromStat()
            mods.remove(name)
        }
    }

    fun getMod(name: String): StatModifier? = mods[name]

    /**
     * Marks the named modifier active, clears its stack count and adds it straight to the given
     * stat. Unknown names do nothing.
     */
    fun activateMod(stat: Stat, modName: String){
        val modifierFound = mods[modName]
        modifierFound?.let{mod ->
            mod.activated = true
            mod.stackN = 0
            stat.plus(mod)
        }
    }

    /**
     * Looks up the stat on the target unit. If the unit has no such stat, the modifier is still
     * marked active but is not added anywhere.
     */
    fun activateMod(target: UnitModel, name: String, statType: EStat, showMessage: Boolean = false, log: Boolean = true){
        val modifierFound = mods[name]
        modifierFound?.let{mod ->
            mod.activated = true
            mod.stackN = 0
            target.getStat(statType)?.addMod(mod, log = log)
            if(showMessage) target.showMessage(mod.getInfo())
        }
    }

    fun stackMod(name: String){
        val modifierFound = mods[name]
        modifierFound?.let{mod ->
            mod.stack()
        }
    }

    /**
     * Builds the modifier with only an amount and a type, and applies it to the stat at once. Any
     * earlier entry under the same name is replaced.
     */
    fun enrollAndActivateMod(name: String, amount: Int, type: StatModifier.EModType = StatModifier.EModType.Add, stat: Stat){
        val modifier = StatModifier(this, amount, type)
        mods[name] = modifier
        modifier.activated = true
        stat.plus(modifier)
    }

    /**
     * The modifier stays in the map so it can be activated again. Its phase counter and stack
     * count are reset, and the message is the modifier info with a leading minus.
     */
    fun deactivateMod(name: String, showMessage: Boolean = false, log: Boolean = true){
        val mod = mods[name]
        val target = modelAttached
        mod?.let{
            if(showMessage && target != null) target.showMessage("-" + it.getInfo())
            mod.removeFromStat(log)
            mod.activated = false
            mod.turnAfterAttached = 0
            mod.stackN = 0
        }
    }

    fun isActivated(name: String): Boolean{
        return mods[name]?.activated ?: false
    }

    /**
     * Takes every modifier off its stat and marks it inactive. Entries stay in the map.
     */
    fun deactivateMods(log: Boolean = true){
        mods.forEach{
            it.value?.let{
                it.removeFromStat(log)
                it.activated = false
                it.stackN = 0
            }
        }
    }

    /**
     * Decodes a JSON array of SubCommandInfo through the shared asset Json instance.
     */
    fun parseInfos(str: String): Array<SubCommandInfo>?{
        val effectInfos: Array<SubCommandInfo>? = Global.assets.json.fromJson(Array<SubCommandInfo>::class.java, str)
        return effectInfos
    }

    /**
     * Room-targeted perks detach from roomAttached and all others from modelAttached. If that
     * reference is null, nothing happens.
     */
    fun dettach(log: Boolean = true){
        if(targetType == ETargetType.ERoomTarget) roomAttached?.removePerk(this, log)
        else modelAttached?.removePerk(this, log)
    }

    /**
     * Builds views only for effect models that have none yet. Bottom-effect views join the
     * attached unit's list, which is re-sorted by importanceLevel in descending order, so the most
     * important effect comes first. Unit actors are attached directly.
     */
    open fun createViews(){
        effectModels?.forEach{model ->
            if (model.view != null) return@forEach
            var view = Global.vc.createView(model)
            if(view != null) when(view){
                is BottomEffectView -> {
                    (modelAttached?.view as? UnitView)?.let{
                        it.bottomEffectViews?.add(view)
                        it.bottomEffectViews?.orderedItems()?.sort(compareByDescending<BottomEffectView>{
                            (it.model as? BottomEffectModel)?.importanceLevel ?: 0
                        })
                    }
                }
                is ViewUnitActor -> view.attach()
            }
        }
    }

    /**
     * Resets the activation counter but not turnAfterAttached, so stacking does not extend the
     * perk's duration. It then calls the onStacked hook.
     */
    fun stack(stackPerk: Perk){
        turnAfterActivated = 0
        stacked++
        onStacked(stackPerk)
    }

    /**
     * Two perks count as the same when both the name and the perk type match. A null argument
     * gives false.
     */
    open fun isSamePerk(otherPerk: Perk?): Boolean{
        return otherPerk != null && this.name == otherPerk.name && this.perkType == otherPerk.perkType
    }

    /**
     * Room attachment only records the room and starts the turn count. It runs no effects or
     * notifications.
     */
    open fun onAttached(room: Room){
        this.roomAttached = room
        turnAfterAttached = 1
    }

    /**
     * Order matters: the target and counters are set first, then show-effect commands and the
     * bottom effect are created for the model. Floor, item and device targets are registered for
     * onTurnPerkTurnInit. Status effects on CHAR units announce their name, except OnWater and
     * UnholyStrength. Finally every other perk on the target gets onPerkAdded and every perk on
     * the caster gets onAddPerk, each walk wrapped in the collection's begin() and end().
     */
    open fun onAttached(model: Model){
        this.modelAttached = model
        turnAfterAttached = 1
        phaseFlag = 0
        addEffect(model)
        addBottomEffect(model)
        if(model is FloorModel || model is ItemModel || model is DeviceModel) Global.mc.turnPerks?.add(this)
        if(this.perkType == EPerkType.StatusEffect && model is UnitModel &&
                model.unitType == EUnitType.CHAR && name != "OnWater" && name != "UnholyStrength"){
            model.showMessage(I18NManager.getPerkName(name))
        }

        model.perks?.run{
            begin().forEach{
                if(it != null && it != this@Perk)  it.onPerkAdded(this@Perk)
            }
            end()
        }

        (caster)?.perks?.run{
            begin().forEach{
                if(it != null && it != this@Perk) it.onAddPerk(this@Perk)
            }
            end()
        }
    }

    /**
     * Works only when info is non-null and the game is in progress; otherwise it returns null. It
     * overwrites info.command with ShowEffect and builds the command with the model as both source
     * and target. A CShowEffect result is tagged with this perk and the activation flag. Whatever
     * command was built is returned.
     */
    fun createEffect(model: Model, info: SubCommandInfo?, isActivationEffect: Boolean = false): Command? {
        var effect: CShowEffect? = null
        var command: Command? = null
        if(info != null && InputManager.inGame){
            info.command = ECommands.ShowEffect
            command = Global.cm.createCommandFromSubInfo(info, model, model, false)
            command?.let{
                if(it is CShowEffect){
                    effect = it
                    command = effect
                }
                command?.apply{
                    effect?.perk = this@Perk
                    effect?.isActivationEffect = isActivationEffect
                }
                command = it
            }
        }
        return command
    }

    /**
     * The bottom-effect model is always added to effectModels and given this perk's
     * importanceLevel. A view is built and sorted in only when the target is a unit that already
     * has a view; otherwise createViews can build it later.
     */
    fun addBottomEffect(model: Model){
        bottomEffectInfo?.let{
            val unitModel = model as? UnitModel
            val bottomEffectModel = it.createBottomEffectModel()
            bottomEffectModel.importanceLevel = importanceLevel
            effectModels.add(bottomEffectModel)
            if(unitModel?.view != null){
                val unitView = unitModel.view as? UnitView
                val bottomEffectView = Global.vc.createView(bottomEffectModel) as? BottomEffectView
                unitView?.bottomEffectViews?.add(bottomEffectView)
                unitView?.bottomEffectViews?.orderedItems()?.sort(compareByDescending<BottomEffectView> {
                    (it.model as? BottomEffectModel)?.importanceLevel ?: 0
                })
            }
        }
    }

    /**
     * Each effect info becomes its own command, which is added to the derived queue and run at
     * once, one info at a time.
     */
    fun addEffect(model: Model){
        effectInfos?.let {
            for(info in it){
                info.command = ECommands.ShowEffect
                val command = createEffect(model, info)
                if (command != null) {
                    Global.cm.derivedCommandQueue.add(command)
                    Global.cm.runDerivedCommand()
                }
            }
        }
    }

    /**
     * Unlike addEffect, the activation effect is scheduled with runAfter instead of running
     * through the derived queue.
     */
    fun addActivateEffect(model: Model?){
        if (model != null && InputManager.inGame) {
            activationEffectInfo?.let { info ->
                info.command = ECommands.ShowEffect
                val command = createEffect(model, info, true)
                if(command != null){
                    Global.cm.runAfter(command)
                }
            }
        }
    }

    open fun onPerkAdded(perk: Perk?){

    }

    open fun onPerkRemoved(perk: Perk?){

    }

    open fun onSkillAdded(skill: Ability){

    }

    open fun onSkillRemoved(skill: Ability){

    }

    open fun onAddPerk(perk: Perk?){

    }

    open fun onAddedToParty(party: Party, activateMemberPerks: Boolean = true){

    }

    open fun onMemberAdded(member: UnitModel) {

    }

    open fun onMemberRemoved(member: UnitModel) {

    }

    open fun onRemovedFromParty(party: Party){

    }

    open fun onAllyAdded(member: UnitModel, activateMemberPerks: Boolean = true) {

    }

    open fun onAllyRemoved(member: UnitModel) {

    }

    open fun onEnemyAdded(member: UnitModel) {

    }

    open fun onEnemyRemoved(member: UnitModel) {

    }

    open fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean){

    }

    open fun onUnitLeave(unit: Model, floor: FloorModel, undo: Boolean){

    }

    open fun onPositionChanged(beforeFloor: FloorModel?, afterFloor: FloorModel?, room: Room?){

    }

    open fun onAbilityDone(targetData: TargetData){

    }

    open fun onKillWithWeapon(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?){

    }

    open fun onWeaponUse(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?){

    }

    open fun onWeaponHit(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?){

    }

    open fun onDodge(attacker: Model?, info: StatChangeInfo?){

    }

    open fun onGuard(attacker: Model?, info: StatChangeInfo?){

    }

    open fun onAct(target: Model, info: StatChangeInfo, forInform: Boolean = false, targetData: TargetData? = null){

    }

    open fun afterAct(target: Model?, info: StatChangeInfo, forInform: Boolean = false){

    }

    open fun afterActInfo(){

    }

    open fun afterHit(caster: Model?, info: StatChangeInfo, forInform: Boolean = false){

    }

    open fun beforeAct(target: Model?, floor: FloorModel?, info: StatChangeInfo, forInform: Boolean = false){

    }

    open fun beforeComputeHit(caster: Model?, floor: FloorModel?, info: StatChangeInfo, forInform: Boolean = false){

    }

    open fun beforeHit(caster: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean = false){

    }

    open fun beforeContentHit(caster: Model?, info: StatChangeInfo, forInform: Boolean = false){

    }

    open fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean = false, targetData: TargetData?){

    }

    open fun onSuccess(target: Model?, info: StatChangeInfo){

    }

    open fun onGearSwapped(){}

    open fun onBattleInit() {}

    /**
     * Turns off every modifier flagged duringBattle and shows a removal message for it. Overrides
     * need to call this to keep that behaviour.
     */
    open fun onBattleEnd(win: Boolean){
        for((name, mod) in mods){
            if(mod.duringBattle) deactivateMod(name, true)
        }
    }

    open fun onBattleConditionSet(){}

    open fun onDungeonInit(){}

    open fun onDungeonEnd(){}

    open fun onNotHit(target: Model?, info: StatChangeInfo?, forInform: Boolean = false){

    }

    open fun setArea(){}

    open fun showArea(){}

    open fun clearArea(){}

    open fun getInfo(): String?{
        return null
    }

    /**
     * Clears the target and takes a floor, item or device perk out of turnPerks. Views and
     * modifiers are left untouched.
     */
    open fun undoAttach(){
        val target = modelAttached
        modelAttached = null
        if(target is ItemModel || target is FloorModel || target is DeviceModel) Global.mc.turnPerks?.removeValue(this, true)
    }

    open fun agreeHire(unit: UnitModel): Boolean{
        return true
    }

    /**
     * The removal message needs all of these: a unit target with HP above 0, the StatusEffect
     * type, showRemovedMessage set, and a name other than OnWater or UnholyStrength. Teardown then
     * turns off the modifiers, unregisters turn perks, removes each effect view relative to
     * modelAttached's view, empties effectModels and detaches the child perks.
     */
    open fun onDettached(attached: Model?){
        val target = attached as? UnitModel
        val isCharacter = attached is UnitModel
        if(((target?.get(EStat.HP) ?: 0) > 0) && perkType == EPerkType.StatusEffect && showRemovedMessage && isCharacter && name != "OnWater" && name != "UnholyStrength")
            attached?.showMessage(I18NManager.getBundle("perk_removed_message", I18NManager.getPerkName(name)))

        deactivateMods()

        if(attached is ItemModel || attached is FloorModel || attached is DeviceModel) Global.mc.turnPerks?.removeValue(this, true)
        effectModels.forEach{
            if(it.view is BottomEffectView) (it.view as BottomEffectView).remove(modelAttached?.view as? UnitView)
            else if(it.view is VFXActor) (it.view as VFXActor).remove()
        }
        effectModels.clear()
        activationEffect = null
        perks?.forEach{
            it.value.dettach()
        }
    }

    /**
     * Puts floor, item and device perks back into turnPerks. Bottom-effect views are re-added to
     * the attached unit and re-sorted by importance, and VFX actors go back into the current
     * room's view.
     */
    open fun undoDettach() {
        mods.forEach{
            it.value.removeFromStat()
        }
        if(modelAttached is FloorModel || modelAttached is ItemModel || modelAttached is DeviceModel) Global.mc.turnPerks?.add(this)
        effectModels.forEach{
            if(it.view is BottomEffectView) {
                (modelAttached?.view as? UnitView)?.bottomEffectViews?.add(it.view as? BottomEffectView)
                (modelAttached?.view as? UnitView)?.bottomEffectViews?.orderedItems()?.sort(compareByDescending<BottomEffectView> {
                    (it.model as? BottomEffectModel)?.importanceLevel ?: 0
                })
            }
            else if(it.view is VFXActor) {
                Global.mc.currentRoom?.view?.addActor(it.view as Actor)
            }
        }
    }

    /**
     * Runs the turn hook first and then counts the turn. Removal is queued only for room, floor
     * and item targets, device attachments, or during Inspection. Example: duration 2 after
     * attaching at 1 becomes 2 (kept), then 3, which queues a CRemovePerk.
     */
    fun onTurnPerkTurnInit(){
        if(Gdx.app.logLevel >= Application.LOG_DEBUG){
            Gdx.app.debug("DEBUG", "floor perk start on turn init $name($this), $turnAfterAttached/$duration")
        }
        turnInitAction()
        turnAfterAttached++
        if(((Global.mc.metaState == Environment.EMetaState.Inspection || modelAttached is DeviceModel)
                        || targetType == ETargetType.ERoomTarget || targetType == ETargetType.EFloorTarget || targetType == ETargetType.EItemTarget)
                && duration > -1 && turnAfterAttached > duration) Global.cm.commandQueue.add(CRemovePerk(this))
        if(this.isActivated) turnAfterActivated++
    }

    fun onFloorPerkPhaseEnd(){
        phaseEndAction()
    }

    fun onTurnInit() {
        turnInitAction()
    }

    fun onPhaseInit(){
        phaseInitAction()
    }

    fun increasePhase(){
        // Math.max keeps the modulus at least 1 when there are no parties. Example with two
        // parties: 0 becomes 1, then 1 becomes 0, and only that wrap counts a new turn.
        phaseFlag = (phaseFlag + 1) % Math.max(Global.mc.env.parties.size, 1)
        if(phaseFlag == 0){
            turnAfterAttached++
            if(this.isActivated) turnAfterActivated++
        }
        // Removal is queued as a command instead of happening here. The check repeats on every
        // phase while the condition holds.
        if(duration > -1 && turnAfterAttached > duration) Global.cm.commandQueue.add(CRemovePerk(this))
        // Example: activationDuration 1 deactivates the perk once turnAfterActivated reaches 2.
        if(isActivated && activationDuration > -1 && turnAfterActivated > activationDuration) deactivate()

        // Modifier lifetimes advance per phase, not per turn, and only for active modifiers with a
        // positive duration. Example: duration 1 survives one phase at count 1 and is turned off
        // with a message at count 2.
        for((name, mod) in mods){
            if(mod.activated && mod.duration > 0){
                mod.turnAfterAttached++
                if(mod.turnAfterAttached > mod.duration) deactivateMod(name, true)
            }
        }
    }

    fun onPhaseEnd(){
        phaseEndAction()
    }

    fun onCycleDone() {
        cycleDoneAction()
    }

    fun onTurnEnd() {
        turnEndAction()
    }

    open fun turnInitAction(){

    }

    open fun updateMoveType(): EMoveType?{
        return null
    }

    open fun isRevivableOnTheNextTurn(): Boolean{
        return false
    }

    open fun onDead(){

    }

    open fun onAllyDead(){

    }

    open fun onRevive(){

    }

    open fun onRollFailed() {

    }

    open fun getActivatedRegion(info: StatChangeInfo?): List<ModelNode>? {
        return null
    }

    open fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo?{
        return null
    }

    open fun phaseInitAction(){

    }

    open fun turnEndAction() {

    }

    open fun phaseEndAction(){

    }

    /**
     * Reverses only the turn count. turnAfterActivated and phaseFlag are left as they are.
     */
    open fun undoTurnInit() {
        turnAfterAttached--
    }

    open fun cycleDoneAction(){

    }

    open fun onStacked(stackPerk: Perk){

    }

    /**
     * Derived from perkType, and for status effects from statusEffectType. Any type without its
     * own icon keeps "trait". Example: a Nerf status gives "mag_nerf", while Bleeding falls back
     * to "trait".
     */
    val defaultIconName: String
        get() {
            var iconName = "trait"
            when(perkType){
                EPerkType.StatusEffect -> {
                    when(statusEffectType){
                        EStatusEffectType.Scared -> iconName = "scared"
                        EStatusEffectType.Frozen -> iconName = "frozen"
                        EStatusEffectType.Entangled -> iconName = "entangled"
                        EStatusEffectType.Poisoned -> iconName = "poisoned"
                        EStatusEffectType.PhyBuff -> iconName = "phy_buff"
                        EStatusEffectType.PhyNerf -> iconName = "phy_nerf"
                        EStatusEffectType.MagBuff -> iconName = "mag_buff"
                        EStatusEffectType.Nerf -> iconName = "mag_nerf"
                        EStatusEffectType.OnWater -> iconName = "on_water"
                        else -> {}
                    }
                }
                EPerkType.Equip, EPerkType.Env, EPerkType.Class, EPerkType.Race, EPerkType.Trait,
                EPerkType.LeaderTrait, EPerkType.DifficultyTrait, EPerkType.DungeonTrait -> {}
                EPerkType.React -> iconName = "react"
                EPerkType.Active -> iconName = "active"
                EPerkType.Passive -> iconName = "passive"
                EPerkType.ZoC -> iconName = "zoc"
                EPerkType.Quirk -> iconName = "quirk"
            }
            return iconName
        }

    /**
     * The first match wins: a positive duration beats the dungeon flag, which beats the battle
     * flag. Example: duration 3 at turn 2 gives "(2/3)". A duration of 0 or -1 with no flags gives
     * an empty string.
     */
    fun getDurationText(): String{
        return when {
            duration > 0 -> {
                "($turnAfterAttached/$duration)"
            }
            duringDungeon -> {
                "(" + I18NManager.getBundle("during_dungeon") + ")"
            }
            removeAfterBattle -> {
                "(" + I18NManager.getBundle("during_battle") + ")"
            }
            else -> {""}
        }
    }
}
