/*
 * Stores typed values in Android SharedPreferences, opening the named file in private mode on
 * every call and writing with apply. If a typed write throws, the int, long, boolean and float
 * setters store the value as text instead. If a typed read hits a ClassCastException because the
 * key holds another type, the getter rereads it as a string and parses it. When that also fails,
 * the default is returned. A string that one setter fell back to is therefore still readable
 * through the matching getter.
 */
package org.velreren.video.v2.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceImpl implements ISharedPreference{

    @Override
    public void putString(Context context, String name, String key, String value) {
        try {
            // apply updates the in-memory map at once and writes to disk in the background. Any
            // exception is printed and swallowed, so the caller gets no signal of failure.
            getEditor(context, name).putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void putInt(Context context, String name, String key, int value) {
        try {
            getEditor(context, name).putInt(key, value).apply();
        } catch (Exception e){
            // The fallback stores the number as text, for example 42 as "42". getInt later
            // recovers it through its ClassCastException branch.
            getEditor(context, name).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public void putLong(Context context, String name, String key, long value) {
        try {
            getEditor(context, name).putLong(key, value).apply();
        } catch (Exception e){
            getEditor(context, name).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public void putBoolean(Context context, String name, String key, boolean value) {
        try {
            getEditor(context, name).putBoolean(key, value).apply();
        } catch (Exception e){
            getEditor(context, name).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public void putFloat(Context context, String name, String key, float value) {
        try {
            getEditor(context, name).putFloat(key, value).apply();
        } catch (Exception e){
            getEditor(context, name).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public String getString(Context context, String name, String key, String defValue) {
        try {
            // A ClassCastException means the key holds a non-string value; the default is returned
            // instead.
            return getSharedPreferences(context, name).getString(key, defValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    @Override
    public int getInt(Context context, String name, String key, int defValue) {
        try {
            // SharedPreferences throws a ClassCastException when the key exists with another type,
            // which sends control to the string fallback.
            return getSharedPreferences(context, name).getInt(key, defValue);
        } catch (ClassCastException e) {
            // value may have been stored as a string, try to parse it
            try {
                String value = getSharedPreferences(context, name).getString(key, String.valueOf(defValue));
                // For example, a stored "17" returns 17, while "abc" throws a
                // NumberFormatException that the inner catch turns into defValue. A key holding
                // some other non-string type throws again and also yields defValue.
                return value == null ? defValue : Integer.parseInt(value);
            } catch (Exception e1) {
                return defValue;
            }
        }
    }

    @Override
    public long getLong(Context context, String name, String key, long defValue) {
        try {
            return getSharedPreferences(context, name).getLong(key, defValue);
        } catch (ClassCastException e) {
            try {
                String value = getSharedPreferences(context, name).getString(key, String.valueOf(defValue));
                // A text value outside the long range, such as one with twenty digits, fails to
                // parse and yields defValue.
                return value == null ? defValue : Long.parseLong(value);
            } catch (Exception e1) {
                return defValue;
            }
        }
    }

    @Override
    public boolean getBoolean(Context context, String name, String key, boolean defValue) {
        try {
            return getSharedPreferences(context, name).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            try {
                String value = getSharedPreferences(context, name).getString(key, String.valueOf(defValue));
                // Boolean.parseBoolean never throws: any text other than "true", ignoring case,
                // gives false rather than defValue.
                return value == null ? defValue : Boolean.parseBoolean(value);
            } catch (Exception e1) {
                return defValue;
            }
        }
    }

    @Override
    public Float getFloat(Context context, String name, String key, float defValue) {
        try {
            return getSharedPreferences(context, name).getFloat(key, defValue);
        } catch (ClassCastException e) {
            try {
                String value = getSharedPreferences(context, name).getString(key, String.valueOf(defValue));
                // A stored "1.5" returns 1.5; text such as "NaN" also parses, here to Float.NaN.
                return value == null ? defValue : Float.parseFloat(value);
            } catch (Exception e1) {
                return defValue;
            }
        }
    }

    private SharedPreferences.Editor getEditor(Context context, String name) {
        // Each put creates a fresh editor, so every write is applied on its own.
        return getSharedPreferences(context, name).edit();
    }

    private SharedPreferences getSharedPreferences(Context context, String name) {
       // Android caches the instance per file name, so repeated lookups return the same object.
       // MODE_PRIVATE limits the file to this app.
       return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
