/*
 * Lists the supported screen resolutions, each with its width, height and a "W:H" text key. The
 * key is used both for display and for parsing text back into an entry.
 */
package com.jalnetor.game

enum class SCREEN_RESOLUTION(val width: Int, val height: Int, val str: String) {
    R_1280_720(1280, 720, "1280:720"),
    R_1280_800(1280, 800, "1280:800"),
    R_1366_768(1366, 768, "1366:768"),
    R_1600_900(1600, 900, "1600:900"),
    R_1600_1000(1600, 1000, "1600:1000"),
    R_1920_1080(1920, 1080, "1920:1080"),
    R_1920_1200(1920, 1200, "1920:1200"),
    R_2560_1080(2560, 1080, "2560:1080"),
    R_2560_1440(2560, 1440, "2560:1440"),
    R_3840_2160(3840, 2160, "3840:2160");

    companion object {
        /**
         * Scans for an exact match on the key, so any unknown text, e.g. "1600x900", gives
         * R_1600_900.
         */
        fun toEnum(str: String): SCREEN_RESOLUTION {
            for (e in entries) {
                if (e.str == str)
                    return e
            }
            return R_1600_900
        }
    }

    /**
     * Returns the key, so toEnum(e.toString()) gives back e for every entry.
     */
    override fun toString(): String {
        return str
    }
}
