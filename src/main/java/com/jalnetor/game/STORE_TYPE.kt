/*
 * Enumerates the store targets: Steam, Stove, or none.
 */
package com.jalnetor.game

enum class STORE_TYPE {
    STEAM,
    STOVE,
    NONE
}
