/*
 * Building is a UnitModel subclass that adds no members.
 */
package com.jalnetor.game.model

class Building: UnitModel()
