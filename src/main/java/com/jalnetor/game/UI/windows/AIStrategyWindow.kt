/*
 * Builds a window where the player picks the three AI strategies of the window's unit: general
 * strategy, skill use and resource reserve. The init block creates one StrategyButton per listed
 * enum value and lays them out in three rows, each under an underlined heading with a tooltip.
 * Touching a button writes its value onto the unit and calls update. update marks, in each row,
 * the button whose value equals the unit's current one as selected, then calls matchView on the
 * unit. The three description labels are filled by StrategyButton.setStrategy through the window
 * reference each button holds.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EResourceStrategy
import com.jalnetor.game.model.ESkillStrategy
import com.jalnetor.game.model.EStrategy

/**
 * A small window; the lists hold the buttons in the order they appear on screen, and update and
 * addFocusableActors both depend on them.
 */
class AIStrategyWindow: BaseWindow(true, true, EWindowSize.Small) {
	/**
	 * These three buttons are never added to the layout; update calls setStrategy on them only so
	 * that the description labels follow the unit's current values.
	 */
	val strategyButton = StrategyButton(this)
	val skillButton = StrategyButton(this)
	val resourceButton = StrategyButton(this)
	var strategyButtons = arrayListOf<StrategyButton>()
	var skillStrategyButtons = arrayListOf<StrategyButton>()
	var resourceStrategyButtons = arrayListOf<StrategyButton>()
	
	
	/**
	 * Text comes from setStrategy as "name: desc"; touch is disabled so the label never swallows
	 * input meant for the buttons.
	 */
	val startegyDescLabel = Label("", Global.assets.uiSkin).also {
		it.setWrap(true)
		it.setTouchable(Touchable.disabled)
	}
	val skillStrategyDescLabel = Label("", Global.assets.uiSkin).also {
		it.setWrap(true)
		it.setTouchable(Touchable.disabled)
	}
	val resourceStrategyDescLabel = Label("", Global.assets.uiSkin).also {
		it.setWrap(true)
		it.setTouchable(Touchable.disabled)
	}
	
	init {
		addNameTableCenter()
		nameLabel.setText(bundle("ai_strategy_window_title"))
		descLabel.setText(bundle("ai_strategy_window_desc"))
		table.add().height(12f).row()
		
		val skillStrategyTable = Table(Global.assets.uiSkin)
		val strategyLabel = UnderlinedLabel(bundle("general_strategy")).apply {
			addTooltip(null, null, bundle("general_strategy_desc"), 180f, TooltipManager.EPosition.Upper)
		}
		// Each button is built through the secondary constructor, which calls setStrategy, so
		// after this loop startegyDescLabel shows the last value (Retreat) until update runs with
		// a unit.
		listOf(EStrategy.Aggressive, EStrategy.Neutral, EStrategy.Defensive, EStrategy.HoldPosition, EStrategy.Retreat).map { StrategyButton(it, null, null, this) }.forEach {
			strategyButtons.add(it)
			skillStrategyTable.add(it).size(32f).pad(5f)
			// This is StrategyButton's own no-argument addListener, which attaches the touch and
			// hover handlers; without it the button does nothing when pressed.
			it.addListener()
		}
		
		val skillLabel = UnderlinedLabel(bundle("skill_strategy")).apply {
			addTooltip(null, null, bundle("skill_strategy_desc"), 180f, TooltipManager.EPosition.Upper)
		}
		val skillTable = Table(Global.assets.uiSkin)
		
		listOf(ESkillStrategy.UseAll, ESkillStrategy.AttackOnly, ESkillStrategy.MeleeOnly, ESkillStrategy.RangedOnly, ESkillStrategy.SupportOnly, ESkillStrategy.DontUseSkill).map { StrategyButton(null, it, null, this) }.forEach {
			skillStrategyButtons.add(it)
			skillTable.add(it).size(32f).pad(5f)
			it.addListener()
		}
		
		val resourceLabel = UnderlinedLabel(bundle("resource_strategy")).apply {
			addTooltip(null, null, bundle("resource_strategy_desc"), 180f, TooltipManager.EPosition.Upper)
		}
		val resourceTable = Table(Global.assets.uiSkin)
		listOf(EResourceStrategy.DontReserve, EResourceStrategy.ReserveRage, EResourceStrategy.ReserveRageAndMana).map { StrategyButton(null, null, it, this) }.forEach {
			resourceStrategyButtons.add(it)
			resourceTable.add(it).size(32f).pad(5f)
			it.addListener()
		}
		
		
		
		
		
		
		
		// Each section is heading, button row, then, only on a touch-only HUD, the description
		// label for that row.
		table.add(strategyLabel).expandX().padLeft(10f).left().row()
		table.add(skillStrategyTable).expandX().padLeft(10f).padRight(10f).left().row()
		if(Global.isTouchOnlyHUD()) table.add(startegyDescLabel).width(300f).height(24f).padLeft(10f).padRight(10f).row()
		table.add(skillLabel).expandX().padLeft(10f).padTop(15f).left().row()
		table.add(skillTable).expandX().padLeft(10f).padRight(10f).left().row()
		if(Global.isTouchOnlyHUD()) table.add(skillStrategyDescLabel).width(300f).height(24f).padLeft(10f).padRight(10f).row()
		table.add(resourceLabel).expandX().padLeft(10f).padTop(15f).left().row()
		table.add(resourceTable).expandX().padLeft(10f).padRight(10f).left().row()
		if(Global.isTouchOnlyHUD()) table.add(resourceStrategyDescLabel).width(300f).height(24f).padLeft(10f).padRight(10f).row()
	}
	
	override fun onUnitChanged() {
		super.onUnitChanged()
		update()
	}
	/**
	 * With no unit, each comparison is null against a non-null button value, so every button is
	 * deselected.
	 */
	override fun update() {
		if(unit != null) {
			// Passing a single kind each time clears the other two on these helper buttons, but
			// each call still refreshes only its own row's label.
			strategyButton.setStrategy(unit?.strategy, null, null)
			skillButton.setStrategy(null, unit?.skillStrategy, null)
			resourceButton.setStrategy(null, null, unit?.resourceStrategy)
		}
		// Exactly one button per row ends up selected when the unit's value is in the list, e.g. a
		// Defensive unit selects the third general button.
		strategyButtons.forEach {
			if(unit?.strategy == it.strategy) it.selected = true
			else it.selected = false
		}
		skillStrategyButtons.forEach {
			if(unit?.skillStrategy == it.skillStrategy) it.selected = true
			else it.selected = false
		}
		resourceStrategyButtons.forEach {
			if(unit?.resourceStrategy == it.resourceStrategy) it.selected = true
			else it.selected = false
		}
		unit?.matchView()
	}
	
	override fun addFocusableActors() {
		strategyButtons.forEach { addFocusableActor(it) }
		skillStrategyButtons.forEach { addFocusableActor(it) }
		resourceStrategyButtons.forEach { addFocusableActor(it) }
		// strategyButtons always holds five buttons after init, so index 0 (Aggressive) exists.
		firstFocuseActor = strategyButtons[0]
	}
	
	override fun onWindowClosed() {
	
	}
	
	/**
	 * A square button that carries up to one general, skill and resource value and draws a
	 * matching icon over its background.
	 */
	class StrategyButton(parentWindow: BaseWindow): Button(Global.assets.uiSkin, "outline_dark") {
		var window: BaseWindow = parentWindow
		constructor(strategy: EStrategy? = null, skillStrategy: ESkillStrategy? = null, resourceStrategy: EResourceStrategy? = null, parentWindow: BaseWindow): this(parentWindow) {
			setStrategy(strategy, skillStrategy, resourceStrategy)
		}
		var icon: TextureRegion? = null
		var strategy: EStrategy? = null
		var skillStrategy: ESkillStrategy? = null
		var resourceStrategy: EResourceStrategy? = null
		var selected = false
		/**
		 * All three fields are overwritten, so a missing argument clears that kind. If every
		 * argument is null, iconName stays null and the previous icon is kept.
		 */
		fun setStrategy(strategy: EStrategy? = null, skill: ESkillStrategy? = null, resource: EResourceStrategy? = null) {
			this.strategy = strategy
			// The icon follows the last given kind of strategy: resource over skill over general
			var iconName: String? = null
			when(strategy) {
				EStrategy.Aggressive	-> iconName = "aggr_str"
				EStrategy.Neutral		-> iconName = "neutral_str"
				EStrategy.Defensive		-> iconName = "defensive_str"
				EStrategy.HoldPosition	-> iconName = "hold_str"
				EStrategy.Retreat		-> iconName = "retreat_str"
				else -> {}
			}
			skillStrategy = skill
			when(skill) {
				ESkillStrategy.UseAll			-> iconName = "all_skill_str"
				ESkillStrategy.AttackOnly		-> iconName = "melee_ranged_attack"
				ESkillStrategy.SupportOnly		-> iconName = "dispell_debuff"
				ESkillStrategy.DontUseSkill		-> iconName = "no_skill_str"
				ESkillStrategy.MeleeOnly		-> iconName = "normal_attack"
				ESkillStrategy.RangedOnly		-> iconName = "shoot_arrow"
				else -> {}
			}
			resourceStrategy = resource
			when(resource) {
				EResourceStrategy.DontReserve	-> iconName = "all_resource_str"
				EResourceStrategy.ReserveRage	-> iconName = "no_soul_str"
				EResourceStrategy.ReserveRageAndMana -> iconName = "no_resource_str"
				else -> {}
			}
			// The description labels are only reached when the owning window is an
			// AIStrategyWindow; for any other window the safe cast yields null and nothing is set.
			iconName?.let { icon = Global.assets.getIcon(it) }
			strategy?.let { (window as? AIStrategyWindow)?.startegyDescLabel?.setText("${it.getName()}: ${it.getDesc()}") }
			skill?.let { (window as? AIStrategyWindow)?.skillStrategyDescLabel?.setText("${it.getName()}: ${it.getDesc()}") }
			resource?.let { (window as? AIStrategyWindow)?.resourceStrategyDescLabel?.setText("${it.getName()}: ${it.getDesc()}") }
		}
		override fun act(delta: Float) {
			super.act(delta)
			setBounds(x, y, width, height)
		}
		
		/**
		 * Selection is driven by the selected flag set in update, not by the Button's checked
		 * state, so a selected button shows the style's down drawable.
		 */
		override fun getBackgroundDrawable(): Drawable {
			return if (selected) style.down else super.getBackgroundDrawable()
		}
		
		/**
		 * The icon is drawn after the background so it sits on top, centered at its natural pixel
		 * size: a 24-pixel region in a 32-pixel button is offset by 4.
		 */
		override fun draw(batch: Batch?, parentAlpha: Float) {
			super.draw(batch, parentAlpha)
			icon?.let { icon ->
				batch?.let { batch ->
					batch.draw(icon, x + (width - icon.regionWidth) / 2f, y + (height - icon.regionHeight) / 2f, icon.regionWidth.toFloat(), icon.regionHeight.toFloat())
				}
			}
		}
		
		fun addListener() {
			onTouchDown {
				// Each non-null value is written; a general strategy also becomes the unit's
				// defaultStrategy. With no unit the touch changes nothing but still refreshes the
				// window.
				window.unit?.let { unit ->
					strategy?.let {
						unit.strategy = it
						unit.defaultStrategy = it
					}
					skillStrategy?.let { unit.skillStrategy = it }
					resourceStrategy?.let { unit.resourceStrategy = it }
				}
				window.update()
				// Returning true marks the touch-down as handled.
				return@onTouchDown true
			}
			// Hover shows the value's name and description as a tooltip and leaving the button
			// releases it.
			addListener(object : InputListener() {
				override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
					TooltipManager.releaseTooltip()
				}
				
				override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
					// For a button holding several kinds, each non-null kind calls setTooltip in
					// turn, so the resource one is called last.
					strategy?.let { TooltipManager.setTooltip(this@StrategyButton, it.getName(), null, it.getDesc()) }
					skillStrategy?.let { TooltipManager.setTooltip(this@StrategyButton, it.getName(), null, it.getDesc()) }
					resourceStrategy?.let { TooltipManager.setTooltip(this@StrategyButton, it.getName(), null, it.getDesc()) }
				}
			})
		}
	}
}
