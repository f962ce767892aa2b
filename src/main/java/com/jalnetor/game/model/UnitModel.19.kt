package com.jalnetor.game.model

import com.jalnetor.game.managers.I18NManager

open class UnitModel : Model() {
    /**
     * Constant names form bundle keys like "ERestrictType.Confused", so renaming one needs a
     * bundle update.
     */
    enum class ERestrictType {
        CannotBePushed,//击退
        CannotAvoid,
        CannotBlock,
        Confused,//混乱
        Charmed,//魅惑
        Panicked,//恐慌
        CannotAct,
        Animation;//播放动画

        // Localized display name of the restriction type
        fun getName(): String = I18NManager.getBundle("ERestrictType.$name")
    }

}
