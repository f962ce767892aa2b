// Stand-in for the radial-menu library (not served): a scene2d group that lays its children
// around a ring, draws one slice per child, highlights the slice under the pointer and selects it
// on release, firing a ChangeEvent; PieMenuCallbacks hear the pointer's hover changes.
package com.payne.games.piemenu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Pools;
import space.earlygrey.shapedrawer.ShapeDrawer;

public class PieMenu extends WidgetGroup {
    public static class PieMenuStyle {
        public Color sliceColor = new Color(Color.DARK_GRAY);
        public Color hoverColor = new Color(Color.GRAY);
        public float separatorWidth = 0f;
        public Color separatorColor = new Color(Color.BLACK);
    }

    /** Fired on the menu when the pointer moves the highlight to another slice (-1: none). */
    public static class HoverEvent extends Event {
        int index;
    }

    public abstract static class PieMenuCallbacks implements EventListener {
        @Override
        public boolean handle(Event event) {
            if (event instanceof HoverEvent) onHoverChange(((HoverEvent) event).index);
            return false;
        }

        public void onHoverChange(int hoveredIndex) {
        }
    }

    private final TextureRegion whitePixel;
    private final PieMenuStyle style;
    private ShapeDrawer shapeDrawer;
    private float preferredRadius;
    private float innerRadiusPercent;
    private float startDegreesOffset;
    private int hoveredIndex = -1;
    private int selectedIndex = -1;
    private final Vector2 tmp = new Vector2();

    public PieMenu(TextureRegion whitePixel, PieMenuStyle style, float preferredRadius) {
        this.whitePixel = whitePixel;
        this.style = style;
        setPreferredRadius(preferredRadius);
        addListener(new InputListener() {
            @Override
            public boolean mouseMoved(InputEvent event, float x, float y) {
                hoverFromPointer(event.getStageX(), event.getStageY());
                return false;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hoverFromPointer(event.getStageX(), event.getStageY());
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                hoverFromPointer(event.getStageX(), event.getStageY());
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                int index = findChildIndexAtStage(event.getStageX(), event.getStageY());
                if (index < 0) return;
                selectedIndex = index;
                ChangeListener.ChangeEvent change = Pools.obtain(ChangeListener.ChangeEvent.class);
                fire(change);
                Pools.free(change);
            }
        });
    }

    private void hoverFromPointer(float stageX, float stageY) {
        int index = findChildIndexAtStage(stageX, stageY);
        if (index == hoveredIndex) return;
        hoveredIndex = index;
        HoverEvent hover = Pools.obtain(HoverEvent.class);
        hover.index = index;
        fire(hover);
        Pools.free(hover);
    }

    public float getPreferredRadius() {
        return preferredRadius;
    }

    public void setPreferredRadius(float preferredRadius) {
        this.preferredRadius = preferredRadius;
        setSize(preferredRadius * 2f, preferredRadius * 2f);
        invalidateHierarchy();
    }

    public void setInnerRadiusPercent(float innerRadiusPercent) {
        this.innerRadiusPercent = innerRadiusPercent;
        invalidate();
    }

    public void setStartDegreesOffset(float startDegreesOffset) {
        this.startDegreesOffset = startDegreesOffset;
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Sets only the index: there is no range check and no HoverEvent, so callbacks hear nothing.
     * The library's hoverIndex fires its hover-change event.
     */
    public void hoverIndex(int index) {
        hoveredIndex = index;
    }

    public void resetHover() {
        hoveredIndex = -1;
    }

    public void resetSelection() {
        selectedIndex = -1;
    }

    /** The slice at an angle in degrees, counted counter-clockwise from the start offset; -1 with no children. */
    public int findIndexFromAngle(float angle) {
        int n = getChildren().size;
        if (n == 0) return -1;
        float a = ((angle % 360f) + 360f) % 360f;
        return Math.min(n - 1, (int) (a / (360f / n)));
    }

    /** The slice under a stage point, or -1 where the point lies off the ring. */
    public int findChildIndexAtStage(float stageX, float stageY) {
        stageToLocalCoordinates(tmp.set(stageX, stageY));
        float dx = tmp.x - getWidth() / 2f, dy = tmp.y - getHeight() / 2f;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist > preferredRadius || dist < preferredRadius * innerRadiusPercent) return -1;
        return findIndexFromAngle(MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees - startDegreesOffset);
    }

    @Override
    public void layout() {
        int n = getChildren().size;
        if (n == 0) return;
        float slice = 360f / n;
        float mid = preferredRadius * (1f + innerRadiusPercent) / 2f;
        for (int i = 0; i < n; i++) {
            Actor child = getChildren().get(i);
            float angle = (startDegreesOffset + slice * (i + 0.5f)) * MathUtils.degreesToRadians;
            child.setPosition(getWidth() / 2f + MathUtils.cos(angle) * mid - child.getWidth() / 2f,
                    getHeight() / 2f + MathUtils.sin(angle) * mid - child.getHeight() / 2f);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        if (shapeDrawer == null || shapeDrawer.getBatch() != batch) shapeDrawer = new ShapeDrawer(batch, whitePixel);
        int n = getChildren().size;
        float cx = getX() + getWidth() / 2f, cy = getY() + getHeight() / 2f;
        float inner = preferredRadius * innerRadiusPercent, width = preferredRadius - inner;
        if (n > 0) {
            float slice = 360f / n * MathUtils.degreesToRadians;
            for (int i = 0; i < n; i++) {
                // Selected slices take hoverColor here. The library's style has a color of its own
                // for the selected slice.
                shapeDrawer.setColor(i == hoveredIndex || i == selectedIndex ? style.hoverColor : style.sliceColor);
                shapeDrawer.arc(cx, cy, inner + width / 2f, startDegreesOffset * MathUtils.degreesToRadians + slice * i,
                        slice, width, false);
            }
            if (style.separatorWidth > 0f) {
                for (int i = 0; i < n; i++) {
                    float a = startDegreesOffset * MathUtils.degreesToRadians + slice * i;
                    shapeDrawer.line(cx + MathUtils.cos(a) * inner, cy + MathUtils.sin(a) * inner,
                            cx + MathUtils.cos(a) * preferredRadius, cy + MathUtils.sin(a) * preferredRadius,
                            style.separatorColor, style.separatorWidth);
                }
            }
        }
        shapeDrawer.setColor(Color.WHITE);
        super.draw(batch, parentAlpha);
    }
}
