package com.jalnetor.game.model

import com.jalnetor.game.model.devices.DeviceModel

enum class EAIIntelligence {
    //Smartest Boss, Human, Beast, NoBrain
    NoBrain, Beast, Human, Boss;

    /**
     * NoBrain never avoids a device. Beast and Human avoid Harmful and above, and Boss also avoids
     * CanHaveSideEffect and above. The checks use EHazardLevel declaration order, so reordering
     * that enum changes these results.
     */
    fun needToAvoidDevice(hazardLevel: DeviceModel.EHazardLevel): Boolean {
        when (this) {
            NoBrain -> {
            }
            // TODO Beast may remember dangerous tiles, their patterns or stun durations for dangerous attackers, so if, for example, they attack a mushroom and get poisoned, they probably realize it was poisoning / toxic and will not attack while it is up
            Beast -> {
                //TODO make beasts a bit more intelligent
                if (hazardLevel >= DeviceModel.EHazardLevel.Harmful) return true
            }
            Human -> {
                if (hazardLevel >= DeviceModel.EHazardLevel.Harmful) return true
            }
            Boss -> {
                if (hazardLevel >= DeviceModel.EHazardLevel.CanHaveSideEffect) return true
            }
        }
        return false
    }
}
