/*
 * Callback that takes no arguments and asks the given GameSessionManager to retry.
 */
package com.jalnetor.game.managers

private class DecideAfterLoseRetry(private val receiver: GameSessionManager): () -> Unit{
    override fun invoke() {
        receiver.retry()
    }

}
