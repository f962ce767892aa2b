/*
 * Lists zoom steps from 1x to 6x in quarter steps, each storing the reciprocal scale, so values
 * shrink as the ordinal rises. A raw zoom value maps back to a step index, and getDy and dyZoom
 * derive vertical offsets from that step's ordinal.
 */
package com.jalnetor.game

enum class ZOOM_AMOUNT(val v: Float) {
    X1(1f),
    X1d25(0.8f),
    X1d5(1f / 1.5f),
    X1d75(1f / 1.75f),
    X2(0.5f),
    X2d25(1f / 2.25f),
    X2d5(0.4f),
    X2d75(1f / 2.75f),
    X3(1f / 3f),
    X3d25(1f / 3.25f),
    X3d5(1f / 3.5f),
    X3d75(1f / 3.75f),
    X4(0.25f),
    X4d25(1f / 4.25f),
    X4d5(1f / 4.5f),
    X4d75(1f / 4.75f),
    X5(0.2f),
    X5d25(1f / 5.25f),
    X5d5(1f / 5.5f),
    X5d75(1f / 5.75f),
    X6(1f / 6f);

    companion object {
        val values = entries.toTypedArray()
        val size = values.size

        /**
         * Indexes entries by ordinal, so an out-of-range number throws.
         */
        fun getAmount(ordinal: Int?): ZOOM_AMOUNT? {
            ordinal ?: return null
            return values[ordinal]
        }

        fun getIndex(zoom: Float): Int {
            var i = 0
            for (za in values) {
                // Picks the first step the zoom reaches within 0.001, e.g. 0.45 skips X2 (0.5) and
                // stops at X2d25 (about 0.444). Anything below X6 falls through to the last index.
                if (zoom > za.v - 0.001) {
                    return i
                }
                i++
            }
            return size - 1
        }

        // Vertical offset, scaled linearly up to the default zoom amount and fixed at -75 beyond it
        fun getDy(zoomValue: Float): Float {
            val ind = getIndex(zoomValue)
            val defaultZoomAmount = Settings.getDefaultZoomAmount()
            if (defaultZoomAmount == X1) {
                return 0f
            } else {
                if (ind < defaultZoomAmount.ordinal) {
                    // With X1 at ordinal 0 and X2 as the default (ordinal 4), index 2 gives -75 *
                    // -2 / -4 = -37.5.
                    return -75f  * (X1.ordinal - ind) / (X1.ordinal - defaultZoomAmount.ordinal)
                }
            }
            return -75f
        }
    }

    val dyZoom: Float
        get() {
            // 25 per step away from X1, capped at X2
            return if (ordinal < X2.ordinal) {
                // Yields a negative value, e.g. X1d5 (ordinal 2) gives -50, and every step from X2
                // onward gives -100.
                25f * (X1.ordinal - ordinal)
            } else {
                25f * (X1.ordinal - X2.ordinal)
            }
        }
}
