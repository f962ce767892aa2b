// This class stands in ktx-assets-async's package and reaches its internal AssetManagerWrapper.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ktx.assets.async

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.PolygonRegion
import com.badlogic.gdx.graphics.g2d.PolygonRegionLoader
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * [PolygonRegionLoader] with added support for loading [PolygonRegion] instances through [AssetStorage]. Requires a [Texture]
 * dependency - and resolves it automatically through the [AssetStorage].
 */
class AssetStoragePolygonRegionLoader(fileHandleResolver: FileHandleResolver) : PolygonRegionLoader(fileHandleResolver) {
  override fun load(manager: AssetManager, fileName: String, file: FileHandle, parameter: PolygonRegionParameters?):
    PolygonRegion {
      // Works only when this loader runs through AssetStorage, whose manager is an
      // AssetManagerWrapper.
      val assetStorage = (manager as AssetManagerWrapper).assetStorage
      val normalizedPath = with(assetStorage) { fileName.normalizePath() }
      // Retrieving Texture dependency instead of using raw fileName:
      val textureFileName = assetStorage.getDependencies(Identifier(normalizedPath, PolygonRegion::class.java)).first().path
      // The dependency path is normalized too, so the lookup key matches how AssetStorage stored
      // the texture.
      val texture = assetStorage[Identifier(with(assetStorage) { textureFileName.normalizePath() }, Texture::class.java)]
      return load(TextureRegion(texture), file)
    }
}
