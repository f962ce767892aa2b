/*
 * Contract for views over an optional model; syncing does nothing and views are shown by default.
 */
package com.jalnetor.game.view

import com.jalnetor.game.model.Model

interface View {
    val model: Model?

    fun match() {
        //synchronize states
    }

    fun isShown() = true
}
