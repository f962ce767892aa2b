/*
 * Turns quest data into a tree of pages, then shows their texts, checks their conditions and
 * applies their results to the game. QuestInfo.createQuest resolves a linked info and builds a
 * node. It parses each result string into a ResultTuple, filling in #placeholder# amounts, and
 * builds the choices, children and next page recursively. Each of those nodes points back to its
 * parent and to the tree's head, and conditions are built last. During play, checkCondition tests
 * the ConditionTuples and giveResult applies each result through apply, collecting the consequence
 * lines. Both read and change the shared game state in Global.mc and Windows. The head pointer is
 * set before any result is parsed, so amounts that depend on the enemy party see the party that
 * the head created.
 */
package com.jalnetor.game.quest

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandomOrNull
import com.jalnetor.game.basics.getWeightedRandom
import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.CardModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.shops_dungeon.DungeonAngelStatue
import com.jalnetor.game.basics.WeightedElement
import com.jalnetor.game.stats.EStat

/**
 * One page of a quest: its text comes from the quest bundle under infoName, its results are given
 * when the page is shown, and its choices (or a single next page) lead to further nodes. The head
 * node is the one attached to a party, a unit or a dungeon; every other node of the tree reads the
 * head's owner, parties and primary model when it has none of its own.
 *
 * Results and conditions are written in data as "Command/Target/Arg/Amount", for example
 * "Resource/Allies/Gold/-120" or "LiveMoreThan/Allies/ /75". Amounts may be #placeholders#
 * resolved from the economy formulas when the quest is created.
 */
open class QuestNode {
    /**
     * The resolved info, after any link was followed; it supplies condition, genericQuestName and
     * noResultInfo.
     */
    var questInfo: QuestInfo? = null
    /**
     * Key of the quest bundle texts (title, text, summary).
     */
    var infoName: String? = null
    /**
     * The node whose choices, children or next created this one, or null for the head;
     * deleteFromParent removes this node from the parent's choices.
     */
    var parent: QuestNode? = null
    /**
     * The root of the tree; on the root itself createQuest points it at the node itself, which is
     * why the property getters below skip it when it is this.
     */
    private var headNode: QuestNode? = null
    /**
     * Set from createQuest's isHead argument; it is separate from headNode, and the descendants
     * built by createQuest always get false.
     */
    private var headFlag = false
    val isHead: Boolean get() = headFlag

    /**
     * Pages the player picks among, built from the info's non-null choices.
     */
    var choices: ArrayList<QuestNode>? = null
    /**
     * Alternative versions of this page: the first whose conditions hold is shown in its place.
     */
    var children: ArrayList<QuestNode>? = null
    /**
     * The single page that follows when there is no choice to make.
     */
    var next: QuestNode? = null

    /**
     * Copied from the info; nothing in this class reads it.
     */
    var questBehaviour: EQuestBehaviour? = null
    var visited = false
    /**
     * Copied from the info's noResultInfo.
     */
    var noResultMessage = false
    /**
     * createQuest overwrites this default with the info's value, which defaults to false.
     */
    var rearrangeUnitPositions = true
    /**
     * When set, giveResult removes this node from its parent's choices after applying the results,
     * so the choice is gone afterwards.
     */
    var deleteFromParent = false

    /**
     * Parsed results in data order; an entry can be a group of alternatives built by createQuest.
     */
    var results: ArrayList<ResultTuple> = ArrayList()
    /**
     * Null rather than empty when there is nothing to check, so checkCondition returns true at
     * once.
     */
    var conditions: ArrayList<ConditionTuple>? = null
    /**
     * Results actually given by the last giveResult, with random groups resolved.
     */
    var consequences: ArrayList<ResultTuple>? = null
    /**
     * Cleared at the start of each giveResult; one line is added for each change the player should
     * see.
     */
    var consequenceString = ""
    /**
     * Filled by initCondition: one line for each choice that can't be taken, empty when all can.
     */
    var choiceInfo = ""

    /**
     * The coord passed to createQuest, shared by the whole tree.
     */
    var parentQuestCoord: Coord? = null
    /**
     * Used by AddQuestToGuild, which falls back to the head's value when this one is null.
     */
    var questDungeonInfo: World.DungeonNode? = null
    /**
     * Only the head gets one, and only when createQuest had a dungeon; fight and
     * addFillerSurrenderRewards read it through head.
     */
    var battleCondition: BattleCondition? = null
    /**
     * The level that createQuest settled on; every node of one tree gets the same value.
     */
    var dungeonDifficulty = 1

    /**
     * The getters here fall back to the head's value; takeIf stops the head from reading itself,
     * which would recurse forever. A choice node with no owner returns the head's owner, and on
     * the head a null field stays null.
     */
    open var owner: UnitModel? = null
        get() = field ?: headNode?.takeIf { it !== this }?.owner
    var primaryModel: Model? = null
        get() = field ?: headNode?.takeIf { it !== this }?.primaryModel
    var primaryParty: Party? = null
        get() = field ?: headNode?.takeIf { it !== this }?.primaryParty
    var parties: ArrayList<Party>? = null
        get() = field ?: headNode?.takeIf { it !== this }?.parties

    /**
     * Sets only the flag; the overload below sets the head pointer, and createQuest calls both.
     */
    fun setHead(isHead: Boolean) {
        headFlag = isHead
    }

    fun setHead(node: QuestNode) {
        headNode = node
    }

    /**
     * The root of the tree, or this node when no head was set, as with the throwaway node in
     * checkSpawnCondition.
     */
    val head: QuestNode get() = headNode ?: this

    /**
     * The bundle key falls back to the info name, then to "".
     */
    private val textKey: String get() = infoName ?: questInfo?.name ?: ""

    /**
     * Arguments of the texts: the owner's name, the primary party leader's name, then the
     * amounts of the results.
     */
    private fun textArgs(): Array<String?> {
        // Argument 0 is the owner's name and argument 1 is the leader's name; later ones are
        // result amounts without sign, so "Resource/Allies/Gold/-120" adds "120".
        val args = arrayListOf<String?>(owner?.nameToShow, primaryParty?.leader?.nameToShow)
        results.forEach { args.add(Math.abs(it.amount).toString()) }
        return args.toTypedArray()
    }

    val title: String
        get() {
            // When the quest's own key yields an empty title, the generic quest's title is used
            // with the same arguments.
            val t = I18NManager.getQuestTitle(textKey, *textArgs())
            val generic = questInfo?.genericQuestName
            return if (t == "" && generic != null) I18NManager.getQuestTitle(generic, *textArgs()) else t
        }
    val text: String
        get() {
            // A text that comes back as "..." is replaced by the generic quest's text when one is
            // named.
            val t = I18NManager.getQuestText(textKey, *textArgs())
            val generic = questInfo?.genericQuestName
            return if (t == "..." && generic != null) I18NManager.getQuestText(generic, *textArgs()) else t
        }
    val summary: String get() = I18NManager.getQuestSummary(textKey, *textArgs())
    /**
     * The summary is used only when the title is empty.
     */
    val titleOrSummary: String get() = title.ifEmpty { summary }

    /**
     * Detaches the whole quest from the parties, units and device that hold it.
     */
    fun removeQuest() {
        // Every step works on the head, so calling this from any page removes the whole quest. A
        // holder's quest is cleared only when it still points at this head, so one that holds a
        // different quest keeps it.
        val h = head
        h.parties?.forEach { if (it.quest === h) it.quest = null }
        h.primaryParty?.let { if (it.quest === h) it.quest = null }
        // The leader's activation icon is refreshed even when its quest was not cleared.
        h.primaryParty?.leader?.setActivationIcon()
        h.owner?.let {
            if (it.quest === h) it.quest = null
            it.setActivationIcon()
            // The end room's statue, its blessing taken, breaks and no longer keeps the doors shut;
            // the state's update lets the selected unit's moves reach the opened doors.
            if (it is DungeonAngelStatue) {
                it.activate()
                Global.mc.currentRoom?.openDoors()
                Global.gsm?.currentState?.update()
            }
        }
        (h.primaryModel as? UnitModel)?.let { if (it.quest === h) it.quest = null }
    }

    /**
     * Builds the conditions of this node: those written in its info, plus one resource check for
     * every cost the player party would pay. The choice info lists the choices that can't be taken
     * now.
     */
    fun initCondition() {
        // The choices' conditions are rebuilt and checked now, so choiceInfo reflects the state at
        // the time of the call; calling this again refreshes it.
        buildConditions()
        choiceInfo = choices.orEmpty().mapNotNull { c ->
            c.buildConditions()
            // Conditions on the selected unit are ignored because no unit has been picked yet;
            // each failing choice yields "summary: info, info".
            if (c.checkCondition(c.conditions, false, true)) null
            else c.summary + ": " + c.conditions.orEmpty().joinToString(", ") { it.getInfoString() }
        }.joinToString("\n")
    }

    /**
     * Conditions come from the info's '&'-joined string, and parts that fail to parse are dropped.
     * For example, "Resource/Allies/Gold/-120" has playerCost 120 and adds
     * HasResource/Allies/Gold/120, so the page can't be taken with less gold.
     */
    private fun buildConditions() {
        val list = ArrayList<ConditionTuple>()
        questInfo?.condition?.split('&')?.mapNotNull { ConditionTuple.parseCondition(it) }?.let { list.addAll(it) }
        for (r in results) {
            val cost = r.playerCost()
            // A group of alternatives has no stat, so its costs add no check.
            if (cost > 0 && r.stat != null) {
                list.add(ConditionTuple().apply {
                    condition = EQuestCondition.HasResource
                    target = EQuestTarget.Allies
                    arg = r.stat!!.name
                    amount = cost
                })
            }
        }
        conditions = if (list.isEmpty()) null else list
    }

    /**
     * A quest party that is attacked instead of dealt with yields, on surrender, what its choices
     * would have given the player.
     */
    fun addFillerSurrenderRewards() {
        // Only the head's choices count, one level deep; a group's command is null, so
        // isPlayerGain rejects it and its children add nothing.
        val condition = head.battleCondition ?: return
        head.choices?.flatMap { it.results }?.filter { it.isPlayerGain() }?.forEach { condition.addSurrenderResult(it) }
    }

    /**
     * True when every condition holds. Conditions on the selected unit are skipped while
     * ignoreSelected is set, since the unit is picked afterwards.
     */
    fun checkCondition(conditions: List<ConditionTuple>?, showMessage: Boolean = false, ignoreSelected: Boolean = false): Boolean {
        // Null conditions always pass. Checking stops at the first failure, so only that
        // condition's message is shown.
        conditions ?: return true
        for (c in conditions) {
            if (ignoreSelected && c.target == EQuestTarget.Selected) continue
            if (!c.check(this)) {
                if (showMessage) MessageManager.showMessage(c.getInfoString())
                return false
            }
        }
        return true
    }

    /**
     * True when any result, including one inside a group, or any condition targets the selected
     * unit.
     */
    fun needSelected(): Boolean =
        results.any { it.needSelected() } || conditions?.any { it.target == EQuestTarget.Selected } == true

    /**
     * Puts the first item among the results forward as the model of this page, so the presenter
     * can show it as the reward.
     */
    fun assignModelToInfo() {
        // The primaryModel getter includes the head's fallback, so when the head's model is
        // already an item nothing is replaced. Otherwise the model of the first Item result is
        // taken.
        val own = primaryModel
        if (own == null || own !is ItemModel) {
            results.firstOrNull { it.command == EQuestCommand.Item && it.model is ItemModel }?.let { primaryModel = it.model }
        }
    }

    /**
     * One line a result, or null when the info hides its results.
     */
    fun getResultInfo(selecting: Boolean = false): String? {
        // Returns null only when the info hides results; when no line applies, the result is an
        // empty string.
        if (questInfo?.noResultInfo == true) return null
        var info = ""
        for (r in results) {
            // While the player is still choosing a unit, results that depend on that unit can't be
            // described yet.
            if (selecting && r.needSelected()) continue
            if (r.children != null) {
                // The divisor is the group's total weight: weights 1 and 3 give 4, and the lines
                // end in "(25%)" and "(75%)".
                val divisor = r.children!!.sumOf { it.weight.toDouble() }.toFloat()
                r.children!!.forEach { c -> c.getTooltipInfoString(true, divisor, this)?.let { info += it + "\n" } }
            } else r.getTooltipInfoString(false, 0f, this)?.let { info += it + "\n" }
        }
        return info
    }

    /**
     * given collects only the leaf tuples actually applied, so consequences shows the one
     * alternative that was drawn, not the whole group.
     */
    fun giveResult(results: List<ResultTuple>?) {
        val given = ArrayList<ResultTuple>()
        consequenceString = ""
        results?.forEach { apply(it, given) }
        consequences = given
        if (deleteFromParent) parent?.choices?.remove(this)
    }

    /**
     * Groups are expanded recursively and are never added to given themselves; an empty pickOne
     * group gives nothing.
     */
    private fun apply(tuple: ResultTuple, given: ArrayList<ResultTuple>) {
        val children = tuple.children
        if (children != null) {
            if (tuple.pickOne) {
                if (children.isNotEmpty()) apply(children.getWeightedRandom(), given)
            } else children.forEach { apply(it, given) }
            return
        }
        // The tuple is recorded before its command runs, so it appears in consequences even when
        // its effect turns out to be nothing.
        given.add(tuple)
        val playerParty = Global.mc.playerParty
        when (tuple.command) {
            EQuestCommand.Resource -> giveResource(tuple, tuple.amount)
            // ResourceRemoved is Resource with the amount negated.
            EQuestCommand.ResourceRemoved -> giveResource(tuple, -tuple.amount)
            EQuestCommand.Item -> (tuple.model as? ItemModel)?.let { item ->
                if (tuple.target == EQuestTarget.FromAllyToEnemy) {
                    primaryParty?.receiveItem(item)
                } else {
                    playerParty?.receiveItem(item)
                    consequenceString += I18NManager.getBundle("item_received") + ": " + item.nameToShow + "\n"
                }
            }
            // Hire picks the unit by the tuple's target; HireOwner always takes the quest's owner.
            EQuestCommand.Hire -> hire(tuple.getUnit(this))
            EQuestCommand.HireOwner -> hire(owner)
            EQuestCommand.GameOver -> Global.gsm?.currentState = GameOverState
            // The line is added only when unlockBuilding reports success.
            EQuestCommand.BuildingUnlock -> if (Global.mc.town.unlockBuilding(tuple.arg))
                consequenceString += I18NManager.getBundle("building_unlock") + ": " + I18NManager.getObjName(tuple.arg) + "\n"
            EQuestCommand.DestructBuilding -> {
                val town = Global.mc.town
                // "#Random#" draws from every building except build_place and guild; when none is
                // left, nothing happens.
                val building = if (tuple.arg == "#Random#") town.buildings.filter { it.name != "build_place" && it.name != "guild" }.getRandomOrNull()
                else town.findBuilding(tuple.arg)
                building?.let {
                    town.removeBuilding(it)
                    // The name is recorded in the week's list of destroyed buildings.
                    town.buildingsDestructedInThisWeek.add(it.name)
                    consequenceString += I18NManager.getBundle("building_destructed") + ": " + I18NManager.getObjName(it.name) + "\n"
                }
            }
            EQuestCommand.CorruptionCounter -> Global.mc.world?.addCorruptionCounter(tuple.amount)
            // The arg must match a biome name exactly; otherwise nothing happens.
            EQuestCommand.ExplorationRate -> World.EDungeonBiomeType.values().firstOrNull { it.name == tuple.arg }?.let {
                Global.mc.world?.increaseDungeonExplorationRate(it, tuple.amount)
            }
            EQuestCommand.WorldDifficulty -> Global.mc.world?.addWorldDifficulty(tuple.amount)
            // "Reset" resets the count, and any other arg increases it; the amount is not used.
            EQuestCommand.InvasionN -> if (tuple.arg == "Reset") Global.mc.world?.resetInvasionN() else Global.mc.world?.increaseInvasionN()
            // A blank amount text passes -1 to the guild; otherwise the parsed amount is passed.
            EQuestCommand.AddQuestToGuild -> (questDungeonInfo ?: head.questDungeonInfo)?.let { node ->
                val dungeon = DungeonFloorGenerator.createQuestModeDungeon(node, Global.mc.world?.worldDifficulty ?: 1)
                Global.mc.town.guild?.setQuestDungeon(dungeon, if (tuple.amountStr.isBlank()) -1 else tuple.amount)
            }
            EQuestCommand.RemoveRoomType -> Global.mc.currentRoom?.type = DungeonFloorGenerator.RoomInfo.ERoomType.EMPTY
            // The quest party's current quest is removed when it has one, otherwise this tree's
            // head.
            EQuestCommand.RemoveQuest -> (primaryParty?.quest ?: head).removeQuest()
            EQuestCommand.ShowUnitInfo -> (owner ?: primaryParty?.leader)?.let {
                Windows.unitInfoWindow.unit = it
                Windows.unitInfoWindow.open()
            }
            EQuestCommand.ShowPartyInfo -> Global.mc.currentRoom?.let {
                Windows.dungeonInfoWindow.room = it
                Windows.dungeonInfoWindow.party = primaryParty
                Windows.dungeonInfoWindow.setRoomInfo()
                Windows.dungeonInfoWindow.open()
            }
            EQuestCommand.Fight -> fight()
            // The flag set is created on first use.
            EQuestCommand.SetFlag -> playerParty?.let { (it.questFlags ?: HashSet<String>().also { s -> it.questFlags = s }).add(tuple.arg) }
            EQuestCommand.RemoveFlag -> playerParty?.questFlags?.remove(tuple.arg)
            // A tuple with no command and no children does nothing but is still listed in
            // consequences.
            null -> {}
        }
    }

    /**
     * A FromAllyToEnemy result moves the amount from the player to the quest party: Gold 50 gives
     * the player -50 and the party +50. For a single unit, HP is a percent of MAXHP, so 30 on a
     * MAXHP of 200 heals 60, with integer division.
     */
    private fun giveResource(tuple: ResultTuple, amount: Int) {
        val stat = tuple.stat ?: return
        val playerParty = Global.mc.playerParty
        when (tuple.target) {
            EQuestTarget.FromAllyToEnemy -> {
                addToParty(playerParty, stat, -amount)
                addToParty(primaryParty, stat, amount)
            }
            EQuestTarget.EnemyLeader, EQuestTarget.Enemies -> addToParty(primaryParty, stat, amount)
            EQuestTarget.Selected, EQuestTarget.Leader, EQuestTarget.Owner -> {
                val unit = tuple.getUnit(this) ?: return
                when (stat) {
                    EStat.HP -> unit.heal((unit[EStat.MAXHP] * amount) / 100)
                    else -> unit.getStat(stat)?.addBaseStat(amount)
                }
            }
            else -> addToParty(playerParty, stat, amount)
        }
        // Only ally targets produce a line; Leader, Owner, EnemyLeader and Enemies changes stay
        // silent.
        if (tuple.target.isAllyTarget() && amount != 0) {
            // A transfer is shown from the player's side, so giving 50 reads as "-50".
            val shown = if (tuple.target == EQuestTarget.FromAllyToEnemy) -amount else amount
            consequenceString += stat.getName() + " " + (if (shown > 0) "+" else "") + shown + "\n"
        }
    }

    /**
     * A null party is skipped. Food is clamped at zero, so 3 food with -5 leaves 0; other stats go
     * to the party's own methods or through a Reward.
     */
    private fun addToParty(party: Party?, stat: EStat, amount: Int) {
        party ?: return
        when (stat) {
            EStat.Food -> party.food = Math.max(0, party.food + amount)
            EStat.Alignment -> party.addAlignment(amount)
            EStat.Security -> party.addSecurity(amount)
            EStat.MaxHire -> party.addHirePoint(amount)
            EStat.MaxMana -> party.addMaxMana(amount)
            EStat.ManaCharge -> party.addManaCharge(amount)
            EStat.Gold -> party.addGold(amount, true)
            EStat.Soul -> party.addSoul(amount, true)
            EStat.HP -> Reward(stat, amount, true).giveResultTo(party)
            else -> Reward(stat, amount).giveResultTo(party)
        }
    }

    /**
     * removeQuest runs first so the hired unit and its party drop the quest. The unit then leaves
     * its old party before joining the player's as a player-controlled unit.
     */
    private fun hire(unit: UnitModel?) {
        unit ?: return
        val playerParty = Global.mc.playerParty ?: return
        removeQuest()
        unit.party?.removeMember(unit, false)
        unit.controlled = EControlled.PLAYER
        unit.inventory?.newlyHired = true
        playerParty.addMember(unit)
        unit.setActivationIcon()
        unit.matchView()
        consequenceString += I18NManager.getBundle("hired") + ": " + unit.nameToShow + "\n"
    }

    /**
     * The quest party turns on the player, as when it is attacked during inspection; the battle
     * starts at the player's next action.
     */
    private fun fight() {
        // Nothing happens without a quest party and a current room. The head's battle condition is
        // read before the quest is removed and is then handed to the room with this party as the
        // opponent.
        val party = primaryParty ?: return
        val room = Global.mc.currentRoom ?: return
        val condition = head.battleCondition
        removeQuest()
        party.hostile = true
        party.partyType = Party.EPartyType.Hostile
        condition?.opposingParty = party
        room.battleCondition = condition
    }

    enum class EQuestBehaviour { ChoiceOnce, ChoiceContinuous, ForceOnce, ForceContinuous }

    enum class EQuestCommand {
        Resource, ResourceRemoved, Item, Hire, HireOwner, GameOver, BuildingUnlock, DestructBuilding,
        CorruptionCounter, ExplorationRate, WorldDifficulty, InvasionN, AddQuestToGuild, RemoveRoomType,
        RemoveQuest, ShowUnitInfo, ShowPartyInfo, Fight, SetFlag, RemoveFlag
    }

    /**
     * Where a result or condition applies. parse trims its input and maps null or unknown text to
     * None.
     */
    enum class EQuestTarget {
        None, Allies, FromAllyToEnemy, DungeonReward, Selected, Leader, Owner, EnemyLeader, PartyMembers, Enemies;

        /**
         * Targets whose changes fall on the player's side.
         */
        fun isAllyTarget(): Boolean = this == Allies || this == FromAllyToEnemy || this == DungeonReward || this == Selected || this == None || this == PartyMembers

        companion object {
            fun parse(str: String?): EQuestTarget = values().firstOrNull { it.name == str?.trim() } ?: None
        }
    }

    /**
     * Condition kinds handled by ConditionTuple.check.
     */
    enum class EQuestCondition {
        HasVisitedEvent, HasNotVisitedEvent, WeatherIs, WeatherIsNot, TemperatureIs, TemperatureIsNot,
        LiveMoreThan, LiveLessThan, IsAlive, HasResource, HasFlag, HasNotFlag
    }

    /**
     * One result. A tuple with children is a group: one child is drawn by weight when pickOne is
     * set, otherwise every child is given.
     */
    class ResultTuple : WeightedElement {
        var command: EQuestCommand? = null
        var target = EQuestTarget.None
        var arg = ""
        /**
         * The raw amount text is kept so that placeholders such as #ByItem# can be resolved after
         * parsing and AddQuestToGuild can test it for blank.
         */
        var amountStr = ""
        var amount = 0
        var stat: EStat? = null
        var model: Model? = null
        /**
         * Read by the weighted draw in apply and by the percentages shown in tooltips.
         */
        override var weight = 1f
        var children: ArrayList<ResultTuple>? = null
        /**
         * createQuest clears this for an alternative made of several results, so all of them are
         * given together.
         */
        var pickOne = true

        fun needSelected(): Boolean = target == EQuestTarget.Selected || children?.any { it.needSelected() } == true

        /**
         * Player gains are items not sent to the enemy and positive Resource results for Allies;
         * ResourceRemoved never counts.
         */
        fun isPlayerGain(): Boolean = when (command) {
            EQuestCommand.Item -> target != EQuestTarget.FromAllyToEnemy && model != null
            EQuestCommand.Resource -> target == EQuestTarget.Allies && amount > 0
            else -> false
        }

        /**
         * What the player party pays for this result, 0 when it pays nothing.
         */
        fun playerCost(): Int = when {
            command == EQuestCommand.Resource && target == EQuestTarget.FromAllyToEnemy -> amount
            command == EQuestCommand.Resource && target == EQuestTarget.Allies -> -amount
            command == EQuestCommand.ResourceRemoved && target == EQuestTarget.Allies -> amount
            else -> 0
        }

        /**
         * Selected reads the selection window's current unit; targets without their own case take
         * the leader, else the owner.
         */
        fun getUnit(node: QuestNode): UnitModel? = when (target) {
            EQuestTarget.Selected -> Windows.questSelectTargetWindow.selected
            EQuestTarget.Leader -> node.primaryParty?.leader
            EQuestTarget.Owner -> node.owner
            else -> node.primaryParty?.leader ?: node.owner
        }

        /**
         * A child's line ends with its chance out of the divisor, the sum of its group's weights.
         */
        fun getTooltipInfoString(isChild: Boolean = false, divisor: Float = 0f, node: QuestNode? = null): String? {
            // The shown sign is flipped for removals and transfers, so ResourceRemoved Food 5
            // reads "-5". Commands without their own case show the bundle text named after the
            // command.
            val line = when (command) {
                EQuestCommand.Resource, EQuestCommand.ResourceRemoved -> stat?.let {
                    val a = if (command == EQuestCommand.ResourceRemoved || target == EQuestTarget.FromAllyToEnemy) -amount else amount
                    it.getName() + " " + (if (a > 0) "+" else "") + a
                }
                EQuestCommand.Item -> (model as? ItemModel)?.let { I18NManager.getBundle("item") + ": " + it.nameToShow }
                EQuestCommand.Hire -> I18NManager.getBundle("hire") + ": " + (node?.let { getUnit(it)?.nameToShow } ?: "")
                EQuestCommand.HireOwner -> I18NManager.getBundle("hire") + ": " + (node?.owner?.nameToShow ?: "")
                EQuestCommand.BuildingUnlock -> I18NManager.getBundle("building_unlock") + ": " + I18NManager.getObjName(arg)
                EQuestCommand.DestructBuilding -> I18NManager.getBundle("building_destructed") + ": " +
                        if (arg == "#Random#") I18NManager.getBundle("random") else I18NManager.getObjName(arg)
                EQuestCommand.GameOver -> I18NManager.getBundle("game_over")
                // An alternative with several results is a group with no command: its results on one line.
                null -> if (isChild) children?.mapNotNull { it.getTooltipInfoString(false, 0f, node) }?.joinToString(", ")?.ifEmpty { null } else null
                else -> I18NManager.getBundle(command!!.name)
            } ?: return null
            // The percentage is truncated: weight 1 out of 3 shows 33%.
            return if (isChild && divisor > 0f) "$line (${(weight * 100f / divisor).toInt()}%)" else line
        }
    }

    class ConditionTuple {
        var condition: EQuestCondition? = null
        var target = EQuestTarget.None
        var arg = ""
        var amount = 0

        fun getInfoString(): String = when (condition) {
            // The HasResource message names the stat and the amount needed; other conditions show
            // the bundle text for the condition's name, followed by the arg.
            EQuestCondition.HasResource -> I18NManager.getBundle("not_enough_resource") + " " + I18NManager.getBundle(arg) + " " + amount
            else -> I18NManager.getBundle(condition?.name ?: "") + " " + arg
        }

        /**
         * Integer percent of living members: with 3 of 4 alive the result is 75, so LiveMoreThan
         * 75 fails because the test is strict. No party or no members gives 0.
         */
        private fun livingRatioPercent(party: Party?): Int {
            val members = party?.members ?: return 0
            if (members.size == 0) return 0
            return members.count { !it.isDead } * 100 / members.size
        }

        /**
         * Allies, None and DungeonReward read the player's party; every other target reads the
         * node's quest party.
         */
        private fun targetParty(node: QuestNode): Party? = when (target) {
            EQuestTarget.Allies, EQuestTarget.None, EQuestTarget.DungeonReward -> Global.mc.playerParty
            else -> node.primaryParty
        }

        /**
         * Weather and temperature compare enum names with arg; with no current room the Is checks
         * fail and the IsNot checks pass.
         */
        fun check(node: QuestNode): Boolean {
            val room = Global.mc.currentRoom
            return when (condition) {
                EQuestCondition.HasVisitedEvent -> Global.mc.env.hasVisited(arg)
                EQuestCondition.HasNotVisitedEvent -> !Global.mc.env.hasVisited(arg)
                EQuestCondition.WeatherIs -> room?.climate?.name == arg
                EQuestCondition.WeatherIsNot -> room?.climate?.name != arg
                EQuestCondition.TemperatureIs -> room?.temperature?.name == arg
                EQuestCondition.TemperatureIsNot -> room?.temperature?.name != arg
                EQuestCondition.LiveMoreThan -> livingRatioPercent(targetParty(node)) > amount
                EQuestCondition.LiveLessThan -> livingRatioPercent(targetParty(node)) < amount
                // A target without its own case passes when any member of its party is alive.
                EQuestCondition.IsAlive -> when (target) {
                    EQuestTarget.Leader, EQuestTarget.EnemyLeader -> node.primaryParty?.leader?.isDead == false
                    EQuestTarget.Owner -> node.owner?.isDead == false
                    EQuestTarget.Selected -> Windows.questSelectTargetWindow.selected?.isDead == false
                    else -> targetParty(node)?.members?.any { !it.isDead } == true
                }
                EQuestCondition.HasResource -> {
                    val party = targetParty(node)
                    val stat = EStat.values().firstOrNull { it.name == arg }
                    // An unknown stat name or a missing party fails; a stat the party lacks counts
                    // as 0.
                    party != null && stat != null && (party[stat]?.value() ?: 0) >= amount
                }
                EQuestCondition.HasFlag -> Global.mc.playerParty?.questFlags?.contains(arg) == true
                // Also passes when the player party has no flag set at all.
                EQuestCondition.HasNotFlag -> Global.mc.playerParty?.questFlags?.contains(arg) != true
                // A tuple with no condition always passes.
                null -> true
            }
        }

        companion object {
            /**
             * "Condition/Target/Arg/Amount"; a two-part string "Condition/Arg" leaves the target
             * out. Unknown conditions give null.
             */
            fun parseCondition(str: String): ConditionTuple? {
                // For example, "LiveMoreThan/Allies/ /75" gives target Allies, arg "" after
                // trimming and amount 75, while "HasFlag/x" gives arg "x" with target None.
                val parts = str.trim().split('/')
                val cond = EQuestCondition.values().firstOrNull { it.name == parts[0].trim() } ?: return null
                return ConditionTuple().apply {
                    condition = cond
                    if (parts.size == 2) arg = parts[1].trim()
                    else {
                        target = EQuestTarget.parse(parts.getOrNull(1))
                        arg = parts.getOrNull(2)?.trim() ?: ""
                        // A missing or non-numeric amount becomes 0.
                        amount = parts.getOrNull(3)?.trim()?.toIntOrNull() ?: 0
                    }
                }
            }
        }
    }

    /**
     * A quest as read from data. createQuest turns it into a tree of nodes.
     */
    open class QuestInfo {
        var name = ""
        /**
         * Name of another quest info that stands in for this one.
         */
        var link: String? = null
        var parentQuestName: String? = null
        var genericQuestName: String? = null
        var type: World.DungeonNode.EQuestType? = null
        var questBehaviour = EQuestBehaviour.ChoiceOnce
        /**
         * '&'-joined condition strings; spawnCondition uses the same format.
         */
        var condition: String? = null
        var spawnCondition: String? = null
        /**
         * One result string per entry, all given together.
         */
        var result: Array<String>? = null
        /**
         * Alternatives, one drawn at random when the results are given.
         */
        var results: Array<Array<String>>? = null
        /**
         * Null entries are dropped when the choice nodes are built.
         */
        var choices: Array<QuestInfo?>? = null
        var children: Array<QuestInfo>? = null
        var next: QuestInfo? = null
        var deleteFromParent = false
        var noResultInfo = false
        var allowDuplication = false
        var rearrangeUnitPositions = false
        var ownerName: String? = null
        var deviceName: String? = null
        var partyName: String? = null
        var partyType: Party.EPartyType? = null
        var partyThreat = Party.PartyInformation.EThreat.Normal
        var questDungeonInfo: World.DungeonNode? = null
        var battleInfo: BattleCondition.BattleInfo? = null

        val title: String get() = I18NManager.getQuestTitle(name).ifEmpty { genericQuestName?.let { I18NManager.getQuestTitle(it) } ?: "" }
        val summary: String get() = I18NManager.getQuestSummary(name)

        /**
         * createQuest builds from the linked info's fields, not this one's.
         */
        private fun resolved(): QuestInfo = link?.let { Global.assets.getQuestInfo(it) } ?: this

        fun checkSpawnCondition(party: Party?): Boolean {
            // The throwaway node carries only the given party, so targets read that party while
            // the player-side targets still read the player's. A null spawnCondition passes, and
            // parts that fail to parse are skipped.
            val node = QuestNode().also { it.primaryParty = party }
            return spawnCondition?.split('&')?.mapNotNull { ConditionTuple.parseCondition(it) }?.all { it.check(node) } ?: true
        }

        fun createQuest(dungeon: Dungeon?, playerParty: Party?, isHead: Boolean = true, coord: Coord? = null,
                        dungeonLevel: Int? = null, worldDifficulty: Int? = null, parent: QuestNode? = null): QuestNode {
            val info = resolved()
            // An explicit level wins, then the world difficulty, then the dungeon's: dungeonLevel
            // null and worldDifficulty 3 give 3 even in a level-5 dungeon. Descendants receive
            // this level as dungeonLevel.
            val level = dungeonLevel ?: worldDifficulty ?: dungeon?.dungeonDifficulty ?: 1
            val node = QuestNode()
            node.questInfo = info
            // The link name is kept as the text key even when the link lookup failed.
            node.infoName = if (link != null) link else info.name
            node.parent = parent
            node.setHead(isHead)
            // Both parts are set before results are parsed, so getters such as primaryParty
            // already fall back to the head.
            node.setHead(parent?.head ?: node)
            node.dungeonDifficulty = level
            node.parentQuestCoord = coord
            node.questBehaviour = info.questBehaviour
            node.rearrangeUnitPositions = info.rearrangeUnitPositions
            // Either this info or the resolved one can set removal from the parent.
            node.deleteFromParent = deleteFromParent || info.deleteFromParent
            node.noResultMessage = info.noResultInfo
            node.questDungeonInfo = info.questDungeonInfo

            // Only the root creates the owner, the party and the battle condition; descendants
            // read them through the head.
            if (parent == null) {
                info.ownerName?.let { node.owner = UnitGenerator.createUnit(it, EconomyManager.getMercLevel(level)) }
                info.partyName?.let { name ->
                    Party.createParty(name, dungeon, playerParty, info.partyThreat, info.partyType, addEnemyTrait = true)?.let {
                        node.parties = arrayListOf(it)
                        node.primaryParty = it
                    }
                }
                if (dungeon != null) node.battleCondition = info.battleInfo?.createBattleCondition(isHead, dungeon, level, parent = node)
            }

            // Result strings that fail to parse are dropped.
            info.result?.forEach { s -> parseAndSetResult(node, s, dungeon, level)?.let { node.results.add(it) } }
            // All alternatives become one pickOne group. An alternative with one result becomes
            // that result, one with several becomes a group given whole, and one with nothing
            // parsed is dropped.
            info.results?.let { alternatives ->
                val group = ResultTuple()
                group.children = alternatives.mapNotNull { alt ->
                    val parsed = alt.mapNotNull { parseAndSetResult(node, it, dungeon, level) }
                    when (parsed.size) {
                        0 -> null
                        1 -> parsed[0]
                        else -> ResultTuple().also { it.children = ArrayList(parsed); it.pickOne = false }
                    }
                }.toCollection(ArrayList())
                node.results.add(group)
            }
            // Runs after parsing because it needs the Item result's model; only top-level results
            // are priced, not those inside groups.
            resolveItemPrices(node)

            // Descendants are built before this node's initCondition, so their conditions already
            // exist when choiceInfo is computed.
            info.choices?.filterNotNull()?.map { it.createQuest(dungeon, playerParty, false, coord, level, null, node) }?.let {
                node.choices = ArrayList(it)
            }
            info.children?.map { it.createQuest(dungeon, playerParty, false, coord, level, null, node) }?.let {
                node.children = ArrayList(it)
            }
            node.next = info.next?.createQuest(dungeon, playerParty, false, coord, level, null, node)
            // This step comes last because initCondition reads the choices built above.
            node.initCondition()
            return node
        }

        /**
         * Gold asked for an item in the same result list: its price, half as much again from a
         * hostile party.
         */
        private fun resolveItemPrices(node: QuestNode) {
            // The first Item result sets the price, and with no item the price is 0. A price of
            // 200 gives 200 for #ByItem# and 300 for #ByItemHostile#.
            val item = node.results.firstOrNull { it.command == EQuestCommand.Item }?.model as? ItemModel
            node.results.filter { it.amountStr == "#ByItem#" || it.amountStr == "#ByItemHostile#" }.forEach {
                val price = if (item != null) EconomyManager.getItemPrice(item) else 0
                it.amount = if (it.amountStr == "#ByItemHostile#") price * 3 / 2 else price
            }
        }

        /**
         * Reads one "Command/Target/Arg/Amount" result. Unknown commands give null.
         */
        open fun parseAndSetResult(node: QuestNode, str: String, dungeon: Dungeon?, dungeonDifficulty: Int?): ResultTuple? {
            // Unlike parseCondition, the whole string is not trimmed; each part is trimmed on its
            // own.
            val parts = str.split('/')
            val command = EQuestCommand.values().firstOrNull { it.name == parts[0].trim() } ?: return null
            val level = dungeonDifficulty ?: dungeon?.dungeonDifficulty ?: 1
            val tuple = ResultTuple()
            tuple.command = command
            tuple.target = EQuestTarget.parse(parts.getOrNull(1))
            tuple.arg = parts.getOrNull(2)?.trim() ?: ""
            tuple.amountStr = parts.getOrNull(3)?.trim() ?: ""
            if (command == EQuestCommand.Hire && parts.size == 2) tuple.target = EQuestTarget.parse(parts[1])
            if (command == EQuestCommand.InvasionN) tuple.arg = parts.getOrNull(2)?.trim() ?: ""
            val playerParty = Global.mc.playerParty
            // Falls back to the head's party, because createQuest set the head pointer first.
            val enemyParty = node.primaryParty
            when (command) {
                EQuestCommand.Resource, EQuestCommand.ResourceRemoved -> {
                    // A Resource result whose arg names no stat is dropped.
                    val stat = EStat.values().firstOrNull { it.name == tuple.arg } ?: return null
                    tuple.stat = stat
                    tuple.amount = when (tuple.amountStr) {
                        "#Bribe#" -> EconomyManager.bribeAmount(dungeon, playerParty, enemyParty)
                        "#ForDungeon#" -> EconomyManager.getEventStatAmount(stat, dungeon, playerParty, enemyParty,
                                tuple.target == EQuestTarget.Allies || tuple.target == EQuestTarget.DungeonReward)
                        "#ForQuest#" -> EconomyManager.getQuestModeStatAmount(stat, dungeon, this, playerParty, enemyParty)
                        "#Shrine#" -> EconomyManager.getShrineResourceForStat(stat, dungeon, playerParty, level)
                        else -> tuple.amountStr.toIntOrNull() ?: 0
                    }
                }
                // A result whose item can't be made is dropped.
                EQuestCommand.Item -> tuple.model = createItem(tuple.arg, tuple.amountStr, level) ?: return null
                // The amount comes from arg: #Boss# and #Exploration# read difficulty values;
                // otherwise arg as a number, then the amount text, else 0.
                EQuestCommand.CorruptionCounter -> tuple.amount = when (tuple.arg) {
                    "#Boss#" -> Difficulty.amount(Difficulty.EDifficultyElt.BossInvasionDelayingBonus)
                    "#Exploration#" -> Difficulty.amount(Difficulty.EDifficultyElt.ExplorationInvasionDelayingBonus)
                    else -> tuple.arg.toIntOrNull() ?: tuple.amountStr.toIntOrNull() ?: 0
                }
                else -> tuple.amount = tuple.amountStr.toIntOrNull() ?: 0
            }
            return tuple
        }

        /**
         * A blank arg gives no item. The grade text picks the gear grade, and a book is a skill or
         * a spell with even odds, kept only when its ability info exists. Other args try an item
         * template first, then an ability of that name as a book.
         */
        private fun createItem(arg: String, grade: String, level: Int): ItemModel? = when (arg) {
            "" -> null
            "#ITEM_FOR_DUNGEON#" -> when (grade) {
                "#MAGIC_ITEM#" -> Global.assets.getGearForDungeonLevel(level, ItemModel.EWeaponGrade.Magic)
                "#RARE_ITEM#" -> Global.assets.getGearForDungeonLevel(level, ItemModel.EWeaponGrade.Rare)
                "#LEGENDARY_ITEM#" -> Global.assets.getGearForDungeonLevel(level, ItemModel.EWeaponGrade.Legendary)
                "#RELIC_ITEM#" -> Global.assets.getGearForDungeonLevel(level, ItemModel.EWeaponGrade.Relic)
                else -> Global.assets.getGearForDungeonLevel(level)
            }
            "#BOOK_FOR_DUNGEON#" -> {
                val name = if (Randomizer.static.isInRatio(0.5f)) Global.assets.getSkillNameForDungeonDifficulty(level, Global.mc.playerParty)
                else Global.assets.getSpellNameForDifficultyLevel(level, Global.mc.playerParty)
                if (name != null && Global.assets.getAbilityInfo(name) != null) BookModel(name) else null
            }
            "#CARD_FOR_DUNGEON#" -> CardGenerator.cardsForLevel?.pickOneLevelOf(level)?.let { id ->
                if (CardGenerator.createCard(id) != null) CardModel(id) else null
            }
            else -> Global.assets.getItemTemplate(arg)?.createItem()
                    ?: Global.assets.getAbilityInfo(arg)?.let { BookModel(arg) }
        }

        enum class EEventType { Good, Neutral, Bad }
    }
}
