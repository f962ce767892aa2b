package com.jalnetor.game.UI.myControllerUtils;

/**
 * A widget that uses the direction keys itself while it holds the focus of a
 * {@link MyControllerMenuStage}, as a slider changes its value or an open select box its item.
 */
public interface IControllerScrollable {
    /**
     * @return true when the widget used the move, so the focus stays on it; false lets the focus
     * move on in that direction
     */
    boolean onControllerScroll(MyControllerMenuStage.MoveFocusDirection direction);
}
