/*
 * Callback that does nothing when invoked, for callers needing an empty action.
 */
package com.jalnetor.game.view

private object LeapActionNoop : () -> Unit {
    override fun invoke() {}
}
