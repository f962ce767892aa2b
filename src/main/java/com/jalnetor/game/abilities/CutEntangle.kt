/*
 * Declares a singleton Ability built from "disentangle", adding no members.
 */
package com.jalnetor.game.abilities

object CutEntangle : Ability("disentangle")
