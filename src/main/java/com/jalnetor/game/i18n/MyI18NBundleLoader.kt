package com.jalnetor.game.i18n

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Array
import java.util.Locale

/**
 * Loads a MyI18NBundle through the AssetManager. The file name is the bundle's base name without
 * locale or extension (data/i18n/Objs); the parameter gives the locale and the encoding, and
 * without one the default locale and UTF-8 are used.
 */
class MyI18NBundleLoader(resolver: FileHandleResolver) :
    AsynchronousAssetLoader<MyI18NBundle, MyI18NBundleLoader.MyI18NBundleParameter>(resolver) {
    internal var bundle: MyI18NBundle? = null

    override fun loadAsync(manager: AssetManager, fileName: String, file: FileHandle, parameter: MyI18NBundleParameter?) {
        bundle = null
        bundle = MyI18NBundle.createBundle(file, parameter?.locale ?: Locale.getDefault(), parameter?.encoding ?: "UTF-8")
    }

    override fun loadSync(manager: AssetManager, fileName: String, file: FileHandle, parameter: MyI18NBundleParameter?): MyI18NBundle? {
        val b = bundle
        bundle = null
        return b
    }

    override fun getDependencies(fileName: String, file: FileHandle, parameter: MyI18NBundleParameter?):
            Array<AssetDescriptor<*>>? = null

    class MyI18NBundleParameter(val locale: Locale? = null, val encoding: String? = null) : AssetLoaderParameters<MyI18NBundle>()
}
