/*
 * Holds one account save index, starting at -1, and copies it field by field.
 */
package com.jalnetor.game

class AccountSettingElts {
    var saveIndexBefore: Int = -1

    fun copy(): AccountSettingElts {
        val elts = AccountSettingElts()
        elts.saveIndexBefore = saveIndexBefore
        return elts
    }
}
