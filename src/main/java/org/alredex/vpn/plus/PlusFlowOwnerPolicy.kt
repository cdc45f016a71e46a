/*
 * Accepts a package name only when the uid is non-negative, it is the uid's only package, and
 * every dot-separated segment is a non-empty run of ASCII letters, digits or underscores.
 */
package org.alredex.vpn.plus

internal object PlusFlowOwnerPolicy {
    /**
     * For example, "com.example.app" passes; "com..app" or a uid shared by two packages gives
     * null.
     */
    fun uniqueVisiblePackage(uid: Int, packages: Array<String>?): String? = packages
        ?.takeIf { uid >= 0 && it.size == 1 }
        ?.single()
        ?.takeIf { candidate ->
            candidate.isNotEmpty() && candidate.split('.').all { segment ->
                segment.isNotEmpty() && segment.all { byte ->
                    byte in 'a'..'z' || byte in 'A'..'Z' || byte in '0'..'9' || byte == '_'
                }
            }
        }
}
