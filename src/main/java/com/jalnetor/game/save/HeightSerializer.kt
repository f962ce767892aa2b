/*
 * Kryo serializer that stores a Height as its single float h and rebuilds it from that float on
 * load. copy makes a new object from the original through the Height constructor.
 */
package com.jalnetor.game.save

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.jalnetor.game.model.Height

class HeightSerializer : Serializer<Height>(){
    override fun write(kryo: Kryo?, output: Output?, obj: Height?){
        if(obj != null && output != null){
            output.writeFloat(obj.h)
        }
    }

    override fun read(kryo: Kryo?, input: Input?, type: Class<out Height>?): Height {
        if(input == null){
            throw RuntimeException("input is null!")
        }
        // Must read exactly the one float that write produced.
        val hVal = input.readFloat()
        return Height(hVal)
    }

    override fun copy(kryo: Kryo?, original: Height?): Height {
        return Height(original!!)
    }

}
