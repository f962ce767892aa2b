/*
 * Declares a mutable Float weight that implementing elements must expose.
 */
package com.jalnetor.game.basics

interface WeightedElement {
    var weight: Float
}
