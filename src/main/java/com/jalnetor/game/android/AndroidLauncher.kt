package com.jalnetor.game.android

import android.os.Bundle
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.jalnetor.game.CrawlTactics
import com.jalnetor.game.Global
import com.jalnetor.game.provider_apis.MobileApiManager
import de.golfgl.gdxgamesvcs.NoGameServiceClient
import np.dcc.protect.EntryPoint

class AndroidLauncher : AndroidApplication() {
    // The Android start, as DesktopLauncher's main is the desktop's. No sign-in service is here:
    // the game-services client is the library's own NoGameServiceClient.
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Global.osi = AndroidInterface(windowManager.defaultDisplay.refreshRate.toInt())
        Global.apiManager = MobileApiManager(NoGameServiceClient())
        initialize(AndroidFrameLimiter(CrawlTactics()), AndroidApplicationConfiguration())
    }
    companion object {
        // Runs once when the class loads, before onCreate.
        init {
            EntryPoint.stub(0)
        }
    }
}
