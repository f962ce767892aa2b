/*
 * Lists the kinds of effect an ability can apply; each constant carries an integer.
 */
package com.jalnetor.game.abilities

/**
 * Each integer equals the constant's declaration position, from Damaging at 0 to PlayingCard at
 * 24.
 */
enum class EStatChangeType(v: Int) {
    Damaging(0),
    Healing(1),
    Move(2),
    Buff(3),
    Debuff(4),
    Restrict(5),
    System(6),
    Stat(7),
    Resource(8),
    Push(9),
    Summon(10),
    Water(11),
    Grass(12),
    Steal(13),
    BreakItem(14),
    Persuade(15),
    Terrain(16),
    Resurrect(17),
    Reanimate(18),
    Activate(19),
    None(20),
    Etc(21),
    RemovePerk(22),
    Item(23),
    PlayingCard(24),
    ;

}
