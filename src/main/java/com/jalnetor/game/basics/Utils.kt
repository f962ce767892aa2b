/*
 * Collects the shared helpers the game calls from many places: random picks (uniform or weighted,
 * with or without removal), min and max searches over lists and maps, clamped and extrapolating
 * array reads, parsing of level and skill strings, null-tolerant Int arithmetic, and scene2d
 * listener builders for sounds, touches and tooltips. Random choices go through Randomizer.static
 * unless a randomizer is passed in, so most draws share one source. Each listener builder creates
 * an InputListener or ClickListener, registers it on the receiver with addListener and returns it,
 * so callers can remove it later. Name lookups read the maps in Global.assets, so those assets
 * must be loaded before the parsing and race/class helpers run.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Array as GdxArray
import com.badlogic.gdx.utils.ObjectMap
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel.CharInfo
import com.jalnetor.game.model.UnitModel.Race
import com.jalnetor.game.model.UnitModel.UnitCategory
import com.jalnetor.game.model.UnitModel.UnitClass
import com.jalnetor.game.stats.EStat
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.HashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import ktx.actors.along
import ktx.actors.setScrollFocus
import ktx.actors.then

// Prints uncaught coroutine exceptions and writes them to a timestamped log file
val handler: CoroutineExceptionHandler = object: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler
{
    // The trace goes to stdout and then to a file in the local storage path named with the current
    // time. If opening or writing that file throws, the same trace is written to a fixed file name
    // instead. A failure there is only printed, so file errors never escape this handler.
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val trace = getStackTrace(exception)
        println(trace)
        try {
            // Dots rather than colons in the time part keep the result usable as a file name on
            // file systems that reject colons.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
            val formattedDate = sdf.format(System.currentTimeMillis())
            // Passing false as the second argument truncates an existing file of the same name
            // instead of appending to it.
            FileWriter(Gdx.files.localStoragePath+"ct_err_log_"+formattedDate+".txt",false).use { writer ->
                writer.write(getStackTrace(exception))
                writer.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This fallback overwrites the single fixed file each time, so only the latest trace
            // that reached this path is kept there.
            try {
                FileWriter(Gdx.files.localStoragePath + "ct_err_log.txt", false).use { writer ->
                    writer.write(getStackTrace(exception))
                    writer.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

/**
 * Each piece of the outer split becomes one row. Inside a row, the tokens split by
 * RegexUtil.spaces that fail toIntOrNull are dropped. Rows can therefore differ in length, and a
 * row holding no numbers becomes an empty IntArray.
 */
fun intArray(toParse: String): Array<IntArray> = toParse.trim().split(*charArrayOf()).map { num -> num.trim().split(RegexUtil.spaces).mapNotNull { s -> s.toIntOrNull() }.toIntArray() }.toTypedArray()
/**
 * Dimension 0 is the row count. Dimension 1 reads the length of row 0, so it assumes rectangular
 * rows and throws on an empty array. Any other index throws.
 */
fun Array<IntArray>.sizeOf(i: Int): Int = if (i == 0) this.size else if (i == 1) this[0].size else throw Exception("index can only be either 0 or 1")
fun <T>Array<Array<T>>.sizeOf(i: Int): Int = if (i == 0) this.size else if (i == 1) this[0].size else throw Exception("index can only be either 0 or 1")
/**
 * Builds an x-by-y grid indexed [i][j], filled by initializer(i, j). T is reified because creating
 * an Array<T> needs the element class at run time.
 */
inline fun <reified T>gridOf(x: Int, y: Int, initializer: (Int, Int) -> T): Array<Array<T>> = Array(x) { i -> Array(y) { j -> initializer(i, j) } }
/**
 * Parses each string with intArray, which yields one 2-D grid per argument.
 */
fun intArrays(vararg toParse: String): Array<Array<IntArray>> = toParse.map { s -> intArray(s) }.toTypedArray()
/**
 * Draws from a mutable copy, so the receiver is not changed and no element is drawn twice. If n
 * exceeds size, the result holds every element in random order. If n <= 0, the result is null
 * rather than an empty list.
 */
inline fun <T>Array<T>.getRandom(n: Int): List<T>?
{
    if (n <= 0) { return null }
    val mut = this.toMutableList()
    val ret = mutableListOf<T>()
    for (i in 0 until n)
    {
        val p = mut.popRandom()
        if (p != null) ret.add(p)
    }
    return ret
}
/**
 * Same draw without replacement as the Array overload, for any Collection.
 */
inline fun <T>Collection<T>.getRandom(n: Int): List<T>?
{
    if (n <= 0) { return null }
    val mut = this.toMutableList()
    val ret = mutableListOf<T>()
    for (i in 0 until n)
    {
        val p = mut.popRandom()
        if (p != null) ret.add(p)
    }
    return ret
}
/**
 * This overload does no empty check. getRandomOrNull below returns null for an empty list.
 */
inline fun <T>List<T>.getRandom(): T = get(Randomizer.static.nextInt(size))
inline fun <T>List<T>.getRandomOrNull(): T? = if (isNotEmpty()) get(Randomizer.static.nextInt(size)) else null
/**
 * When one element is left, index 0 is used directly and no random draw happens. The result is
 * null only for an empty list.
 */
inline fun <T>MutableList<T>.popRandom(): T? = if (size > 0) removeAt(if (size == 1) 0 else Randomizer.static.nextInt(size)) else null
/**
 * Removes up to n random elements from the receiver itself and stops early when it runs out. A
 * list that is empty at the start gives null, while a list emptied partway gives the elements
 * drawn so far.
 */
inline fun <T>MutableList<T>.popRandom(n: Int): List<T>?
{
    if (size <= 0) return null
    val ret = mutableListOf<T>()
    for (i in 0 until n)
    {
        if (size <= 0) return ret
        val popped = popRandom()
        if (popped != null) ret.add(popped)
    }
    return ret
}
inline fun <T>Array<T>.getRandom(): T = this[Randomizer.static.nextInt(size)]
/**
 * Uses the libGDX size field, not the length of the backing array, so unused slots are never
 * chosen.
 */
inline fun <T>SnapshotArray<T>.getRandom(): T = get(Randomizer.static.nextInt(size))
/**
 * Only a strictly greater score replaces the current best, so ties keep the earliest element. With
 * includeNegativeValue false, a best score of zero or less gives null. Example: scores [-1.0, 0.0]
 * give null, and [-1.0, 2.0] give the second element.
 */
inline fun <T>List<T>.maxElement(includeNegativeValue: Boolean = true, f: (T) -> Double): T?
{
    if (this.isEmpty()) return null
    var e = this[0]
    var v = f(e)
    for (i in 1 until this.size)
    {
        val newE = this[i]
        val newV = f(newE)
        if (v < newV)
        {
            e = newE
            v = newV
        }
    }
    if (!includeNegativeValue && v <= 0.0) return null
    return e
}
/**
 * Same search as maxElement, except that f may suspend. Each score is awaited in list order before
 * the next one starts. The final test rejects the same cases: the best score must be above zero
 * when includeNegativeValue is false.
 */
suspend inline fun <T>List<T>.suspendMaxElement(includeNegativeValue: Boolean = true, crossinline f: suspend (T) -> Double): T?
{
    if (this.isEmpty()) return null
    var e = this[0]
    var v = f(e)
    for (i in 1 until this.size)
    {
        val newE = this[i]
        val newV = f(newE)
        if (v < newV)
        {
            e = newE
            v = newV
        }
    }

    return if (includeNegativeValue || v > 0) e else null
}
/**
 * These four call Iterable.min() and max(), which throw NoSuchElementException on an empty map.
 */
inline fun <K>Map<K, Double>.minValue(): Double = this.values.min()
inline fun <K>Map<K, Double>.maxValue(): Double = this.values.max()
inline fun <K>Map<K, Int>.minIntValue(): Int = this.values.min()
inline fun <K>Map<K, Int>.maxIntValue(): Int = this.values.max()
/**
 * Maps every value through f into a temporary list before taking the extreme. An empty map throws,
 * as above.
 */
inline fun <K, V>Map<K, V>.minValue(crossinline f: (V) -> Double): Double = this.values.map { v -> f(v) }.min()
inline fun <K, V>Map<K, V>.maxValue(crossinline f: (V) -> Double): Double = this.values.map { v -> f(v) }.max()
/**
 * The first key seeds the running minimum, so the Double.MAX_VALUE start only satisfies the
 * compiler. Later keys win only with a strictly smaller score, so ties keep the earlier key in the
 * map's iteration order. The !! throws if a key maps to a null value.
 */
inline fun <K, V>Map<K, V>.minElt(crossinline f: (V) -> Double): K?
{
    if (this.isEmpty()) return null
    var e: K? = null
    var k: Double = Double.MAX_VALUE

    for (key in this.keys)
    {
        val value = this[key]!!
        val newK = f(value)
        if (e == null)
        {
            k = f(value)
            e = key
        }
        else if (k > newK)
        {
            k = newK
            e = key
        }
    }
    return e
}
/**
 * Double.MIN_VALUE is the smallest positive double, not the most negative one. The first key
 * overwrites it, so all-negative scores still work. Example: {a: -3, b: -1} returns b. Ties keep
 * the earlier key.
 */
inline fun <K, V>Map<K, V>.maxElt(crossinline f: (V) -> Double): K?
{
    if (this.isEmpty()) return null
    var e: K? = null
    var k: Double = Double.MIN_VALUE

    for (key in this.keys)
    {
        val value = this[key]!!
        val newK = f(value)
        if (e == null)
        {
            k = f(value)
            e = key
        }
        else if (k < newK)
        {
            k = newK
            e = key
        }
    }
    return e
}
/**
 * The e == null test seeds the search with the first key, and ties keep the earliest key.
 */
inline fun <K>Map<K, Int>.minElt(): K?
{
    if (this.isEmpty()) return null
    var e: K? = null
    var k: Int = Int.MAX_VALUE

    for (key in this.keys)
    {
        val v = this[key]!!
        if (e == null || k > v)
        {
            k = v
            e = key
        }
    }
    return e
}
/**
 * Mirrors minElt: the first key seeds the search, and only a strictly larger count replaces it.
 */
inline fun <K>Map<K, Int>.maxElt(): K?
{
    if (this.isEmpty()) return null
    var e: K? = null
    var k: Int = Int.MIN_VALUE

    for (key in this.keys)
    {
        val v = this[key]!!
        if (e == null || k < v)
        {
            k = v
            e = key
        }
    }
    return e
}
/**
 * Ties keep the earliest element. An empty list gives null instead of throwing.
 */
inline fun <T>List<T>.minElement(crossinline f: (T) -> Double): T?
{
    if (this.isEmpty()) return null
    var e = this[0]
    var v = f(e)
    for (i in 1 until this.size)
    {
        val newE = this[i]
        val newV = f(newE)
        if (v > newV)
        {
            e = newE
            v = newV
        }
    }
    return e
}
/**
 * Returns the smallest score itself, not the element. Null means the list was empty.
 */
inline fun <T>List<T>.minValue(crossinline f: (T) -> Double): Double?
{
    if (this.isEmpty()) return null
    var d = f(this[0])
    for (i in 1 until this.size)
    {
        val newD = f(this[i])
        if (d > newD)
        {
            d = newD
        }
    }
    return d
}
/**
 * A call that passes only a lambda resolves to this overload, because Kotlin prefers the candidate
 * that needs no default arguments. The search starts from -Double.MAX_VALUE, the most negative
 * finite double, so any finite score replaces it.
 */
inline fun <T>List<T>.maxValue(f: (T) -> Double): Double?
{
    if (this.isEmpty()) return null
    var d = -Double.MAX_VALUE
    this.forEach { v ->
        val newD = f(v)
        if (d < newD)
        {
            d = newD
        }
    }
    return d
}
/**
 * With containsNegativeValue false, a maximum of zero or less gives null. Example: scores [-2.0,
 * 0.0] give null, and [-2.0, 3.5] give 3.5.
 */
inline fun <T>List<T>.maxValue(containsNegativeValue: Boolean = true, crossinline f: (T) -> Double): Double?
{
    if (this.isEmpty()) return null
    var d = f(this[0])
    for (i in 1 until this.size)
    {
        val newD = f(this[i])
        if (d < newD)
        {
            d = newD
        }
    }
    if (!containsNegativeValue && d <= 0.0) return null
    return d
}
/**
 * isEmpty is the libGDX property. forEach visits only the first size items, so unused slots are
 * never scored.
 */
inline fun <T>SnapshotArray<T>.minValue(crossinline f: (T) -> Float): Float?
{
    if (this.isEmpty) return null
    var d = Float.MAX_VALUE
    this.forEach { v ->
        val newD = f(v)
        if (d > newD)
        {
            d = newD
        }
    }
    return d
}
/**
 * begin() returns a snapshot of the items, so f may add or remove elements of this array while the
 * loop runs. end() must follow to release the snapshot. The snapshot array can be longer than
 * size, with null slots at the end, which is why nulls are skipped.
 */
fun <T>SnapshotArray<T>.snapshotForEach(f: (T) -> Unit)
{
    this.begin().forEach {
        v ->
        if (v != null) f(v)
    }
    this.end()
}
/**
 * Appends rule(0) through rule(size - 1) in order. Example: size 3 with rule { it * 2 } adds 0, 2,
 * 4.
 */
inline fun MutableList<Int>.addSequence(size: Int, rule: (Int) -> Int)
{
    for (i in 0 until size)
    {
        add(rule(i))
    }
}
inline fun <T> pick(candidates: Array<T>, randomizer: Randomizer = Randomizer.static): T
{
    return candidates[randomizer.nextInt(candidates.size)]
}
/**
 * Returns up to n distinct elements. The labelled return leaves with the partial list once the
 * copy runs out, so an n larger than the size gives every element.
 */
inline fun <T> pickAmong(n: Int, candidates: Array<T>, randomizer: Randomizer = Randomizer.static): List<T>
{
    val mutList = candidates.toMutableList()
    val ret = mutableListOf<T>()
    repeat(n) {
        ret.add(mutList.popRandom() ?: return@pickAmong ret)
    }
    return ret
}
/**
 * Builds cumulative weights, draws r with nextInt(total), and scans the band edges from the
 * second-to-last one down. The first edge at or below r means r lies in the next candidate's band.
 * Example: weights 1, 3, 2 give edges [1, 4, 6]. r = 0 matches no edge, so candidate 0 wins. r = 3
 * picks candidate 1, and r = 5 picks candidate 2. Only the chosen lambda runs, and a weight of 0
 * is never chosen.
 */
inline fun <T> doAmong(vararg candidates: Pair<Int, () -> T>): T
{
    var current = 0
    val array = IntArray(candidates.size) {
        current += candidates[it].first
        current
    }
    val r = Randomizer.static.nextInt(current)

    for (i in array.size - 2 downTo 0)
    {
        if (array[i] <= r)
        {
            return candidates[i + 1].second()
        }
    }
    return candidates[0].second()
}
/**
 * Same cumulative-weight scan as the doAmong overload above, but it returns the paired value
 * instead of invoking it.
 */
inline fun <T> pickAmong(vararg candidates: Pair<Int, T>): T
{
    var current = 0
    val array = IntArray(candidates.size) {
        current += candidates[it].first
        current
    }
    val r = Randomizer.static.nextInt(current)

    for (i in array.size - 2 downTo 0)
    {
        if (array[i] <= r)
        {
            return candidates[i + 1].second
        }
    }
    return candidates[0].second
}
/**
 * Same weighted scan over a list of (weight, value) pairs. An empty list fails on the draw or on
 * this[0].
 */
inline fun <T> List<Pair<Int, T>>.weightedPickAmong(): T
{
    var current = 0
    val array = IntArray(size) {
        current += this[it].first
        current
    }
    val r = Randomizer.static.nextInt(current)

    for (i in array.size - 2 downTo 0)
    {
        if (array[i] <= r)
        {
            return this[i + 1].second
        }
    }
    return this[0].second
}
/**
 * Builds row n of Pascal's triangle in one array. Each pass sets a trailing 1 and then updates
 * from right to left, so every sum still reads the previous row's left neighbour. Example for n =
 * 3: [1,0,0,0], then [1,1,0,0], then [1,2,1,0], then [1,3,3,1]. Int entries hold rows up to n =
 * 33. From row 34 on, the middle entries overflow.
 */
inline fun pascalTriangle(n: Int): IntArray
{
    val array = IntArray(n + 1) { 0 }

    for (i in 0..n)
    {
        array[i] = 1
        var j = i - 1
        while (j >= 1)
        {
            array[j] += array[j - 1]
            j--
        }
    }

    return array
}
/**
 * Invokes exactly one lambda, chosen uniformly.
 */
inline fun <T> doAmong(vararg candidates: () -> T): T
{
    return candidates[Randomizer.static.nextInt(candidates.size)]()
}
/**
 * Invokes up to n distinct lambdas, each at most once, in random order. The loop stops early when
 * none are left.
 */
inline fun <T> doAmong(n: Int, vararg candidates: () -> T)
{
    val mutList = candidates.toMutableList()
    var i = 0
    while (i < n && mutList.size > 0)
    {
        mutList.popRandom()?.invoke()
        ++i
    }
}
/**
 * Runs every lambda exactly once, in an order shuffled with Randomizer.static.
 */
inline fun doRndOrder(vararg candidates: () -> Unit)
{
    candidates.toMutableList().shuffled(Randomizer.static).forEach {
        it()
    }
}
/**
 * Runs the lambdas in order and stops at the first one that returns false. The lambdas after it
 * never run.
 */
inline fun doWhile(vararg candidates: () -> Boolean): Boolean
{
    candidates.forEach {
        if (!it()) return false
    }
    return true
}
/**
 * Same short-circuit, in shuffled order. Because forEach is inline, return false leaves doWhileRnd
 * itself, and .let { true } supplies the result only when every lambda passed.
 */
inline fun doWhileRnd(vararg candidates: () -> Boolean): Boolean = candidates.toMutableList().apply { shuffle(Randomizer.static) }.forEach {
    if (!it()) return false
}.let { true }
/**
 * Same cumulative-weight scan, read from each candidate's weight property, and it returns the
 * candidate itself.
 */
inline fun <T:IntWeightedElement>pickAmong(vararg candidates: T): T
{
    var current = 0
    val array = IntArray(candidates.size) {
        current += candidates[it].weight
        current
    }
    val r = Randomizer.static.nextInt(current)

    for (i in array.size - 2 downTo 0)
    {
        if (array[i] <= r)
        {
            return candidates[i + 1]
        }
    }
    return candidates[0]
}
/**
 * Compares with ==, so equals() decides, and a null receiver matches a null entry.
 */
inline fun Any?.equalsAmong(vararg list: Any?): Boolean
{
    list.forEach {
        if (this == it) return true
    }

    return false
}
/**
 * Float version of the cumulative-weight scan, drawing with nextF(total). Example: weights 0.5,
 * 1.5 give edges [0.5, 2.0]. A draw of 0.7 passes the first edge and returns the second element.
 * An empty list throws at get(0).
 */
inline fun <T: WeightedElement> List<T>.getWeightedRandom(): T
{
    val array = FloatArray(size) {
        i ->
        get(i).weight
    }
    var current = 0f
    val accum = FloatArray(array.size) {
        current += array[it]
        current
    }
    val r = Randomizer.static.nextF(current)

    for (i in accum.size - 2 downTo 0)
    {
        if (accum[i] <= r)
        {
            return get(i + 1)
        }
    }
    return get(0)
}
/**
 * Array twin of the list version above, with the same edges and the same tie-breaking.
 */
inline fun <T: WeightedElement> Array<T>.getWeightedRandom(): T
{
    val array = FloatArray(size) {
            i ->
        this[i].weight
    }
    var current = 0f
    val accum = FloatArray(array.size) {
        current += array[it]
        current
    }
    val r = Randomizer.static.nextF(current)

    for (i in accum.size - 2 downTo 0)
    {
        if (accum[i] <= r)
        {
            return this[i + 1]
        }
    }
    return this[0]
}
/**
 * Clamps the index into range. Example with size 3: -2 reads index 0 and 5 reads index 2. An empty
 * array still throws.
 */
inline fun <T>Array<T>.getBounded(index: Int): T
{
    val first = index < 0
    val second = index > size - 1
    var index1 = index
    if (first) {
        index1 = 0
    }
    else if (second) {
        index1 = size - 1
    }
    return this[index1]
}
/**
 * IntArray twin of the clamp above.
 */
inline fun IntArray.getBounded(index: Int): Int
{
    val first = index < 0
    val second = index > size - 1
    var index1 = index
    if (first) {
        index1 = 0
    }
    else if (second) {
        index1 = size - 1
    }
    return this[index1]
}
/**
 * List twin of the clamp above.
 */
inline fun <T>List<T>.getBounded(index: Int): T
{
    val first = index < 0
    val second = index > size - 1
    var index1 = index
    if (first) {
        index1 = 0
    }
    else if (second) {
        index1 = size - 1
    }
    return this[index1]
}
// Past the end, keeps stepping by the difference of the last two values
inline fun Array<Int>.getAutoInc(index: Int): Int
{
    var index1 = index
    // A negative index is clamped to 0 before the range check.
    if (index < 0) index1 = 0
    if (size > index1)
    {
        return this[index1]
    }
    else
    {
        // The step is the last value minus the one before it, times the distance past the end.
        // Example: [10, 15, 25] at index 5 gives step 10 and distance 3, so the result is 55.
        // Index 3 gives 35. A one-element array repeats its value, and an empty array throws.
        if (size >= 2)
        {
            val dif = this[size - 1] - this[size - 2]
            val diff = index1 - size + 1
            return this[size - 1] + dif*diff
        }
        else
        {
            return this[size - 1]
        }
    }
}
/**
 * IntArray twin of the extrapolating read above.
 */
inline fun IntArray.getAutoInc(index: Int): Int
{
    var index1 = index
    if (index < 0) index1 = 0
    if (size > index1)
    {
        return this[index1]
    }
    else
    {
        if (size >= 2)
        {
            val dif = this[size - 1] - this[size - 2]
            val diff = index1 - size + 1
            return this[size - 1] + dif*diff
        }
        else
        {
            return this[size - 1]
        }
    }
}
/**
 * Keeps only the entries whose isInLevel(level) is true, then makes a weighted pick. This compiles
 * only because every LevelConstraint is also a WeightedElement. No entry in range gives null.
 */
inline fun <T: LevelConstraint>Array<T>.pickOneLevelOf(level: Int): T?
{
    val list = this.filter { t -> t.isInLevel(level) }
    return if (list.isNotEmpty()) list.getWeightedRandom() else null
}
/**
 * Two-stage pick: a weighted choice among the pairs valid at this level, then pickOne on that pair
 * supplies the returned string.
 */
inline fun Array<Dungeon.OddsPair>.pickOneLevelOf(level: Int): String?
{
    val list = this.filter { t -> t.isInLevel(level) }
    return if (list.isNotEmpty()) list.getWeightedRandom().pickOne() else null
}
inline fun <T: LevelConstraint>List<T>.pickOneLevelOf(level: Int): T?
{
    val list = this.filter { t -> t.isInLevel(level) }
    return if (list.isNotEmpty()) list.getWeightedRandom() else null
}
inline fun <T: LevelConstraint>Array<T>.filterWithLevel(level: Int): List<T> = this.filter { t -> t.isInLevel(level) }
inline fun <T: LevelConstraint>GdxArray<T>.filterWithLevel(level: Int): List<T> = this.filter { t -> t.isInLevel(level) }
inline fun <T: LevelConstraint>List<T>.filterWithLevel(level: Int): List<T> = this.filter { t -> t.isInLevel(level) }
/**
 * Chooses a key uniformly from the candidates and returns its mapped value. A missing key, or a
 * null candidate, gives null.
 */
inline fun <K, V>Map<K, V>.pickAmong(vararg candidates: K): V? = candidates[Randomizer.static.nextInt(candidates.size)]?.let { this[it] }
/**
 * Unlike the Map overload, this one takes its randomizer as a parameter.
 */
inline fun <K, V>ObjectMap<K, V>.pickAmong(candidates: Array<K>, randomizer: Randomizer = Randomizer.static): V? = candidates[randomizer.nextInt(candidates.size)]?.let { this[it] }
/**
 * Calls f again and again until it returns false. An f that never returns false never ends the
 * loop.
 */
inline fun repeatUntilFalse(f: () -> Boolean)
{
    while (true)
    {
        if (!f()) return
    }
}
/**
 * Out-of-range indices are ignored and the call returns false instead of throwing.
 */
inline fun <T>Array<T>.setIfExist(index: Int, value: T): Boolean
{
    if (index < 0 || index >= size) return false
    this[index] = value
    return true
}
inline fun <T>SnapshotArray<T>.getOrNull(index: Int): T? = if (index < 0 || index >= size) null else this[index]
inline fun <T>GdxArray<T>.getOrNull(index: Int): T? = if (index < 0 || index >= size) null else this[index]
/**
 * Checks the key for null and for containment first, so a null key never reaches the map.
 */
inline fun <K, V>Map<K, V>.getOrNull(key: K?): V? = if (key != null && this.containsKey(key)) this[key] else null
inline fun <K, V>ObjectMap<K, V>.getOrNull(key: K?): V? = if (key != null && this.containsKey(key)) this[key] else null
/**
 * isVisible here is the actor's property. A hidden actor returns false, so the touch is not
 * claimed and this listener receives no touchUp or drag for that pointer. Leaving the actor
 * releases any tooltip.
 */
inline fun Actor.listen(noinline enter: () -> Unit, crossinline touchDown: () -> Boolean) = object : InputListener()
{
    var soundPlayed = false
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean
    {
        return if (isVisible)
        {
            SoundManager.playSound("button_click2.wav")
            soundPlayed = false
            return touchDown()
        } else false
    }
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?)
    {
        enter()
    }
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?)
    {
        TooltipManager.releaseTooltip()
    }
}.also { addListener(it) }
/**
 * Leaving the actor always releases the tooltip, so enterAction may set one without clearing it
 * itself.
 */
inline fun Actor.onEnter(noinline enterAction: () -> Unit) = object : InputListener()
{
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?)
    {
        enterAction()
    }
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?)
    {
        TooltipManager.releaseTooltip()
    }
}.also { addListener(it) }
/**
 * onExit runs before the tooltip is released.
 */
inline fun Actor.onEnterAndExit(noinline onEnter: () -> Unit, noinline onExit: () -> Unit) = object : InputListener()
{
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?)
    {
        onEnter()
    }
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?)
    {
        onExit()
        TooltipManager.releaseTooltip()
    }
}.also { addListener(it) }
/**
 * The hover sound plays once per entry because soundPlayed is cleared only on exit. A touch is
 * refused while Global.infoMode is on unless ignoreInfoMode is set. A hidden actor or a disabled
 * Button plays the negative sound, returns false and leaves the touch unclaimed. Otherwise the
 * result of listener decides whether the touch is claimed.
 */
inline fun Actor.onTouchDown(playSound: Boolean = true, ignoreInfoMode: Boolean = false, crossinline listener: () -> Boolean) = object : InputListener()
{
    var soundPlayed = false
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?)
    {
        if (isVisible && !soundPlayed && playSound)
        {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
        }
    }
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?)
    {
        soundPlayed = false
    }
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean
    {
        if (!ignoreInfoMode && Global.infoMode) return false
        if (isVisible && (this@onTouchDown !is Button || !this@onTouchDown.isDisabled))
        {
            if (playSound) SoundManager.playSound("button_click2.wav")
            return listener()
        }
        else if (playSound)
        {
            SoundManager.playSound("negative_blip.wav")
        }
        return false
    }
}.also { addListener(it) }
/**
 * Sets longPress on the first HotKeyActor child, if there is one, before the delayed listener is
 * attached and returned.
 */
inline fun Group.onDelayedTouchDown(noinline toRun: () -> Boolean): InputListener
{
    val hotKeyActor: HotKeyActor? = this.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
    hotKeyActor?.longPress = true
    return DelayedTouchDownListener2(this, toRun, 800L).also {
        addListener(it)
    }
}
/**
 * Same as above, but beforeRun is also handed to the listener.
 */
inline fun Group.onDelayedTouchDown(noinline beforeRun: () -> Boolean, noinline toRun: () -> Boolean): InputListener
{
    val hotKeyActor: HotKeyActor? = this.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
    hotKeyActor?.longPress = true
    return DelayedTouchDownListener2(this, beforeRun, toRun, 800L).also {
        addListener(it)
    }
}
/**
 * touchDown always returns true, which claims the pointer so touchUp is delivered later. touchUp
 * then runs listener and discards its Boolean result. The sounds play whether or not the actor is
 * visible.
 */
inline fun Actor.onTouchUp(crossinline listener: () -> Boolean) = object : InputListener()
{
    var soundPlayed = false
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?)
    {
        if (!soundPlayed)
        {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
        }
    }
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?)
    {
        soundPlayed = false
    }
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean
    {
        SoundManager.playSound("button_click2.wav")
        return true
    }

    override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int)
    {
        super.touchUp(event, x, y, pointer, button)
        listener()
    }
}.also { addListener(it) }
/**
 * Registers a SkillTooltipClickListener built from this actor, the skill and the position, and
 * returns it.
 */
fun Actor.addSkillTooltip(skill: Ability, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f): ClickListener
{
    val listener = SkillTooltipClickListener(this, skill, tooltipPos)
    addListener(listener)
    return listener
}
/**
 * With openWindowWhenTouchMode, a TooltipChangeListener is added first, so it sees events before
 * the hover listener. Only the hover listener is returned, so removing the return value leaves the
 * other listener attached.
 */
fun Actor.addTooltip(text: String, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f, openWindowWhenTouchMode: Boolean = false, cancelPane: Boolean = false, openSmallWindow: Boolean = false): ClickListener
{
    if (openWindowWhenTouchMode)
    {
        val touchListener = TooltipChangeListener(this, null, null, text, openSmallWindow, cancelPane, this)
        addListener(touchListener)
    }
    val listener = TooltipClickListener(this, null, null, text, width, tooltipPos)
    addListener(listener)
    return listener
}
fun Actor.addTooltip(title: String?, description: String, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f, openWindowWhenTouchMode: Boolean = false, cancelPane: Boolean = false, openSmallWindow: Boolean = false): ClickListener
{
    if (openWindowWhenTouchMode)
    {
        val touchListener = TooltipChangeListener(this, title, null, description, openSmallWindow, cancelPane, this)
        addListener(touchListener)
    }
    val listener = TooltipClickListener(this, title, null, description, width, tooltipPos)
    addListener(listener)
    return listener
}
fun Actor.addTooltip(title: String?, type: String?, description: String, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f, openWindowWhenTouchMode: Boolean = false, cancelPane: Boolean = false, openSmallWindow: Boolean = false): ClickListener
{
    if (openWindowWhenTouchMode)
    {
        val touchListener = TooltipChangeListener(this, title, type, description, openSmallWindow, cancelPane, this)
        addListener(touchListener)
    }
    val listener = TooltipClickListener(this, title, type, description, width, tooltipPos)
    addListener(listener)
    return listener
}
/**
 * Overload that takes width before position. It forwards to the overload above in that overload's
 * argument order.
 */
fun Actor.addTooltip(title: String?, type: String?, description: String, width: Float, tooltipPos: TooltipManager.EPosition): ClickListener =
    addTooltip(title, type, description, tooltipPos, width)
/**
 * Forwards to the lambda overload with no title and no type.
 */
fun Actor.addTooltip(textFt: () -> String, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f, openWindowWhenTouchMode: Boolean = false): ClickListener
{
    return addTooltip(null, null, textFt, tooltipPos, width, openWindowWhenTouchMode)
}
fun Actor.addTooltip(titleFt: () -> String, descFt: () -> String, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f, openWindowWhenTouchMode: Boolean = false, openSmallWindow: Boolean = false): ClickListener
{
    return addTooltip(titleFt, null, descFt, tooltipPos, width, openWindowWhenTouchMode)
}
/**
 * The lambdas are evaluated on every hover, so the tooltip shows the state at that moment rather
 * than at registration. In a touch-only HUD with openWindowWhenTouchMode, a tap opens
 * Windows.tooltipWindow and returns true to claim the touch. Otherwise false leaves the tap to
 * other listeners.
 */
fun Actor.addTooltip(titleFt: (() -> String)? = null, typeFt: (() -> String)? = null, descFt: () -> String, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f, openWindowWhenTouchMode: Boolean = false): ClickListener
{
    val listener = object : ClickListener()
    {
        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?)
        {
            TooltipManager.setTooltip(this@addTooltip, titleFt?.invoke(), typeFt?.invoke(), descFt(), width, tooltipPos)
        }

        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?)
        {
            TooltipManager.releaseTooltip()
        }
        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean
        {
            if (openWindowWhenTouchMode && Global.isTouchOnlyHUD())
            {
                Windows.tooltipWindow.open(titleFt?.invoke(), typeFt?.invoke(), descFt())
                return true
            }
            return false
        }
    }
    this.addListener(listener)
    return listener
}
/**
 * Same behaviour as the lambda overload above, but with a fixed title and type. Only the
 * description is recomputed on each hover.
 */
fun Actor.addTooltip(title: String, type: String? = null, descFt: () -> String, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper, width: Float = 180f, openWindowWhenTouchMode: Boolean = false): ClickListener
{
    val listener = object : ClickListener()
    {
        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?)
        {
            TooltipManager.setTooltip(this@addTooltip, title, type, descFt(), width, tooltipPos)
        }

        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?)
        {
            TooltipManager.releaseTooltip()
        }
        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean
        {
            if (openWindowWhenTouchMode && Global.isTouchOnlyHUD())
            {
                Windows.tooltipWindow.open(title, type, descFt())
                return true
            }
            return false
        }
    }
    this.addListener(listener)
    return listener
}
/**
 * The tooltip content comes from a ModelTooltipClickListener built from the model.
 */
fun Actor.addTooltip(model: Model, tooltipPos: TooltipManager.EPosition = TooltipManager.EPosition.Upper): ClickListener
{
    val listener = ModelTooltipClickListener(this, model, tooltipPos)
    addListener(listener)
    return listener
}
/**
 * Hovering gives this pane the stage's scroll focus, so the mouse wheel scrolls it without a
 * click. setPrimaryPane also registers the pane with the last open window. exit does nothing, so
 * focus stays until something else takes it.
 */
fun MyControllerScrollPane.setScrollFocusOnEnter(setPrimaryPane: Boolean = false)
{
    addListener(object : ClickListener()
    {
        override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            this@setScrollFocusOnEnter.setScrollFocus(true)
            if (setPrimaryPane)
            {
                Global.vc.lastWindow?.setPrimaryScrollPane(this@setScrollFocusOnEnter)
            }
        }
        override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?)
        {
        }

    })
}
/**
 * Builds the pane from the UI skin, using the named style if one is given. Overscroll and
 * scroll-bar fading are turned off and absolute scrolling is turned on, then hover focus is
 * attached.
 */
fun createScrollPane(widget: Actor, style: String? = null, setPrimaryPaneOnEnter: Boolean = false): MyControllerScrollPane
{
    val scrollPane = if (style != null) MyControllerScrollPane(widget, Global.assets.uiSkin, style) else MyControllerScrollPane(widget, Global.assets.uiSkin)
    scrollPane.setOverscroll(false, false)
    scrollPane.setFadeScrollBars(false)
    scrollPane.setAbsoluteScroll(true)
    scrollPane.setScrollFocusOnEnter(setPrimaryPaneOnEnter)
    return scrollPane
}
/**
 * Both functions compile to createScrollPane(Actor, String, boolean) on the JVM, so this one needs
 * a different JVM name.
 */
@JvmName("createScrollPaneOf")
fun Actor.createScrollPane(style: String? = null, setPrimaryPaneOnEnter: Boolean = false) = createScrollPane(this, style, setPrimaryPaneOnEnter)
/**
 * Counts the target nodes whose model has a unit of type CHAR. Nodes without a unit are skipped,
 * and a null list counts 0.
 */
fun List<ModelNode>?.targetSize(): Int
{
    return this?.filter { it.isTarget }?.mapNotNull { it.model.unit() }?.filter{ it.unitType == EUnitType.CHAR}?.size ?: 0
}
/**
 * Case-sensitive match on the constant's name. A null or unknown string gives null instead of
 * throwing.
 */
inline fun <reified T : Enum<T>> String?.toEnumOrNull(): T? {
    return enumValues<T>().firstOrNull { it.name == this }
}

/**
 * Pads with spaces or truncates to exactly size characters. Example: "abc" with size 5 gives "abc
 * ", and "abcdef" with size 4 gives "abcd".
 */
fun String.getStringLengthOf(size: Int): String
{
    return when
    {
        length > size -> substring(0 until size)
        length == size -> this
        else -> padEnd(size)
    }
}
/**
 * The first piece of the split names the ability. The second piece replaces the default level of 1
 * when it parses as an integer. An unknown ability gives a null skill but keeps the parsed level,
 * and a string without a slash always uses level 1.
 */
fun parseLevelSkillInfoString(str: String): Pair<SkillInfo?, Int>
{
    var skillInfo: SkillInfo?
    var level = 1
    if (str.contains('/'))
    {
        val split = str.split(*charArrayOf())
        skillInfo = Global.assets.abilityInfoMap[split[0]]
        split[1].toIntOrNull()?.also {
            level = it
        }
        if (skillInfo != null)
        {
            return Pair(skillInfo, level)
        }
    }
    else
    {
        skillInfo = Global.assets.abilityInfoMap[str]
        if (skillInfo != null) return Pair(skillInfo, 1)
    }
    return Pair(null, level)
}
/**
 * Same split as above, but it keeps the name even when no asset matches it. The level stays 1
 * unless the second piece is numeric.
 */
fun parseLevelNameString(str0: String): Pair<String, Int>
{
    var nameString: String
    var level = 1
    if (str0.contains('/'))
    {
        val split = str0.split(*charArrayOf())
        split[1].toIntOrNull()?.also { level = it }
        nameString = split[0]
    }
    else
    {
        nameString = str0
    }

    return Pair(nameString, level)
}
/**
 * Each pass prints one throwable's full trace, which already includes its "Caused by" sections,
 * and then moves on to its cause. A chain A to B therefore yields A's trace, including B, followed
 * by B's own trace.
 */
fun getStackTrace(th: Throwable): String
{
    var t: Throwable? = th

    val sw = StringWriter()
    val pw = PrintWriter(sw)
    while (t != null)
    {
        t.printStackTrace(pw)
        t = t.cause
    }
    val ret = sw.toString()

    pw.close()
    return ret
}
/**
 * Only null and the empty string count as empty. A string of spaces returns true.
 */
fun String?.isNotNullOrEmpty(): Boolean = this != null && this != ""
/**
 * Walks up from childCand's parent and never compares childCand itself, so an actor is not its own
 * ancestor. The search ends at the top of the hierarchy, or as soon as this actor is found.
 */
fun Actor.isAncestorOf(childCand: Actor?): Boolean
{
    if (childCand == null) return false
    var toReturn = false
    var isSearching = true
    var lastParent: Actor? = childCand
    while (isSearching)
    {
        lastParent = lastParent?.parent
        if (lastParent == null)
        {
            isSearching = false
            toReturn = false
        }
        else
        {
            if (lastParent == this)
            {
                isSearching = false
                toReturn = true
            }
        }
    }
    return toReturn
}
/**
 * Table.setBackground(String) looks the drawable up in the table's skin, so the table must have a
 * skin.
 */
fun Table.setConcaveBackground()
{
    this.setBackground("outlined_button_dark_up_10")
}
/**
 * A null amount counts as 100 percent. The Float product is truncated toward zero: 7 percent 15
 * gives 1.05, which becomes 1, and -7 percent 15 gives -1.
 */
infix fun Int.percent(amount: Int?) = (this * (amount ?: 100) * 0.01f).toInt()
/**
 * This top-level function and the extension above share the same JVM signature, so this one needs
 * its own JVM name.
 */
@JvmName("percentOf")
fun percent(value: Int, amount: Int?) = value.percent(amount)
/**
 * Inverse of percent: it divides by amount/100. Example: 50 invPercent 25 gives 200. A null amount
 * divides by 1.0, and an amount of 0 returns 0 instead of dividing.
 */
infix fun Int.invPercent(amount: Int?): Int = if (amount == null || amount != 0) (this / ((amount ?: 100) * 0.01f)).toInt() else amount
/**
 * Unary plus turns a null Int? into 0, and unary minus negates with null counting as 0.
 */
operator fun Int?.unaryPlus() = this ?: 0
operator fun Int?.unaryMinus() = (this ?: 0) * -1
/**
 * When either array is null, the other is returned as it is. Otherwise the result is a new
 * concatenated array.
 */
fun <T>Array<T>?.addAll(other: Array<T>?): Array<T>?
{
    return if (this == null) other
    else if (other == null) this
    else this.plus(other)
}
/**
 * Plus and minus treat null as 0, while times and div treat null as 1, the neutral value of each.
 * So null * 5 is 5 and null / null is 1. Non-null Int operands still use the member operators.
 */
operator fun Int?.plus(other: Int?) = (this ?: 0) + (other ?: 0)
operator fun Int?.minus(other: Int?) = (this ?: 0) - (other ?: 0)
operator fun Int?.times(other: Int?) = (this ?: 1) * (other ?: 1)
operator fun Int?.div(other: Int?) = (this ?: 1) / (other ?: 1)
/**
 * Exact names are tried in turn: an ability, then a perk, then a stat, each with 1 point and a max
 * level of 50. Perks match only by exact name. Failing all three, the slash form gives name,
 * points (default 1) and max level (default 50) for an ability or a stat. A null receiver or no
 * match returns a null max level.
 */
fun String?.parseSkillInfo(): ParseResult
{
    if (this == null) return ParseResult(null, null, null, 1, null)

    var skillInfo: SkillInfo?
    skillInfo = Global.assets.abilityInfoMap.getOrNull(this)
    if (skillInfo != null) return ParseResult(skillInfo, null, null, 1, 50)

    val perkInfo = Global.assets.perkInfoMap.getOrNull(this)
    if (perkInfo != null) return ParseResult(null, perkInfo, null, 1, 50)

    val stat = EStat.values().find { it.name == this }
    if (stat != null) return ParseResult(null, null, stat, 1, 50)

    if (this.contains('/'))
    {
        val split = this.split(*charArrayOf())
        skillInfo = Global.assets.abilityInfoMap[split[0]]
        val abilityPoints = split.getOrNull(1)?.toIntOrNull() ?: 1
        val maxLevel = split.getOrNull(2)?.toIntOrNull() ?: 50
        if (skillInfo != null)
        {
            return ParseResult(skillInfo, null, null, abilityPoints, maxLevel)
        }
        else
        {
            val statm = EStat.values().find { it.name == split[0] }
            if (statm != null)
            {
                return ParseResult(null, null, statm, abilityPoints, maxLevel)
            }
        }
    }

    return ParseResult(null, null, null, 1, null)
}
/**
 * The label is added to the parent, hidden, and the first step centres it above the actor before
 * showing it. It then rises 12 units over 0.2 s, holds for half of time, fades for the other half,
 * and removes itself. The font-scale action runs alongside that whole sequence. With no parent,
 * the table is never staged and nothing appears.
 */
fun Actor.showMessage(message: String, time: Float = 1f, color: Color = Color.WHITE)
{
    if (Global.hideUI) return
    val table = Table()
    val label = Label(message, Global.assets.uiSkin, "pixel_outlined", color)
    label.isVisible = true
    label.pack()
    table.add(label).center()

    parent?.addActor(table)
    table.isVisible = false

    table.addAction(
            ExtActions.execute { table.setPosition((x + (width-table.width)/2f), y+height-4f); label.setFontScale(0.01f); table.isVisible = true }
            .then(Actions.moveBy(0f, 12f, 0.2f)
                    .then(Actions.delay(time * 0.5f))
                    .then(Actions.fadeOut(time * 0.5f)).along(ViewController.FontScaleAction(0f, 1f, 0.15f, label)))
            .then(Actions.removeActor())
    )
}
/**
 * Registers this actor with the UI stage's list of focusable actors.
 */
fun Actor.addFocusableActor()
{
    Global.ui_stage.addFocusableActor(this)
}
/**
 * Multi-word names become their initials joined by dots. Example: "Long Sword" gives "L.S". A
 * string with no space is returned unchanged.
 */
fun String.getSimpleName(): String
{
    return if (this.contains(" ")) this.split(RegexUtil.spaces).map { it.getOrNull(0) ?: "" }.joinToString(".")
    else this
}
/**
 * A string containing '|' joins its pieces around a bundle lookup, padded with a space on each
 * side, and the pieces are not localized. In the slash form, the first two pieces are localized
 * with getObjName and joined by a space. Any other string is localized as a whole.
 */
fun String.parseUnitNames(): String
{
    if (this.contains('|'))
    {
         return this.split(*charArrayOf()).joinToString(" " + "".bundle() + " ") {
             it
        }
    }
    if (this.contains('/'))
    {
        val split = this.split(*charArrayOf())
        val name0 = split.getOrNull(0)
        val name1 = split.getOrNull(1)
        var ret = ""
        if (name0 != null) ret += I18NManager.getObjName(name0)
        if (name1 != null) ret += " " + I18NManager.getObjName(name1)
        return ret
    }
    else
    {
        return I18NManager.getObjName(this)
    }
}
/**
 * Merges the two maps by summing the values per key. Example: {a:1, b:2} + {b:3, c:4} gives {a:1,
 * b:5, c:4}. Keys in both maps are summed once in the first loop, and the second loop adds only
 * keys missing from the receiver. A null operand returns the other map object itself, not a copy.
 */
operator fun HashMap<String, Int>?.plus(other: HashMap<String, Int>?): HashMap<String, Int>?
{
    if (this == null) return other
    else if (other == null) return this
    val ret = HashMap<String, Int>()
    this.forEach {
        ret[it.key] = it.value + (other[it.key] ?: 0)
    }
    other.forEach {
        if (!ret.containsKey(it.key)) ret[it.key] = it.value + (this[it.key] ?: 0)
    }
    return ret
}
/**
 * When either side is null, the other is returned as it is. Otherwise plus builds a new list.
 */
fun <T>Collection<T>?.add(other: Collection<T>?): Collection<T>?
{
    return if (other == null) this
    else if (this == null) other
    else this.plus(other)
}
fun <T>Array<T>?.add(other: Array<T>?): Array<T>?
{
    return if (other == null) this
    else if (this == null) other
    else this.plus(other)
}
/**
 * A null race or class sets no limit. A class with an empty possibleSex allows any sex, but an
 * empty set on the race allows none.
 */
fun hasSex(unitRace: Race?, unitClass: UnitClass?, sex: ESex): Boolean = (unitRace == null || unitRace.possibleSex.contains(sex)) && (unitClass == null || unitClass.possibleSex.isEmpty() || unitClass.possibleSex.contains(sex))
fun hasSex(unitRaceName: String, className: String, sex: ESex): Boolean = hasSex(getRace(unitRaceName), getUnitClass(className), sex)
fun hasSex(unitRace: Race?, sex: ESex): Boolean = unitRace == null || unitRace.possibleSex.contains(sex)
fun hasSex(unitClass: UnitClass?, sex: ESex): Boolean = unitClass == null || unitClass.possibleSex.isEmpty() || unitClass.possibleSex.contains(sex)
/**
 * False when either name is unknown. Otherwise valid unless the race restricts the class.
 */
fun isValidClass(unitRaceName: String, unitClassName: String): Boolean
{
    val unitRace = Global.assets.unitRaceMap.getOrNull(unitRaceName)
    val unitClass: UnitClass? = Global.assets.unitClassMap.getOrNull(unitClassName)
    return unitRace != null && unitClass != null && !unitRace.isRestricted(unitClass)
}
fun isValidClass(unitRaceName: String, sex: ESex, unitClassName: String): Boolean
{
    val unitRace = Global.assets.unitRaceMap.getOrNull(unitRaceName)
    val unitClass: UnitClass? = Global.assets.unitClassMap.getOrNull(unitClassName)
    return unitRace != null && unitClass != null && hasSex(unitRace, unitClass, sex) && !unitRace.isRestricted(unitClass)
}
/**
 * True when the race or the class is missing. Otherwise no race category may restrict the class,
 * and null categories or unknown category names count as no restriction. The class must also list
 * the sex, and the race must not restrict the class. Unlike hasSex, an empty possibleSex here
 * rejects every sex.
 */
fun isChangeableClass(race: Race?, unitClass: UnitClass?, sex: ESex): Boolean = (race == null || unitClass == null) || ((race.categories?.all { getCategory(it)?.isRestricted(unitClass) != true} != false) && unitClass.possibleSex.contains(sex) && !race.isRestricted(unitClass))
fun isChangeableClass(raceName: String, className: String, sex: ESex): Boolean = isChangeableClass(getRace(raceName), getUnitClass(className), sex)
fun getRace(str: String?): Race? = Global.assets.unitRaceMap.getOrNull(str ?: "")
fun getUnitClass(str: String?): UnitClass? = Global.assets.unitClassMap.getOrNull(str ?: "")
fun getCharInfo(str: String?): CharInfo? = Global.assets.charInfoMap.getOrNull(str ?: "")
/**
 * valueOf runs only after a constant of that exact name is known to exist. An unknown name gives
 * null instead of IllegalArgumentException.
 */
fun getCategory(str: String?): UnitCategory?
{
    val category = str?.takeIf { name ->
        EUnitCategory.values().any { it.name == name }
    }?.let { EUnitCategory.valueOf(it) }
    return category?.let { Global.assets.unitCategoryMap.getOrNull(it) }
}
fun getCategory(cat: EUnitCategory?): UnitCategory? = cat?.let { Global.assets.unitCategoryMap.getOrNull(it) }
/**
 * With a race but no class, picks randomly from the race's sexes. With both, it tries the class's
 * sexes in a shuffled order, using Kotlin's default Random rather than Randomizer.static, and
 * returns the first one the race allows. No race, or no overlap, gives Undefined.
 */
fun getSex(unitRace: Race?, unitClass: UnitClass?): ESex
{
    if (unitRace != null)
    {
        if (unitClass == null) return unitRace.possibleSex.getRandom()
        for (sex in unitClass.possibleSex.toList().shuffled())
        {
            if (unitRace.possibleSex.contains(sex)) return sex
        }
    }
    return ESex.Undefined
}
/**
 * True only when this actor and every ancestor below the stage root are visible. The root's own
 * visibility is not checked. An actor whose parent chain never reaches the root gives false.
 */
fun Actor.isReallyVisible(): Boolean
{
    Global.vc.ui_stage
    if (!isVisible) return false
    var current = parent
    if (current == stage.root) return true
    while (current != null && current.isVisible)
    {
        current = current.parent
        if (current == stage.root) return true
    }
    return false
}
/**
 * Keeps the receiver's order and duplicates. A null other gives an empty list, and a null receiver
 * gives null. hasCommon is true only for a non-empty intersection.
 */
inline fun <T> Collection<T>?.intersection(other: Collection<T>?): Collection<T>? = this?.filter { t -> other?.contains(t) ?: false }
inline fun <T> Collection<T>?.hasCommon(other: Collection<T>?): Boolean = intersection(other)?.isNotEmpty() == true
/**
 * Same null handling as addAll above: a null side yields the other array unchanged.
 */
fun <T> Array<T>?.plusOrNull(other: Array<T>?): Array<T>?
{
    return if (this == null) other
        else if (other == null) this
    else this + other
}
/**
 * Example: "abcdef".stripIfLong(3) gives "abc..". The result can be two characters longer than n.
 */
fun String?.stripIfLong(n: Int): String? = if (this != null)
{
    if (this.length > n) this.substring(0, n) + ".." else this
}
else null
/**
 * Names of five characters or fewer stay whole. Longer multi-word names become dotted initials,
 * such as "Ice Bolt" to "I.B". A longer single word keeps its first four characters, such as
 * "Fireball" to "Fire".
 */
fun String.getAbbreviation(): String {
    return if (this.length > 5)
    {
        if (this.contains(" ")) this.split(RegexUtil.spaces).map { it.getOrNull(0) ?: "" }.joinToString(".")
        else this.substring(0, 4)
    }
    else this
}
/**
 * Direction indices 0 and 2 step x by +1 and -1, and 1 and 3 step y by +1 and -1. Any other index
 * leaves the coordinate as it is, so 0 to 3 cover the four orthogonal neighbours.
 */
fun getNearX(x: Int, dirIndex: Int): Int = when (dirIndex)
{
    0 -> x + 1
    2 -> x - 1
    else -> x
}
fun getNearY(y: Int, dirIndex: Int): Int = when (dirIndex)
{
    1 -> y + 1
    3 -> y - 1
    else -> y
}
/**
 * Adds amount, treating null as 0.
 */
infix fun Int.add(amount: Int?) = this + (amount ?: 0)
/**
 * Uses libGDX colour markup, which renders only when markup is enabled on the font. Positive
 * values get an explicit plus sign, negatives already carry theirs, and zero or null give an empty
 * string.
 */
fun Int?.diffStr(): String = if (this != null) if (this > 0) "[GREEN] +$this[]" else if (this < 0) "[RED] $this[]" else ""  else ""
/**
 * Shows an arrow to the new value only when both values are known and different. diffStrMul adds a
 * percent sign.
 */
infix fun Int?.diffStr(next: Int?): String = if (this != null && next != null && this != next) "[GREEN] -> $next []" else ""
infix fun Int?.diffStrMul(next: Int?): String = if (this != null && next != null && this != next) "[GREEN] -> $next% []" else ""

fun String.bundle(vararg str: String): String = I18NManager.getBundle(this, *str)
/**
 * On the JVM this has the same signature as String.bundle above, so it needs a different JVM name.
 */
@JvmName("bundleOf")
fun bundle(key: String?, vararg str: String?): String = I18NManager.getBundle(key, *str)
/**
 * Thin wrappers that pass the receiver as the key and forward any format arguments to I18NManager.
 */
fun String.objName(vararg str: String): String = I18NManager.getObjName(this, *str)
fun String.objDesc(vararg str: String): String = I18NManager.getObjDesc(this, *str)

/**
 * The context that UI coroutines launch with: a failure in one is logged instead of ending the game.
 */
fun getHandler(): kotlin.coroutines.CoroutineContext =
    kotlinx.coroutines.CoroutineExceptionHandler { _, e -> Gdx.app.error("KtxAsync", e.message, e) }
/**
 * Uniform single pick from the arguments. No arguments leaves nothing to pick from.
 */
inline fun <T> pick(vararg candidates: T): T = candidates[Randomizer.static.nextInt(candidates.size)]
/**
 * Removes min(n, size) random elements from a copy. List calls its initializer in index order, so
 * the result is in draw order. A negative n makes the List constructor throw.
 */
inline fun <T> pickAmong(n: Int, vararg candidates: T): List<T> = candidates.toMutableList().let { l -> List(minOf(n, l.size)) { l.removeAt(Randomizer.static.nextInt(l.size)) } }
