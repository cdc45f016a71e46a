/*
 * Holds the app's shared visual constants: packed color ints, spacing and size values, corner
 * radii, hero layout offsets, text sizes and action heights. Everything is a compile-time constant
 * on a single object, so the values are inlined where they are used and cannot change at run time.
 */
package org.alredex.vpn.plus

object PlusTheme {
    /**
     * Each color literal is above Int.MAX_VALUE, so Kotlin types it as Long, and toInt keeps the
     * same 32 bits as a negative Int. COLOR_CAT_MID has the same value as COLOR_DIM.
     */
    const val COLOR_BACKGROUND = 0xFF0F1927.toInt()
    const val COLOR_SURFACE = 0xFF131E2C.toInt()
    const val COLOR_SURFACE_ALT = 0xFF1B3635.toInt()
    const val COLOR_BORDER = 0xFF27364A.toInt()
    const val COLOR_TEXT = 0xFFEFF5FA.toInt()
    const val COLOR_MUTED = 0xFFACBACE.toInt()
    const val COLOR_DIM = 0xFF7392B2.toInt()
    const val COLOR_PRIMARY = 0xFF48E0B1.toInt()
    const val COLOR_MINT_INK = 0xFF08231B.toInt()
    const val COLOR_DANGER = 0xFFFF6B5F.toInt()
    const val COLOR_CAT_LIGHT = 0xFFD5E8EF.toInt()
    const val COLOR_CAT_MID = 0xFF7392B2.toInt()
    const val COLOR_CAT_DARK = 0xFF17263A.toInt()

    const val SPACE_SM = 4
    const val SPACE_ITEM = 8
    const val SPACE_PANEL = 16
    const val SPACE_SECTION = 18
    const val SPACE_SCREEN_H = 20
    const val SPACE_SCREEN_V = 20

    /**
     * Radii and text sizes are Float and the rest are Int, so callers get values of the matching
     * type without converting them.
     */
    const val RADIUS_PANEL = 8f
    const val RADIUS_HERO = 12f
    const val RADIUS_ACTION = 6f
    const val RADIUS_PILL = 18f
    const val RADIUS_NAV = 14f

    const val HERO_HEIGHT = 174
    const val HERO_WINDOW_LEFT = 139
    const val HERO_WINDOW_TOP = 34
    const val HERO_WINDOW_WIDTH = 181
    const val HERO_WINDOW_HEIGHT = 108
    const val HERO_GRID = 16
    const val HERO_CAT_SIZE = 80
    const val HERO_CAT_LEFT = 10
    const val HERO_CAT_TOP = 64

    const val TYPE_BRAND = 20f
    const val TYPE_HERO = 34f
    const val TYPE_TITLE = 24f
    const val TYPE_BODY = 14f
    const val TYPE_SECTION = 12f
    const val TYPE_NAV = 12f
    const val TYPE_TECH = 12f
    const val TYPE_CAPTION = 13f

    const val PRIMARY_ACTION_HEIGHT = 56
    const val SECONDARY_ACTION_HEIGHT = 48
    const val BOTTOM_NAV_ITEMS = 3
    const val HEADER_CAT_SIZE = 32
}
