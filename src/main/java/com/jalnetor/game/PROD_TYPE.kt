/*
 * Enumerates two product editions, commercial and demo.
 */
package com.jalnetor.game

enum class PROD_TYPE {
    COMMERCIAL,
    DEMO
}
