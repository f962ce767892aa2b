package com.jalnetor.game.model

import com.badlogic.gdx.utils.ObjectMap
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.command.CShowMarked
import com.jalnetor.game.command.CWait
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.view.UnitView

open class UnitModel : Model() {

	lateinit var controlled: EControlled

	lateinit var perception: EPerception

	lateinit var hatred: EHatred

	lateinit var unitRole: EUnitRole

	/**
	 * Data written before this version leaves the field null.
	 */
	@VersionFieldSerializer.Since(251228)
	var skillStrategy: ESkillStrategy? = null

	var isGuest: Boolean = false

	@VersionFieldSerializer.Since(251228)
	var resourceStrategy: EResourceStrategy? = null

	val animNames = ObjectMap<EAnim, String>()

	var iconVisible = false

	lateinit var currAnim: EAnim

	lateinit var idleAnim: EAnim

	lateinit var unitType: EUnitType

	var price = 0

	var haveBlobShadow = false

	var castShadowFromLight = false

	var outlineable = false

	lateinit var summonedType: ESummonType

	lateinit var baseMoveType: EMoveType

	var dieWhenSummonerIsDead = false

	var iconType: PathComputer.EIconType? = null

	var sacrificial = false

	var slimeWalk = false

	var noCorpse = false

	// Changing the move type replaces the ability used for moving
	var moveType = EMoveType.None
		set(value) {
			// Assigning the type it already has keeps the current moveAbility instead of building
			// a new Ability.
			field = if (field == value) field else {
				moveAbility = when (value) {
					EMoveType.None -> null
					EMoveType.Walk -> Ability("walk_move")
					EMoveType.Fly -> Ability("fly_move")
					EMoveType.Teleport -> Ability("teleport")
				}
				value
			}
		}

	var drawRipple: Boolean? = null

	var careless = false

	var orderTarget: UnitModel? = null

	var orderDestFloor: FloorModel? = null

	var moved = false

	var markedTarget: UnitModel? = null

	var primaryPerk: Perk? = null

	var device: Model? = null

	fun isAIOrderable() = controlled == EControlled.AI && Global.mc.currentParty == party && !isRestricted(ERestrictType.Charmed, ERestrictType.Confused, ERestrictType.Panicked)

	/**
	 * A unit with no perks counts as controllable. Any perk with aiControlTypes rules it out.
	 */
	fun isAIControllable() = perception.smarterThan(EPerception.None) && perks?.all { it.aiControlTypes == null } ?: true

	open var waterMaskName: String? = null

	private var inventory: UnitInventory? = null

	var deathAgonyName: String? = null
	var coolDeathEffect: Boolean = false

	var hazardFloor: FloorModel? = null

	var moveAbility: Ability? = null

	var party: Party? = null

	var originalParty: Party? = null

	var summoner: UnitModel? = null

	var corpse: CorpseModel? = null

	var temporal = false

	var noCount = false

	var deadAfterBattle = false

	var guestQuest: QuestNode? = null
	var quest: QuestNode? = null

	var obsToDestroy: UnitModel? = null

	fun removeMarkers(): Boolean {
		// Only the player party's units are unmarked, both by allies and by enemies. The result is
		// always false.
		if (party == Global.mc.playerParty) {
			party?.members?.forEach { if (it.markedTarget == this) it.markedTarget = null }
			enemies.forEach { if (it.markedTarget == this) it.markedTarget = null }
		}
		return false
	}

	fun findAndSetUnitToMark(): Boolean {
		// An explicit target or destination floor takes priority over hatred marking.
		if (orderTarget != null || orderDestFloor != null) return false
		// A mark that still exists, is not ignored and is not seen as an ally stays in place, and
		// nothing is searched.
		if (markedTarget != null && !markedTarget!!.ignoreState() && !thinkAsAlly(markedTarget!!)) return false
		// Cleared first, so a search that finds nothing leaves the unit with no mark.
		markedTarget = null
		val enemies = membersToAttack
		val type: UnitModel? =
			when (hatred) {
				// Picks the nearest enemy of the hated roles by dist1. Hatred values without a
				// branch never mark anyone.
				EHatred.MeleeHater -> enemies?.filter { it.unitRole.equalsAmong(EUnitRole.Striker, EUnitRole.Assassin) }?.minElement { it.dist1(this).toDouble() }
				EHatred.RangedHater -> enemies?.filter { it.unitRole.equalsAmong(EUnitRole.Sniper) }?.minElement { it.dist1(this).toDouble() }
				EHatred.MagicianHater -> enemies?.filter { it.unitRole.equalsAmong(EUnitRole.Blaster, EUnitRole.Supporter) }?.minElement { it.dist1(this).toDouble() }
				else -> null
			}
		return if (type != null) {
			markedTarget = type
			// Shows the mark, then pauses half a second before other commands run.
			Global.cm.runCommands(CShowMarked(this), CWait(0.5f))
			true
		} else false
	}

	fun setIEcon(type: PathComputer.EIconType?) {
		iconType = type
		(view as? UnitView)?.setIcon()
	}

	fun setIcon(str: String, iconY: Float = 24f) {
		(view as? UnitView)?.setIcon(str)
	}

	fun setIconAndText(type: PathComputer.EIconType?, text: String) {
		iconType = type
		(view as? UnitView)?.setIcon()
	}

	fun setActivationIcon() {
		iconType = activationIconType
		(view as? UnitView)?.setIcon()
	}

	fun removeIcon() {
		iconType = null
		(view as? UnitView)?.removeIcon()
	}

	fun assignPrimaryPerk(): Perk? {
		// Perks with importanceLevel 0 or below never become primary. primaryPerk is overwritten
		// even when the result is null.
		return perks?.filter { it.importanceLevel > 0 }?.maxByOrNull { it.importanceLevel }.also { primaryPerk = it }
	}

	override fun createViews() {
		super.createViews()
		device?.createViews()
	}

	fun removeAppearance(removeFix: Boolean = true) {
		val inventory = inventory
		animNames.clear()
		inventory?.run {
			if (removeFix) {
				fixHead = false
				fixUpper = false
				fixLower = false
			}
			outfits?.let {
				// Loops over a copy, so removeOutfit can change outfits without disturbing the
				// loop.
				for (outfit in it.values.toList()) {
					outfit.removeOutfit(this@UnitModel)
				}
			}
			for (slot in UnitInventory.EInventorySlots.bodyParts) {
				set(slot, null)
			}
		}
	}

	enum class ERestrictType {
		CannotBePushed, CannotAvoid, CannotBlock, Confused, Charmed, Panicked, CannotAct, Animation;

		fun getName() = I18NManager.getBundle("ERestrictType.$name")
	}

	fun setGuestQuest() {
		quest = guestQuest
		guestQuest?.owner = this
	}
}
