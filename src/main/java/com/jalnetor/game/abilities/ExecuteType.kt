/*
 * Lists the execution orders, from a single unit to sequential, inverse and parallel variants.
 */
package com.jalnetor.game.abilities

enum class ExecuteType {
    Unit,
    Seq,
    InvSeq,
    Parallel,
    ParallelSeq,
    ParallelInverse,
    ParallelNearFromCasterFirst,
    ParallelFarFromCasterFirst,
    RandomParallelSeq,
}
