/*
 * Shows the update log in a scrollable modal window with an accept button that hides it. The
 * constructor picks a JSON file by the configured language and parses it into UpdateLogElement
 * entries. It then joins the entries in reverse file order into one wrapped label inside the pane.
 * The text is loaded once, when the window is built.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager

class UpdateLogWindow
    : BaseWindow( true, true, EWindowSize.Normal ) {
    var infoLabel : Label
    var contentsTable : TintedTable

    var acceptButton : TextButton
    val updatePane : MyControllerScrollPane


    init {
        infoLabel = Label( "", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE ) )

        contentsTable = TintedTable()

        acceptButton = TextButton( bundle("accept"), Global.assets.uiSkin, "text_middle" )
        acceptButton.label.touchable = Touchable.disabled

        updatePane = createScrollPane( contentsTable, "no-background" )

        // Set Modal Table layout
        setTintBackground( true )
        // An empty padded cell adds spacing above the log area.
        table.add().pad( 15f ).row()
        nameLabel.setText( I18NManager.getBundle("update_log" ) )

        val backTable = Table( Global.assets.uiSkin )
        backTable.setBackground( "outlined_button_dark_up_10" )
        table.add( backTable ).colspan( 2 ).expand().fill().pad( 10f ).top().row()
        backTable.add( updatePane ).grow()

        contentsTable.add( infoLabel ).pad( 10f ).width( 500f ).growY()
        infoLabel.setWrap( true )
        infoLabel.setAlignment( Align.topLeft )

        // The language is read once at construction. A null setting or any unlisted value falls
        // back to update_log.json.
        val language = Settings.setting?.language
        val fileName = when( language ) {
            "KOREAN" -> {
                "update_log_kor.json"
            }
            "CHINESE" -> {
                "update_log_chi.json"
            }
            "JAPANESE" -> {
                "update_log_jap.json"
            }
            else -> {
                "update_log.json"
            }
        }
        // Any failure, such as a missing file or bad JSON, leaves "???" as the text instead of
        // throwing from the constructor.
        try {
            val logs = Global.assets.json.fromJson(Array<UpdateLogElement>::class.java, Gdx.files.internal(fileName))
            var str = ""
            // Walks the array from last to first, so the file's last entry is at the top: entries
            // A, B, C display as C, B, A.
            for (i in logs.indices.reversed() ) {
                str += "\n" + logs[i].toString()
            }
            infoLabel.setText( str )
        } catch( e : Exception ) {
            infoLabel.setText( "???")
        }
        // With the label not hittable, drags on the text reach the scroll pane beneath it.
        infoLabel.touchable = Touchable.disabled

        val bottomTable = Table( Global.assets.uiSkin )
        bottomTable.add( acceptButton ).pad( 5f ).size( 100f, 30f )
        table.add( bottomTable ).expandX().fillX().row()

        // Returning true consumes the touch.
        acceptButton.onTouchDown {
            hideTable()
            true
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor( acceptButton )
        // The pane is focusable so a controller can scroll the log; the accept button gets focus
        // first.
        addFocusableActor( updatePane )

        setFirstFocuseActor( acceptButton )
    }

    // One log entry as read from JSON; the field names must match the file's keys for Json to fill
    // them.
    class UpdateLogElement {
        var date : String = ""
        var version : String = ""
        var contents : Array<String>? = null

        override fun toString() : String {
            var str = ""
            contents?.let {
                for (line in it) {
                    // Lines ending with ':' are section headers
                    str += (if (line.endsWith(':')) "# " else "    - ") + line + "\n"
                }
            }
            // A date D, a version V and contents ["Fixes:", "crash"] give D, then Ver:V, a blank
            // line, "# Fixes:", "    - crash", and trailing blank lines.
            return date + "\nVer:" + version + "\n\n" + str + "\n\n"
        }
    }
}
