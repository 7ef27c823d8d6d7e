/*
 * Declares typed key-value storage in which each call selects a preference store by name and then
 * a key. Every getter takes a default value to return when nothing usable is stored.
 */
package org.velreren.video.v2.sp;

import android.content.Context;

public interface ISharedPreference {

    void putString(Context context, String name, String key, String value);

    void putInt(Context context, String name, String key, int value);

    void putLong(Context context, String name, String key, long value);

    void putBoolean(Context context, String name, String key, boolean value);

    void putFloat(Context context, String name, String key, float value);

    String getString(Context context, String name, String key, String defValue);

    int getInt(Context context, String name, String key, int defValue);

    long getLong(Context context, String name, String key, long defValue);

    boolean getBoolean(Context context, String name, String key, boolean defValue);

    /**
     * Unlike the other getters, this returns a boxed Float rather than a primitive.
     */
    Float getFloat(Context context, String name, String key, float defValue);

}
