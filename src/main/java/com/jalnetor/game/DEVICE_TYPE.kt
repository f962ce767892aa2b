package com.jalnetor.game

/**
 * DESKTOP, plus Android and iOS each split by device form.
 */
enum class DEVICE_TYPE {
    DESKTOP,

    // Android Sub Types
    TABLET_ANDROID,
    PHONE_ANDROID,

    // iOS Sub Types
    IPHONE,
    IPAD
}
