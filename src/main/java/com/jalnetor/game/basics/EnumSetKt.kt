/*
 * Exercises EnumSet with EAbilityType values: adds a repeated Melee, removes Melee, then calls
 * addAll(). After each step it prints the size, the ordinal values and storage in radix 2, so each
 * state can be checked by eye.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.EAbilityType

fun main(args: Array<String>) {
    val test = EnumSet<EAbilityType>()
    // Melee is passed twice to show how add handles a duplicate in one call.
    test.add(com.jalnetor.game.abilities.EAbilityType.Melee,com.jalnetor.game.abilities.EAbilityType.Melee,com.jalnetor.game.abilities.EAbilityType.Move, com.jalnetor.game.abilities.EAbilityType.Ranged)

    println("Size:"+test.size())

    var text = ""
    for(i in test.ordinalValues()){
        text += i.toString() + " "
    }
    println("Values:"+text)

    println(test.storage.toString(2))
    println()
    test.remove(com.jalnetor.game.abilities.EAbilityType.Melee)

    println("Size:" + test.size())

    text = ""
    for (i in test.ordinalValues()) {
        text += i.toString() + " "
    }
    println("Values:" + text)

    println(test.storage.toString(2))
    println()

    test.addAll()
    println("Size:"+test.size())

    text = ""
    for(i in test.ordinalValues()){
        text += i.toString() + " "
    }
    println("Values:"+text)

    println(test.storage.toString(2))
}
