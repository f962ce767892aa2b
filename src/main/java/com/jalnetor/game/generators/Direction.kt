package com.jalnetor.game.generators

/** Compass heading that createStairs gives a stair placed on a hill's side. */
enum class Direction { N, NE, E, SE, S, SW, W, NW }
