/*
 * Stores a height as a whole number of half-unit steps, so every float input is snapped to the
 * nearest 0.5 before it is kept. The arithmetic operators build new instances from step counts
 * through stepToHeight. plusAssign and minusAssign instead change the receiver in place through
 * the h property. Equality, hashing and Height-to-Height comparison all use the step count, so two
 * heights that round to the same step are equal.
 */
package com.jalnetor.game.model

import kotlin.math.roundToInt

class Height {
    var hStep: Int = 1
    constructor(){

    }

    constructor(h: Float){
        hStep = hToStep(h)
    }
    constructor(toClone: Height){
        hStep = toClone.hStep
    }

    constructor(step: Int){
        hStep = step
    }

    operator fun unaryMinus() : Height{
        return stepToHeight(-hStep)
    }

    operator fun plus(other: Height): Height {
        return stepToHeight(hStep + other.hStep)
    }

    operator fun minus(other: Height): Height {
        return stepToHeight(hStep - other.hStep)
    }

    operator fun times(other: Int): Height {
        return stepToHeight(hStep * other)
    }

    operator fun plusAssign(other: Height) {
        h += other.h
    }
    operator fun minusAssign(other: Height) {
        h -= other.h
    }

    operator fun compareTo(other: Height): Int {
        return hStep - other.hStep
    }
    operator fun compareTo(other: Float): Int {
        return h.compareTo(other)
    }

    fun equalTo (h: Float): Boolean {
        return hToStep(h) == hStep
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Height) return false
        return hStep == other.hStep
    }

    override fun hashCode(): Int = hStep

    override fun toString()= h.toString()

    var h: Float
        get() = stepToH(hStep)
        set(value) {  hStep = hToStep(value)}

    companion object {

        /**
         * getZero and getOne hand out these same shared instances on every call, while zero()
         * builds a new one each time.
         */
        private val Zero = Height(0.0F)
        private val One = unitHeight()

        fun getZero() : Height{
            return Zero
        }

        fun getOne() : Height{
            return One
        }

        fun stepToHeight(step: Int): Height {
            val h = Height()
            h.hStep = step
            return h
        }

        /**
         * Example: 1.3 doubles to 2.6 and rounds to 3 steps, which reads back as 1.5.
         */
        fun hToStep(h: Float):Int {
            return (h * 2).roundToInt()
        }

        fun hToStepFloat(h: Float):Float {
            return h * 2
        }

        fun stepToH(step: Int): Float {
            return step * Height.UNIT_STEP
        }

        fun unitHeight() = Height.stepToHeight(Height.INV_UNIT_STEP)

        fun zero() = Height(0.0F)

        const val UNIT_STEP =  0.5F
        const val INV_UNIT_STEP =  2
    }
}
    fun Float.toHeight() = Height(this)

    /**
     * A null side counts as step 0, so null compares equal to a zero height.
     */
    operator fun Height?.compareTo(other: Height?): Int{
        return (this?.hStep ?: 0) - (other?.hStep ?: 0)
    }
