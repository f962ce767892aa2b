/*
 * Shows a skill's reach as two grids, range and area of effect, each under a caption, with an
 * optional legend table to the right. setAbility or setAbilityInfo updates both captions through
 * setLabel and sends the same data to the two SkillRangePresenter grids. Each draw advances a
 * flicker value stored on SkillRangePresenter itself, so every grid reads one shared value.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.managers.I18NManager

/**
 * addLegend decides whether the legend is added as a second column beside the grids.
 */
class SkillRangeTable(addLegend: Boolean = true) : Table(Global.assets.uiSkin) {

    //// region members

    var rangePresenter = SkillRangePresenter()
    var targetPresenter = SkillRangePresenter()
    var legendTable = LegendTable()
    var rangeLabel = Label(I18NManager.getBundle("range"), Global.assets.uiSkin)
    var targetLabel = Label(I18NManager.getBundle("range"), Global.assets.uiSkin)

    /// endregion members


    /// region construct

    init {

        // create sub tables for ranges and target

        val rangesAndTarget = Table(Global.assets.uiSkin)
        defaults().space(5f)
        rangesAndTarget.defaults().space(5f)

        rangesAndTarget.add(rangeLabel)
        rangesAndTarget.add(targetLabel)
        // The empty cell and row() end the caption row, so each presenter sits directly below its
        // own caption.
        rangesAndTarget.add().row()

        rangesAndTarget.add(rangePresenter).spaceRight(10f)
        rangesAndTarget.add(targetPresenter)

        this.add(rangesAndTarget)

        if (addLegend) {
            this.add(legendTable).width(45f).row()
        }

    }

    /// endregion construct


    /// region methods

    fun setLabel(info: SkillInfo) {

        // containType may be null; in that case the caption is just the localized base word
        // followed by a space.
        val rangeContains = info.rangeInfo.containType
        val targetContains = info.splashInfo.containType


        // The [GREEN]...[] markup colours the suffix only when the skin font has markup enabled.
        rangeLabel.setText(I18NManager.getBundle("range") + " " +
                if (rangeContains != null) "[GREEN]" + I18NManager.getBundle(rangeContains) + "[]" else "")
        targetLabel.setText(I18NManager.getBundle("area_of_effect") + " " +
                if (targetContains != null) "[GREEN]" + I18NManager.getBundle(targetContains) + "[]" else "")

    }

    fun setAbility(ability: Ability?, showUpgrade: Boolean = false) {

        // A null ability returns early, so the previous labels and grids stay on screen.
        if (ability == null) return

        setLabel(ability.info)
        rangePresenter.setRange(ability, showUpgrade)
        targetPresenter.setSplash(ability, showUpgrade)

    }

    /**
     * Same path as setAbility but built from a bare SkillInfo, with skillLevel defaulting to 1.
     */
    fun setAbilityInfo(info: SkillInfo?, skillLevel: Int = 1, showUpgrade: Boolean = false) {

        if (info == null) return

        setLabel(info)
        rangePresenter.setRange(info, skillLevel, showUpgrade)
        targetPresenter.setSplash(info, skillLevel, showUpgrade)

    }

    /// endregion methods


    /// region draw

    override fun draw(batch: Batch?, parentAlpha: Float) {

        // The shared timer is advanced before super.draw so the child grids read this frame's
        // value.
        SkillRangePresenter.elapsedTime += Gdx.graphics.deltaTime
        // sin ranges over -1..1, so the value ranges over 0.5..1.0, e.g. sin = 0 gives
        // (0+1)*0.25+0.5 = 0.75; the factor 4 gives a period of about 1.57 s.
        SkillRangePresenter.flickerValue = (Math.sin((SkillRangePresenter.elapsedTime * 4f).toDouble()).toFloat() + 1f) * 0.25f + 0.5f

        super.draw(batch, parentAlpha)

    }

    /// endregion draw
    
    
    /// region inner class

    class LegendTable : Table(Global.assets.uiSkin) {
        
        init {

            // Caster and center samples get the out-of-range look first and then their marker on
            // top.
            val casterTile = SkillRangePresenter.RangeTile(0, 0, 0)
            casterTile.outOfRange()
            casterTile.origin()

            val centerTile = SkillRangePresenter.RangeTile(0, 0, 0)
            centerTile.outOfRange()
            centerTile.targetCenter()

            val rangeTile = SkillRangePresenter.RangeTile(0, 0, 0)
            rangeTile.inRange()

            val splashTile = SkillRangePresenter.RangeTile(0, 0, 0)
            splashTile.inSplash()

            val rndTile = SkillRangePresenter.RangeTile(0, 0, 0)
            rndTile.rndRange()

            defaults().space(1f)

            // Each legend row pairs a 10-wide sample tile with its localized caption.
            add(casterTile).width(10f).bottom().left()
            add(I18NManager.getBundle("caster")).row()
            add(centerTile).width(10f).bottom().left()
            add(I18NManager.getBundle("center")).row()
            add(rangeTile).width(10f).bottom().left()
            add(I18NManager.getBundle("range")).row()
            add(splashTile).width(10f).bottom().left()
            add(I18NManager.getBundle("target")).row()
            add(rndTile).width(10f).bottom().left()
            add(I18NManager.getBundle("rnd")).row()
        }

    }

    /// endregion inner class
}
