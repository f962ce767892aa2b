/*
 * Turns keys into display text using five bundles taken from the asset store. Most getters add a
 * suffix to the key and fall back to a default when the bundle lacks it. setLocale maps a language
 * name to a locale and stores it with UTF-8 in param. setBundles must run before any getter, since
 * every bundle is lateinit and reading one earlier throws.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.utils.I18NBundle
import com.jalnetor.game.Global
import com.jalnetor.game.i18n.MyI18NBundle
import com.jalnetor.game.i18n.MyI18NBundleLoader

import java.util.Locale

/***
 * All I18N translations are looked up through this object
 *
 * the bundles are loaded in AssetManager
 */
object I18NManager {

    lateinit var param : MyI18NBundleLoader.MyI18NBundleParameter


    lateinit var bundle : MyI18NBundle

    lateinit var abilities_bundle : MyI18NBundle

    lateinit var perks_bundle : MyI18NBundle

    lateinit var obj_bundle : MyI18NBundle

    lateinit var quest_bundle : MyI18NBundle


    /**
     * Formats the key with args; a missing key or a null str gives an empty string.
     */
    fun getBundle(str : String?, vararg args : String?) : String{
         return bundle.formatOr(str, "", *args)
    }


    /**
     * With showQ the raw lookup is returned, so a missing key shows the bundle's ???-marked text;
     * otherwise the key itself comes back.
     */
    fun getAbName(str : String, showQ : Boolean = false): String{
        return if(showQ) abilities_bundle[str] else abilities_bundle.getOr(str)
    }
    fun getCardNotAvailable(str : String): String {
        return abilities_bundle.getOr(str+"_card_not_available")
    }
    fun getCardDesc(str: String): String = abilities_bundle.getOr(str + "_card_desc")
    /**
     * Falls back to the short description, which in turn falls back to the key plus "_card_desc".
     */
    fun getCardDescLong(str: String): String = abilities_bundle.getOr(str + "_card_desc_long", getCardDesc(str))
    fun getCardName(str: String): String = abilities_bundle.getOr(str + "_card")


    fun getAbDesc(str: String): String = abilities_bundle.getOr(str + "_desc")

    /**
     * A missing name returns the key itself, so getObjName("sword") gives "sword" when no
     * translation exists.
     */
    fun getObjName(str: String?, vararg args: String?): String = obj_bundle.formatOr(str, str, *args)

    fun getObjDesc(str: String?, vararg args: String?): String =
        if (str != null) obj_bundle.formatOr(str + "_desc", "", *args) else ""

    fun getPerkName(str: String): String = perks_bundle.getOr(str)

    fun getPerkDesc(str: String): String = perks_bundle.getOr(str + "_desc", "")

    fun getPerkDesc(str: String, vararg args: String?): String =
        perks_bundle.formatOr(str + "_desc", "", *args)

    fun getQuestTitle(questName: String): String = quest_bundle.getOr(questName + "_title", "")
    fun getQuestTitle(questName: String, vararg args: String?): String =
        quest_bundle.formatOr(questName + "_title", "", *args)

    /**
     * Missing quest text shows "..." rather than an empty string.
     */
    fun getQuestText(questName: String): String = quest_bundle.getOr(questName + "_text", "...")

    fun getQuestTooltip(questName: String): String = quest_bundle.getOr(questName + "_tooltip", "")
    fun getQuestText(questName: String, vararg args: String?): String =
        quest_bundle.formatOr(questName + "_text", "...", *args)

    /**
     * Unlike the other quest getters, summaries have no fallback, so a missing key shows the
     * ???-marked text.
     */
    fun getQuestSummary(questName: String): String = quest_bundle[questName + "_summary"]
    fun getQuestSummary(questName: String, vararg args: String?): String =
        quest_bundle.format(questName + "_summary", *args)


    fun setLocale(language: String){
        // Any unlisted name, such as "FRENCH", falls back to the JVM default locale.
        val myLocale = when(language){
            "ENGLISH" -> Locale("en")
            "SPANISH" -> Locale("es")
            "GERMAN" -> Locale("de")
            "TAIWANESE" ->  Locale("zh", "TW")
            "CHINESE" -> Locale("zh", "CN")
            "JAPANESE"-> Locale("ja")
            "KOREAN" -> Locale("ko")
            else -> Locale.getDefault()
        }
        param = MyI18NBundleLoader.MyI18NBundleParameter(myLocale, "UTF-8")
    }

    fun setBundles(){
        // Missing keys must return a ???-marked string rather than throw, which getOr and formatOr
        // rely on.
        I18NBundle.setExceptionOnMissingKey(false)
        // Each cast throws if the asset stored under that name is not a MyI18NBundle.
        bundle = Global.assets.getAsset("Bundle") as MyI18NBundle
        abilities_bundle = Global.assets.getAsset("Abilities") as MyI18NBundle
        perks_bundle = Global.assets.getAsset("Perks") as MyI18NBundle
        obj_bundle = Global.assets.getAsset("Objs") as MyI18NBundle
        quest_bundle = Global.assets.getAsset("Quests") as MyI18NBundle

    }

}
