/*
 * A device that, when activated, opens the card organization window for the activator's party, or
 * with no party when there is no activator.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class CardChangerModel : Model() {

  init {
    name = "card_device"
  }


  override fun onActivated(activator: UnitModel?){
    super.onActivated(activator)
    val cardOrgWindow = Windows.cardOrganizationWindow
    cardOrgWindow.party = activator?.party
    cardOrgWindow.open()
  }

}
