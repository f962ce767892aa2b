/*
 * A skinned button, picked by style name, that calls setHotKey when it is given a game input,
 * passing the key position and an optional alternative input.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput

open class HotkeyButton(styleName: String = "middle", gameInput: GameInput?, pos: HotKeyActor.EKeyPosition = HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT, altGameInput: GameInput? = null)
    : Button(Global.assets.uiSkin.get(styleName, Button.ButtonStyle::class.java)) {

    var pos = pos
    var gameInput: GameInput? = gameInput
    var altGameInput: GameInput? = altGameInput

    /**
     * With a null input, no hotkey is attached.
     */
    init{
        if(gameInput != null){
            this.setHotKey(gameInput, pos, altGameInput = altGameInput)
        }
    }
}
