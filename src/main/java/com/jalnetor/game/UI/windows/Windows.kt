/*
 * Keeps one shared instance of each game window and presenter type, built lazily and dropped all
 * together on request. Each type has a private nullable backing field that starts null, and a
 * public read-only property whose getter builds the instance on its first read, stores it, and
 * returns that same object on every later read. initWindows sets every backing field back to null,
 * so the next read of any property builds a fresh instance. Nothing is constructed until its
 * property is read, so construction cost and any constructor side effects fall on that first read
 * rather than on startup.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.UI.building_windows.AbyssalGateEntranceWindow
import com.jalnetor.game.UI.building_windows.AlchemyLabPresenter
import com.jalnetor.game.UI.building_windows.BarrackWindow
import com.jalnetor.game.UI.building_windows.CardShopPresenter
import com.jalnetor.game.UI.building_windows.ChurchWindow
import com.jalnetor.game.UI.building_windows.ClassChangeWindow
import com.jalnetor.game.UI.building_windows.ConstructBuildingWindow
import com.jalnetor.game.UI.building_windows.DruidTemplePresenter
import com.jalnetor.game.UI.building_windows.GuildWindow
import com.jalnetor.game.UI.building_windows.ItemShopPresenter
import com.jalnetor.game.UI.building_windows.ItemUpgradeWindow
import com.jalnetor.game.UI.building_windows.LibraryWindow
import com.jalnetor.game.UI.building_windows.MagicLibraryWindow
import com.jalnetor.game.UI.building_windows.PotionShopPresenter
import com.jalnetor.game.UI.building_windows.QuestPortalWindow
import com.jalnetor.game.UI.building_windows.ScrollShopPresenter
import com.jalnetor.game.UI.building_windows.SkillShopWindow
import com.jalnetor.game.UI.building_windows.SkillUpgradeWindow
import com.jalnetor.game.UI.building_windows.TownEntranceWindow
import com.jalnetor.game.UI.building_windows.UnitShopPresenter
import com.jalnetor.game.UI.building_windows.UpgradeBuildingWindow
import com.jalnetor.game.UI.building_windows.WeaponShopPresenter
import com.jalnetor.game.UI.building_windows.XPShopWindow
import com.jalnetor.game.UI.dungeon_building_windows.DungeonSkillUpgradeWindow
import com.jalnetor.game.UI.dungeon_building_windows.DungeonUnitShopPresenter
import com.jalnetor.game.UI.dungeon_building_windows.SkillMasterPresenter

/**
 * As a Kotlin object this is one process-wide instance, set up on its first access; that setup
 * only assigns null to every field, so no window exists yet at that point.
 */
object Windows {

    /**
     * Every backing field keeps the same rule: null means not yet built or cleared by initWindows,
     * and non-null means the instance that every read of the matching property currently returns.
     * Being private, it can only be written from inside this object, where only the getter and
     * initWindows write it.
     */
    private var _UnitInfoWindow: UnitInfoWindow? = null

    /**
     * Declared val with a custom getter and no setter, so outside code can read the cached window
     * but can never replace it; the only way to get a different instance is initWindows followed
     * by another read.
     */
    val unitInfoWindow: UnitInfoWindow
        get() {
            // Worked case: the first read finds null, runs UnitInfoWindow() and stores the result;
            // a second read skips construction and returns the stored object, so both callers act
            // on one shared window. If the constructor throws, nothing is stored and the next read
            // tries construction again.
            if (_UnitInfoWindow == null) _UnitInfoWindow = UnitInfoWindow()
            // The line above leaves the field non-null, so the double-bang here only turns the
            // nullable field type into the non-null property type.
            return _UnitInfoWindow!!
        }

    private var _MoveMapWindow: MoveMapWindow? = null

    val moveMapWindow: MoveMapWindow
        get() {
            // Reading this property is the one place in this object that constructs a
            // MoveMapWindow; until something reads it, no instance exists.
            if (_MoveMapWindow == null) _MoveMapWindow = MoveMapWindow()
            return _MoveMapWindow!!
        }

    private var _NewSkillWindow: NewSkillWindow? = null

    val newSkillWindow: NewSkillWindow
        get() {
            if (_NewSkillWindow == null) _NewSkillWindow = NewSkillWindow()
            return _NewSkillWindow!!
        }

    /**
     * MessageConfirmWindow, ConfirmWindow and JustConfirmWindow are three distinct types cached in
     * three separate fields, so whatever one of them holds is not visible through the other two.
     */
    private var _MessageConfirmWindow: MessageConfirmWindow? = null

    val messageConfirmWindow: MessageConfirmWindow
        get() {
            if (_MessageConfirmWindow == null) _MessageConfirmWindow = MessageConfirmWindow()
            return _MessageConfirmWindow!!
        }

    private var _BattleRewardsWindow: BattleRewardsWindow? = null

    /**
     * BattleRewardsWindow and DungeonRewardsWindow are cached independently; building one never
     * builds the other.
     */
    val battleRewardsWindow: BattleRewardsWindow
        get() {
            if (_BattleRewardsWindow == null) _BattleRewardsWindow = BattleRewardsWindow()
            return _BattleRewardsWindow!!
        }

    private var _SkirmishEndWindow: SkirmishEndWindow? = null

    val skirmishEndWindow: SkirmishEndWindow
        get() {
            if (_SkirmishEndWindow == null) _SkirmishEndWindow = SkirmishEndWindow()
            return _SkirmishEndWindow!!
        }

    private var _AbyssalPenaltyWindow: AbyssalPenaltyWindow? = null

    val abyssalPenaltyWindow: AbyssalPenaltyWindow
        get() {
            if (_AbyssalPenaltyWindow == null) _AbyssalPenaltyWindow = AbyssalPenaltyWindow()
            return _AbyssalPenaltyWindow!!
        }

    /**
     * Each of the four card windows from here on has its own field, so reading cardSelectionWindow
     * does not construct the use, start selection or organisation windows.
     */
    private var _CardSelectionWindow: CardSelectionWindow? = null

    val cardSelectionWindow: CardSelectionWindow
        get() {
            if (_CardSelectionWindow == null) _CardSelectionWindow = CardSelectionWindow()
            return _CardSelectionWindow!!
        }

    private var _CardUseWindow: CardUseWindow? = null

    val cardUseWindow: CardUseWindow
        get() {
            if (_CardUseWindow == null) _CardUseWindow = CardUseWindow()
            return _CardUseWindow!!
        }

    private var _StartCardSelectionWindow: StartCardSelectionWindow? = null

    val startCardSelectionWindow: StartCardSelectionWindow
        get() {
            if (_StartCardSelectionWindow == null) _StartCardSelectionWindow = StartCardSelectionWindow()
            return _StartCardSelectionWindow!!
        }

    private var _CardOrganizationWindow: CardOrganizationWindow? = null

    val cardOrganizationWindow: CardOrganizationWindow
        get() {
            if (_CardOrganizationWindow == null) _CardOrganizationWindow = CardOrganizationWindow()
            return _CardOrganizationWindow!!
        }

    /**
     * The difficulty-related types are five separate cached instances, each built on its own first
     * read: this one, the in-game, abyssal and custom variants, and DifficultyInformationWindow
     * further down.
     */
    private var _DifficultySelectionWindow: DifficultySelectionWindow? = null

    val difficultySelectionWindow: DifficultySelectionWindow
        get() {
            if (_DifficultySelectionWindow == null) _DifficultySelectionWindow = DifficultySelectionWindow()
            return _DifficultySelectionWindow!!
        }

    private var _InGameDifficultySelectionWindow: InGameDifficultySelectionWindow? = null

    val inGameDifficultySelectionWindow: InGameDifficultySelectionWindow
        get() {
            if (_InGameDifficultySelectionWindow == null) _InGameDifficultySelectionWindow = InGameDifficultySelectionWindow()
            return _InGameDifficultySelectionWindow!!
        }

    private var _AbyssalDifficultyWindow: AbyssalDifficultyWindow? = null

    val abyssalDifficultyWindow: AbyssalDifficultyWindow
        get() {
            if (_AbyssalDifficultyWindow == null) _AbyssalDifficultyWindow = AbyssalDifficultyWindow()
            return _AbyssalDifficultyWindow!!
        }

    private var _CustomDifficultyWindow: CustomDifficultyWindow? = null

    val customDifficultyWindow: CustomDifficultyWindow
        get() {
            // This is the only constructor call here with an argument. The cached
            // CustomDifficultyWindow is always the one built with false, and after initWindows it
            // is rebuilt with false again, because no member of this object accepts a different
            // value.
            if (_CustomDifficultyWindow == null) _CustomDifficultyWindow = CustomDifficultyWindow(false)
            return _CustomDifficultyWindow!!
        }

    private var _GameModifierWindow: GameModifierWindow? = null

    val gameModifierWindow: GameModifierWindow
        get() {
            if (_GameModifierWindow == null) _GameModifierWindow = GameModifierWindow()
            return _GameModifierWindow!!
        }

    private var _UnitSelectionWindow: UnitSelectionWindow? = null

    /**
     * UnitSelectionWindow, PartySelectionWindow, SelectMemberWindow and MemberSelectionWindow are
     * four separate types with four separate fields; similar names do not mean a shared instance.
     */
    val unitSelectionWindow: UnitSelectionWindow
        get() {
            if (_UnitSelectionWindow == null) _UnitSelectionWindow = UnitSelectionWindow()
            return _UnitSelectionWindow!!
        }

    private var _PartySelectionWindow: PartySelectionWindow? = null

    val partySelectionWindow: PartySelectionWindow
        get() {
            if (_PartySelectionWindow == null) _PartySelectionWindow = PartySelectionWindow()
            return _PartySelectionWindow!!
        }

    private var _TutorialEntrySelectionWindow: TutorialEntrySelectionWindow? = null

    val tutorialEntrySelectionWindow: TutorialEntrySelectionWindow
        get() {
            if (_TutorialEntrySelectionWindow == null) _TutorialEntrySelectionWindow = TutorialEntrySelectionWindow()
            return _TutorialEntrySelectionWindow!!
        }

    private var _AllSkillsMap: AllSkillsMap? = null

    /**
     * AllSkillsMap and AllSkillsMap2 are two types with separate fields; reading allSkillsMap
     * never builds an AllSkillsMap2, and the reverse holds too.
     */
    val allSkillsMap: AllSkillsMap
        get() {
            if (_AllSkillsMap == null) _AllSkillsMap = AllSkillsMap()
            return _AllSkillsMap!!
        }

    private var _AllSkillsMap2: AllSkillsMap2? = null

    val allSkillsMap2: AllSkillsMap2
        get() {
            if (_AllSkillsMap2 == null) _AllSkillsMap2 = AllSkillsMap2()
            return _AllSkillsMap2!!
        }

    private var _ClassMapWindow: ClassMapWindow? = null

    val classMapWindow: ClassMapWindow
        get() {
            if (_ClassMapWindow == null) _ClassMapWindow = ClassMapWindow()
            return _ClassMapWindow!!
        }

    private var _EnemyClassMap: EnemyClassMap? = null

    /**
     * ClassMapWindow above and EnemyClassMap here are unrelated cache slots, so each is
     * constructed only when its own property is read.
     */
    val enemyClassMap: EnemyClassMap

        get() {
            if (_EnemyClassMap == null) _EnemyClassMap = EnemyClassMap()
            return _EnemyClassMap!!
        }

    private var _WorldMapWindow: WorldMapWindow? = null

    val worldMapWindow: WorldMapWindow
        get() {
            if (_WorldMapWindow == null) _WorldMapWindow = WorldMapWindow()
            return _WorldMapWindow!!
        }

    private var _WindowResourceTable: WindowResourceTable? = null

    /**
     * Not named as a window, but held and reset exactly like one: a single shared
     * WindowResourceTable, rebuilt on the next read after initWindows.
     */
    val windowResourceTable: WindowResourceTable
        get() {
            if (_WindowResourceTable == null) _WindowResourceTable = WindowResourceTable()
            return _WindowResourceTable!!
        }

    private var _StartItemSelectionWindow: StartItemSelectionWindow? = null

    /**
     * StartItemSelectionWindow and StartUnitInfoWindow are ordinary cache entries too; nothing
     * here builds them ahead of their first read.
     */
    val startItemSelectionWindow: StartItemSelectionWindow
        get() {
            if (_StartItemSelectionWindow == null) _StartItemSelectionWindow = StartItemSelectionWindow()
            return _StartItemSelectionWindow!!
        }

    private var _QuestSelectTargetWindow: QuestSelectTargetWindow? = null

    val questSelectTargetWindow: QuestSelectTargetWindow
        get() {
            if (_QuestSelectTargetWindow == null) _QuestSelectTargetWindow = QuestSelectTargetWindow()
            return _QuestSelectTargetWindow!!
        }

    private var _QuestPresenter: QuestPresenter? = null

    /**
     * Presenter types follow the same scheme as windows: one cached instance per type, built on
     * first read and cleared by initWindows.
     */
    val questPresenter: QuestPresenter
        get() {
            if (_QuestPresenter == null) _QuestPresenter = QuestPresenter()
            return _QuestPresenter!!
        }

    private var _StartUnitInfoWindow: StartUnitInfoWindow? = null

    val startUnitInfoWindow: StartUnitInfoWindow
        get() {
            if (_StartUnitInfoWindow == null) _StartUnitInfoWindow = StartUnitInfoWindow()
            return _StartUnitInfoWindow!!
        }

    private var _SelectMemberWindow: SelectMemberWindow? = null

    val selectMemberWindow: SelectMemberWindow
        get() {
            if (_SelectMemberWindow == null) _SelectMemberWindow = SelectMemberWindow()
            return _SelectMemberWindow!!
        }

    private var _NameChangeWindow: NameChangeWindow? = null

    val nameChangeWindow: NameChangeWindow
        get() {
            if (_NameChangeWindow == null) _NameChangeWindow = NameChangeWindow()
            return _NameChangeWindow!!
        }

    private var _ItemInfoWindow: ItemInfoWindow? = null

    val itemInfoWindow: ItemInfoWindow
        get() {
            if (_ItemInfoWindow == null) _ItemInfoWindow = ItemInfoWindow()
            return _ItemInfoWindow!!
        }

    private var _ClassInfoWindow: ClassInfoWindow? = null

    val classInfoWindow: ClassInfoWindow
        get() {
            if (_ClassInfoWindow == null) _ClassInfoWindow = ClassInfoWindow()
            return _ClassInfoWindow!!
        }

    private var _LeaderSkillInfoWindow: LeaderSkillInfoWindow? = null

    /**
     * LeaderSkillInfoWindow and LeaderSkillSelectionWindow, further down, are cached separately,
     * so reading leaderSkillInfoWindow never builds the selection window.
     */
    val leaderSkillInfoWindow: LeaderSkillInfoWindow
        get() {
            if (_LeaderSkillInfoWindow == null) _LeaderSkillInfoWindow = LeaderSkillInfoWindow()
            return _LeaderSkillInfoWindow!!
        }

    private var _SelectUnitFromEnvWindow: SelectUnitFromEnvWindow? = null

    val selectUnitFromEnvWindow: SelectUnitFromEnvWindow
        get() {
            if (_SelectUnitFromEnvWindow == null) _SelectUnitFromEnvWindow = SelectUnitFromEnvWindow()
            return _SelectUnitFromEnvWindow!!
        }

    private var _LeaderSkillSelectionWindow: LeaderSkillSelectionWindow? = null

    val leaderSkillSelectionWindow: LeaderSkillSelectionWindow
        get() {
            if (_LeaderSkillSelectionWindow == null) _LeaderSkillSelectionWindow = LeaderSkillSelectionWindow()
            return _LeaderSkillSelectionWindow!!
        }

    private var _PerkInfoWindow: PerkInfoWindow? = null

    val perkInfoWindow: PerkInfoWindow
        get() {
            if (_PerkInfoWindow == null) _PerkInfoWindow = PerkInfoWindow()
            return _PerkInfoWindow!!
        }

    private var _KeyButtonSelectedWindow: KeyButtonSelectedWindow? = null

    val keyButtonSelectedWindow: KeyButtonSelectedWindow
        get() {
            if (_KeyButtonSelectedWindow == null) _KeyButtonSelectedWindow = KeyButtonSelectedWindow()
            return _KeyButtonSelectedWindow!!
        }

    private var _ConfirmWindow: ConfirmWindow? = null

    val confirmWindow: ConfirmWindow
        get() {
            if (_ConfirmWindow == null) _ConfirmWindow = ConfirmWindow()
            return _ConfirmWindow!!
        }

    private var _JustConfirmWindow: JustConfirmWindow? = null

    val justConfirmWindow: JustConfirmWindow
        get() {
            if (_JustConfirmWindow == null) _JustConfirmWindow = JustConfirmWindow()
            return _JustConfirmWindow!!
        }

    private var _ControllerGameInputSelectWindow: ControllerGameInputSelectWindow? = null

    val controllerGameInputSelectWindow: ControllerGameInputSelectWindow
        get() {
            if (_ControllerGameInputSelectWindow == null) _ControllerGameInputSelectWindow = ControllerGameInputSelectWindow()
            return _ControllerGameInputSelectWindow!!
        }

    private var _SkillInfoWindow: SkillInfoWindow? = null

    /**
     * SkillInfoWindow, SkillInfoBuyWindow and SchoolSkillInfoWindow are three separate cached
     * objects; changing one of them leaves the others untouched.
     */
    val skillInfoWindow: SkillInfoWindow
        get() {
            if (_SkillInfoWindow == null) _SkillInfoWindow = SkillInfoWindow()
            return _SkillInfoWindow!!
        }

    private var _SkillInfoBuyWindow: SkillInfoBuyWindow? = null

    val skillInfoBuyWindow: SkillInfoBuyWindow
        get() {
            if (_SkillInfoBuyWindow == null) _SkillInfoBuyWindow = SkillInfoBuyWindow()
            return _SkillInfoBuyWindow!!
        }

    private var _TooltipWindow: TooltipWindow? = null

    /**
     * Every reader of tooltipWindow gets the same TooltipWindow, so two callers using it at
     * different times work with one object and whatever state the earlier caller left on it.
     */
    val tooltipWindow: TooltipWindow
        get() {
            if (_TooltipWindow == null) _TooltipWindow = TooltipWindow()
            return _TooltipWindow!!
        }

    private var _SkillSlotSelectionWindow: SkillSlotSelectionWindow? = null

    val skillSlotSelectionWindow: SkillSlotSelectionWindow
        get() {
            if (_SkillSlotSelectionWindow == null) _SkillSlotSelectionWindow = SkillSlotSelectionWindow()
            return _SkillSlotSelectionWindow!!
        }

    private var _ClassChangeWindow: ClassChangeWindow? = null

    /**
     * ClassChangeWindow is one of the building package imports, but it is cached and cleared the
     * same way as the windows from this package.
     */
    val classChangeWindow: ClassChangeWindow
        get() {
            if (_ClassChangeWindow == null) _ClassChangeWindow = ClassChangeWindow()
            return _ClassChangeWindow!!
        }

    private var _SettingsWindow: SettingsWindow? = null

    /**
     * SettingsWindow and InGameMenuWindow live in independent fields, so reading one leaves the
     * other unbuilt.
     */
    val settingsWindow: SettingsWindow
        get() {
            if (_SettingsWindow == null) _SettingsWindow = SettingsWindow()
            return _SettingsWindow!!
        }

    private var _InGameMenuWindow: InGameMenuWindow? = null

    val inGameMenuWindow: InGameMenuWindow
        get() {
            if (_InGameMenuWindow == null) _InGameMenuWindow = InGameMenuWindow()
            return _InGameMenuWindow!!
        }

    private var _TextBoxWindow: TextBoxWindow? = null

    val textBoxWindow: TextBoxWindow
        get() {
            if (_TextBoxWindow == null) _TextBoxWindow = TextBoxWindow()
            return _TextBoxWindow!!
        }

    private var _SkirmishWindow: SkirmishWindow? = null

    /**
     * SkirmishWindow, SkirmishEndWindow, SkirmishSaveFileSelectionWindow and
     * SkirmishPartyCompositionWindow each occupy their own slot, so reading any one of them
     * constructs only that type.
     */
    val skirmishWindow: SkirmishWindow
        get() {
            if (_SkirmishWindow == null) _SkirmishWindow = SkirmishWindow()
            return _SkirmishWindow!!
        }

    private var _CommersialVersionInfoWindow: CommersialVersionInfoWindow? = null

    val commersialVersionInfoWindow: CommersialVersionInfoWindow
        get() {
            if (_CommersialVersionInfoWindow == null) _CommersialVersionInfoWindow = CommersialVersionInfoWindow()
            return _CommersialVersionInfoWindow!!
        }

    private var _DungeonRewardsWindow: DungeonRewardsWindow? = null

    val dungeonRewardsWindow: DungeonRewardsWindow
        get() {
            if (_DungeonRewardsWindow == null) _DungeonRewardsWindow = DungeonRewardsWindow()
            return _DungeonRewardsWindow!!
        }

    private var _ControllerSelectWindow: ControllerSelectWindow? = null

    /**
     * The three controller-named windows, for game input select, select and save file selection,
     * are independent instances with no shared field.
     */
    val controllerSelectWindow: ControllerSelectWindow
        get() {
            if (_ControllerSelectWindow == null) _ControllerSelectWindow = ControllerSelectWindow()
            return _ControllerSelectWindow!!
        }


    private var _DungeonInfoWindow: DungeonInfoWindow? = null

    val dungeonInfoWindow: DungeonInfoWindow
        get() {
            if (_DungeonInfoWindow == null) _DungeonInfoWindow = DungeonInfoWindow()
            return _DungeonInfoWindow!!
        }

    private var _UnitStatsWindow: UnitStatsWindow? = null

    val unitStatsWindow: UnitStatsWindow
        get() {
            if (_UnitStatsWindow == null) _UnitStatsWindow = UnitStatsWindow()
            return _UnitStatsWindow!!
        }
    private var _ModWindow: ModWindow? = null

    /**
     * ModWindow, ModCreateWindow and ModUploadWindow are separate cached objects, each built only
     * when its own property is read.
     */
    val modWindow: ModWindow
        get() {
            if (_ModWindow == null) _ModWindow = ModWindow()
            return _ModWindow!!
        }

    private var _QuestPortalWindow: QuestPortalWindow? = null

    val questPortalWindow: QuestPortalWindow
        get() {
            if (_QuestPortalWindow == null) _QuestPortalWindow = QuestPortalWindow()
            return _QuestPortalWindow!!
        }

    private var _UnlockDisplayWindow: UnlockDisplayWindow? = null

    val unlockDisplayWindow: UnlockDisplayWindow
        get() {
            if (_UnlockDisplayWindow == null) _UnlockDisplayWindow = UnlockDisplayWindow()
            return _UnlockDisplayWindow!!
        }

    private var _UnitOrderWindow: UnitOrderWindow? = null

    val unitOrderWindow: UnitOrderWindow
        get() {
            if (_UnitOrderWindow == null) _UnitOrderWindow = UnitOrderWindow()
            return _UnitOrderWindow!!
        }

    private var _CrawlPediaWindow: CrawlPediaWindow? = null

    val crawlPediaWindow: CrawlPediaWindow
        get() {
            if (_CrawlPediaWindow == null) _CrawlPediaWindow = CrawlPediaWindow()
            return _CrawlPediaWindow!!
        }

    private var _ControllerSaveFileSelectionWindow: ControllerSaveFileSelectionWindow? = null

    val controllerSaveFileSelectionWindow: ControllerSaveFileSelectionWindow
        get() {
            if (_ControllerSaveFileSelectionWindow == null) _ControllerSaveFileSelectionWindow = ControllerSaveFileSelectionWindow()
            return _ControllerSaveFileSelectionWindow!!
        }


    private var _SkirmishSaveFileSelectionWindow: SkirmishSaveFileSelectionWindow? = null

    val skirmishSaveFileSelectionWindow: SkirmishSaveFileSelectionWindow
        get() {
            if (_SkirmishSaveFileSelectionWindow == null) _SkirmishSaveFileSelectionWindow = SkirmishSaveFileSelectionWindow()
            return _SkirmishSaveFileSelectionWindow!!
        }

    private var _GameModeSelectWindow: GameModeSelectWindow? = null

    val gameModeSelectWindow: GameModeSelectWindow
        get() {
            if (_GameModeSelectWindow == null) _GameModeSelectWindow = GameModeSelectWindow()
            return _GameModeSelectWindow!!
        }

    private var _UseInventoryPresenter: UseInventoryPresenter? = null

    /**
     * UseInventoryPresenter and SellInventoryPresenter are distinct types in distinct fields, so
     * the two never share an instance.
     */
    val useInventoryPresenter: UseInventoryPresenter
        get() {
            if (_UseInventoryPresenter == null) _UseInventoryPresenter = UseInventoryPresenter()
            return _UseInventoryPresenter!!
        }

    private var _SellInventoryPresenter: SellInventoryPresenter? = null

    val sellInventoryPresenter: SellInventoryPresenter
        get() {
            if (_SellInventoryPresenter == null) _SellInventoryPresenter = SellInventoryPresenter()
            return _SellInventoryPresenter!!
        }

    private var _AbyssalGateEntranceWindow: AbyssalGateEntranceWindow? = null

    /**
     * From here through skillMasterPresenter every type comes from the two imported packages; only
     * the type origin differs, and the getter logic is the same.
     */
    val abyssalGateEntranceWindow: AbyssalGateEntranceWindow
        get() {
            if (_AbyssalGateEntranceWindow == null) _AbyssalGateEntranceWindow = AbyssalGateEntranceWindow()
            return _AbyssalGateEntranceWindow!!
        }

    private var _AlchemyLabPresenter: AlchemyLabPresenter? = null

    val alchemyLabPresenter: AlchemyLabPresenter
        get() {
            if (_AlchemyLabPresenter == null) _AlchemyLabPresenter = AlchemyLabPresenter()
            return _AlchemyLabPresenter!!
        }

    private var _BarrackWindow: BarrackWindow? = null

    val barrackWindow: BarrackWindow
        get() {
            if (_BarrackWindow == null) _BarrackWindow = BarrackWindow()
            return _BarrackWindow!!
        }

    private var _CardShopPresenter: CardShopPresenter? = null

    val cardShopPresenter: CardShopPresenter
        get() {
            if (_CardShopPresenter == null) _CardShopPresenter = CardShopPresenter()
            return _CardShopPresenter!!
        }

    private var _ChurchWindow: ChurchWindow? = null

    val churchWindow: ChurchWindow
        get() {
            if (_ChurchWindow == null) _ChurchWindow = ChurchWindow()
            return _ChurchWindow!!
        }

    private var _ConstructBuildingWindow: ConstructBuildingWindow? = null

    val constructBuildingWindow: ConstructBuildingWindow
        get() {
            if (_ConstructBuildingWindow == null) _ConstructBuildingWindow = ConstructBuildingWindow()
            return _ConstructBuildingWindow!!
        }

    private var _DruidTemplePresenter: DruidTemplePresenter? = null

    val druidTemplePresenter: DruidTemplePresenter
        get() {
            if (_DruidTemplePresenter == null) _DruidTemplePresenter = DruidTemplePresenter()
            return _DruidTemplePresenter!!
        }

    private var _GuildWindow: GuildWindow? = null

    val guildWindow: GuildWindow
        get() {
            if (_GuildWindow == null) _GuildWindow = GuildWindow()
            return _GuildWindow!!
        }

    private var _ItemShopPresenter: ItemShopPresenter? = null

    val itemShopPresenter: ItemShopPresenter
        get() {
            if (_ItemShopPresenter == null) _ItemShopPresenter = ItemShopPresenter()
            return _ItemShopPresenter!!
        }

    private var _ItemUpgradeWindow: ItemUpgradeWindow? = null

    val itemUpgradeWindow: ItemUpgradeWindow
        get() {
            if (_ItemUpgradeWindow == null) _ItemUpgradeWindow = ItemUpgradeWindow()
            return _ItemUpgradeWindow!!
        }

    private var _LibraryWindow: LibraryWindow? = null

    val libraryWindow: LibraryWindow
        get() {
            if (_LibraryWindow == null) _LibraryWindow = LibraryWindow()
            return _LibraryWindow!!
        }

    private var _MagicLibraryWindow: MagicLibraryWindow? = null

    val magicLibraryWindow: MagicLibraryWindow
        get() {
            if (_MagicLibraryWindow == null) _MagicLibraryWindow = MagicLibraryWindow()
            return _MagicLibraryWindow!!
        }

    private var _PotionShopPresenter: PotionShopPresenter? = null

    val potionShopPresenter: PotionShopPresenter
        get() {
            if (_PotionShopPresenter == null) _PotionShopPresenter = PotionShopPresenter()
            return _PotionShopPresenter!!
        }

    private var _ScrollShopPresenter: ScrollShopPresenter? = null

    val scrollShopPresenter: ScrollShopPresenter
        get() {
            if (_ScrollShopPresenter == null) _ScrollShopPresenter = ScrollShopPresenter()
            return _ScrollShopPresenter!!
        }

    private var _SkillShopWindow: SkillShopWindow? = null

    val skillShopWindow: SkillShopWindow
        get() {
            if (_SkillShopWindow == null) _SkillShopWindow = SkillShopWindow()
            return _SkillShopWindow!!
        }

    private var _WeaponShopPresenter: WeaponShopPresenter? = null

    val weaponShopPresenter: WeaponShopPresenter
        get() {
            if (_WeaponShopPresenter == null) _WeaponShopPresenter = WeaponShopPresenter()
            return _WeaponShopPresenter!!
        }

    private var _UnitShopPresenter: UnitShopPresenter? = null

    val unitShopPresenter: UnitShopPresenter
        get() {
            if (_UnitShopPresenter == null) _UnitShopPresenter = UnitShopPresenter()
            return _UnitShopPresenter!!
        }

    private var _UpgradeBuildingWindow: UpgradeBuildingWindow? = null

    val upgradeBuildingWindow: UpgradeBuildingWindow
        get() {
            if (_UpgradeBuildingWindow == null) _UpgradeBuildingWindow = UpgradeBuildingWindow()
            return _UpgradeBuildingWindow!!
        }

    private var _XPShopWindow: XPShopWindow? = null

    val xPShopWindow: XPShopWindow
        get() {
            if (_XPShopWindow == null) _XPShopWindow = XPShopWindow()
            return _XPShopWindow!!
        }

    private var _SkillUpgradeWindow: SkillUpgradeWindow? = null

    val skillUpgradeWindow: SkillUpgradeWindow
        get() {
            if (_SkillUpgradeWindow == null) _SkillUpgradeWindow = SkillUpgradeWindow()
            return _SkillUpgradeWindow!!
        }

    private var _DungeonSkillUpgradeWindow: DungeonSkillUpgradeWindow? = null

    val dungeonSkillUpgradeWindow: DungeonSkillUpgradeWindow
        get() {
            if (_DungeonSkillUpgradeWindow == null) _DungeonSkillUpgradeWindow = DungeonSkillUpgradeWindow()
            return _DungeonSkillUpgradeWindow!!
        }

    private var _DungeonUnitShopPresenter: DungeonUnitShopPresenter? = null

    val dungeonUnitShopPresenter: DungeonUnitShopPresenter
        get() {
            if (_DungeonUnitShopPresenter == null) _DungeonUnitShopPresenter = DungeonUnitShopPresenter()
            return _DungeonUnitShopPresenter!!
        }

    private var _SkillMasterPresenter: SkillMasterPresenter? = null

    val skillMasterPresenter: SkillMasterPresenter
        get() {
            if (_SkillMasterPresenter == null) _SkillMasterPresenter = SkillMasterPresenter()
            return _SkillMasterPresenter!!
        }

    private var _ItemCompareWindow: ItemCompareWindow? = null

    /**
     * ItemCompareWindow, ItemMergeWindow and ItemInfoWindow are three separate instances; none of
     * these getters touches another's field.
     */
    val itemCompareWindow: ItemCompareWindow
        get() {
            if (_ItemCompareWindow == null) _ItemCompareWindow = ItemCompareWindow()
            return _ItemCompareWindow!!
        }

    private var _SimulationWindow: SimulationWindow? = null

    val simulationWindow: SimulationWindow
        get() {
            if (_SimulationWindow == null) _SimulationWindow = SimulationWindow()
            return _SimulationWindow!!
        }

    private var _MemberSelectionWindow: MemberSelectionWindow? = null

    val memberSelectionWindow: MemberSelectionWindow
        get() {
            if (_MemberSelectionWindow == null) _MemberSelectionWindow = MemberSelectionWindow()
            return _MemberSelectionWindow!!
        }

    private var _SkillSellWindow: SkillSellWindow? = null

    val skillSellWindow: SkillSellWindow
        get() {
            if (_SkillSellWindow == null) _SkillSellWindow = SkillSellWindow()
            return _SkillSellWindow!!
        }

    private var _StatInfoWindow: StatInfoWindow? = null

    val statInfoWindow: StatInfoWindow
        get() {
            if (_StatInfoWindow == null) _StatInfoWindow = StatInfoWindow()
            return _StatInfoWindow!!
        }

    private var _DifficultyInformationWindow: DifficultyInformationWindow? = null

    val difficultyInformationWindow: DifficultyInformationWindow
        get() {
            if (_DifficultyInformationWindow == null) _DifficultyInformationWindow = DifficultyInformationWindow()
            return _DifficultyInformationWindow!!
        }

    private var _UpdateLogWindow: UpdateLogWindow? = null

    val updateLogWindow: UpdateLogWindow
        get() {
            if (_UpdateLogWindow == null) _UpdateLogWindow = UpdateLogWindow()
            return _UpdateLogWindow!!
        }

    private var _CreditsWindow: CreditsWindow? = null

    val creditsWindow: CreditsWindow
        get() {
            if (_CreditsWindow == null) _CreditsWindow = CreditsWindow()
            return _CreditsWindow!!
        }

    private var _SchoolSkillInfoWindow: SchoolSkillInfoWindow? = null

    val schoolSkillInfoWindow: SchoolSkillInfoWindow
        get() {
            if (_SchoolSkillInfoWindow == null) _SchoolSkillInfoWindow = SchoolSkillInfoWindow()
            return _SchoolSkillInfoWindow!!
        }

    private var _ModCreateWindow: ModCreateWindow? = null

    val modCreateWindow: ModCreateWindow
        get() {
            if (_ModCreateWindow == null) _ModCreateWindow = ModCreateWindow()
            return _ModCreateWindow!!
        }

    private var _ModUploadWindow: ModUploadWindow? = null

    val modUploadWindow: ModUploadWindow
        get() {
            if (_ModUploadWindow == null) _ModUploadWindow = ModUploadWindow()
            return _ModUploadWindow!!
        }

    private var _ItemMergeWindow: ItemMergeWindow? = null

    val itemMergeWindow: ItemMergeWindow
        get() {
            if (_ItemMergeWindow == null) _ItemMergeWindow = ItemMergeWindow()
            return _ItemMergeWindow!!
        }

    private var _GraveYardWindow: GraveYardWindow? = null

    val graveYardWindow: GraveYardWindow
        get() {
            if (_GraveYardWindow == null) _GraveYardWindow = GraveYardWindow()
            return _GraveYardWindow!!
        }

    private var _RankingWindow: RankingWindow? = null

    /**
     * RankingWindow and RankingUnitsWindow are separate slots; building the rankings window does
     * not build the units one ahead of time.
     */
    val rankingWindow: RankingWindow
        get() {
            if (_RankingWindow == null) _RankingWindow = RankingWindow()
            return _RankingWindow!!
        }

    private var _RankingUnitsWindow: RankingUnitsWindow? = null

    val rankingUnitsWindow: RankingUnitsWindow
        get() {
            if (_RankingUnitsWindow == null) _RankingUnitsWindow = RankingUnitsWindow()
            return _RankingUnitsWindow!!
        }

    private var _TrapSetterWindow: TrapSetterWindow? = null

    /**
     * The trap setter, barricade setter and trap info windows are each built on their own first
     * read, and initWindows clears them together with every other entry.
     */
    val trapSetterWindow: TrapSetterWindow
        get() {
            if (_TrapSetterWindow == null) _TrapSetterWindow = TrapSetterWindow()
            return _TrapSetterWindow!!
        }

    private var _BarricadeSetterWindow: BarricadeSetterWindow? = null

    val barricadeSetterWindow: BarricadeSetterWindow
        get() {
            if (_BarricadeSetterWindow == null) _BarricadeSetterWindow = BarricadeSetterWindow()
            return _BarricadeSetterWindow!!
        }

    private var _TrapInfoWindow: TrapInfoWindow? = null

    val trapInfoWindow: TrapInfoWindow
        get() {
            if (_TrapInfoWindow == null) _TrapInfoWindow = TrapInfoWindow()
            return _TrapInfoWindow!!
        }

    private var _TownEntranceWindow: TownEntranceWindow? = null

    val townEntranceWindow: TownEntranceWindow
        get() {
            // TownEntranceWindow and QuestPortalWindow are imported from the building package yet
            // declared among this package's windows; where a type sits in the list has no effect
            // on how it is cached.
            if (_TownEntranceWindow == null) _TownEntranceWindow = TownEntranceWindow()
            return _TownEntranceWindow!!
        }

    private var _AIStrategyWindow: AIStrategyWindow? = null

    val aIStrategyWindow: AIStrategyWindow
        get() {
            if (_AIStrategyWindow == null) _AIStrategyWindow = AIStrategyWindow()
            return _AIStrategyWindow!!
        }

    private var _InGameLogWindow: InGameLogWindow? = null

    /**
     * InGameLogWindow and ErrorLogWindow are independent, and whatever either one holds lasts only
     * until initWindows clears its field.
     */
    val inGameLogWindow: InGameLogWindow
        get() {
            if (_InGameLogWindow == null) _InGameLogWindow = InGameLogWindow()
            return _InGameLogWindow!!
        }

    private var _ErrorLogWindow: ErrorLogWindow? = null

    val errorLogWindow: ErrorLogWindow
        get() {
            if (_ErrorLogWindow == null) _ErrorLogWindow = ErrorLogWindow()
            return _ErrorLogWindow!!
        }

    private var _MetaProgressWindow: MetaProgressWindow? = null

    /**
     * MetaProgressWindow and AchievementViewWindow, like every entry, stay unbuilt after
     * initWindows until they are read again.
     */
    val metaProgressWindow: MetaProgressWindow
        get() {
            if (_MetaProgressWindow == null) _MetaProgressWindow = MetaProgressWindow()
            return _MetaProgressWindow!!
        }

    private var _AchievementViewWindow: AchievementViewWindow? = null

    val achievementViewWindow: AchievementViewWindow
        get() {
            if (_AchievementViewWindow == null) _AchievementViewWindow = AchievementViewWindow()
            return _AchievementViewWindow!!
        }

    private var _ButtonInfoWindow: ButtonInfoWindow? = null

    val buttonInfoWindow: ButtonInfoWindow
        get() {
            if (_ButtonInfoWindow == null) _ButtonInfoWindow = ButtonInfoWindow()
            return _ButtonInfoWindow!!
        }

    private var _ChooseUnitPresenter: ChooseUnitPresenter? = null

    /**
     * ChooseUnitPresenter is held like the other presenters: one shared object until the next
     * initWindows.
     */
    val chooseUnitPresenter: ChooseUnitPresenter
        get() {
            if (_ChooseUnitPresenter == null) _ChooseUnitPresenter = ChooseUnitPresenter()
            return _ChooseUnitPresenter!!
        }

    private var _ObsInfoWindow: ObsInfoWindow? = null

    val obsInfoWindow: ObsInfoWindow
        get() {
            if (_ObsInfoWindow == null) _ObsInfoWindow = ObsInfoWindow()
            return _ObsInfoWindow!!
        }

    private var _SkirmishPartyCompositionWindow: SkirmishPartyCompositionWindow? = null

    val skirmishPartyCompositionWindow: SkirmishPartyCompositionWindow
        get() {
            if (_SkirmishPartyCompositionWindow == null) _SkirmishPartyCompositionWindow = SkirmishPartyCompositionWindow()
            return _SkirmishPartyCompositionWindow!!
        }

    private var _AllSkillSelectionWindow: AllSkillSelectionWindow? = null

    val allSkillSelectionWindow: AllSkillSelectionWindow
        get() {
            if (_AllSkillSelectionWindow == null) _AllSkillSelectionWindow = AllSkillSelectionWindow()
            return _AllSkillSelectionWindow!!
        }

    private var _StatControllerWindow: StatControllerWindow? = null

    /**
     * StatControllerWindow, StatInfoWindow and UnitStatsWindow are separate cached instances with
     * no link between their getters.
     */
    val statControllerWindow: StatControllerWindow
        get() {
            if (_StatControllerWindow == null) _StatControllerWindow = StatControllerWindow()
            return _StatControllerWindow!!
        }

    private var _PlayerInformationWindow: PlayerInformationWindow? = null

    val playerInformationWindow: PlayerInformationWindow
        get() {
            if (_PlayerInformationWindow == null) _PlayerInformationWindow = PlayerInformationWindow()
            return _PlayerInformationWindow!!
        }

    private var _UnitCustomizationWindow: UnitCustomizationWindow? = null

    /**
     * This is the last cached entry. A new window type needs three things to behave like the rest:
     * a private nullable field, a getter like this one, and a null assignment in initWindows;
     * without the last, the instance survives every reset.
     */
    val unitCustomizationWindow: UnitCustomizationWindow
        get() {
            if (_UnitCustomizationWindow == null) _UnitCustomizationWindow = UnitCustomizationWindow()
            return _UnitCustomizationWindow!!
        }

    /**
     * Clears all 120 backing fields in declaration order without constructing anything, so each
     * window is rebuilt only when its property is next read. The order carries no meaning because
     * every step is an independent assignment, and two calls in a row have the same effect as one.
     */
    fun initWindows() {

        // Worked case: a caller keeps a = unitInfoWindow, initWindows runs, then b =
        // unitInfoWindow is read. b is a newly built UnitInfoWindow, a and b are different
        // objects, and a still points at the old one, which this method neither closes nor
        // changes.
        _UnitInfoWindow = null
        _MoveMapWindow = null
        _NewSkillWindow = null
        _MessageConfirmWindow = null
        _BattleRewardsWindow = null
        _SkirmishEndWindow = null
        _AbyssalPenaltyWindow = null
        _CardSelectionWindow = null
        _CardUseWindow = null
        _StartCardSelectionWindow = null
        _CardOrganizationWindow = null
        _DifficultySelectionWindow = null
        _InGameDifficultySelectionWindow = null
        _AbyssalDifficultyWindow = null
        // On its next read this comes back as a fresh CustomDifficultyWindow(false), because the
        // argument is fixed in its getter rather than kept in the field.
        _CustomDifficultyWindow = null
        _GameModifierWindow = null
        _UnitSelectionWindow = null
        _PartySelectionWindow = null
        _TutorialEntrySelectionWindow = null
        _AllSkillsMap = null
        _AllSkillsMap2 = null
        _ClassMapWindow = null
        _EnemyClassMap = null
        _WorldMapWindow = null
        _WindowResourceTable = null
        _StartItemSelectionWindow = null
        _QuestSelectTargetWindow = null
        _QuestPresenter = null
        _StartUnitInfoWindow = null
        _SelectMemberWindow = null
        _NameChangeWindow = null
        _ItemInfoWindow = null
        _ClassInfoWindow = null
        _LeaderSkillInfoWindow = null
        _SelectUnitFromEnvWindow = null
        _LeaderSkillSelectionWindow = null
        _PerkInfoWindow = null
        _KeyButtonSelectedWindow = null
        _ConfirmWindow = null
        _JustConfirmWindow = null
        _ControllerGameInputSelectWindow = null
        _SkillInfoWindow = null
        _SkillInfoBuyWindow = null
        _TooltipWindow = null
        _SkillSlotSelectionWindow = null
        _ClassChangeWindow = null
        _SettingsWindow = null
        _InGameMenuWindow = null
        _TextBoxWindow = null
        _SkirmishWindow = null
        _CommersialVersionInfoWindow = null
        _DungeonRewardsWindow = null
        _ControllerSelectWindow = null
        _DungeonInfoWindow = null
        _UnitStatsWindow = null
        _ModWindow = null
        _QuestPortalWindow = null
        _UnlockDisplayWindow = null
        _UnitOrderWindow = null
        _CrawlPediaWindow = null
        _ControllerSaveFileSelectionWindow = null
        _SkirmishSaveFileSelectionWindow = null
        _GameModeSelectWindow = null
        _UseInventoryPresenter = null
        _SellInventoryPresenter = null
        // Building package types are cleared here exactly like the windows from this package, so
        // none of them keeps its state across a reset.
        _AbyssalGateEntranceWindow = null
        _AlchemyLabPresenter = null
        _BarrackWindow = null
        _CardShopPresenter = null
        _ChurchWindow = null
        _ConstructBuildingWindow = null
        _DruidTemplePresenter = null
        _GuildWindow = null
        _ItemShopPresenter = null
        _ItemUpgradeWindow = null
        _LibraryWindow = null
        _MagicLibraryWindow = null
        _PotionShopPresenter = null
        _ScrollShopPresenter = null
        _SkillShopWindow = null
        _WeaponShopPresenter = null
        _UnitShopPresenter = null
        _UpgradeBuildingWindow = null
        _XPShopWindow = null
        _SkillUpgradeWindow = null
        _DungeonSkillUpgradeWindow = null
        _DungeonUnitShopPresenter = null
        _SkillMasterPresenter = null
        _ItemCompareWindow = null
        _SimulationWindow = null
        _MemberSelectionWindow = null
        _SkillSellWindow = null
        _StatInfoWindow = null
        _DifficultyInformationWindow = null
        _UpdateLogWindow = null
        _CreditsWindow = null
        _SchoolSkillInfoWindow = null
        _ModCreateWindow = null
        _ModUploadWindow = null
        _ItemMergeWindow = null
        _GraveYardWindow = null
        _RankingWindow = null
        _RankingUnitsWindow = null
        _TrapSetterWindow = null
        _BarricadeSetterWindow = null
        _TrapInfoWindow = null
        _TownEntranceWindow = null
        _AIStrategyWindow = null
        _InGameLogWindow = null
        _ErrorLogWindow = null
        _MetaProgressWindow = null
        _AchievementViewWindow = null
        _ButtonInfoWindow = null
        _ChooseUnitPresenter = null
        _ObsInfoWindow = null
        _SkirmishPartyCompositionWindow = null
        _AllSkillSelectionWindow = null
        _StatControllerWindow = null
        _PlayerInformationWindow = null
        // After this line every property is in its unbuilt state; the cost of rebuilding is paid
        // bit by bit by whichever reads come next, not here.
        _UnitCustomizationWindow = null
    }
}
