/*
 * A hotkey button that shows a centered icon, which can swap to a second icon and pulse in
 * brightness while flickering, and can draw a tinted background. It can also follow an actor view
 * on screen. The icon is loaded once at construction. Each frame, act recenters the icon and moves
 * the button over the linked view. setImage and setSkillDisabled change the texture or tint
 * afterwards.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.view.ActorView

class UnitButton(
    iconName: String,
    style: String = "middle",
    gameInput: GameInput?,
    pos: HotKeyActor.EKeyPosition = HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN,
    flickerIconName: String? = null,
    altGameInput: GameInput? = null
) :
    HotkeyButton(style, gameInput, pos, altGameInput) {
    var drawBack: Boolean = false
    var disableColor: Color = Color(0.3f, 0.3f, 0.3f, 1f)
    var bckColor = Color(0.1f, 0.1f, 0.2f, 0.5f)
    var bck: TextureRegion? = Global.assets.getStatIcon("info_background")
    var icon: TextureRegionDrawable
    var iconOver: TextureRegionDrawable? = null
    /**
     * Turning flicker on shows iconOver if one was loaded. Turning it off restores the normal icon
     * at full white, because act stops overwriting the image color then.
     */
    var flicker: Boolean = false
        set(value) {
            field = value
            if (value && iconOver != null) {
                image.setDrawable(iconOver!!)
            } else {
                image.setDrawable(icon)
                image.color = Color.WHITE
            }
            // Keep the hotkey label above the icon
            (children.find { it is HotKeyActor }).let { it as? HotKeyActor }?.toFront()
        }

    var view: ActorView? = null

    var image: Image

    /**
     * When the icon name resolves to no texture, the button keeps its default size and gets an
     * empty Image that is not added as a child. The flicker icon is looked up only when the main
     * icon exists.
     */
    init {
        val textureIcon = Global.assets.getIcon(iconName)
        icon = TextureRegionDrawable(textureIcon)
        if (textureIcon != null) {
            if (flickerIconName != null) {
                val flickerIcon = Global.assets.getIcon(flickerIconName)
                if (flickerIcon != null) {
                    iconOver = TextureRegionDrawable(flickerIcon)
                }
            }
            setSize(icon.region.regionWidth.toFloat(), icon.region.regionHeight.toFloat())
            image = Image(icon)
            image.setSize(icon.region.regionWidth.toFloat(), icon.region.regionHeight.toFloat())
            image.touchable = Touchable.disabled
            addActor(image)
            // Placed behind the children added earlier, such as the hotkey label.
            image.toBack()
        } else {
            image = Image()
        }
    }

    override fun act(delta: Float) {
        super.act(delta)
        if (icon.region != null) {
            // Centers the icon in the button. For example, a 48-wide button with a 32-wide icon
            // puts it at x 8, and while pressed it drops by 1 unit.
            val xx = width * .5f - icon.region.regionWidth * .5f
            val yy = height * .5f - icon.region.regionHeight * .5f + if (isPressed()) -1 else 0
            image.setPosition(xx, yy)
        }

        view?.let {
            // While a view is set, the view's stage position is converted to UI coordinates each
            // frame, and the button is lifted 40 units above it.
            setPosition(
                Global.vc.stageToUICoordX(it.x, it.y),
                Global.vc.stageToUICoordY(it.x, it.y) + 40
            )
        }
        if (flicker) {
            // Maps flickerValue to a grey level: 0 gives 1/3, 0.5 gives 2/3 and 1 gives full
            // white.
            val t = (ViewController.flickerValue * 2.0f + 1.0f) / 3.0f
            image.color.set(t, t, t, 1f)
        }
    }

    fun setSkillDisabled(mode: Boolean) {
        // While flicker is on, act overwrites this tint every frame.
        image.color = if (mode) {
            disableColor
        } else {
            Color(Color.WHITE)
        }
    }

    /**
     * An unknown icon name leaves the current icon unchanged. The button and image sizes are not
     * updated to match the new texture.
     */
    fun setImage(str: String) {
        val textureIcon = Global.assets.getIcon(str)
        if (textureIcon != null) {
            icon = TextureRegionDrawable(textureIcon)
            image.drawable = icon
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        if (drawBack) {
            // The background tint is used as is, not scaled by parentAlpha.
            batch.color = bckColor
            batch.draw(
                bck, x, y, width,
                height
            )
            batch.color = Color.WHITE
        }
        super.draw(batch, parentAlpha)
        batch.color = Color.WHITE
    }


}
