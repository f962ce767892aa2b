package com.jalnetor.game.UI.myControllerUtils;

/**
 * A widget that acts by itself on the default action key (the pad's select button, or the key
 * mapped to it) while it holds the focus of a {@link MyControllerMenuStage}. Widgets without it
 * get a touch down and a touch up at their centre instead.
 */
public interface IControllerActable {
    /**
     * @return true when the press was used
     */
    boolean onControllerDefaultKeyDown();

    /**
     * @return true when the release was used
     */
    boolean onControllerDefaultKeyUp();
}
