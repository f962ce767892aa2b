package com.jalnetor.game.UI;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.jalnetor.game.UI.myControllerUtils.IControllerScrollable;
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage.MoveFocusDirection;

/**
 * A scroll pane for mouse, pad and keyboard. With absoluteScroll set, a notch of the mouse wheel
 * scrolls absScrollAmount pixels instead of a share of the content. While the pane holds the
 * stage focus itself, each direction scrolls a fifth of the visible area that way, and once it
 * cannot scroll further that way the focus moves on. An actor inside it that takes the focus is
 * scrolled into view by the stage.
 */
public class MyControllerScrollPane extends ScrollPane implements IControllerScrollable {
    private boolean absoluteScroll;
    private float absScrollAmount = 50f;

    public MyControllerScrollPane(Actor widget, Skin skin) {
        super(widget, skin);
    }

    public MyControllerScrollPane(Actor widget, Skin skin, String styleName) {
        super(widget, skin, styleName);
    }

    public boolean isAbsoluteScroll() {
        return absoluteScroll;
    }

    public boolean getAbsoluteScroll() {
        return absoluteScroll;
    }

    public void setAbsoluteScroll(boolean absoluteScroll) {
        this.absoluteScroll = absoluteScroll;
    }

    public float getAbsScrollAmount() {
        return absScrollAmount;
    }

    public void setAbsScrollAmount(float absScrollAmount) {
        this.absScrollAmount = absScrollAmount;
    }

    /**
     * Back to the top left at once, as for new content.
     */
    public void resetScroll() {
        setScrollPercentX(0);
        setScrollPercentY(0);
        updateVisualScroll();
    }

    @Override
    protected float getMouseWheelX() {
        return absoluteScroll ? absScrollAmount : super.getMouseWheelX();
    }

    @Override
    protected float getMouseWheelY() {
        return absoluteScroll ? absScrollAmount : super.getMouseWheelY();
    }

    @Override
    public boolean onControllerScroll(MoveFocusDirection direction) {
        if (direction == null) return false;
        float dx = 0, dy = 0;
        switch (direction) {
            case east: case northEast: case southEast: dx = getScrollWidth() / 5; break;
            case west: case northWest: case southWest: dx = -getScrollWidth() / 5; break;
            default: break;
        }
        // Scroll y grows downwards.
        switch (direction) {
            case south: case southEast: case southWest: dy = getScrollHeight() / 5; break;
            case north: case northEast: case northWest: dy = -getScrollHeight() / 5; break;
            default: break;
        }
        boolean canScrollX = isScrollX() && ((dx > 0 && getScrollX() < getMaxX()) || (dx < 0 && getScrollX() > 0));
        boolean canScrollY = isScrollY() && ((dy > 0 && getScrollY() < getMaxY()) || (dy < 0 && getScrollY() > 0));
        if (canScrollX) setScrollX(getScrollX() + dx);
        if (canScrollY) setScrollY(getScrollY() + dy);
        return canScrollX || canScrollY;
    }
}
