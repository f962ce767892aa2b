package com.jalnetor.game.generators

import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.internal.Ref

internal class AddAbyssalEndRoomMerchants5(private val unit: Ref.ObjectRef<UnitModel>, private val dungeonDifficulty: Int) : () -> Unit {
    override fun invoke() {
        // All five candidates share the same unit reference and the dungeon difficulty given to
        // this constructor.
        doAmong(AbyssalEndRoomMerchant1(unit, dungeonDifficulty),
                AbyssalEndRoomMerchant2(unit, dungeonDifficulty),
                AbyssalEndRoomMerchant3(unit, dungeonDifficulty),
                AbyssalEndRoomMerchant4(unit, dungeonDifficulty),
                AbyssalEndRoomMerchant5(unit, dungeonDifficulty))
    }
}
