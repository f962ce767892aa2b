package com.jalnetor.game.view

/** Screen axis along which screenShake quivers the camera. */
enum class Direction { X, Y }
