/*
 * Shows the world map for picking the next dungeon node, a side panel that describes a node's
 * biome and rain, and a proceed button that moves the world forward. Assigning nodeToSelect turns
 * the proceed button on. Pressing it, either with a plain tap or with an 800 ms hold when long
 * press is on, calls proceed(), which sets the world's current node, raises its level and runs a
 * CSetDungeon command. In tutorial mode the press only sets the proceed flag. open() clears the
 * last selection first, and keyboard focus is limited to the nodes the player can reach next.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.GameWinState
import com.jalnetor.game.UI.DungeonNodeView
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.WorldMapTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.command.CSetDungeon
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.World
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class WorldMapWindow : BaseWindow(true, true, EWindowSize.Normal) {
	var world: World?=null
		set(value) {
			if(field!=value){
				field=value
				WorldMapTable.world = field
			}
			WorldMapTable.updateOrigin()
		}
	var descriptionTable: TintedTable
	var proceedButton: TextButton
	var cardOrganizationButton: TextButton
	var nodeToSelect: World.DungeonNode?=null
		set(value) {
			// A null selection keeps proceed disabled, so the button only works once a node is
			// chosen.
			field=value
			proceedButton.setDisabled(field==null)
		}

	/**
	 * Set in place of calling proceed() in tutorial mode; proceed() and clearInfos() reset it.
	 */
	var proceed=false

	init {
		// description
		descriptionTable= TintedTable()
		descriptionTable.setBackground(Global.assets.concaveBackground)

		//  buttons
		proceedButton = TextButton(I18NManager.getBundle("proceed"), Global.assets.uiSkin, "text_large")
		proceedButton.setDisabled(true)
		proceedButton.label.touchable=Touchable.disabled
		cardOrganizationButton= TextButton(I18NManager.getBundle("organize_card"), Global.assets.uiSkin, "text_middle")
		cardOrganizationButton.label.touchable=Touchable.disabled

		// set up name table
		nameLabel.setText(I18NManager.getBundle("route_selection_title"))
		descLabel.setText(I18NManager.getBundle("choose_a_room_message"))
		addNameTableCenter()
		nameRightTable.add(cardOrganizationButton).size(120.0f,32.0f).padRight(35.0f).expandX().right()
		nameLeftTable.add().size(120.0f,32.0f).padLeft(12.0f).expandX()

		// set up map table
		val mapTable=Table()
		table.add(mapTable).grow();

		// set up innerframe background
		val mapInnerFrame= TintedTable()
		mapInnerFrame.setBackground(Global.assets.innerFrameBackground)
		mapTable.add(mapInnerFrame).pad(15f).grow()

		// add the map
		mapInnerFrame.add(WorldMapTable).pad(5f).grow()

		// set up the right side
		val right= Table()
		mapTable.add(right).growY().width(180f).pad(15f).padBottom(4f)
		right.add(descriptionTable).grow().space(5f).row()

		right.add(proceedButton).space(5f).height(40f).growX().bottom()
		// proceeding needs a long press unless long press is turned off in the settings
		run {
			val pb = proceedButton
			pb.children.filterIsInstance<HotKeyActor>().firstOrNull()?.longPress = true
			val time=800L
			pb.addListener(object : InputListener() {
				// soundPlayed limits the hover sound to once per enter, and exit() clears it
				// again.
				var soundPlayed=false
				var buttonPressed=false
				override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
					if(!soundPlayed){
						soundPlayed=true
						SoundManager.playSound("button_click.wav")
					}
				}
				override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
					// Clearing buttonPressed on exit lets the polling loop below cancel a hold
					// when the pointer leaves the button.
					buttonPressed=false
					soundPlayed = false
				}
				override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
					buttonPressed=false
					super.touchUp(event, x, y, pointer, button)
				}
				override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
					if(Global.infoMode){
						return true
					}

					// A press on a disabled button is swallowed without sound or message.
					if(pb is Button && pb.isDisabled ){
						return true
					}

					// When Settings.setting is null this comparison is false, so the long-press
					// path is taken.
					if(Settings.setting?.longPress==false){
						SoundManager.playSound("button_click2.wav")
						if(nodeToSelect==null){
							MessageManager.showBigMessage(I18NManager.getBundle("select_next_path_msg"))
						} else {
							if(Global.gameMode == Environment.EGameMode.Tutorial){
								proceed=true
							} else {
								proceed()
							}
						}
					} else {
						if(nodeToSelect==null){
							MessageManager.showBigMessage(I18NManager.getBundle("select_next_path_msg"))
						} else {
							buttonPressed=true
							val hotKeyActor=pb.children.filterIsInstance<HotKeyActor>().firstOrNull()
							val startTime=System.currentTimeMillis()
							var waitedTime=0L
							var skip=false
							// Checks every 25 ms and fills the hotkey progress as elapsed/800, for
							// example 0.5 at 400 ms; a release or an unclickable button sets skip
							// and resets the bar.
							KtxAsync.launch(handler) {
								while (true) {
									if(waitedTime>=time){
										break
									} else {
										delay(25L)
										if(!buttonPressed || !pb.isClickable()){
											skip = true
											hotKeyActor?.progress = 0f
											break
										}
										// Elapsed time comes from the wall clock rather than from
										// summed delays, so the hold ends on the first check after
										// 800 ms.
										waitedTime=System.currentTimeMillis()-startTime
										hotKeyActor?.progress=waitedTime.toFloat()/time.toFloat()
									}
								}

								if (!skip) {
									hotKeyActor?.progress = 0f
									SoundManager.playSound("button_click2.wav")

									if(Global.gameMode == Environment.EGameMode.Tutorial){
										proceed=true
									} else {
										proceed()
									}
								}
							}
						}
					}

					return true
				}
			})
		}

		// button listeners
		cardOrganizationButton.onTouchDown {
			Windows.cardOrganizationWindow.party = Global.mc.playerParty
			Windows.cardOrganizationWindow.open()
			true
		}

		enrollLongPressHotKey(GameInput.MENU_PROCEED, proceedButton)
		enrollHotKey(GameInput.MENU_INFO, cardOrganizationButton)
	}

	fun proceed(){
		world?.currentNode=nodeToSelect
		// A null level counts as 0, so the first proceed sets it to 1.
		world?.worldNodeLevel = (world?.worldNodeLevel?:0) + 1
		// In the demo, reaching level 2 switches to the win state after the node and level are
		// updated, and no dungeon is built.
		if(Global.productType==PROD_TYPE.DEMO && (world?.worldNodeLevel?:0)>1){
			Global.gsm?.currentState=GameWinState
			return
		}

		SoundManager.playSound("button_click2.wav")
		hideTable()
		// Party members leave their rooms before the new dungeon is set, and the command then
		// heals and charges them fully.
		Global.mc.playerParty?.members?.forEach{
			it.removeFromRoom()
		}
		proceed=false
		Global.cm.runCommand(CSetDungeon().apply {
			healMemberPercent=100
			chargeMemberPercent=100
		})
	}

	fun clearInfos(){
		proceed=false
		nodeToSelect=null
		setMapInfo(null)
	}

	fun setMapInfo(node: World.DungeonNode?){
		// Clearing first stops repeated calls from stacking rows; a null node leaves the panel
		// empty.
		descriptionTable.clearChildren()
		if(node!=null){
			descriptionTable.add(UnderlinedLabel(node.dungeonBiomeType.getName(), EFontSize.Medium)).height(25f).expandX().space(5f).padTop(10f).row()
			val label=Label(node.dungeonBiomeType.getDesc(), Global.assets.uiSkin).apply {
				wrap=true
			}
			descriptionTable.add(label).growX().pad(5f).row()
			descriptionTable.add(UnderlinedLabel(I18NManager.getObjName("rain")+": "+node.pourType.getName())).height(18f).expandX().space(5f).row()
			val label1=Label(node.pourType.getDesc(), Global.assets.uiSkin).apply {
				wrap=true
			}
			descriptionTable.add(label1).growX().pad(5f).row()
			// An empty growing cell pushes the description rows to the top of the panel.
			descriptionTable.add().grow()
		}
	}

	override fun open(): Boolean {
		// The selection is cleared before opening, so a reopened window starts with proceed
		// disabled; pack() runs only if the base open succeeds.
		clearInfos()
		return if(super.open()) {
			pack()
			true
		} else {
			false
		}
	}

	override fun addFocusableActors() {
		super.addFocusableActors()
		addFocusableActor(proceedButton)

		var first=true
		// With no current node, only the first map node can take focus, as the starting point.
		if(world?.currentNode==null){
			WorldMapTable.nodes.getOrNull(0)?.run {
				addFocusableActor(this)
				setFirstFocuseActor(this)
			}
		} else {
			WorldMapTable.nodes.forEach {
				// Only nodes listed in the current node's nextNodes can take focus, and the first
				// match gets initial focus through the first flag.
				if(world?.currentNode?.nextNodes?.contains(it.node)==true){
					addFocusableActor(it)
					if(first){
						setFirstFocuseActor(it)
						first=false
					}
				}
			}
		}
	}
}
