package com.jalnetor.game.i18n

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.I18NBundle
import com.badlogic.gdx.utils.ObjectMap
import com.badlogic.gdx.utils.PropertiesUtils
import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException

/**
 * A text bundle read from .properties files, looked up like libGDX's I18NBundle: the file of the
 * closest locale first ("Objs_ko_KR", "Objs_ko", then "Objs"), each one falling back to its parent.
 * Unlike I18NBundle it can take in the texts of another bundle (a mod's), and it can tell whether
 * a key is in its own file rather than only in a parent.
 */
class MyI18NBundle private constructor(val locale: Locale, private val parent: MyI18NBundle?) {
    private val properties = ObjectMap<String, String>()

    /**
     * Follows I18NBundle.setExceptionOnMissingKey: with it off, a missing key gives "???key???",
     * which getOr and formatOr look for.
     */
    operator fun get(key: String): String {
        var bundle: MyI18NBundle? = this
        while (bundle != null) {
            bundle.properties.get(key)?.let { return it }
            bundle = bundle.parent
        }
        if (I18NBundle.getExceptionOnMissingKey())
            throw MissingResourceException("Can't find bundle key $key", this::class.java.name, key)
        return "???$key???"
    }

    /**
     * Fills {0}, {1}... with args through MessageFormat. A single quote is kept as it is written,
     * as in I18NBundle.
     */
    fun format(key: String, vararg args: Any?): String {
        val pattern = get(key)
        if (pattern.startsWith("???")) return pattern
        return MessageFormat(pattern.replace("'", "''"), locale).format(args)
    }

    /**
     * With ownOnly, only this locale's own file counts, not the files it falls back to.
     */
    fun hasKey(key: String, ownOnly: Boolean = false): Boolean {
        var bundle: MyI18NBundle? = this
        while (bundle != null) {
            if (bundle.properties.containsKey(key)) return true
            if (ownOnly) return false
            bundle = bundle.parent
        }
        return false
    }

    fun keys(): Set<String> {
        val keys = HashSet<String>()
        var bundle: MyI18NBundle? = this
        while (bundle != null) {
            bundle.properties.keys().forEach { keys.add(it) }
            bundle = bundle.parent
        }
        return keys
    }

    /**
     * Takes in every text of other, its fallbacks included; a key other defines replaces this
     * bundle's text.
     */
    fun merge(other: MyI18NBundle) {
        val chain = ArrayList<MyI18NBundle>()
        var bundle: MyI18NBundle? = other
        while (bundle != null) {
            chain.add(bundle)
            bundle = bundle.parent
        }
        // The most general file first, so the closest locale's text is the one that stays.
        for (b in chain.asReversed()) properties.putAll(b.properties)
    }

    companion object {
        /**
         * baseFile names the bundle without locale or extension, e.g. data/i18n/Objs. Throws
         * MissingResourceException when no file of the bundle exists.
         */
        fun createBundle(baseFile: FileHandle, locale: Locale, encoding: String): MyI18NBundle {
            var bundle: MyI18NBundle? = null
            var found = false
            // From the most general file to the most specific, each one the parent of the next.
            for (candidate in candidateLocales(locale).asReversed()) {
                val file = toFileHandle(baseFile, candidate)
                val newBundle = MyI18NBundle(candidate, bundle)
                if (file.exists()) {
                    file.reader(encoding).use { PropertiesUtils.load(newBundle.properties, it) }
                    found = true
                }
                bundle = newBundle
            }
            if (!found)
                throw MissingResourceException("Can't find bundle for base file handle " + baseFile.path() + ", locale " + locale,
                    baseFile.toString() + "_" + locale, "")
            return bundle!!
        }

        fun exists(baseFile: FileHandle): Boolean = toFileHandle(baseFile, Locale.ROOT).exists()

        /**
         * Most specific first: language_country_variant, language_country, language, then the
         * root file.
         */
        private fun candidateLocales(locale: Locale): List<Locale> {
            val list = ArrayList<Locale>()
            if (locale.variant.isNotEmpty()) list.add(locale)
            if (locale.country.isNotEmpty()) list.add(if (locale.variant.isEmpty()) locale else Locale(locale.language, locale.country))
            if (locale.language.isNotEmpty()) list.add(if (locale.country.isEmpty() && locale.variant.isEmpty()) locale else Locale(locale.language))
            list.add(Locale.ROOT)
            return list
        }

        private fun toFileHandle(baseFile: FileHandle, locale: Locale): FileHandle {
            val name = StringBuilder(baseFile.name())
            if (locale != Locale.ROOT) {
                name.append('_').append(locale.language)
                if (locale.country.isNotEmpty()) name.append('_').append(locale.country)
                if (locale.variant.isNotEmpty()) name.append('_').append(locale.variant)
            }
            return baseFile.sibling(name.append(".properties").toString())
        }
    }
}
