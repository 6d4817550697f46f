/*
 * Stores and reads the user's terms-of-use consent as one boolean, "term_of_use", in the private
 * "pref_settings" SharedPreferences file. The class has only static methods and a private
 * constructor, so it is never instantiated.
 */
package com.epson.moverio.updatetool.gateway;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceAccessor {

    private static final String PREF_NAME_SETTINGS = "pref_settings";

    private PreferenceAccessor() {
    }

    /**
     * 利用規約同意済み判定
     *
     *
     * @param context
     * @param agree
     */
    public static void setTermOfUseAgreed(final Context context, boolean agree) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("term_of_use", agree);
        // apply() writes to disk asynchronously, but an immediate isTermOfUseAgreed call in the
        // same process already sees the new value from the in-memory copy.
        editor.apply();
    }

    public static boolean isTermOfUseAgreed(final Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_SETTINGS, Context.MODE_PRIVATE);
        // Returns false until setTermOfUseAgreed has stored a value.
        boolean agreed = pref.getBoolean("term_of_use", false);
        return agreed;
    }


}
