/*
 * A "(?)" text button that opens the shared tooltip window when touched. It shows either fixed
 * title and content strings or text produced by functions when the window opens. A non-null
 * content string wins; the function pair is used only when content is null and both functions are
 * set.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.onTouchDown

class InfoButton: TextButton {

    var title: String? = null
    var content: String? = null

    var titleFt: (() -> String)? = null
    var contentFt: (() -> String)? = null

    constructor(title: String?= null, content: String) : super("(?)", Global.assets.uiSkin , "transparent"){
        set(title, content)
        // With touch disabled on the label, hits on the text reach the button itself.
        label.touchable = Touchable.disabled

        this.onTouchDown {
            // Fields are read at touch time, so later calls to set() take effect.
            val title = this.title
            val content = this.content
            val titleFt = this.titleFt
            val contentFt = this.contentFt

            if(content != null){
                Windows.tooltipWindow.open(title, null, content, true)
            }
            else if(titleFt != null && contentFt != null){
                Windows.tooltipWindow.open(titleFt, contentFt, true)
            }
            true
        }
    }

    /**
     * Delegates with empty content, then set() clears that content so the functions are used.
     */
    constructor(titleFt: () -> String, contentFt: () -> String) : this(null, ""){
        set(titleFt, contentFt)
    }

    fun set(title: String?= null, content: String) {
        this.title = title
        this.content = content
    }

    fun set(titleFt: () -> String, contentFt: () -> String) {
        this.titleFt = titleFt
        this.contentFt = contentFt
        // the string content would otherwise take precedence over the functions
        this.content = null
    }
}
