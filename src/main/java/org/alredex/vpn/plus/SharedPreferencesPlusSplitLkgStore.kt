/*
 * Persists one byte snapshot as a Base64 string under a single key in a private preferences file.
 * read returns null when nothing is stored, and commit writes synchronously and returns whether
 * the write succeeded.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

internal class SharedPreferencesPlusSplitLkgStore(context: Context) : PlusSplitLkgStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("plus-split-lkg", Context.MODE_PRIVATE)

    override fun read(): ByteArray? =
        preferences.getString("snapshot", null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    override fun commit(bytes: ByteArray): Boolean =
        preferences.edit()
            .putString("snapshot", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .commit()
}
