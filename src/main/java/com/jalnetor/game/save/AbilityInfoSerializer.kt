/*
 * Kryo serializer that saves a SkillInfo as its name alone. On load it returns the instance
 * already held in the asset ability map instead of building a new one, so every loaded reference
 * points at the shared asset object.
 */
package com.jalnetor.game.save

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.SkillInfo

class AbilityInfoSerializer : Serializer<SkillInfo>(){
    override fun write(kryo: Kryo?, output: Output?, obj: SkillInfo?){
        if(obj != null && output != null){
            output.writeString(obj.name)
        }
    }

    override fun read(kryo: Kryo?, input: Input?, type: Class<out SkillInfo>?): SkillInfo {
        if(input == null){
            throw RuntimeException("input is null!")
        }
        // Reads back the one string that write stores.
        val name = input.readString()
        val info = Global.assets.abilityInfoMap[name]
        // A name not found in the map stops the whole load with an exception.
        if(info==null){
            throw RuntimeException("Ability${name}not exist!")
        }
        return info
    }

    override fun copy(kryo: Kryo?, original: SkillInfo?): SkillInfo {
        // Returns the same instance, which matches read; a null original throws.
        return original!!
    }

}
