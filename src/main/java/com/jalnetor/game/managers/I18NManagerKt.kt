@file:JvmName("I18NManagerKt")

package com.jalnetor.game.managers

import com.jalnetor.game.i18n.MyI18NBundle

/**
 * Returns the translation for str, or alt (or "" if alt is null) when the bundle
 * has no such key, which the bundle marks with a leading "???".
 * A null str gives "".
 */
fun MyI18NBundle.getOr(str : String?, alt : String? = str): String{
    if (str != null) {
        val ret = this[str]
        if(ret.startsWith("???")) return if(alt == null) "" else alt
        return ret
    }
    return ""
}
/**
 * Same as getOr but formats with strs, and alt defaults to an empty string instead of the key.
 */
fun MyI18NBundle.formatOr(str : String? , alt : String? = "", vararg strs : String?): String{
    if(str != null){
        val ret = this.format(str,*strs)
        if(ret.startsWith("???")) return if(alt == null) "" else alt
        return ret
    }
    return ""
}
