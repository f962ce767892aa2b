package com.jalnetor.game.UI.myControllerUtils;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.jalnetor.game.managers.ViewController;

/**
 * The UI stage of the screens and windows, driven by mouse, touch, keyboard and game pad.
 * <p>
 * Actors registered with {@link #addFocusableActor} can take the focus. A direction key moves it
 * to the nearest shown focusable actor that way, unless the focused actor uses the move itself
 * ({@link IControllerScrollable}). The focused actor looks hovered: it gets an enter event when it
 * gains the focus and an exit event when it loses it, and every scroll pane around it scrolls to
 * show it. The default action key acts on it: an {@link IControllerActable} is told of the press
 * and the release, any other actor gets a touch down and a touch up at its centre, as a click.
 * <p>
 * The key codes are the virtual ones of {@link ViewController.StageKey}, which InputManager sends
 * through {@link #handleInput} and {@link #keyUp}.
 */
public class MyControllerMenuStage extends MyStage {

    public enum MoveFocusDirection {
        north(0, 1), south(0, -1), east(1, 0), west(-1, 0),
        northEast(1, 1), northWest(-1, 1), southEast(1, -1), southWest(-1, -1);

        final float dx, dy;

        MoveFocusDirection(float dx, float dy) {
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            this.dx = dx / length;
            this.dy = dy / length;
        }
    }

    private final Array<Actor> focusableActors = new Array<>();
    private Actor focusedActor;
    /** The actor that got the press of the default action key, and so gets its release. */
    private Actor pressedActor;
    private final Vector2 tmp = new Vector2();

    public MyControllerMenuStage(Viewport viewport) {
        super(viewport);
    }

    public void addFocusableActor(Actor actor) {
        if (actor != null && !focusableActors.contains(actor, true)) focusableActors.add(actor);
    }

    public void removeFocusableActor(Actor actor) {
        focusableActors.removeValue(actor, true);
        if (actor != null && actor == focusedActor) setFocusedActor(null);
    }

    /** Empties the list only; the focused actor keeps the focus until it is set again. */
    public void clearFocusableActors() {
        focusableActors.clear();
    }

    public Array<Actor> getFocusableActors() {
        return focusableActors;
    }

    public Actor getFocusedActor() {
        return focusedActor;
    }

    /**
     * @return true when an actor holds the focus now, false when the focus was cleared
     */
    public boolean setFocusedActor(Actor actor) {
        if (actor == focusedActor) return actor != null;
        Actor oldFocused = focusedActor;
        focusedActor = actor;
        if (oldFocused != null) onFocusLost(oldFocused, actor);
        if (actor != null) onFocusGained(actor, oldFocused);
        return actor != null;
    }

    /**
     * The actor looks hovered, as under the mouse, and the scroll panes around it scroll to show
     * it.
     */
    public void onFocusGained(Actor actor, Actor oldFocused) {
        if (actor.getStage() == null) return;
        fireEnterExit(actor, InputEvent.Type.enter, oldFocused);
        scrollToActor(actor);
    }

    /** The actor stops looking hovered; a text field also loses the keyboard. */
    public void onFocusLost(Actor actor, Actor newFocused) {
        fireEnterExit(actor, InputEvent.Type.exit, newFocused);
        if (getKeyboardFocus() == actor) setKeyboardFocus(null);
    }

    private void fireEnterExit(Actor actor, InputEvent.Type type, Actor related) {
        InputEvent event = Pools.obtain(InputEvent.class);
        event.setType(type);
        event.setStage(this);
        actor.localToStageCoordinates(tmp.set(actor.getWidth() / 2, actor.getHeight() / 2));
        event.setStageX(tmp.x);
        event.setStageY(tmp.y);
        // Pointer -1 is the hovering mouse, so click listeners show the actor as over.
        event.setPointer(-1);
        event.setRelatedActor(related);
        actor.fire(event);
        Pools.free(event);
    }

    private void scrollToActor(Actor actor) {
        for (Group parent = actor.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollPane) {
                ScrollPane pane = (ScrollPane) parent;
                Actor widget = pane.getActor();
                if (widget == null || widget == actor || !actor.isDescendantOf(widget)) continue;
                pane.validate();
                actor.localToActorCoordinates(widget, tmp.set(0, 0));
                pane.scrollTo(tmp.x, tmp.y, actor.getWidth(), actor.getHeight());
            }
        }
    }

    public boolean isGoUpKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.Up.getV();
    }

    public boolean isGoDownKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.Down.getV();
    }

    public boolean isGoLeftKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.Left.getV();
    }

    public boolean isGoRightKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.Right.getV();
    }

    public boolean isGoULKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.UL.getV();
    }

    public boolean isGoURKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.UR.getV();
    }

    public boolean isGoDLKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.DL.getV();
    }

    public boolean isGoDRKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.DR.getV();
    }

    public boolean isEscapeActionKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.Escape.getV();
    }

    public boolean isDefaultActionKeyCode(int keyCode) {
        return keyCode == ViewController.StageKey.Action.getV();
    }

    /**
     * Acts on a direction or action key code.
     *
     * @return true when the key was used
     */
    public boolean handleInput(int keyCode) {
        if (isGoUpKeyCode(keyCode)) return moveFocus(MoveFocusDirection.north);
        if (isGoDownKeyCode(keyCode)) return moveFocus(MoveFocusDirection.south);
        if (isGoLeftKeyCode(keyCode)) return moveFocus(MoveFocusDirection.west);
        if (isGoRightKeyCode(keyCode)) return moveFocus(MoveFocusDirection.east);
        if (isGoULKeyCode(keyCode)) return moveFocus(MoveFocusDirection.northWest);
        if (isGoURKeyCode(keyCode)) return moveFocus(MoveFocusDirection.northEast);
        if (isGoDLKeyCode(keyCode)) return moveFocus(MoveFocusDirection.southWest);
        if (isGoDRKeyCode(keyCode)) return moveFocus(MoveFocusDirection.southEast);
        if (isDefaultActionKeyCode(keyCode)) return triggerActionOnActor(true);
        if (isEscapeActionKeyCode(keyCode) && getKeyboardFocus() != null) {
            // Escape first only takes the keyboard away from a text field.
            setKeyboardFocus(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyDown(int keyCode) {
        return super.keyDown(keyCode) || handleInput(keyCode);
    }

    @Override
    public boolean keyUp(int keyCode) {
        if (isDefaultActionKeyCode(keyCode) && triggerActionOnActor(false)) return true;
        return super.keyUp(keyCode);
    }

    private boolean moveFocus(MoveFocusDirection direction) {
        if (focusedActor == null || !isShownOnStage(focusedActor)) {
            // Nothing focused yet: the first shown focusable actor takes the focus.
            for (Actor actor : focusableActors) {
                if (isShownOnStage(actor)) {
                    setFocusedActor(actor);
                    return true;
                }
            }
            return false;
        }
        if (focusedActor instanceof IControllerScrollable
                && ((IControllerScrollable) focusedActor).onControllerScroll(direction)) {
            return true;
        }
        Actor next = findNextActor(focusedActor, direction);
        if (next == null) return false;
        setFocusedActor(next);
        return true;
    }

    /**
     * The nearest shown focusable actor in that direction, measured between centres. Actors within
     * 45 degrees of the direction come first; only when there is none there does the whole half
     * plane count. Off-axis distance weighs twice as much as distance along the direction.
     */
    private Actor findNextActor(Actor from, MoveFocusDirection direction) {
        Vector2 origin = from.localToStageCoordinates(new Vector2(from.getWidth() / 2, from.getHeight() / 2));
        Actor bestInCone = null, bestInPlane = null;
        float bestConeScore = Float.MAX_VALUE, bestPlaneScore = Float.MAX_VALUE;
        for (Actor actor : focusableActors) {
            if (actor == from || !isShownOnStage(actor)) continue;
            actor.localToStageCoordinates(tmp.set(actor.getWidth() / 2, actor.getHeight() / 2));
            float vx = tmp.x - origin.x, vy = tmp.y - origin.y;
            float along = vx * direction.dx + vy * direction.dy;
            if (along < 1f) continue;
            float across = Math.abs(vx * direction.dy - vy * direction.dx);
            float score = along + 2 * across;
            if (across <= along) {
                if (score < bestConeScore) {
                    bestConeScore = score;
                    bestInCone = actor;
                }
            } else if (score < bestPlaneScore) {
                bestPlaneScore = score;
                bestInPlane = actor;
            }
        }
        return bestInCone != null ? bestInCone : bestInPlane;
    }

    private boolean isShownOnStage(Actor actor) {
        if (actor.getStage() != this) return false;
        for (Actor a = actor; a != null; a = a.getParent()) {
            if (!a.isVisible()) return false;
        }
        return true;
    }

    private boolean triggerActionOnActor(boolean keyDown) {
        if (keyDown) {
            Actor actor = focusedActor;
            if (actor == null || !isShownOnStage(actor)) return false;
            pressedActor = actor;
            if (actor instanceof IControllerActable) {
                return ((IControllerActable) actor).onControllerDefaultKeyDown();
            }
            fireTouch(actor, InputEvent.Type.touchDown);
            return true;
        }
        Actor actor = pressedActor;
        if (actor == null) return false;
        pressedActor = null;
        if (actor instanceof IControllerActable) {
            return ((IControllerActable) actor).onControllerDefaultKeyUp();
        }
        fireTouch(actor, InputEvent.Type.touchUp);
        return true;
    }

    private void fireTouch(Actor actor, InputEvent.Type type) {
        InputEvent event = Pools.obtain(InputEvent.class);
        event.setType(type);
        event.setStage(this);
        actor.localToStageCoordinates(tmp.set(actor.getWidth() / 2, actor.getHeight() / 2));
        event.setStageX(tmp.x);
        event.setStageY(tmp.y);
        event.setPointer(0);
        event.setButton(Input.Buttons.LEFT);
        actor.fire(event);
        Pools.free(event);
    }

    /**
     * The shown focusable actors: those the pad can reach and act on.
     */
    public Array<Actor> getActionableActors() {
        Array<Actor> actors = new Array<>();
        for (Actor actor : focusableActors) {
            if (isShownOnStage(actor)) actors.add(actor);
        }
        return actors;
    }

    /**
     * The shown focusable actors that take the pad's keys themselves, as text fields, select boxes
     * and sliders do.
     */
    public Array<Actor> getActionableInputs() {
        Array<Actor> actors = new Array<>();
        for (Actor actor : focusableActors) {
            if ((actor instanceof IControllerActable || actor instanceof IControllerScrollable) && isShownOnStage(actor)) {
                actors.add(actor);
            }
        }
        return actors;
    }

    /**
     * The focusable actor under a screen point, or holding the actor hit there; null when there is
     * none. The actor to ignore, such as a cursor drawn at that point, is left out of the hit test.
     */
    public Actor getHoveredActors(float screenX, float screenY, Actor ignore) {
        screenToStageCoordinates(tmp.set(screenX, screenY));
        Touchable ignoredTouchable = ignore != null ? ignore.getTouchable() : null;
        if (ignore != null) ignore.setTouchable(Touchable.disabled);
        Actor hit = hit(tmp.x, tmp.y, true);
        if (ignore != null) ignore.setTouchable(ignoredTouchable);
        for (Actor actor = hit; actor != null; actor = actor.getParent()) {
            if (focusableActors.contains(actor, true)) return actor;
        }
        return null;
    }
}
