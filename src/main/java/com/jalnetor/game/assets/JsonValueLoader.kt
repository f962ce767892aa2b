/*
 * Loads a JSON file as a JsonValue tree for AssetManager. loadAsync parses it into the parsed
 * field with the shared JsonReader, and loadSync hands that tree over, so the two must run in that
 * order for one file at a time.
 */
package com.jalnetor.game.assets

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

class JsonValueLoader(resolver: FileHandleResolver) : AsynchronousAssetLoader<JsonValue, JsonValueLoader.Companion.JsonValueParameter>(resolver) {
    internal var parsed: JsonValue? = null
    override fun loadAsync(
        manager: AssetManager,
        fileName: String,
        file: FileHandle,
        parameter: Companion.JsonValueParameter?,
    ) {
        parsed = null
        // The file is opened from its name as an internal file, not through the resolved file
        // argument.
        parsed = jsonReader.parse(
            Gdx.files.internal(fileName)
        )
    }
    override fun loadSync(
        manager: AssetManager,
        fileName: String,
        file: FileHandle,
        parameter: Companion.JsonValueParameter?,
    ): JsonValue? {
        val pr = parsed
        // Clearing drops this loader's reference to the tree once it is returned, and a repeated
        // call yields null.
        parsed = null
        return pr
    }
    override fun getDependencies(fileName: String, file: FileHandle, parameter: Companion.JsonValueParameter?):
            Array<AssetDescriptor<*>>? = null

    companion object {
        @JvmField
        val jsonReader = JsonReader()
        object JsonValueParameter : AssetLoaderParameters<JsonValue>()
    }
}
