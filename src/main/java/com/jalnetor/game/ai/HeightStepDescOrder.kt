package com.jalnetor.game.ai

/**
 * Orders region nodes by heightStep descending, since the arguments are compared swapped.
 */
internal class HeightStepDescOrder :Comparator<AIController.RegionNode> {
    override fun compare(o1: AIController.RegionNode, o2: AIController.RegionNode): Int {
        return o2.heightStep.compareTo(o1.heightStep)
    }
}
