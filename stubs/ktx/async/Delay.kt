// Stand-in: ktx-async 1.12.1-rc2 has no delay(Float); this suspends for the given seconds through
// kotlinx.coroutines, for UI/windows/CrawlPediaWindow's highlight animation.
package ktx.async

suspend fun delay(seconds: Float) = kotlinx.coroutines.delay((seconds * 1000f).toLong())
