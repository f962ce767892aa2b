/*
 * Two choices of subject: the acting unit or the target.
 */
package com.jalnetor.game.abilities

enum class ESubTarget{
    ToAct,
    Target,
}
