/*
 * Lists every game input as one enum and adds lookups from a numeric slot index to skill,
 * function-key and quick-slot inputs. toIndex maps those inputs back to zero-based indexes.
 * Predicate helpers group inputs into movement/UI, quick slot, unit select and cancel sets.
 * Display names and descriptions come from I18NManager using keys built from the constant name.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.managers.I18NManager

enum class GameInput {
    DL,//digital
    DR,
    UR,
    UL,
    AXIS_H,//analog
    AXIS_V,
    AXIS_H_DPAD,//analog
    AXIS_V_DPAD,
    SELECT,
    CANCEL_N_UNDO,
    END,
    INFO,
    SHOW_KEYS,
    MENU,
    INVENTORY,
    CANCEL,
    CANCEL_OR_MENU,
    UNDO,
    SKILL1,
    SKILL2,
    SKILL3,
    SKILL4,
    SKILL5,
    SKILL6,
    SKILL7,
    SKILL8,
    SKILL9,
    SKILL10,
    SKILL11,
    SKILL12,
    SKILL13,
    SKILL14,
    SKILL15,
    SKILL16,
    QUICK_SLOT1,
    QUICK_SLOT2,
    QUICK_SLOT3,
    QUICK_SLOT4,
    QUICK_SLOT5,
    QUICK_SLOT6,
    QUICK_SLOT7,
    QUICK_SLOT8,
    QUICK_SLOT9,
    F1,
    F2,
    F3,
    F4,
    F5,
    F6,
    MAP,
    CARD,
    RAGE,
    ROTATEL,
    ROTATER,
    ZOOMIN,
    ZOOMOUT,
    SET_DEFAULT,
    PANL,
    PANU,
    PANR,
    PAND,
    PAN_X_AXIS,
    PAN_Y_AXIS,
    NEXT,
    PREV,
    PREV_CHAR,
    NEXT_CHAR,
    FUNCTION,
    NONE,
    OPEN_PIE_MENU,
    SWAP_GEARS,
    PUSH,
    MENU_D,
    MENU_R,
    MENU_U,
    MENU_L,
    MENU_UR,
    MENU_UL,
    MENU_DR,
    MENU_DL,
    MENU_PREV,
    MENU_NEXT,
    MENU_PREV_CHAR,
    MENU_NEXT_CHAR,
    MENU_CANCEL,
    MENU_SELECT,
    MENU_PROCEED,
    MENU_INFO,
    MENU_DELETE,
    MENU_UPGRADE,
    F7,
    F8,
    GIVE_UP,
    MOVE_DIGITAL,
    MOVE_ANALOGUE,
    MOVE_MOUSE,
    PAN,
    TOGGLE_PAN,
    NEXT_ENEMY,
    COPYPASTE, FILTER, VIEWPOTENTIALS, VIEWDAMAGE, ssSCREENSHOT, STATS, FULLSCREEN, SETTINGS, MAPWINDOW, INCMAPSIZE, DECMAPSIZE, CHARS, MOVECAM1,
    JUMP, INSPECTION, BASICATTACK, TOGGLEPANEL, DUMMY, MOVE, ZOOM, BOOTHDENY, BOOTHCOUNTER, SELL, OPKEY7, OPKEY8, TUTORIALDIALOG, USE_CARD_ALT;

    /**
     * True for the digital directions, menu directions, zoom, rotate, pan, show-keys, cancel and
     * menu inputs; membership is tested with equalsAmong.
     */
    fun isMoveOrUIInput() = this.equalsAmong(DL, DR, UR, UL, MENU_D, MENU_R, MENU_U, MENU_L, MENU_DL, MENU_DR, MENU_UL, MENU_UR, ZOOMIN, ZOOMOUT ,ROTATEL, ROTATER, PAN_X_AXIS, PAN_Y_AXIS, PAND, PANL, PANR, PANU, SHOW_KEYS, CANCEL, CANCEL_OR_MENU ,MENU )

    companion object {
        // Cached copy of values() so indexing by ordinal does not allocate a new array each call.
        var values: Array<GameInput> = values()

        // Any ordinal outside the array yields NONE instead of throwing, e.g. GameInput[-1] and
        // GameInput[values.size] are both NONE.
        operator fun get(ordinal: Int) = values.getOrElse(ordinal, { NONE })

        // Only indexes 0..11 are mapped, to SKILL1..SKILL12, so for example 12 returns NONE.
        fun getSkillEnum(i: Int) = when (i) {
            0 -> SKILL1
            1 -> SKILL2
            2 -> SKILL3
            3 -> SKILL4
            4 -> SKILL5
            5 -> SKILL6
            6 -> SKILL7
            7 -> SKILL8
            8 -> SKILL9
            9 -> SKILL10
            10 -> SKILL11
            11 -> SKILL12
            else -> NONE
        }

        // Maps 0..7 to F1..F8; every other index gives NONE.
        fun indexToFunctionKey(index: Int) = when (index) {
            0 -> F1
            1 -> F2
            2 -> F3
            3 -> F4
            4 -> F5
            5 -> F6
            6 -> F7
            7 -> F8
            else -> NONE
        }

        // Maps 0..7 to QUICK_SLOT1..QUICK_SLOT8; every other index gives NONE.
        fun getquickSlotEnum(i: Int) = when (i) {
            0 -> QUICK_SLOT1
            1 -> QUICK_SLOT2
            2 -> QUICK_SLOT3
            3 -> QUICK_SLOT4
            4 -> QUICK_SLOT5
            5 -> QUICK_SLOT6
            6 -> QUICK_SLOT7
            7 -> QUICK_SLOT8
            else -> NONE
        }
    }

    /**
     * Java callers see this getter as getName(); the text is looked up under the key "GameInput."
     * followed by the constant name.
     */
    @get:JvmName("getName")
    val displayName
        get() = I18NManager.getBundle("GameInput.$name")

    // Empty or missing descriptions are reported as null
    val desc: String?
        get() {
            val b = I18NManager.getBundle("GameInput.${name}_desc")
            return if (b != null && b != "") b else null
        }

    fun isQuickSlotInput() = this.equalsAmong(QUICK_SLOT1, QUICK_SLOT2, QUICK_SLOT3, QUICK_SLOT4, QUICK_SLOT5, QUICK_SLOT6, QUICK_SLOT7, QUICK_SLOT8, QUICK_SLOT9)

    /**
     * The unit-select inputs are exactly the eight function keys F1..F8.
     */
    fun isUnitSelectInput() = this.equalsAmong(F1, F2, F3, F4, F5, F6, F7, F8)

    /**
     * Zero-based slot index shared by skills, quick slots and function keys, e.g. SKILL3,
     * QUICK_SLOT3 and F3 all give 2. SKILL10..SKILL16 give 9..15, and any other input gives -1.
     */
    fun toIndex() = when (this) {
        SKILL9, QUICK_SLOT9 -> 8
        SKILL8, QUICK_SLOT8, F8 -> 7
        SKILL7, QUICK_SLOT7, F7 -> 6
        SKILL6, QUICK_SLOT6, F6 -> 5
        SKILL5, QUICK_SLOT5, F5 -> 4
        SKILL4, QUICK_SLOT4, F4 -> 3
        SKILL3, QUICK_SLOT3, F3 -> 2
        SKILL2, QUICK_SLOT2, F2 -> 1
        SKILL1, QUICK_SLOT1, F1 -> 0
        SKILL10 -> 9
        SKILL11 -> 10
        SKILL12 -> 11
        SKILL13 -> 12
        SKILL14 -> 13
        SKILL15 -> 14
        SKILL16 -> 15
        else -> -1
    }
    /**
     * Groups the three cancel variants so callers need not test each one.
     */
    fun isCancel() = this.equalsAmong(CANCEL, CANCEL_N_UNDO, CANCEL_OR_MENU)

}
