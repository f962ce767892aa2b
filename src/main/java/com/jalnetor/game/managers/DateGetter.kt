/*
 * Decides whether the menu may open by reading the current time from an NTP server inside a
 * coroutine and comparing it with a fixed cutoff date. It then calls MenuScreen with one of three
 * outcomes: the menu, an expiry notice or a failed-check notice.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.basics.handler
import com.jalnetor.game.screens.MenuScreen
import java.net.InetAddress
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync
import org.apache.commons.net.ntp.NTPUDPClient

object DateGetter {
    fun checkExpired(menuScreen: MenuScreen) {
        var expired = true

        KtxAsync.launch(handler) {
                val timeClient = NTPUDPClient()
                var success = false

                // Tries up to five times. Any exception waits 1.5 s before the next try, and from
                // the second try on a retry notice shows the try's index.
                for(i in 0..4){
                    try{
                        if (i>0){
                            MessageManager.showBigMessage("Retry Checking current date..($i)")
                        }
                        val returnTime = timeClient.getTime(InetAddress.getByName(TIME_SERVER)).returnTime
                        val date = Date(returnTime)
                        val calendar = Calendar.getInstance().apply {
                            clear()
                        }
                        // The calendar was cleared, so this sets year, zero-based month and day at
                        // midnight. Any time from that instant on counts as expired.
                        calendar[2022, 1] = 10
                        expired = !date.before(calendar.time)
                        success = true
                    }catch (e: Exception){
                        delay(1500)
                    }

                    if(success){
                        break
                    }
                }

                // After five failures the screen only shows the failure, and neither the menu nor
                // the expiry notice appears.
                if(!success){
                    menuScreen.showCheckingFailed()
                    return@launch
                }

                if(expired == false) {
                    menuScreen.setMenu()
                }else{
                    //show expire message
                    menuScreen.showExpireMessage()
                }
        }
    }

    val TIME_SERVER = "time-a.nist.gov"
}
