/*
 * Lists equipment stats and resolves each entry's display name and description from I18N keys
 * "EEquipStat.<entry>" and "EEquipStat.<entry>_desc".
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.managers.I18NManager

enum class EEquipStat {
    MinDam,
    MaxDam,
    Acc,
    Crit,
    CritMag,
    BlockRate
    ,HP
    ,DEF
    ,INT
    ,AGI
    ,DEX
    ,Dam
    ,Var;
    fun getName(): String = I18NManager.getBundle("EEquipStat."+this.name)
    val desc: String
        get() = I18NManager.getBundle("EEquipStat."+this.name+"_desc")

    companion object {
        // Cached once, because values() builds a new array on each call.
        val values = EEquipStat.values()
    }
}
