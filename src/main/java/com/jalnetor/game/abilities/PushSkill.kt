package com.jalnetor.game.abilities

/**
 * One shared Ability instance created with the string "push".
 */
object PushSkill : Ability("push")
