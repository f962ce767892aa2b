/*
 * Wraps one ability, or a card ability, as a stackable disposable item that casts it without mana.
 * The constructor string picks the ability; when none is found, the item keeps ItemModel's
 * defaults. Tooltips and the info table show only the ability's name and description and the
 * general scroll text, with no stats or comparison.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.CardAbility
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

class ScrollModel(abilityName:String) : ItemModel() {

  /**
   * Computed on each read as the ability's display name, or an empty string when there is none,
   * then the scroll word.
   */
  override var nameToShow:String = ""
    get() = "${useAbility?.getNameToShow()?:""} ${bundle("scroll")}"

  init {
    var skillName = abilityName
    var level = 1
    // Everything after the first five characters names the card, e.g. "card_fire" gives "fire".
    if(abilityName.contains("card_")){
      useAbility = CardAbility(abilityName.substring(5))
    } else {
      // "name/level" selects the ability and its base level
      if(abilityName.contains('/')){
        val split = abilityName.split('/')
        skillName = split.getOrNull(0)?:""
        // Without a level part the base level stays 1.
        level = split.getOrNull(1)?.toInt()?:1
      }
      Global.assets.abilityInfoMap[skillName]?.let {
        useAbility = Ability(it)
        (useAbility as Ability).baseLevel = level
      }
    }
    useAbility?.let {
      itemType = EItemType.DISPOSABLE
      useAbility!!.manaFree = true
      it.disposableItemAbility = true
      price = EconomyManager.getScrollPrice(this)
      stackable = true
      // Price and name come from the ability, so they are set only once it is known.
      name = it.info.name + "_scroll"
    }
  }

  override val shortName: String
    get() = useAbility?.getNameToShow() ?: bundle("scroll")


  override fun getTooltipString(): String {
    val abName = useAbility?.info?.name?:""

    return I18NManager.getAbName(abName) + " : " + (useAbility?.getDesc()?.trimEnd() ?:"")+"\n\n"+ bundle("scroll")+" : "+ bundle("scroll_desc")
  }

  override fun getInfoTable(showUpgrade: Boolean, prefWidth: Float?, owner: UnitModel?, toCompare: ItemModel?): Table {
    val tooltip = Table()
    val description = Label(getTooltipString().trimEnd(), Global.assets.uiSkin)
    description.touchable = Touchable.disabled
    description.setWrap(true)
    description.setAlignment(Align.topLeft)
    tooltip.add(description).pad(2f).grow()
    return tooltip
  }

  override fun getTooltipStringWithDiff(item: ItemModel?, showUpgrade: Boolean): String {
    return getTooltipString()
  }

}
