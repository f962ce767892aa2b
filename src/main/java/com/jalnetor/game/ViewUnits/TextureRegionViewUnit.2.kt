package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.view.Dir

/**
 * Picks the sub-unit kind from the two flags and throws when a required region is absent, so a bad
 * atlas fails here instead of at draw time.
 */
fun createSubUnit(
    atlas: TextureAtlas,
    name: String,
    hasDir: Boolean,
    hasIndex: Boolean,
): TextureRegionViewUnit.ITextureRegionSubUnit {
    if (hasDir && hasIndex) {
        // One region array per direction; missing or empty directions stay null
        val regions = (0 until 4)
            .map { index ->
                val dirName = (name + "_" + Dir.get(index)).lowercase()
                // Regions are looked up as name_dir in lowercase. An empty array becomes null, so
                // a direction with no frames counts as missing.
                atlas.findRegions(dirName)?.let {
                    if (it.size > 0)
                        it.toArray(TextureRegion::class.java)
                    else
                        null
                }
            }
        // Directions 0 and 2 are required, while 1 and 3 may stay null.
        return if (regions[0] != null && regions[2] != null) {
            TextureRegionViewUnit.DirectionedMultiTextureRegionSubUnit(
                regions[0]!!,
                regions[2]!!,
                regions[1],
                regions[3],
            )
        } else
            throw Exception("Directioned sprite $name should have dl and ur region!")
    } else if (hasDir)
        kotlin.run {
            val regions = (0 until 4)
                .map { index ->
                    val dirName = (name + "_" + Dir.get(index)).lowercase()
                    // findRegion yields null when the atlas has no region of that name.
                    atlas.findRegion(dirName)
                }

            return if (regions[0] != null && regions[2] != null) {
                TextureRegionViewUnit.DirectionedSubUnit(
                    regions[0]!!,
                    regions[2]!!,
                    regions[1],
                    regions[3],
                )
            } else
                throw Exception("Directioned sprite $name should have ${Dir.get(0)} and ${Dir.get(2)} region!")
        }
    else if (hasIndex)
        return TextureRegionViewUnit.MultiSubUnit(
            atlas.findRegions(name)?.let {
                it.toArray(TextureRegion::class.java)
            } ?: throw Exception("Cannot find textureRegion $name in textureAtlas")
        )
    else
        return TextureRegionViewUnit.UnitRegionSubUnit(
            atlas.findRegion(name) ?: throw Exception("Cannot find textureRegion's' $name"),
        )
}
