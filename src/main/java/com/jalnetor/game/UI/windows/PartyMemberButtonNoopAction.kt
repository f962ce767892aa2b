/*
 * An action that does nothing and always returns true when invoked.
 */
package com.jalnetor.game.UI.windows

internal object PartyMemberButtonNoopAction : () -> Boolean {
    override operator fun invoke() = true
}
