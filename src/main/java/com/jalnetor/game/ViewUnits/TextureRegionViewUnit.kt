/*
 * Draws sprites from texture regions, picking a region by facing direction and frame index through
 * an ITextureRegionSubUnit strategy. Each draw overload subtracts an anchor offset so that the
 * anchor lands on (x, y), then rotates and scales about a rotation center. When flipAnchor is on,
 * the anchor and rotation center are mirrored inside the region size for the directions whose art
 * is flipped. createSubUnit builds the matching strategy from a TextureAtlas, looking up regions
 * named after the sprite with a lowercase direction suffix.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.Dir.DL
import com.jalnetor.game.view.Dir.DR
import com.jalnetor.game.view.Dir.UL
import com.jalnetor.game.view.Dir.UR
import com.badlogic.gdx.graphics.g2d.TextureAtlas

class TextureRegionViewUnit(
    name: String,
    sizeX: Float,
    sizeY: Float,
    anchorX: Float,
    anchorY: Float,
    private var bdryL: TextureRegion? = null,
    private var bdryR: TextureRegion? = null,
    sub_units: ITextureRegionSubUnit,
    rotBase: Float = 0f,
    var flipAnchor: Boolean = false,
    var ignoreRotation: Boolean = false
) :
    ViewUnit(name, anchorX, anchorY, sizeX, sizeY, anchorX, anchorY, rotBase) {
    override var additive = false
    private val views: ITextureRegionSubUnit
    /**
     * Pixel size of the index-0 region in the DL direction, set in init. Flipped anchors and
     * rotation centers are mirrored within this size, not within sizeX and sizeY.
     */
    var regionWidth = 0f
    var regionHeight = 0f
    val region: TextureRegion?
        get() = views[0]

    /**
     * Mirrors horizontally for DR and UR only. For example, with regionWidth 64 and anchorX 20, DR
     * returns 44 and DL returns 20.
     */
    override fun getAnchorX(dir: Dir): Float {
        return if (flipAnchor) {
            when (dir) {
                DR -> regionWidth - anchorX
                UR -> regionWidth - anchorX
                UL -> anchorX
                else -> anchorX
            }
        } else {
            anchorX
        }
    }

    /**
     * Mirrors vertically for UR and UL only. For example, with regionHeight 32 and anchorY 10, UL
     * returns 22 and DR returns 10.
     */
    override fun getAnchorY(dir: Dir): Float {
        return if (flipAnchor) {
            when (dir) {
                DR -> anchorY
                UR -> regionHeight - anchorY
                UL -> regionHeight - anchorY
                else -> anchorY
            }
        } else {
            anchorY
        }
    }

    override fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?,
        colors: Array<Color?>?
    ) {
        // A negative viewIndex draws nothing, which matches the sub-units returning null for
        // negative indices.
        if (viewIndex >= 0) {
            val offsetX: Float
            val offsetY: Float
            val cx: Float
            val cy: Float
            // The offset and the rotation center are mirrored on the same axes as getAnchorX and
            // getAnchorY, so that rotation pivots on the same point of the art in every direction.
            if (flipAnchor) {
                when (dir) {
                    DR -> {
                        offsetX = regionWidth - anchorX
                        offsetY = anchorY
                        cx = regionWidth - rotCenterX
                        cy = rotCenterY
                    }

                    UR -> {
                        offsetX = regionWidth - anchorX
                        offsetY = regionHeight - anchorY
                        cx = regionWidth - rotCenterX
                        cy = regionHeight - rotCenterY
                    }

                    UL -> {
                        offsetX = anchorX
                        offsetY = regionHeight - anchorY
                        cx = rotCenterX
                        cy = regionHeight - rotCenterY
                    }

                    else -> {
                        offsetX = anchorX
                        offsetY = anchorY
                        cx = rotCenterX
                        cy = rotCenterY
                    }
                }
            } else {
                offsetX = anchorX
                offsetY = anchorY
                cx = rotCenterX
                cy = rotCenterY
            }
            // Batch.draw takes the lower-left corner, origin, size, scale and rotation in degrees;
            // ignoreRotation forces the angle to 0 while still drawing at the anchored position.
            batch.draw(
                views[dir, viewIndex], x - offsetX, y - offsetY, cx, cy, sizeX,
                sizeY, 1f, 1f, if (ignoreRotation) 0f else rot
            )
        }
    }

    override fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?,
        colors: Array<Color?>?
    ) {
        if (viewIndex >= 0) {
            val offsetX: Float
            val offsetY: Float
            val cx: Float
            val cy: Float
            if (flipAnchor) {
                when (dir) {
                    DR -> {
                        offsetX = regionWidth - anchorX
                        offsetY = anchorY
                        cx = regionWidth - rotCenterX
                        cy = rotCenterY
                    }

                    UR -> {
                        offsetX = regionWidth - anchorX
                        offsetY = regionHeight - anchorY
                        cx = regionWidth - rotCenterX
                        cy = regionHeight - rotCenterY
                    }

                    UL -> {
                        offsetX = anchorX
                        offsetY = regionHeight - anchorY
                        cx = rotCenterX
                        cy = regionHeight - rotCenterY
                    }

                    else -> {
                        offsetX = anchorX
                        offsetY = anchorY
                        cx = rotCenterX
                        cy = rotCenterY
                    }
                }
            } else {
                offsetX = anchorX
                offsetY = anchorY
                cx = rotCenterX
                cy = rotCenterY
            }
            // Same as the unscaled overload, except that scaleX and scaleY are applied about the
            // mirrored rotation center.
            batch.draw(
                views[dir, viewIndex], x - offsetX, y - offsetY, cx, cy, sizeX,
                sizeY, scaleX, scaleY, if (ignoreRotation) 0f else rot
            )
        }
    }

    override fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        rotAnchorX: Float,
        rotAnchorY: Float,
        viewUnits: Array<ViewUnit?>?,
        colors: Array<Color?>?
    ) {
        // The caller's rotAnchor is used both as the offset and as the rotation origin, so the
        // anchor fields and flipAnchor play no part here.
        if (viewIndex >= 0) {
            batch.draw(
                views[dir, viewIndex], x - rotAnchorX, y - rotAnchorY, rotAnchorX,
                rotAnchorY, sizeX, sizeY, scaleX, scaleY, if (ignoreRotation) 0f else rot
            )
        }
    }

    override fun drawCenter(
        batch: Batch,
        stateTime: Float,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?
    ) {
        if (viewIndex >= 0) {
            // Always uses the DL region and places its center on (x, y), rotating about that
            // center.
            batch.draw(
                views[DL, viewIndex], x - centerX, y - centerY, centerX, centerY,
                sizeX, sizeY, scaleX, scaleY, if (ignoreRotation) 0f else rot
            )
        }
    }

    fun drawBdry(
        batch: Batch,
        deltaTime: Float,
        dir: Dir,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        l: Boolean,
        r: Boolean
    ) {
        // Either boundary can be drawn alone or together with the other. Offsets are the unflipped
        // anchor multiplied by the scale, so a scale of 2 with anchorX 20 shifts the region left
        // by 40.
        if (l) {
            // Copied to a local because the mutable property cannot be smart-cast to non-null.
            val bdryL = this.bdryL
            if (bdryL != null) {
                batch.draw(
                    bdryL, x - anchorX * scaleX, y - anchorY * scaleY, rotCenterX,
                    rotCenterY, sizeX, sizeY, scaleX, scaleY, rot
                )
            }
        }
        if (r) {
            val bdryR = this.bdryR
            if (bdryR != null) {
                batch.draw(
                    bdryR, x - anchorX * scaleX, y - anchorY * scaleY, rotCenterX,
                    rotCenterY, sizeX, sizeY, scaleX, scaleY, rot
                )
            }
        }
    }

    fun drawBdry(
        batch: Batch,
        deltaTime: Float,
        dir: Dir,
        x: Float,
        y: Float,
        rot: Float,
        l: Boolean,
        r: Boolean
    ) {
        // Unscaled variant: the offset is the plain anchor and both scales are 1.
        if (l) {
            val bdryL = this.bdryL
            if (bdryL != null) {
                batch.draw(
                    bdryL, x - anchorX, y - anchorY, rotCenterX, rotCenterY, sizeX,
                    sizeY, 1f, 1f, rot
                )
            }
        }
        if (r) {
            val bdryR = this.bdryR
            if (bdryR != null) {
                batch.draw(
                    bdryR, x - anchorX, y - anchorY, rotCenterX, rotCenterY, sizeX,
                    sizeY, 1f, 1f, rot
                )
            }
        }
    }

    /**
     * Supplies regions by direction and frame index; the one-argument accessors default the index
     * to 0 or the direction to DL.
     */
    interface ITextureRegionSubUnit {
        fun get(dir: Dir): TextureRegion? {
            return get(dir, 0)
        }

        operator fun get(i: Int): TextureRegion? {
            return get(DL, i)
        }

        operator fun get(dir: Dir, i: Int): TextureRegion?
        val size: Int
    }

    class UnitRegionSubUnit(val region: TextureRegion) : ITextureRegionSubUnit {
        override val size: Int = 1

        /**
         * Returns the single region for every direction and every non-negative index.
         */
        override fun get(dir: Dir, i: Int): TextureRegion? {
            return if (i >= 0) region else null
        }
    }

    class MultiSubUnit(val regions: Array<TextureRegion>) : ITextureRegionSubUnit {
        override val size: Int = regions.size

        /**
         * Ignores direction and clamps indices past the end to the last region: with 3 regions, i
         * = 5 returns regions[2]. An empty array makes any non-negative index throw.
         */
        override fun get(dir: Dir, i: Int): TextureRegion? {
            return if (i >= 0) {
                if (i < regions.size) regions[i] else {
                    regions[regions.size - 1]
                }
            } else null
        }
    }

    class DirectionedMultiTextureRegionSubUnit(
        dl: Array<TextureRegion>,
        ur: Array<TextureRegion>,
        dr: Array<TextureRegion>? = null,
        ul: Array<TextureRegion>? = null
    ) : ITextureRegionSubUnit {
        /**
         * One region array per direction, indexed by Dir.v and filled in init.
         */
        val regions = arrayOfNulls<Array<TextureRegion>>(4)
        override val size: Int

        init {
            regions[DL.v] = dl
            regions[UR.v] = ur
            // The frame count comes from dl alone, even when other directions hold a different
            // number of frames.
            size = dl.size
            // When dr is null, any ul argument is ignored and both DR and UL are mirrored from dl
            // and ur.
            if (dr == null) {
                regions[DR.v] = getFlippedRegions(dl)
                regions[UL.v] = getFlippedRegions(ur)
            } else {
                regions[DR.v] = dr
                // When dr is given without ul, ul falls back to a flipped copy of ur, because get
                // dereferences each direction's array with !!.
                regions[UL.v] = ul ?: getFlippedRegions(ur)
            }
        }

        private fun cloneRegions(original: Array<TextureRegion>): Array<TextureRegion?> {
            return Array(original.size) { TextureRegion(original[it]) }
        }

        /**
         * Each region is copied before flipping, so the regions passed in stay unflipped.
         */
        private fun getFlippedRegions(original: Array<TextureRegion>): Array<TextureRegion> {
            return Array(original.size) {
                val region = TextureRegion(original[it])
                region.flip(true, false)
                region
            }
        }

        override fun get(dir: Dir, i: Int): TextureRegion? {
            return if (i >= 0) {
                val regions = this.regions[dir.v]
                // Clamps indices past the end of that direction's array to its last region, as
                // MultiSubUnit does.
                if (i < regions!!.size) regions[i] else {
                    regions[regions.size - 1]
                }
            } else null
        }
    }

    class DirectionedSubUnit(
        dl: TextureRegion,
        ur: TextureRegion,
        dr: TextureRegion?,
        ul: TextureRegion?
    ) : ITextureRegionSubUnit {
        val regions = arrayOfNulls<TextureRegion>(4)
        override val size: Int

        init {
            regions[DL.v] = dl
            regions[UR.v] = ur
            size = 1
            // Mirrors the array-based sub-unit with one region per direction: a flipped copy of dl
            // for DR and of ur for UL when dr is null.
            if (dr == null) {
                regions[DR.v] = TextureRegion(dl)
                regions[DR.v]?.flip(true, false)
                regions[UL.v] = TextureRegion(ur)
                regions[UL.v]?.flip(true, false)
            } else {
                regions[DR.v] = dr
                regions[UL.v] = ul ?: TextureRegion(ur).apply { flip(true, false) }
            }
        }

        override fun get(dir: Dir, i: Int): TextureRegion? {
            // The index only gates null for negative values; every non-negative index returns the
            // same region for the direction.
            return if (i >= 0) regions[dir.v] else null
        }
    }

    init {
        views = sub_units
        frameDuration = 0f
        // Reads region 0 in the DL direction through get(i); both sizes stay 0 when that region is
        // null.
        regionWidth = sub_units[0]?.regionWidth?.toFloat() ?: 0f
        regionHeight = sub_units[0]?.regionHeight?.toFloat() ?: 0f
    }
}

/**
 * Chooses the sub-unit type from the two flags and throws when the regions it needs are missing
 * from the atlas.
 */
fun createSubUnit(
    atlas: TextureAtlas,
    name: String,
    hasDir: Boolean,
    hasIndex: Boolean,
): TextureRegionViewUnit.ITextureRegionSubUnit {
    // Per-direction lookup uses findRegions, so each direction can hold several indexed frames.
    if (hasDir && hasIndex) {
        // One region array per direction; missing or empty directions stay null
        val regions = (0 until 4)
            .map { index ->
                val dirName = (name + "_" + Dir.get(index)).lowercase()
                atlas.findRegions(dirName)?.let {
                    if (it.size > 0)
                        it.toArray(TextureRegion::class.java)
                    else
                        null
                }
            }
        // Slots 0 and 2 are required and are passed as dl and ur; slots 1 and 3 may be null and
        // are then mirrored by the sub-unit.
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
        // The return inside run exits createSubUnit itself, because run is inline.
        kotlin.run {
            val regions = (0 until 4)
                .map { index ->
                    val dirName = (name + "_" + Dir.get(index)).lowercase()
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
        // Without directions, every indexed region of name becomes a frame in atlas order.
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
