/*
 * Sets up the throw-item skill: fixed name, icon, slot, type, school and levels, plus targeting
 * rules parsed from inline text into a TargetingInfo.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global

class ThrowItemInfo: SkillInfo() {
    override var showWindow = false

    init {
        name = "throw_item"
        shortName = "T Item"
        iconName = "throw_item"
        slotType = EAbilitySlotType.Support
        abilityType = EAbilityType.UseItem
        skillLevel = 1
        school = SchoolOfAbility.Engineering
        schoolLevel = 1
        val data = "\n" +
                "{\n" +
                "    targetingType:Ignore\n" +
                "    emptyPass:true\n" +
                "    allyPass:true\n" +
                "    enemyPass:true\n" +
                "    wallPass:true\n" +
                "    emptyContain: true\n" +
                "    wallContain:true\n" +
                "    casterExclude: false\n" +
                "    originContain:true\n" +
                "    allyContain:true\n" +
                "    enemyContain:true\n" +
                "    obsContain:true\n" +
                "    maxRange: 5\n" +
                "    minHeight: -10\n" +
                "    maxHeight: 10\n" +
                "}\n" +
                "\n"
        // Each key must match a TargetingInfo field name, including the private maxRange,
        // minHeight and maxHeight. A new TargetingInfo is parsed each time this class is
        // constructed.
        rangeInfo = Global.assets.json.fromJson(TargetingInfo::class.java, data)
        // The property initializer runs before this init block, so showWindow ends up true.
        showWindow = true
    }
}
