/*
 * Parses stored text back into split settings and keeps only well-formed package names. An unknown
 * or absent mode falls back to AUTO.
 */
package org.alredex.vpn.plus

object PlusAppSplitCodec {
    /**
     * A name needs two or more dot-separated segments. "com.app" matches; "app" and "com..app" do
     * not.
     */
    private val PACKAGE_NAME = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")

    fun decodeMode(raw: String?): PlusAppSplitMode {
        return raw
            ?.let { name -> runCatching { PlusAppSplitMode.valueOf(name) }.getOrNull() }
            ?: PlusAppSplitMode.AUTO
    }

    /**
     * Null gives an empty set. The result is sorted, with invalid entries dropped.
     */
    fun normalizePackages(packages: Set<String>?): Set<String> {
        return packages
            .orEmpty()
            .filter { PACKAGE_NAME.matches(it) }
            .toSortedSet()
    }
}
