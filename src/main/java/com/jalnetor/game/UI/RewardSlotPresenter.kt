/*
 * Shows one quest reward as a scene2d button: an item held in a Slot, a stat resource with its
 * icon, or a quest result with an icon and caption. setQuestResult turns a ResultTuple into one of
 * these states and label text, then update re-lays the label inside tintedTable. draw paints
 * either imgRegion or the item's view centred and clipped, and blacks it out while hide is set.
 * Hovering shows a tooltip through TooltipManager on HUDs that are not touch-only, and a tap opens
 * Windows.tooltipWindow on touch-only HUDs. Both handlers check the item first, then the stat,
 * then the result tuple.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.quest.QuestNode.EQuestCommand
import com.jalnetor.game.quest.QuestNode.ResultTuple
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.ItemView

class RewardSlotPresenter: Button(Global.assets.uiSkin, "outline"){
    /**
     * The label shows the stack count only when n is above 1, e.g. n = 3 gives "3". Otherwise the
     * previous label text is kept.
     */
    var slot: Slot? = null
        set(newSlot){
            field = newSlot
            itemName = field?.itemModel?.shortName ?: ""
            label.layout()
            if( (field?.n ?: 0) > 1){
                label.setText(field?.n?.toString() ?: "")
            }
        }
    /**
     * Also replaces imgRegion with the stat's icon, so setting null clears the icon. The count
     * still comes from slot, not from the stat.
     */
    var stat: EStat? = null
        set(newStat){
            field = newStat
            itemName = field?.getName() ?: ""
            if( (slot?.n ?: 0) > 1){
                label.setText(slot?.n?.toString() ?: "")
            }
            label.layout()
            imgRegion = newStat?.getIcon()
        }
    /**
     * When set, draw uses this icon in place of the slot item's view.
     */
    var imgRegion: TextureRegion? = null
    var resultTuple: QuestNode.ResultTuple? = null
    var entered = false

    val label: Label = Label("", Label.LabelStyle(Global.assets.pixelFont, Global.assets.uiSkin.getColor("base_font_color"))).also { it.isVisible = true }
    var itemName = ""
    val tintedTable: TintedTable
    /**
     * While true, the label is hidden, the tooltip handlers do nothing, and draw tints the picture
     * black.
     */
    var hide = false
        set(value){
            field = value
            label.isVisible = !hide
        }

    init{
        tintedTable = TintedTable()
        this.add(tintedTable).space(4f).grow()

        this.setSize(BUTTON_HEIGHT, BUTTON_WIDTH)
        this.touchable = Touchable.enabled
        this.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                entered = true
                // Hover tooltips apply only to HUDs that are not touch-only. touchDown covers the
                // opposite case, so only one of the two paths ever runs.
                if( !hide && !Global.isTouchOnlyHUD()) {
                    val item: ItemModel? = slot?.itemModel
                    val resource: EStat? = stat
                    val result: ResultTuple? = resultTuple
                    val name:String?; val type:String?; val info:String?
                    when {
                        item != null -> {   // item
                            // An empty nameToShow falls back to the localized object name.
                            name = if(item.nameToShow != "") item.nameToShow else I18NManager.getObjName(item.name)
                            type = item.itemType.getName()
                            info = item.getTooltipString().trimEnd().toString()
                        }
                        resource != null -> {
                            name = resource.getName()
                            type = null
                            info = resource.getDesc()
                        }
                        result != null -> {   // result of the quest
                            name = null
                            type = null
                            info = result.getTooltipInfoString()
                        }
                        else ->{
                            name = null
                            type = null
                            info = null
                        }
                    }
                    // No tooltip is set when there is no info, which covers the case where all
                    // three sources are null.
                    info?.let{
                        TooltipManager.setTooltip(this@RewardSlotPresenter, name, type, info)
                    }
                }
            }
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                entered = false
                // The tooltip is released on every exit, even if enter set none.
                TooltipManager.releaseTooltip()
            }
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if( !hide && Global.isTouchOnlyHUD()) {
                    val item: ItemModel? = slot?.itemModel
                    val resource: EStat? = stat
                    val result: ResultTuple? = resultTuple
                    val name:String?; val info:String?
                    when {
                        item != null -> {   // item
                            // Items open the window with the model itself. info stays null, so the
                            // text-based open below is skipped.
                            Windows.tooltipWindow.open(item)
                            name = null
                            info = null
                        }
                        resource != null -> {
                            name = resource.getName()
                            info = resource.getDesc()
                        }
                        result != null -> {   // result of the quest
                            name = null
                            info = result.getTooltipInfoString()
                        }
                        else ->{
                            name = null
                            info = null
                        }
                    }
                    info?.let{
                        Windows.tooltipWindow.open(title = name,
                                                    type = null, text= info)
                    }
                }
                // Returning true claims the touch for this listener, even when nothing was opened.
                return true
            }
        })
        label.setWrap(true)
        label.setAlignment(Align.center)
        // This sets markup on the shared font's data, so it affects every label that uses this
        // font.
        label.style.font.data.markupEnabled = true
        label.touchable = Touchable.disabled
        // Starts with the same bottom-pinned layout that update uses when an icon or item is
        // present.
        tintedTable.add(label).height(12f).expand().growX().bottom().padBottom(5f)
    }

    /**
     * Clears the item on the existing Slot object rather than dropping the slot. The stat setter
     * also clears imgRegion. update is not called here, and itemName is not reset.
     */
    fun clearReward(){
        slot?.itemModel = null
        label.setText("")
        stat = null
        resultTuple = null
    }

    /**
     * Rebuilds the single cell. The label sits at the bottom under an icon or item, and otherwise
     * fills the cell so the text centres.
     */
    fun update(){
        this.tintedTable.clearChildren()
        if(imgRegion != null || slot?.itemModel != null){
            this.tintedTable.add(label).height(12f).expand().growX().bottom().padBottom(5f)
        } else{
            this.tintedTable.add(label).height(12f).expand().grow()
        }
    }

    /**
     * Returns false when the command is not handled, when an Item tuple's model is not an
     * ItemModel, or when the difficulty has no counter to show. imgRegion is cleared first so an
     * old icon does not carry over.
     */
    fun setQuestResult(tuple: ResultTuple): Boolean{
        var isOk = true
        imgRegion = null
        when(tuple.command){
            EQuestCommand.Item -> {
                val model = tuple.model
                if(model is ItemModel) {
                    // If slot is null, nothing is stored, yet isOk stays true.
                    slot?.itemModel = model
                    model.matchView()
                } else isOk = false
            }
            EQuestCommand.DestructBuilding -> {
                resultTuple = tuple
                imgRegion = Global.assets.getIcon("button_demolish")
                // The "#Random#" arg shows a generic caption instead of an object name.
                if(tuple.arg == "#Random#") label.setText(bundle("random"))
                else label.setText(I18NManager.getObjName(tuple.arg))
            }
            EQuestCommand.BuildingUnlock -> {
                resultTuple = tuple
                imgRegion = Global.assets.getIcon("button_construct")
                label.setText(bundle("building_unlock"))
                // This branch returns before update() runs.
                return true
            }
            EQuestCommand.CorruptionCounter -> {
                // The counter is shown only under one of the two difficulty rules. The "#Boss#"
                // arg picks the boss bonus. For example, with WorldTurnLimit and a bonus of 2, the
                // label reads the doomsday text, a line break, then "+2". If both rules are set,
                // WorldTurnLimit wins.
                if(Difficulty.has(Difficulty.EDifficultyElt.WorldTurnLimit) || Difficulty.has(
                        Difficulty.EDifficultyElt.InvasionStartWeek)) {
                    val boostVal:Int = if(tuple.arg == "#Boss#") Difficulty.amount(
                        Difficulty.EDifficultyElt.BossInvasionDelayingBonus)
                    else Difficulty.amount(Difficulty.EDifficultyElt.ExplorationInvasionDelayingBonus)
                    if(Difficulty.has(Difficulty.EDifficultyElt.WorldTurnLimit))
                        label.setText("${bundle("doomsday_counter")}\n+${boostVal}")
                    else if(Difficulty.has(Difficulty.EDifficultyElt.InvasionStartWeek))
                        label.setText("${bundle("invasion_counter")}\n+${boostVal}")
                    resultTuple = tuple
                } else isOk = false
            }
            EQuestCommand.Resource,
            EQuestCommand.ResourceRemoved -> {
                // The stat setter supplies the icon. A zero amount leaves the label text
                // unchanged.
                stat = tuple.stat
                if(tuple.amount != 0) label.setText(tuple.amount)
            }
            else ->{
                isOk = false
            }
        }
        update()
        return isOk
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // Centres are truncated to whole pixels, so a width of 45 gives 22.
        val centerX: Int = (this.width/ 2).toInt()
        val centerY: Int = (this.height/ 2).toInt()
        // Nothing is drawn over the button without a slot, even when imgRegion is set.
        slot?.let {
            // Flushing first keeps sprites already batched from being cut by the scissor that
            // clipBegin sets.
            batch.flush()
            // The clip is inset by 2 and shrunk by 5 so the picture stays inside the outline. If
            // the area is empty, nothing is drawn.
            if (clipBegin(x + 2f, y + 2f, width - 5f, height - 5f)) {
                if(imgRegion != null) {
                    if (hide) ShaderLoader.setTintShader(batch, 512f, 512f, Color.BLACK)
                    batch.draw(imgRegion,
                               this.x + centerX - imgRegion!!.regionWidth * 0.5f,
                               this.y + centerY - imgRegion!!.regionHeight * 0.5f + 5f)
                    // Setting the shader back to null restores the batch's default shader for
                    // later draws.
                    if (hide) batch.shader = null
                }
                else if(it.itemModel != null){
                    if (hide) ShaderLoader.setTintShader(batch, 512f, 512f, Color.BLACK)
                    ((it.itemModel?.view) as? ItemView)?.drawItemCenter(batch, parentAlpha, this.x + centerX, this.y + centerY,
                        1f, 1f, 0f, !hide)
                    if (hide) batch.shader = null
                }
                // Flushing before clipEnd makes the clipped sprites render while the scissor is
                // still active.
                batch.flush()
                clipEnd()
            }
        }
    }

    companion object{
        const val BUTTON_WIDTH = 45f
        const val BUTTON_HEIGHT = 45f
        val secondColor = Color(0.7f,0.7f,0.7f,0.5f)
    }
}
