/*
 * Maps each body part to its constant name for CSV output.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.model.UnitInventory

internal object OutfitPartNameCsv : (UnitInventory.BODY_PARTS) -> CharSequence by({ it.name })
