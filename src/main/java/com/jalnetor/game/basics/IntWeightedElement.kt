/*
 * Contract for an element carrying a mutable integer weight.
 */
package com.jalnetor.game.basics

interface IntWeightedElement {
    var weight: Int
}
