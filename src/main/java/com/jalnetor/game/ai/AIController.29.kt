package com.jalnetor.game.ai

import com.jalnetor.game.basics.bundle

class AIController {

    // 由太守控制的部队编组
    class AIParty(
        //作为序列化生成军队
        val raw: Party? = null,
        //编队回合行为规划：在AI编队开始后设置默认编队策略
        var partyOrder: EPartyOrder = EPartyOrder.Individual,
        val partyFrom: PartyPos? = null,
    ) {
        /**
         * Starts as None, separate from partyOrder.
         */
        var partyStrategies: EPartyStrategy = EPartyStrategy.None
        fun applyOrderStrategies(newOrder: EPartyOrder, newStrategy: EPartyStrategy) {

        }
    }

    // 党派命令
    enum class EPartyOrder() {
        Assault,
        Individual,
        Advance,
        Defend,
        Retreat;

        /**
         * The bundle key is built from the constant name, e.g. Assault looks up
         * "EPartyOrder.Assault", so renaming a constant needs a matching bundle entry.
         */
        fun getName() = bundle("EPartyOrder.$this")
    }

    // 党派策略
    enum class EPartyStrategy {
        Offensive,
        Balanced,
        Defensive,
        None;

        /**
         * Keys follow the constant name, e.g. "EPartyStrategy.None".
         */
        fun getName() = bundle("EPartyStrategy.$this")
    }

    // AI单位列表
    class AIUnitList(
        // 他的意志单位
        val main: GameUnit,
        // 他的小队成员
        val sub: List<GameUnit>,
    )

    // AI单位命令
    class AIUnitOrder(
        val unit: GameUnit,
        // 队列
        val orderPipeline: List<Any>,
    )
}
