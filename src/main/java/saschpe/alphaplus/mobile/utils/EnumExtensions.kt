/*
 * Extensions that save enum values as ints, in bundles and in preference editors alike.
 */
package saschpe.alphaplus.mobile.utils

import android.content.SharedPreferences
import android.os.Bundle

/**
 * Stores an enum as its ordinal, read back with getInt. A null value is stored as -1.
 */
fun Bundle.putEnum(key: String, value: Enum<*>?) = putInt(key, value?.ordinal ?: -1)

/**
 * This uses the same encoding as the Bundle version. It returns the editor so calls can chain, and
 * the caller must still apply or commit.
 */
fun SharedPreferences.Editor.putEnum(key: String, value: Enum<*>?): SharedPreferences.Editor =
    putInt(key, value?.ordinal ?: -1)
