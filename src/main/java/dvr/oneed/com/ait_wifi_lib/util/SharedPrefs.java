/*
 * Static wrappers that read and write typed values in one private SharedPreferences file named
 * wifi_info. Each put resolves the file through getPrefs and hands it to a matching write helper,
 * which edits one key and saves with apply. A null context turns any write into a no-op. Reads go
 * straight to the preferences and fall back to the caller's default when the key is absent.
 */
package dvr.oneed.com.ait_wifi_lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPrefs
{

  /**
   * Returns null for a null context. The write helpers check for that and the readers do not, so
   * every read needs a non-null context.
   */
  private static final SharedPreferences getPrefs(Context context)
  {
    if (context == null)
      return null;
    // MODE_PRIVATE: the file is readable only by this app.
    return context.getSharedPreferences("wifi_info", 
      Context.MODE_PRIVATE);
  }

  public static final void putString(Context context, String key, 
    String value)
  {
    writeString(getPrefs(context), key, value);
  }

  private static final void writeString(SharedPreferences prefs, 
    String key, String value)
  {
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, value);
      // apply updates the in-memory values at once and writes to disk in the background, so a read
      // straight after sees the new value.
      editor.apply();
    }
  }

  public static final void putLong(Context context, String key, 
    Long value)
  {
    writeLong(getPrefs(context), key, value);
  }

  private static final void writeLong(SharedPreferences prefs, 
    String key, Long value)
  {
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      // value is unboxed here, so a null Long throws NullPointerException. The int, float and
      // boolean writers unbox the same way.
      editor.putLong(key, value.longValue());
      editor.apply();
    }
  }

  public static final void putInt(Context context, String key, 
    Integer value)
  {
    writeInt(getPrefs(context), key, value);
  }

  private static final void writeInt(SharedPreferences prefs, 
    String key, Integer value)
  {
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(key, value.intValue());
      editor.apply();
    }
  }

  public static final void putFloat(Context context, String key, 
    Float value)
  {
    writeFloat(getPrefs(context), key, value);
  }

  private static final void writeFloat(SharedPreferences prefs, 
    String key, Float value)
  {
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putFloat(key, value.floatValue());
      editor.apply();
    }
  }

  public static final void putBoolean(Context context, String key, 
    Boolean value)
  {
    writeBoolean(getPrefs(context), key, value);
  }

  private static final void writeBoolean(SharedPreferences prefs, 
    String key, Boolean value)
  {
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(key, value.booleanValue());
      editor.apply();
    }
  }

  public static final void putStringSet(Context context, String key, 
    Set<String> value)
  {
    writeStringSet(getPrefs(context), key, value);
  }

  private static final void writeStringSet(SharedPreferences prefs, 
    String key, Set<String> value)
  {
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putStringSet(key, value);
      editor.apply();
    }
  }

  public static final String getString(Context context, 
    String key, String defValue)
  {
    return getPrefs(context).getString(key, defValue);
  }

  public static final Integer getInt(Context context, 
    String key, Integer defValue)
  {
    // defValue is unboxed before the lookup, so it must be non-null even when the key is present.
    // The float, boolean and long readers follow the same rule.
    return Integer.valueOf(
      getPrefs(context).getInt(key, defValue.intValue()));
  }

  public static final Float getFloat(Context context, 
    String key, Float defValue)
  {
    return Float.valueOf(
      getPrefs(context).getFloat(key, defValue.floatValue()));
  }

  public static final Boolean getBoolean(Context context, 
    String key, Boolean defValue)
  {
    return Boolean.valueOf(
      getPrefs(context).getBoolean(key, defValue.booleanValue()));
  }

  public static final Long getLong(Context context, String key, 
    Long defValue)
  {
    return Long.valueOf(
      getPrefs(context).getLong(key, defValue.longValue()));
  }

  public static final Set<String> getStringSet(Context context, 
    String key)
  {
    // No default is taken, so an absent key returns null.
    return getPrefs(context).getStringSet(key, null);
  }
}
