package com.renverix.nctdream.bom;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose preference-creation hook is empty, so it adds no preferences of its
 * own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
