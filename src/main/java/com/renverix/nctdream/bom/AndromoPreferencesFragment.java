/*
 * Supplies a preference screen fragment whose onCreatePreferences adds nothing, so it loads no
 * preferences.
 */
package com.renverix.nctdream.bom;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
