/*
 * Loads a SkeletalAnim asset from JSON for libGDX's AssetManager. AssetManager calls loadAsync off
 * the render thread and then loadSync on it for the same asset, and the parsed result passes
 * between the two through the skeletalAnim field.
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
import com.badlogic.gdx.utils.Json
import com.jalnetor.game.ViewUnits.SkeletalAnim

class AnimLoader(resolver: FileHandleResolver) : AsynchronousAssetLoader<SkeletalAnim, AnimLoader.Companion.AnimParameter>(resolver) {
    /**
     * Holds only one pending result, so each loadAsync must be followed by its loadSync before the
     * next asset starts on this loader.
     */
    internal var skeletalAnim: SkeletalAnim? = null
    override fun loadAsync(
        manager: AssetManager,
        fileName: String,
        file: FileHandle,
        parameter: Companion.AnimParameter?,
    ) {
        // Cleared first, so a parse that throws leaves null rather than the previous asset.
        skeletalAnim = null
        skeletalAnim = json.fromJson<SkeletalAnim>(
            SkeletalAnim::class.java,
            Gdx.files.internal(fileName)
        )
    }
    override fun loadSync(
        manager: AssetManager,
        fileName: String,
        file: FileHandle,
        parameter: Companion.AnimParameter?,
    ): SkeletalAnim? {
        // Hands the result over once and then clears it, so a repeated call returns null.
        val sa = skeletalAnim
        skeletalAnim = null
        return sa
    }
    override fun getDependencies(fileName: String, file: FileHandle, parameter: Companion.AnimParameter?):
            Array<AssetDescriptor<*>>? = null

    companion object {
        /**
         * Exposed as a static field, so one Json instance serves every AnimLoader.
         */
        @JvmField
        var json = Json()
        object AnimParameter : AssetLoaderParameters<SkeletalAnim>()
    }
}
