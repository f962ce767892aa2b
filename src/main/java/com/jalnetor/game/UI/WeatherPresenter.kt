/*
 * Shows the current weather as stacked icons centered in the table: a temperature icon, an
 * optional rain or snow icon over it, and an optional frame. setWeather maps the climate and
 * temperature enums to icons. The tooltip text is rebuilt from the current room and dungeon each
 * time the tooltip asks for it.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class WeatherPresenter : Table() {
    var climateRegion: TextureRegion? = null
    var drawFrame = false
        set(value) {
            field = value
            tintedTable.drawBack = value
        }
    var temperatureRegion: TextureRegion? = null
    val frameWhole = Global.assets.getStatIcon("weather_frame")
    val hotWhole = Global.assets.getStatIcon("weather_hot")
    val coldWhole = Global.assets.getStatIcon("weather_cold")
    val rain = Global.assets.getStatIcon("weather_rain")
    val snow = Global.assets.getStatIcon("weather_snow")
    val normal = Global.assets.getStatIcon("weather_normal")
    var climate = Room.EClimate.None
    var temperature = Room.ETemperature.Normal
    var tintedTable: TintedTable
    var frame: TextureRegion?

    init {
        tintedTable = TintedTable()
        frame = frameWhole
        add(tintedTable).grow()
        touchable = Touchable.enabled
        tintedTable.drawBack = false
        // The text lambda calls getWeatherInfo on demand, so it reflects the climate and
        // temperature set most recently, not those at construction.
        addTooltip(bundle("temperature_climate"), null,
            { getWeatherInfo() }, TooltipManager.EPosition.Down,
            200f, true)
    }

    fun getWeatherInfo(): String {
        val room = Global.mc.currentRoom
        val dungeon = Global.mc.currentDungeon
        // Without a current dungeon, the pour type falls back to None for the rain-probability
        // line.
        val pourType = dungeon?.pourType ?: Dungeon.DungeonInfo.EPourType.None
        val rainProb = I18NManager.getBundle("rain_prob", pourType.percent.toString())
        var climateDesc = I18NManager.getBundle("${climate.name}_desc")
        var temperatureDesc = I18NManager.getBundle("${temperature.name}_desc")
        var perks = ""
        room?.turnPerks?.forEach {
            // Only perks whose status type is climate, temperature or environmental hazard are
            // listed. Each appears as a title line, an indented description and a blank line.
            if (it.statusEffectType.equalsAmong(Perk.EStatusEffectType.Climate, Perk.EStatusEffectType.Temperature,
                    Perk.EStatusEffectType.EnvHazard)) {
                val turnText = it.getDurationText()
                val type = if (it.statusEffectType != Perk.EStatusEffectType.None) ": [GREEN]${it.statusEffectType.getName()}[] "
                else ""
                val title = I18NManager.getPerkName(it.name) + type + turnText
                val desc = it.getPerkDescription()
                perks += "$title\n  $desc\n\n"
            }
        }
        val info = "$rainProb\n\n$temperatureDesc\n\n$climateDesc\n\n$perks"
        // trim drops the trailing blank lines left by the last perk, or by the climate text when
        // no perk matched.
        return info.trim()
    }

    fun setWeather(climate: Room.EClimate, temperature: Room.ETemperature) {
        this.climate = climate
        this.temperature = temperature
        when (temperature) {
            Room.ETemperature.Hot -> {
                temperatureRegion = hotWhole
            }
            Room.ETemperature.Cold -> {
                temperatureRegion = coldWhole
            }
            Room.ETemperature.Normal -> {
                temperatureRegion = normal
            }
        }
        // Any climate other than Rain or Snow, including None, clears the climate icon.
        climateRegion = when (climate) {
            Room.EClimate.Rain -> rain
            Room.EClimate.Snow -> snow
            else -> null
        }
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        batch?.run {
            temperatureRegion?.also {
                // Icons are drawn in the order temperature, climate, frame, so later ones cover
                // earlier ones. Each is centered by subtracting its pixel size from the table
                // size, while the frame is drawn at the table's corner at its natural size.
                this.draw(
                    it, x + (width - it.regionWidth) / 2f,
                    y + (height - it.regionHeight) / 2f
                )
            }
            climateRegion?.also {
                this.draw(
                    it, x + (width - it.regionWidth) / 2f,
                    y + (height - it.regionHeight) / 2f
                )
            }
            if (drawFrame)
                frame?.also { this.draw(it, x, y) }
        }
    }
}
