package com.renverix.nctdream.bom;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs as Android has them: Robolectric's activity keeps its own simpler
 * ones, so here the activity's own code runs again. Each showDialog prepares the dialog,
 * removeDialog dismisses it, and the dialogs are saved and restored with the activity.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow stands in for; its own code is reached through the reflectors
     * below.
     */
    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // Direct runs Activity's own method rather than this shadow's, so the call does not come
        // back here.
        return reflector(ActivityReflector.class, activity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, activity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, activity).removeDialog(id);
    }

    /**
     * This is not an Implementation; it answers ShadowActivity's lookup from the dialogs Activity
     * itself keeps.
     */
    @Override
    public Dialog getDialogById(int id) {
        // The map stays null until the first managed dialog is shown, so null means no dialog.
        SparseArray<?> dialogs = reflector(ActivityReflector.class, activity).getManagedDialogs();
        Object managed = dialogs != null ? dialogs.get(id) : null;
        return managed != null ? reflector(ManagedDialogReflector.class, managed).getDialog() : null;
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Accessor("mManagedDialogs")
        SparseArray<?> getManagedDialogs();
    }

    /**
     * The nested class is not accessible, so it is named by string, and its dialog is read through
     * the field.
     */
    @ForType(className = "android.app.Activity$ManagedDialog")
    interface ManagedDialogReflector {
        @Accessor("mDialog")
        Dialog getDialog();
    }
}
