package com.jalnetor.game.android

import android.os.Bundle
import com.badlogic.gdx.backends.android.AndroidApplication
import np.dcc.protect.EntryPoint

class AndroidLauncher : AndroidApplication() {
    protected external override fun onCreate(savedInstanceState: Bundle?)
    companion object {
        // Runs once when the class loads, before the native onCreate.
        init {
            EntryPoint.stub(0)
        }
    }
}
