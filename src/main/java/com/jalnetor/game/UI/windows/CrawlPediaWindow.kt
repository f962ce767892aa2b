/*
 * Builds a tabbed in-game encyclopedia of stats, items, skills, perks, classes, monsters, cards,
 * unlocks and achievements. Each tab icon calls a set*Window builder. The builder records uiType,
 * swaps the tab icons, clears the shared contentTable and refills it, usually with a numbered list
 * pane on the left and an info pane on the right, then points the single SearchBar at that list.
 * update() re-runs the builder for the current uiType and then addFocusableActors, which
 * dispatches to the matching per-tab focus registration, so controller focus always follows a
 * rebuild. Some containers are shared: the equip and card tabs both use equipTable, equipPane and
 * itemButtons, and the class and monster tabs both use classTable, classPane and classButtons.
 * Whichever tab was built last owns those contents.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.GameStateMachine
import com.jalnetor.game.UI.CardInfoTable
import com.jalnetor.game.UI.CharChangeTable
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.UI.ClassInfoTable
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.ItemInfoTable
import com.jalnetor.game.UI.PerkInfoButton
import com.jalnetor.game.UI.PerkInfoTable2
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.SkillInfoButton2
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.StatInfoButton
import com.jalnetor.game.UI.StatInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.UnlockInfoButton
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.UI.myControllerUtils.ControllerTextField
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.objName
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat

import java.io.FileNotFoundException
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.launch

import ktx.async.KtxAsync
import ktx.async.delay

/**
 * All panes, info tables and list containers are long-lived fields. Switching tabs clears and
 * refills their children rather than creating new panes, so each tab keeps its scroll pane and
 * info table between visits.
 */
class CrawlPediaWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {
    /**
     * Declaration order is the tab cycling order used by shiftUI through ordinal. It matches the
     * order in which init adds the tab icons to buttonTabTable.
     */
    enum class UIType{
        EStats,
        EEquip,
        ESkill,
        EPerk,
        EClass,
        EMonster,
        ECard,
        EUnlockedInfo,
        EAchievement,
    }

    /**
     * A vertical stack of a 60-pixel portrait with stand and outline but no HP bar, the class
     * name, and an optional level requirement. All of it is filled by setUnit.
     */
    class PartyMemberButton : Button(Global.assets.uiSkin,"transparent"){
        val potrait : PotraitTable = PotraitTable().also {
            it.drawHp = false
            it.drawStand = true
            it.drawOutline = true
        }
        val nameLabel = Label("", Global.assets.uiSkin, "info_outlined", Global.assets.uiSkin.getColor("base_font_color"))
        val reqLabel = Label("", Global.assets.uiSkin, "info_outlined", Global.assets.uiSkin.getColor("base_font_color"))
        var classUnit : UnitModel? = null
        var unitBefore : UnitModel? = null
        init {
            add(potrait).size(60f).row()
            add(nameLabel).row()
            add(reqLabel)
            // The touch-down handler returns false.
            onTouchDown {
                false
            }
        }
        /**
         * Stores the unit and calls matchView on it before handing it to the portrait. reqLabel
         * changes only when classLevel is given, so a call with null leaves whatever requirement
         * text an earlier call set.
         */
        fun setUnit(classLevel : Int? = null, unit : UnitModel){
            classUnit = unit
            unit.matchView()
            potrait.unitModel = unit
            nameLabel.setText(unit.className)
            if(classLevel != null) {
                reqLabel.setText("Req Lvl:$classLevel")
            }
        }
    }

    /**
     * A holder for name arrays read from Global.assets.crawlPediaList. In this window, classes
     * feeds setClassWindow and enemies feeds setMonsterWindow.
     */
    class CrawlPediaList {
        var classes : Array<String>? = null
        var enemies : Array<String>? = null
        var classmap_initial_classes : Array<String>? = null
        var classmap_enemy_initial_classes : Array<String>? = null
        var classmap_leader_classes : Array<String>? = null
    }

    /**
     * The label is made untouchable so taps on the text reach the button itself.
     */
    class UnlockedButton : TextButton("", Global.assets.uiSkin, "flat0") {
        var unlockedName : String? = null
        init {
            label.touchable = Touchable.disabled
        }
    }


    /**
     * Assigned in init because it has no initializer. Only setSkillsWindow places it on the window
     * table, and every other tab builder removes it.
     */
    val upgradeInfoCheck : ControllerCheckBox
    var showUpgradeInfo = false

    /**
     * Right-hand detail view for the card tab. setScrollingDisabled(true, false) turns off
     * horizontal scrolling, so the pane only scrolls vertically.
     */
    var cardInfoTable = CardInfoTable()
    var cardInfoPane = createScrollPane(cardInfoTable, "no-background", true).also {
        it.setScrollingDisabled(true, false)
    }

    /**
     * Each tab has an up and a down drawable. setInfoButtonsDown resets every icon to its up image
     * and then gives the selected tab its down image.
     */
    var statDownImg = TextureRegionDrawable(Global.assets.getIcon("stat_down"))
    var statUpImg = TextureRegionDrawable(Global.assets.getIcon("stat_up"))
    var equipDownImg = TextureRegionDrawable(Global.assets.getIcon("inven_down"))
    var equipUpImg = TextureRegionDrawable(Global.assets.getIcon("inven_up"))
    var skillsDownImg = TextureRegionDrawable(Global.assets.getIcon("skills_down"))
    var skillsUpImg = TextureRegionDrawable(Global.assets.getIcon("skills_up"))
    var perksDownImg = TextureRegionDrawable(Global.assets.getIcon("perks_down"))
    var perksUpImg = TextureRegionDrawable(Global.assets.getIcon("perks_up"))
    var achievementDownImg = TextureRegionDrawable(Global.assets.getIcon("achievement_down"))
    var achievementUpImg = TextureRegionDrawable(Global.assets.getIcon("achievement_up"))
    var classesDownImg = TextureRegionDrawable(Global.assets.getIcon("classes_down"))
    var classesUpImg = TextureRegionDrawable(Global.assets.getIcon("classes_up"))
    var compendiumDownImg = TextureRegionDrawable(Global.assets.getIcon("monster_down"))
    var compendiumUpImg = TextureRegionDrawable(Global.assets.getIcon("monster_up"))
    var cardsDownImg = TextureRegionDrawable(Global.assets.getIcon("cards_down"))
    var cardsUpImg = TextureRegionDrawable(Global.assets.getIcon("cards_up"))
    var unlockDownImg = TextureRegionDrawable(Global.assets.getIcon("unlock_down"))
    var unlockUpImg = TextureRegionDrawable(Global.assets.getIcon("unlock_up"))

    /**
     * leftInnerTable holds the list pane and rightInnerTable holds the info pane for every
     * list-style tab. The builders clear both before adding their own pane. init wraps them in
     * leftTable and rightTable at widths 200 and 400.
     */
    val leftInnerTable = Table(Global.assets.uiSkin).also {
        it.setBackground("outlined_button_dark_up_10")
    }
    val rightTopTable = Table(Global.assets.uiSkin)
    val rightInnerTable = Table(Global.assets.uiSkin).also {
        it.setBackground("outlined_button_dark_up_10")
    }

    /**
     * Tab icons call their builder directly instead of going through setWindowType. Each builder
     * removes the map buttons and checkbox it does not use. Unlike setWindowType, no
     * addFocusableActors call follows on this path.
     */
    val statsButton = Image(statUpImg).also {
        it.onTouchDown {
            setStatsWindow()
            true
        }
    }
    val invenButton = Image(equipUpImg).also {
        it.onTouchDown {
            setEquipWindow()
            true
        }
    }

    val abilitiesButton = Image(skillsUpImg).also {
        it.onTouchDown {
            setSkillsWindow()
            true
        }
    }
    val perksButton = Image(perksUpImg).also {
        it.onTouchDown {
            setPerksWindow()
            true
        }
    }
    val classButton = Image(classesUpImg).also {
        it.onTouchDown {
            setClassWindow()
            true
        }
    }

    val compendiumButton = Image(compendiumUpImg).also {
        it.onTouchDown {
            setMonsterWindow()
            true
        }
    }
    val cardButton = Image(cardsUpImg).also {
        it.onTouchDown {
            setCardWindow()
            true
        }
    }
    val unlockButton = Image(unlockUpImg).also {
        it.onTouchDown {
            setUnlockedWindow()
            true
        }
    }
    val achievementButton = Image(achievementUpImg).also {
        it.onTouchDown {
            setAchievementWindow()
            true
        }
    }

    /**
     * A single search bar serves all list tabs. setSearchBar re-parents it and re-points it at the
     * current pane and buttons, and the unlock, equip-free and achievement builders remove it.
     */
    val searchBar = SearchBar()
    /**
     * Only setSkillsWindow adds this button to the window table, and the other builders and
     * setWindowType remove it again. A new SkillMapButtonAction is constructed on each touch.
     */
    val skillMapButton = TextButton(I18NManager.getBundle("skill_map_button"), Global.assets.uiSkin).also {
        it.label.touchable = Touchable.disabled
        it.onTouchDown { SkillMapButtonAction(it).invoke() }
    }
    /**
     * Shown only on the class and monster tabs, anchored at (12, 12) with size 95 by 25. A new
     * ClassMapButtonAction wrapping the button and this window is built on each touch.
     */
    val classMapButton = TextButton(I18NManager.getBundle("class_tree"), Global.assets.uiSkin).also {
        it.label.touchable = Touchable.disabled
        it.onTouchDown { ClassMapButtonAction(it, this).invoke() }
    }

    /**
     * The current tab is rebuilt only when super.open() returns true. That way each successful
     * open shows fresh data, such as classes unlocked since the last visit.
     */
    override fun open(): Boolean {
        if(super.open()) {
            update()
            return true
        }
        return false
    }

    /**
     * itemButtons is shared by the equip and card tabs. Whichever of them was built last owns its
     * contents.
     */
    var equipInfoTable = ItemInfoTable()
    var itemButtons = ArrayList<TextButton>()
    val equipTable = Table().also {
        it.defaults().space(10f).spaceLeft(40f)
    }
    val equipPane = createScrollPane(equipTable, "no-background", true)

    /**
     * ClassChangeListener replaces this table's unit each time a class entry is selected.
     */
    var classCharChangeTable = CharChangeTable(this)
    /**
     * Both the class and monster builders clear this table. currentClassTable and nextClassTable
     * are cleared only by updateClassWindow.
     */
    val beforeClassTable = Table(Global.assets.uiSkin)
    val currentClassTable = Table(Global.assets.uiSkin)
    val nextClassTable = Table(Global.assets.uiSkin)

    /**
     * updateClassWindow resets this to null.
     */
    var currentClassButton : ClassInfoButton? = null

    /**
     * The detail table inside classInfoPane. The class and monster tabs both display here, and
     * ClassChangeListener calls setInfo on it.
     */
    val classInfoTable = ClassInfoTable()

    val leftTable = Table(Global.assets.uiSkin)
    val rightTable = Table(Global.assets.uiSkin)

    /**
     * The root of each tab's content. Every builder clears it first, so only one tab's layout
     * exists at a time.
     */
    val contentTable = Table()
    
    var statButtons = ArrayList<StatInfoButton>()
    val statInfoTable = StatInfoTable()
    val statInfoPane = createScrollPane(statInfoTable, "no-background", true).also {
        it.setScrollingDisabled(true, false)
    }
    val statTable = Table().also {
        it.defaults().space(10f).spaceLeft(40f)
    }
    val statPane = createScrollPane(statTable, "no-background", true)

    var skillButtons = ArrayList<SkillInfoButton2>()
    val skillInfoTable = SkillInfoTable()
    val skillInfoPane = createScrollPane(skillInfoTable, "no-background", true).also {
        it.setScrollingDisabled(true, false)
    }

    val skillTable = Table().also {
        it.defaults().space(10f).spaceLeft(40f)
    }
    val skillPane = createScrollPane(skillTable, "no-background", true)

    /**
     * Holds class buttons or monster buttons, depending on whether setClassWindow or
     * setMonsterWindow ran last.
     */
    var classButtons = ArrayList<CrawlPediaClassButton>()
    val classWindowInfoTable = ClassInfoTable()

    val classTable = Table().also {
        it.defaults().space(10f).spaceLeft(40f)
    }
    val classPane = createScrollPane(classTable, "no-background", true)
    val classInfoPane = createScrollPane(classInfoTable, "no-background", true)

    var perkButtons = ArrayList<PerkInfoButton>()
    val perkInfoTable = PerkInfoTable2()
    val perkInfoPane = createScrollPane(perkInfoTable, "no-background", true).also {
        it.setScrollingDisabled(true, false)
    }
    val perkTable = Table().also {
        it.defaults().space(10f).spaceLeft(40f)
    }
    val perkPane = createScrollPane(perkTable, "no-background", true)

    /**
     * Used only by the unlock tab. Unlike the list panes, horizontal scrolling is not disabled
     * here.
     */
    val unlockedTable = Table()
    val unlockedPane = createScrollPane(unlockedTable, "no-background")
    val unlockedButtons = ArrayList<Button>()
    var achievementButtons = ArrayList<Button>()


    /**
     * The active tab. It starts at EStats, matching the setStatsWindow call at the end of init,
     * and both update and addFocusableActors dispatch on it.
     */
    var uiType = UIType.EStats
    /**
     * Serves as the default cUnit argument of updateClassWindow.
     */
    var classUnit : UnitModel? = null

    /**
     * Steps the tab ordinal with wrap-around, releasing any open tooltip before the old tab's
     * buttons are torn down. Adding values().size keeps the sum non-negative before the modulo.
     * Going left from EStats gives (0 - 1 + 9) % 9 = 8, which is EAchievement. Going right from
     * EAchievement gives (8 + 1 + 9) % 9 = 0, which is EStats.
     */
    fun shiftUI(right : Boolean = true){
        TooltipManager.releaseTooltip()
        val newType = UIType.values()[(uiType.ordinal + (if(right) 1 else -1) + UIType.values().size) % UIType.values().size]
        setWindowType(newType)
    }

    /**
     * Removes both map buttons, builds the requested tab, and then re-registers controller focus
     * for it. Of the tab paths shown here, only this one and update() register focus after a
     * build.
     */
    fun setWindowType(type : UIType){
        skillMapButton.remove()
        classMapButton.remove()
        when(type){
            UIType.EStats -> setStatsWindow()
            UIType.EEquip -> setEquipWindow()
            UIType.EPerk -> setPerksWindow()
            UIType.ESkill -> setSkillsWindow()
            UIType.EClass -> setClassWindow()
            UIType.EMonster -> setMonsterWindow()
            UIType.ECard -> setCardWindow()
            UIType.EUnlockedInfo -> setUnlockedWindow()
            UIType.EAchievement -> setAchievementWindow()
        }
        addFocusableActors()
    }

    /**
     * Lays out, left to right: a prev arrow, an "index/total" counter, a next arrow, a text field
     * and a search button. It searches a map of lowercase button names and steps through the
     * matches in a scroll pane.
     */
    class SearchBar : Table(){
        var textField = ControllerTextField("", Global.assets.uiSkin).also {
            // Enter or Return only drops keyboard focus from the field. The search itself runs
            // only from the search button.
            it.setTextFieldListener { textField, key ->
                if (key == '\r' || key == '\n') {
                    textField.stage.setKeyboardFocus(null)
                }
            }
        }
        var searchButton = TextButton(bundle("search"), Global.assets.uiSkin).also {
            it.label.touchable = Touchable.disabled
        }
        /**
         * The scroll pane that moveToTheResultPosition scrolls. setButtons sets it.
         */
        var pane : ScrollPane? = null
        var prevButton = UnitButton("button_arrow_left", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        var nextButton = UnitButton("button_arrow_right", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        var searchNumberLabel = Label("", Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color"))
        /**
         * keyFound holds the matching names in map order, and keyIndex is the 0-based cursor into
         * it. A keyIndex of -1 means no result is selected yet.
         */
        var keyFound : List<String>? = null
        /**
         * Insertion order follows the list's button order, so results come out top to bottom. If
         * two buttons share a name, the later button replaces the earlier value under the key that
         * was inserted first.
         */
        var textButtonMap = LinkedHashMap<String, Button>()
        var keyIndex = -1

        init {
            searchNumberLabel.setAlignment(Align.center)

            add(prevButton).size(20f).space(2f)
            add(Table().also {
                it.add(searchNumberLabel).width(30f).grow()
            }).size(30f, 20f).space(2f)
            add(nextButton).size(20f).space(2f)
            add(textField).size(80f, 20f).space(2f)
            add(searchButton).space(2f)

            searchButton.onTouchDown {
                search(textField.text)
                true
            }
            prevButton.onTouchDown {
                if(!prevButton.isDisabled) {
                    prev()
                }
                true
            }
            nextButton.onTouchDown {
                if(!nextButton.isDisabled) {
                    next()
                }
                true
            }
            // Starts with the counter and arrows hidden until a search finds something.
            clearResult()
        }

        fun addFocusableActors(){
            textField.addFocusableActor()
            searchButton.addFocusableActor()
            nextButton.addFocusableActor()
            prevButton.addFocusableActor()
        }

        /**
         * Resets the cursor and the text field, and hides the counter and both arrows.
         */
        fun clearResult(){
            keyFound = null
            keyIndex = -1
            textField.text = ""
            searchNumberLabel.isVisible = false
            prevButton.isVisible = false
            nextButton.isVisible = false
        }

        /**
         * Rebuilds the name-to-button map from the given list and drops any previous results. It
         * must be called after the list's buttons have their name set.
         */
        fun setButtons(pane : ScrollPane, buttons : ArrayList<out Button>){
            this.pane = pane
            textField.text = ""
            textButtonMap.clear()
            buttons.forEach {
                textButtonMap[it.name] = it
            }
            clearResult()
        }

        /**
         * Lowercases with Locale.ROOT and trims, the same form the tab builders use for button
         * names. Each key is then tested for a substring match. For example, " Fire " becomes
         * "fire" and matches every name containing "fire". A blank query and a query with no match
         * both clear the bar and show a message.
         */
        fun search(str : String){
            val strLower = str.lowercase(Locale.ROOT).trim()
            if(strLower.length < 1){
                clearResult()
                MessageManager.showBigMessage(bundle("str_should_be_longer_message"))
                return
            }
            keyFound = textButtonMap.keys.filter {
                it.contains(strLower)
            }
            // On a hit, the counter first reads "0/n" with keyIndex at -1. Calling next() then
            // selects the first match and shows "1/n".
            keyFound?.let {
                if(it.isNotEmpty()) {
                    keyIndex = -1
                    searchNumberLabel.setText("0/${it.size}")
                    searchNumberLabel.isVisible = true
                    prevButton.isVisible = true
                    nextButton.isVisible = true
                    next()
                    return
                }
            }
            clearResult()
            MessageManager.showBigMessage(bundle("no_search_result_message"))
        }

        /**
         * Does nothing until a search has selected an index and a pane is set. The button's x and
         * y are relative to the list table, which is the pane's widget, so they are valid scrollTo
         * targets. Both axes are centered.
         */
        fun moveToTheResultPosition(){
            if(keyFound != null && keyIndex >= 0 && pane != null){
                textButtonMap[keyFound!![keyIndex]]?.let { button ->
                    pane?.scrollTo(button.x , button.y, button.width, button.height, true, true)
                    // Applies the scroll at once instead of animating it. Zeroing the velocities
                    // and fling time stops any ongoing fling from pulling the view away from the
                    // result.
                    pane?.updateVisualScroll()
                    pane?.velocityX = 0f
                    pane?.velocityY = 0f
                    pane?.setFlingTime(0f)
                    // Fade and pulse the found button to highlight it
                    KtxAsync.launch{
                        // delay takes seconds, so the pulse starts about 0.1 s after the scroll.
                        // The whole effect runs about 0.9 s.
                        delay(0.1f)
                        button.color.a = 0f
                        // Scale only renders on a group when transform is on. It is enabled for
                        // the animation and turned off afterward, and once it is off the scale
                        // values are no longer applied.
                        button.isTransform = true
                        for(i in 0..5) {
                            // Grows from 0.5 to 1.0 in six steps of 0.1, 0.05 s apart.
                            button.scaleX = 0.5f + 0.5f * i/5f
                            button.scaleY = 0.5f + 0.5f * i/5f
                            delay(0.05f)
                        }
                        for(i in 0..9) {
                            // The scale rises from 1.0 at i = 0 to a peak of 1.2 at i = 4, then
                            // falls, reaching 0.95 at i = 9. Meanwhile alpha climbs from 0 to 1 in
                            // ninths.
                            button.scaleX = 1f + 0.2f * (4f - abs(4f - i))/4f
                            button.scaleY = 1f + 0.2f * (4f - abs(4f - i))/4f
                            button.color.a = i/9f
                            delay(0.05f)
                        }
                        button.isTransform = false
                    }
                }

            }
        }

        /**
         * Advances with wrap-around. With 3 results, index 2 goes back to 0. The counter shows the
         * 1-based position.
         */
        fun next(){
            if(keyFound != null && keyFound?.isNotEmpty() == true){
                keyIndex = (keyIndex + 1) % keyFound!!.size
                searchNumberLabel.setText("${keyIndex + 1}/${keyFound!!.size}")
                moveToTheResultPosition()
            }
        }

        /**
         * Steps backward with wrap-around, adding size so the modulo stays non-negative. With 3
         * results, index 0 goes to (0 - 1 + 3) % 3 = 2.
         */
        fun prev(){
            if(keyFound != null && keyFound?.isNotEmpty() == true){
                keyIndex = (keyIndex - 1 + keyFound!!.size) % keyFound!!.size
                searchNumberLabel.setText("${keyIndex + 1}/${keyFound!!.size}")
                moveToTheResultPosition()
            }
        }
    }

    /**
     * Removing first keeps the bar from being added twice. It is placed with absolute coordinates
     * so its right edge sits at x = 625: 625 - 200 = 425, at y = 10.
     */
    fun setSearchBar(pane : ScrollPane, buttons: ArrayList<out Button>){
        searchBar.remove()
        table.addActor(searchBar)
        searchBar.setSize(200f, 30f)
        searchBar.setPosition(625f - searchBar.width, 10f)
        searchBar.setButtons(pane, buttons)
    }

    /**
     * The click sound plays only when type differs from the current uiType, so every builder calls
     * this before assigning uiType. When update() rebuilds the same tab, it stays silent.
     */
    fun setInfoButtonsDown(type : UIType){
        if(uiType != type){
            SoundManager.playSound("button_click2.wav")
        }
        statsButton.drawable = statUpImg
        invenButton.drawable = equipUpImg
        abilitiesButton.drawable = skillsUpImg
        perksButton.drawable = perksUpImg
        classButton.drawable = classesUpImg
        compendiumButton.drawable = compendiumUpImg
        unlockButton.drawable = unlockUpImg
        achievementButton.drawable = achievementUpImg
        cardButton.drawable = cardsUpImg
        when(type){
            UIType.EStats -> statsButton.drawable = statDownImg
            UIType.EEquip -> invenButton.drawable = equipDownImg
            UIType.EPerk -> perksButton.drawable = perksDownImg
            UIType.ESkill -> abilitiesButton.drawable = skillsDownImg
            UIType.EClass -> classButton.drawable = classesDownImg
            UIType.EMonster -> compendiumButton.drawable = compendiumDownImg
            UIType.ECard -> cardButton.drawable = cardsDownImg
            UIType.EUnlockedInfo -> unlockButton.drawable = unlockDownImg
            UIType.EAchievement -> achievementButton.drawable = achievementDownImg
        }
    }

    fun setAbilitiesWindow(){
    }

    /**
     * Each list tab follows this pattern: remove foreign widgets, mark the tab, and put a 190x250
     * list pane on the left and a 390x260 info pane on the right.
     */
    fun setStatsWindow(){
        skillMapButton.remove()
        classMapButton.remove()
        skillInfoTable.clearFromWindow()
        upgradeInfoCheck.remove()
        setInfoButtonsDown(UIType.EStats)
        uiType = UIType.EStats

        nameLabel.setText(I18NManager.getBundle("stats"))
        contentTable.clear()
        contentTable.add(leftTable).fill().expand()
        contentTable.add(rightTable).fill().expand().width(410f)
        leftInnerTable.clear()
        rightInnerTable.clear()

        leftInnerTable.add(statPane).size(190f, 250f).padTop(5f).padBottom( 5f).row()
        rightInnerTable.add(statInfoPane).size(390f, 260f)

        statTable.clearChildren()
        statTable.add().height(1f).row()
        var idx = 0;

        statButtons.clear()
        // idx is pre-incremented, so numbering starts at 1 and runs on across parents and
        // children. The button name joins name, description and long description, lowercased, so a
        // search can match any of them.
        fun addStat(stat: EStat){
            val button = StatInfoButton(stat, ++idx)
            val str = "${stat.getName()}\n${stat.getDesc()}\n${stat.getLongDesc()}".lowercase(Locale.ROOT)
            button.name = str
            statButtons.add(button)
            button.apply {
                addListener(StatInfoChangeListener(button, this@CrawlPediaWindow, stat))
                statTable.add(this).size(170f, 40f).row()
            }
        }
        // The six parent stats are listed first. Their children follow in the same parent order,
        // and getChildren() must not be null for any of these six.
        val statTypes = listOf(EStat.ATTACK_STAT, EStat.Resource, EStat.BaseStat,
            EStat.Knowledge, EStat.Mastery, EStat.DefensiveStat)
        statTypes.forEach {
            addStat(it)
        }
        EStat.ATTACK_STAT.getChildren()!!.forEach {
            addStat(it)
        }
        EStat.Resource.getChildren()!!.forEach {
            addStat(it)
        }
        EStat.BaseStat.getChildren()!!.forEach {
            addStat(it)
        }
        EStat.Knowledge.getChildren()!!.forEach {
            addStat(it)
        }
        EStat.Mastery.getChildren()!!.forEach {
            addStat(it)
        }
        EStat.DefensiveStat.getChildren()!!.forEach {
            addStat(it)
        }
        statPane.resetScroll()
        setSearchBar(statPane, statButtons)
    }
    /**
     * The stats builder always adds at least the six parent stats, so statButtons[0] exists as the
     * first focus target.
     */
    fun addStatsWindowFocusableActors(){
        setPrimaryScrollPane(statPane)
        statButtons.forEach {
            addFocusableActor(it)
        }
        setFirstFocuseActor(statButtons[0])
        searchBar.addFocusableActors()
        statInfoTable.addFocusableActors()
        statInfoPane.addFocusableActor()
    }

    fun updateEquipWindow(){

    }

    /**
     * Lists regular items, legendaries and relics in that order. Each template is looked up again
     * by name, and null or system items are skipped. idx grows only for listed items, so the
     * visible numbers stay contiguous.
     */
    fun setEquipWindow(){
        setInfoButtonsDown(UIType.EEquip)
        skillMapButton.remove()
        classMapButton.remove()
        searchBar.remove()
        skillInfoTable.clearFromWindow()
        upgradeInfoCheck.remove()
        uiType = UIType.EEquip
        contentTable.clear()
        contentTable.add(leftTable).fill().expand()
        contentTable.add(rightTable).fill().expand().width(410f)
        leftInnerTable.clear()
        rightInnerTable.clear()
        itemButtons.clear()
        leftInnerTable.add(equipPane).size(190f, 250f).padTop(5f).padBottom( 5f).row()
        rightInnerTable.add(equipInfoTable).size(390f, 260f)

        equipTable.clearChildren()
        nameLabel.setText(I18NManager.getBundle("arsenal"))
        equipTable.add().height(1f).row()
        val itemTemplates = Global.assets.itemTemplateMap.values() + Global.assets.legendaryMap.values() + Global.assets.relicsMap.values()
        var idx = 0;
        itemTemplates.forEach {
            val item = Global.assets.getItemArcheoType(it.name)
            if(item != null && !item.system) {
                val name = I18NManager.getObjName(item.name)

                // clearChildren drops the TextButton's default label cell. The label is then
                // re-added at width 160 with a ".." ellipsis and left alignment, so long names are
                // truncated inside the 170-pixel button.
                val button = TextButton("   ${++idx}   ${name}", Global.assets.uiSkin, "flat1")
                button.clearChildren()
                button.add(button.label).size(160f)
                button.label.setEllipsis("..")
                button.name = "$name${I18NManager.getObjDesc(item.name)}".lowercase(Locale.ROOT)
                button.label.touchable = Touchable.disabled
                button.label.setAlignment(Align.left)
                button.apply {
                    addListener(EquipItemChangeListener(this, this@CrawlPediaWindow, item))
                }
                itemButtons.add(button)
                equipTable.add(button).size(170f, 30f).row()
            }
        }
        equipPane.resetScroll()
        setSearchBar(equipPane, itemButtons)
    }
    /**
     * Reuses equipPane, equipTable and itemButtons from the equip tab. Building this tab discards
     * the equip buttons, and building the equip tab discards the card buttons.
     */
    fun setCardWindow(){
        setInfoButtonsDown(UIType.ECard)
        uiType = UIType.ECard
        skillMapButton.remove()
        classMapButton.remove()
        searchBar.remove()
        upgradeInfoCheck.remove()
        contentTable.clear()
        contentTable.add(leftTable).fill().expand()
        contentTable.add(rightTable).fill().expand().width(410f)
        leftInnerTable.clear()
        rightInnerTable.clear()
        itemButtons.clear()
        leftInnerTable.add(equipPane).size(190f, 250f).padTop(5f).padBottom( 5f).row()
        rightInnerTable.add(cardInfoPane).size(390f, 260f)

        equipTable.clearChildren()
        nameLabel.setText(I18NManager.getBundle("cards"))
        equipTable.add().height(1f).row()

        var idx = 0;
        // Every name in CardGenerator.cardNames gets a button, with no filter. The search name is
        // the localized card name followed by its description.
        CardGenerator.cardNames.forEach { name ->
            val cardName = I18NManager.getCardName(name)
            val button = TextButton("   ${++idx}   ${cardName}", Global.assets.uiSkin, "flat1")
            button.clearChildren()
            button.add(button.label).size(160f)
            button.label.setEllipsis("..")
            button.name = "$cardName${I18NManager.getCardDesc(name)}".lowercase(Locale.ROOT)
            button.label.touchable = Touchable.disabled
            button.label.setAlignment(Align.left)
            button.apply {
                addListener(CardChangeListener(this, this@CrawlPediaWindow, name))
            }
            itemButtons.add(button)
            equipTable.add(button).size(170f, 30f).row()
        }
        equipPane.resetScroll()
        setSearchBar(equipPane, itemButtons)
    }
    /**
     * getOrNull leaves the first focus null when the list is empty.
     */
    fun addEquipWindowFocusableActors(){
        setPrimaryScrollPane(equipPane)
        itemButtons.forEach {
            addFocusableActor(it)
        }
        searchBar.addFocusableActors()
        setFirstFocuseActor(itemButtons.getOrNull(0))
    }
    fun addCardWindowFocusableActors(){
        setPrimaryScrollPane(equipPane)
        itemButtons.forEach {
            addFocusableActor(it)
        }
        searchBar.addFocusableActors()
        setFirstFocuseActor(itemButtons.getOrNull(0))
    }

    /**
     * Builds the skill list from abilities whose spawn type is Normal or ClassOnly. It also places
     * the skill map button and the upgrade-info checkbox and binds hotkeys for them and for the
     * skill level arrows.
     */
    fun setSkillsWindow(){
        setInfoButtonsDown(UIType.ESkill)

        uiType = UIType.ESkill
        nameLabel.setText(I18NManager.getBundle("skills"))
        contentTable.clear()
        contentTable.add(leftTable).fill().expand()
        contentTable.add(rightTable).fill().expand().width(410f)
        leftInnerTable.clear()
        rightInnerTable.clear()
        leftInnerTable.add(skillPane).size(190f, 250f).padTop(5f).padBottom( 5f).row()
        rightInnerTable.add(skillInfoPane).size(390f, 260f)

        skillTable.clearChildren()
        skillTable.add().height(1f).row()
        var idx = 0
        skillButtons.clear()
        Global.assets.abilityInfoMap.values().forEach {
            if(it.spawnType == ESpawnType.Normal || it.spawnType == ESpawnType.ClassOnly) {
                // The listener receives this button both as its actor and as its button argument.
                skillButtons.add(SkillInfoButton2(it, ++idx).also { button ->
                    val str = "${I18NManager.getAbName(it.name)}${I18NManager.getAbDesc(it.name)}".lowercase(Locale.ROOT)
                    button.name = str
                    button.apply {
                        addListener(SkillInfoChangeListener(this, this@CrawlPediaWindow, this))
                        skillTable.add(this).size(170f, 40f).row()
                    }
                })
            }
        }
        table.addActor(skillMapButton)
        skillPane.resetScroll()
        setSearchBar(skillPane, skillButtons)
        skillMapButton.setSize(130f, 25f)
        skillMapButton.setPosition(12f, 12f)
        table.addActor(upgradeInfoCheck)
        // The checkbox sits 12 pixels right of the skill map button: 12 + 130 + 12 = 154, at y =
        // 10.
        upgradeInfoCheck.setPosition(skillMapButton.x + skillMapButton.width + 12f, 10f)
        enrollHotKey(GameInput.MENU_INFO, skillMapButton)
        enrollHotKey(GameInput.MENU_PROCEED, upgradeInfoCheck)
        enrollHotKey(GameInput.MENU_PREV_CHAR, skillInfoTable.levelTable.prevButton)
        enrollHotKey(GameInput.MENU_NEXT_CHAR, skillInfoTable.levelTable.nextButton)
    }

    /**
     * Focus goes to the skill buttons, the info pane, both map buttons and the search bar,
     * starting at the first skill if there is one.
     */
    fun addSkillWindowFocasableActors(){
        setPrimaryScrollPane(skillPane)
        skillButtons.forEach {
            addFocusableActor(it)
        }
        addFocusableActor(skillInfoPane)
        addFocusableActor(skillMapButton)
        addFocusableActor(classMapButton)
        searchBar.addFocusableActors()
        setFirstFocuseActor(skillButtons.getOrNull(0))
    }

    /**
     * A perk with a null perkName is looked up by an empty string for both its name and
     * description.
     */
    fun setPerksWindow(){
        skillMapButton.remove()
        classMapButton.remove()
        skillInfoTable.clearFromWindow()
        upgradeInfoCheck.remove()
        setInfoButtonsDown(UIType.EPerk)
        uiType = UIType.EPerk
        nameLabel.setText(I18NManager.getBundle("perks"))
        contentTable.clear()


        contentTable.add(leftTable).fill().expand()
        contentTable.add(rightTable).fill().expand().width(410f)
        leftInnerTable.clear()
        rightInnerTable.clear()

        leftInnerTable.add(perkPane).size(190f, 250f).padTop(5f).padBottom( 5f).row()
        rightInnerTable.add(perkInfoPane).size(390f, 260f)
        perkTable.clearChildren()
        perkTable.add().height(1f).row()
        var idx = 0
        perkButtons.clear()
        Global.assets.perkInfoMap.values().forEach {
            val button = PerkInfoButton(it, null, ++idx)
            val str = I18NManager.getPerkName(it.perkName ?: "") + I18NManager.getPerkDesc(it.perkName ?: "")
            button.name = str.lowercase(Locale.ROOT)
            perkButtons.add(button)
            button.apply {
                addListener(PerkInfoChangeListener(this, this@CrawlPediaWindow, it, this))
                perkTable.add(this).size(170f, 40f).row()
            }
        }
        perkPane.resetScroll()
        setSearchBar(perkPane, perkButtons)
        enrollHotKey(GameInput.MENU_INFO, skillMapButton)
    }

    fun addPerkWindowFocusableActors(){
        setPrimaryScrollPane(perkPane)
        perkButtons.forEach {
            addFocusableActor(it)
        }
        setFirstFocuseActor(perkButtons[0])
        searchBar.addFocusableActors()
        perkInfoTable.addFocusableActors()
    }

    /**
     * Creates Global.gsm if none exists yet, before any class entries are built.
     */
    fun setClassWindow(){
        setInfoButtonsDown(UIType.EClass)
        skillMapButton.remove()
        classMapButton.remove()
        skillInfoTable.clearFromWindow()
        upgradeInfoCheck.remove()
        if(Global.gsm == null) Global.gsm = GameStateMachine()
        uiType = UIType.EClass
        nameLabel.setText(I18NManager.getBundle("class_info"))
        leftInnerTable.clear()
        rightInnerTable.clear()
        beforeClassTable.clear()
        contentTable.clear()
        contentTable.add(leftTable).fill().expand()
        contentTable.add(rightTable).fill().expand().width(410f)

        leftInnerTable.add(classPane).size(190f, 250f).padTop(5f).padBottom( 5f).row()
        rightInnerTable.add(classInfoPane).size(390f, 260f)
        classTable.clearChildren()
        classTable.add().height(1f).row()
        var idx = 0
        classButtons.clear()

        val crawlPediaList = Global.assets.crawlPediaList
        // Entries missing from unitClassMap are skipped without using an index. In non-commercial
        // builds, classes that Global.mpm does not report as unlocked are skipped too.
        crawlPediaList?.classes?.forEach {
            val uc = Global.assets.unitClassMap[it] ?: return@forEach
            // Outside the commercial build only unlocked classes are listed
            if(Global.productType != PROD_TYPE.COMMERCIAL && Global.mpm?.isUnlocked(uc.name) != true) {
                return@forEach
            }

            // The unlock status chosen here decides the button's NEW or lock decoration. If
            // Global.mpm is null, the status is null, and the button gets the grey locked layout.
            val button = CrawlPediaClassButton(++idx, uc.name.objName(), Global.mpm?.getUnlockStatus(uc.name)).apply {
                val str = "${I18NManager.getObjName(uc.name)}${I18NManager.getObjDesc(uc.name)}".lowercase(Locale.ROOT)
                name = str
            }
            classButtons.add(button)
            // Unlock state and need-check are read once, when the tab is built. The listener keeps
            // these values until the tab is rebuilt.
            val unManacedByMeta = Global.mpm?.isUnlocked(it) ?: false
            val needCheck = Global.mpm?.needCheck(it) ?: false
            button.apply {
                addListener(ClassChangeListener(this, uc, this@CrawlPediaWindow, unManacedByMeta, needCheck, it, button))
                classTable.add(this).size(170f, 40f).row()
            }
        }

        classPane.resetScroll()
        setSearchBar(classPane, classButtons)
        table.addActor(classMapButton)
        classMapButton.setSize(95f, 25f)
        classMapButton.setPosition(12f, 12f)

        enrollHotKey(GameInput.MENU_INFO, classMapButton)
    }

    /**
     * Each enemy name is tried as a race first and then as a class, so a race wins when both
     * exist. Names matching neither are skipped without an index. Every monster button uses
     * DoNotInform, so none shows NEW or a lock.
     */
    fun setMonsterWindow(){
        setInfoButtonsDown(UIType.EMonster)
        skillMapButton.remove()
        classMapButton.remove()
        skillInfoTable.clearFromWindow()
        upgradeInfoCheck.remove()
        if(Global.gsm == null) Global.gsm = GameStateMachine()
        uiType = UIType.EMonster
        nameLabel.setText(I18NManager.getBundle("monster_info"))
        leftInnerTable.clear()
        rightInnerTable.clear()
        beforeClassTable.clear()
        contentTable.clear()
        contentTable.add(leftTable).fill().expand()
        contentTable.add(rightTable).fill().expand().width(410f)

        leftInnerTable.add(classPane).size(190f, 250f).padTop(5f).padBottom( 5f).row()
        rightInnerTable.add(classInfoPane).size(390f, 260f)
        classTable.clearChildren()
        classTable.add().height(1f).row()
        var idx = 0
        classButtons.clear()

        val crawlPediaList = Global.assets.crawlPediaList
        crawlPediaList?.enemies?.forEach {
            val race = Global.assets.unitRaceMap[it]
            val uc = Global.assets.unitClassMap[it]
            if(race != null){
                val button = CrawlPediaClassButton(++idx, race.name.objName(), MetaProgressManager.MetaInfo.DoNotInform).apply {
                    val str = "${I18NManager.getObjName(race.name)}${I18NManager.getObjDesc(race.name)}".lowercase(Locale.ROOT)
                    name = str
                }
                classButtons.add(button)
                button.apply {
                    addListener(MonsterRaceChangeListener(this, this@CrawlPediaWindow, race, this))
                    classTable.add(this).size(170f, 40f).row()
                }
            }
            else if(uc != null){
                // Reached only when the name is not a race.
                val button = CrawlPediaClassButton(++idx, uc.name.objName(), MetaProgressManager.MetaInfo.DoNotInform).apply {
                    val str = "${I18NManager.getObjName(uc.name)}${I18NManager.getObjDesc(uc.name)}".lowercase(Locale.ROOT)
                    name = str
                }
                classButtons.add(button)
                button.apply {
                    addListener(MonsterClassChangeListener(this, uc, this@CrawlPediaWindow, this))
                    classTable.add(this).size(170f, 40f).row()
                }
            }
        }

        classPane.resetScroll()
        setSearchBar(classPane , classButtons)
        table.addActor(classMapButton)
        classMapButton.setSize(95f, 25f)
        classMapButton.setPosition(12f, 12f)

        enrollHotKey(GameInput.MENU_INFO, classMapButton)
    }

    /**
     * Also used for the monster tab, which shares classPane and classButtons.
     */
    fun addClassWindowFocusableActors(){
        setPrimaryScrollPane(classPane)
        classButtons.forEach {
            addFocusableActor(it)
        }
        setFirstFocuseActor(classButtons.getOrNull(0))
        classInfoTable.addFocusableActors()
        searchBar.addFocusableActors()
        addFocusableActor(classMapButton)
    }

    /**
     * Clears the current and next class tables and the current button reference.
     */
    fun updateClassWindow(unitBefore : UnitModel? = null, cUnit : UnitModel? = classUnit){
        currentClassButton = null
        currentClassTable.clear()
        nextClassTable.clear()
    }

    /**
     * Unlike the list tabs, this one fills contentTable with one tinted table holding
     * unlockedPane, plus a description label below it. The local table shadows the window's table
     * property within this method.
     */
    fun setUnlockedWindow(){
        setInfoButtonsDown(UIType.EUnlockedInfo)
        skillMapButton.remove()
        classMapButton.remove()
        searchBar.remove()
        skillInfoTable.clearFromWindow()
        upgradeInfoCheck.remove()
        uiType = UIType.EUnlockedInfo
        nameLabel.setText(I18NManager.getBundle("unlocked"))
        contentTable.clear()
        unlockedTable.clear()
        unlockedButtons.clear()
        val table = TintedTable()
        table.setBackground("outlined_button_dark_up_10")
        contentTable.add(table).grow().space(10f).padTop(0f).padBottom(0f).row()
        contentTable.add(Label(bundle("unlock_window_desc"), Global.assets.uiSkin)).padBottom(5f).padTop( 0f).row()
        table.add(unlockedPane).pad(10f).padBottom(5f)
            .grow().row()
        // Entries are listed only in commercial builds, with basic unlocks skipped. A row break
        // follows every fourth button: idx 4, 8 and so on.
        if(Global.productType == PROD_TYPE.COMMERCIAL) {
            var idx = 0
            Global.mpm?.unlockList?.forEach {
                if(Global.mpm?.isBasicUnlock(it) == true) return@forEach
                val button = UnlockInfoButton(it)
                unlockedButtons.add(button)
                ++idx
                unlockedTable.add(button).size(100f, 90f).space(30f).spaceTop(20f).spaceBottom(20f)
                if (idx % 4 == 0) {
                    unlockedTable.row()
                }
            }
        }
        // Closes a trailing partial row.
        unlockedTable.row()
    }

    fun addUnlockedWindowFocusableActors(){
        setPrimaryScrollPane(unlockedPane)
        // The pane itself becomes a focus stop only when it can scroll vertically.
        if(unlockedPane.isScrollY) addFocusableActor(unlockedPane)
        unlockedButtons.forEach {
            addFocusableActor(it)
        }
        setFirstFocuseActor(unlockedButtons.getOrNull(0))
    }

    /**
     * Shows every achievement as an icon button in rows of ten, under a description spanning 12
     * columns. Unlocked achievements use iconName and the rest use iconName + "_un". When
     * Global.ac is null, all of them use the "_un" icon.
     */
    fun setAchievementWindow(){
        setInfoButtonsDown(UIType.EAchievement)
        uiType = UIType.EAchievement
        skillMapButton.remove()
        classMapButton.remove()
        searchBar.remove()
        skillInfoTable.clearFromWindow()
        upgradeInfoCheck.remove()

        achievementButtons.clear()
        nameLabel.setText(I18NManager.getBundle("achievement"))
        contentTable.clear()
        val table = TintedTable().also {
            it.setBackground("outlined_button_dark_up_10")
            it.add(Label(bundle("achievements_window_desc"), Global.assets.uiSkin)).colspan(12).top().padBottom(15f).row()
        }
        contentTable.add(table).grow().pad(10f).padTop(0f).row()
        val ac = Global.ac

        if(Global.productType == PROD_TYPE.COMMERCIAL) {

            var idx = 0
            Achievements.ACHIEVEMENT.entries.forEach { ach ->
                val iconName = if(ac?.achievements?.contains(ach) == true){
                    ach.iconName
                }
                else{
                    ach.iconName + "_un"
                }
                // An achievement without an icon is skipped without advancing idx, so the row
                // breaks still fall every ten shown icons.
                val icon = Global.assets.getAchievementIcon(iconName) ?: return@forEach
                Image(icon).also { img ->
                    val iconTable = Table()
                    Button(Global.assets.uiSkin, "simple").also { button ->
                        val progressDesc = ach.progress
                        button.add(img).row()
                        val name = ach.getName()
                        val unlockInfo = ach.unlockInfo
                        // The tooltip body is the description, then the progress text on its own
                        // lines if there is any, then an unlock section with a "# " heading if
                        // unlockInfo exists.
                        val progressTable = if(progressDesc == null) "" else "\n" + progressDesc + "\n"
                        val unlockInfoTable = if(unlockInfo == null) "" else "\n# ${bundle("unlock_title")}\n\n${unlockInfo}"
                        val desc = "${ach.desc}\n" + progressTable + unlockInfoTable
                        button.addTooltip(name, desc, TooltipManager.EPosition.Upper, 180f)
                        iconTable.add(button).row()
                        // Achievements without progress get an empty 12-pixel cell, so every icon
                        // column has the same height.
                        if(progressDesc == null) {
                            iconTable.add().height(12f)
                        }
                        else{
                            iconTable.add(Label(progressDesc, Global.assets.uiSkin)).height(12f)
                        }
                        achievementButtons.add(button)
                    }
                    table.add(iconTable).pad(5f)
                    ++idx
                    if(idx % 10 == 0) table.row()
                }
            }

            contentTable.add(Label(bundle("per_unit_ach_desc"), Global.assets.uiSkin)).padBottom( 5f)
        }
    }

    /**
     * Registers the achievement buttons through their own addFocusableActor extension and sets no
     * primary scroll pane.
     */
    fun addAchievementWindowFocusableActors(){
        achievementButtons.forEach {
            it.addFocusableActor()
        }
        setFirstFocuseActor(achievementButtons.getOrNull(0))
    }

    /**
     * Rebuilds the current tab, then right-aligns the close button 7 pixels from x = 640.
     * hotKeyInfoTable goes 12 pixels from the same edge, directly below buttonTabTable. Focus
     * registration runs last, so it sees the new buttons.
     */
    override fun update() {
        when(uiType){
            UIType.EStats -> setStatsWindow()
            UIType.EEquip -> setEquipWindow()
            UIType.EPerk -> setPerksWindow()
            UIType.ESkill -> setSkillsWindow()
            UIType.EClass -> setClassWindow()
            UIType.EMonster -> setMonsterWindow()
            UIType.ECard -> setCardWindow()
            UIType.EUnlockedInfo -> setUnlockedWindow()
            UIType.EAchievement -> setAchievementWindow()
        }
        closeButton.setPosition(640f - closeButton.width - 7f, 7f)
        hotKeyInfoTable.setPosition(
            640f - hotKeyInfoTable.width - 12f,
            buttonTabTable.y - hotKeyInfoTable.height)
        addFocusableActors()
    }

    /**
     * The base registration runs first, then the current tab's own. The monster tab reuses the
     * class registration.
     */
    override fun addFocusableActors(){
        super.addFocusableActors()
        when(uiType){
            UIType.EStats -> addStatsWindowFocusableActors()
            UIType.EEquip -> addEquipWindowFocusableActors()
            UIType.EPerk -> addPerkWindowFocusableActors()
            UIType.ESkill -> addSkillWindowFocasableActors()
            UIType.EClass -> addClassWindowFocusableActors()
            UIType.EUnlockedInfo -> addUnlockedWindowFocusableActors()
            UIType.ECard -> addCardWindowFocusableActors()
            UIType.EMonster -> addClassWindowFocusableActors()
            UIType.EAchievement -> addAchievementWindowFocusableActors()
        }
    }

    /**
     * Persists meta progress when the window closes, which includes the check state changed by
     * check.
     */
    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        SaveManager.saveMetaProgress()
    }

    /**
     * Only on non-desktop devices, empties the inner tables and button lists. The next successful
     * open() calls update(), which refills them for the current tab.
     */
    override fun clearWindow() {
        if(Settings.deviceType != DEVICE_TYPE.DESKTOP) {
            leftInnerTable.clear()
            rightInnerTable.clear()
            classButtons.clear()
            itemButtons.clear()
            perkButtons.clear()
            statButtons.clear()
            unlockedButtons.clear()
            achievementButtons.clear()
        }
    }


    /**
     * The base handler runs first. MENU_NEXT and MENU_PREV then cycle tabs through shiftUI.
     */
    override fun onInputReceived(input: GameInput) {
        super.onInputReceived(input)
        when(input){
            GameInput.MENU_NEXT -> shiftUI()
            GameInput.MENU_PREV -> shiftUI(false)
            else -> {}
        }
    }

    /**
     * Runs after every property initializer above, so the panes, tables and buttons the
     * setStatsWindow call at the end relies on already exist.
     */
    init {
        upgradeInfoCheck = ControllerCheckBox(" " + bundle("show_upgrade_info")).apply {
            boxChecked = false
            label.touchable = Touchable.disabled
            onTouchDown { UpgradeInfoCheckAction(this, this@CrawlPediaWindow).invoke() }
        }

        buttonTabTableY = 4f
        setHotKeyInfoTableY(3f)
        // The icons are added in UIType declaration order, so the tab bar order matches shiftUI's
        // cycling order.
        buttonTabTable.add(statsButton).size(45f).space(1f)
        buttonTabTable.add(invenButton).size(45f).space(1f)
        buttonTabTable.add(abilitiesButton).size(45f).space(1f)
        buttonTabTable.add(perksButton).size(45f).space(1f)
        buttonTabTable.add(classButton).size(45f).space(1f)

        buttonTabTable.add(compendiumButton).size(45f).space(1f)
        buttonTabTable.add(cardButton).size(45f).space(1f)
        buttonTabTable.add(unlockButton).size(45f).space(1f)
        buttonTabTable.add(achievementButton).size(45f).space(1f)

        tintBackground = true
        addNameTableLeft()

        table.add().height(15f).row()
        table.add(contentTable).grow().expand()
        table.addActor(buttonTabTable)
        // Packs the tab bar to its preferred size after all nine icons are added.
        buttonTabTable.pack()

        leftTable.add(leftInnerTable).expand().top().width(200f).row()

        rightTable.add(rightInnerTable).expand().top().width(400f).row()


        setStatsWindow()
    }

    /**
     * Handles selection of a class entry in the class tab. It clears the NEW mark if needed, then
     * builds a unit of that class and shows it.
     */
    class ClassChangeListener(actor: Actor,
                              val unitClass: UnitModel.UnitClass,
                              val window: CrawlPediaWindow,
                              val unlocked : Boolean,
                              val needCheck : Boolean,
                              val unlockToken: String,
                              val button : CrawlPediaClassButton)
        : ChangeListener(){

        override fun changed(event: ChangeListener.ChangeEvent?, actor: Actor?) {
            // The mark is cleared only when the class needed checking, is unlocked and is still in
            // the Informed state. Global.mpm then records the check, and the button switches to
            // its plain layout.
            if(needCheck && unlocked && Global.mpm?.getUnlockStatus(unlockToken) == MetaProgressManager.MetaInfo.Informed){
                Global.mpm?.check(unlockToken)
                button.removeNew()
            }
            // A fresh model is built on every selection.
            val u2 = UnitModel.UnitTemplate.createUnit(unitClass = unitClass, sex = null)
            u2.matchView()
            // The same model goes to both the character-change table and the class info table, so
            // they describe one instance.
            window.classCharChangeTable.unit = u2
            window.classInfoTable.setInfo(u2)
        }
    }

    /**
     * NotInformed and Informed both show a NEW badge in a 26-pixel cell. Checked and DoNotInform
     * widen the label from 100 to 130 with no badge cell. Any other status, including null, greys
     * the label and shows a lock icon.
     */
    class CrawlPediaClassButton(index: Int, name: String, classCondition: MetaProgressManager.MetaInfo?)
        : Button(Global.assets.uiSkin, "flat1") {
        var indexLabel = Label(index.toString(), Global.assets.uiSkin).also {
            it.touchable = Touchable.disabled
            it.setAlignment(Align.center)
        }
        var label = Label(name, Global.assets.uiSkin).also {
            it.touchable = Touchable.disabled
            it.setEllipsis("..")
            it.setAlignment(Align.left)
        }
        var newLabel = Label("NEW", Global.assets.uiSkin).also{
            it.touchable = Touchable.disabled
            it.color = Color.YELLOW
        }
        var lockIcon = Image(Global.assets.getIcon("locked_icon"))

        var lockTable = Table(Global.assets.uiSkin)

        init {
            when(classCondition){
                MetaProgressManager.MetaInfo.NotInformed -> {
                    add(indexLabel).width(20f).space(5f)
                    add(label).width(100f).space(5f).expandX().left()
                    add(lockTable).width(26f)
                    lockTable.add(newLabel)
                }
                MetaProgressManager.MetaInfo.Informed -> {
                    add(indexLabel).width(20f).space(5f)
                    add(label).width(100f).space(5f).expandX().left()
                    add(lockTable).width(26f)
                    lockTable.add(newLabel)
                }
                MetaProgressManager.MetaInfo.Checked, MetaProgressManager.MetaInfo.DoNotInform -> {
                    add(indexLabel).width(20f).space(5f)
                    add(label).width(130f).space(5f).expandX().left()
                }
                else -> {
                    add(indexLabel).width(20f).space(5f)
                    add(label).width(100f).space(5f).expandX().left()
                    add(lockTable).width(26f)
                    label.color = Color.LIGHT_GRAY
                    lockTable.add(lockIcon)
                }
            }

        }

        /**
         * Rebuilds the button in the Checked layout. The NEW badge and lock cell are left out,
         * while their fields stay on the object.
         */
        fun removeNew(){
            clearChildren()
            add(indexLabel).width(20f).space(5f)
            add(label).width(130f).space(5f).expandX().left()
        }
    }
}
