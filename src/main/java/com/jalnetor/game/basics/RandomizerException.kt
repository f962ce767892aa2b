/*
 * Thrown by NonRepeatRandomizer.next once every cell is drawn without overlap.
 */
package com.jalnetor.game.basics

class RandomizerException(message: String) : RuntimeException(message)
