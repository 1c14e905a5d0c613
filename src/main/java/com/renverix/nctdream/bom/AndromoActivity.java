package com.renverix.nctdream.bom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the app's screens. onCreate sets the screen's layout and title and runs its ad
 * gate; the options menu lists the app's other screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Boolean intent extra: the screen was started with a shared-element transition, so its
     * content is shown once that transition has ended.
     */
    public static final String EXTRA_SHARED_ELEMENT_TRANSITION =
            "com.renverix.nctdream.bom.extra.SHARED_ELEMENT_TRANSITION";

    /** Options menu id of the first screen of getClassNames(). */
    static final int SCREEN_ITEM_ID = Menu.FIRST;

    /** Activity transitions exist from API 21. */
    protected final boolean transitionsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /** Set once the shared-element enter transition has ended. */
    protected boolean enterTransitionDone;

    /**
     * Returning false closes the screen right after it is created.
     */
    protected abstract boolean isAccessAllowed();

    protected abstract void setLayout();

    protected abstract String getPlayerPrefix();

    /** Class names of the app's screens, listed in the options menu. */
    public abstract String[] getClassNames();

    /** A color of -1 leaves that part at its theme default. */
    protected abstract void applyPlayerColors(int backgroundColor, int foregroundColor);

    protected abstract String getActivityTitle();

    /**
     * True only when the intent carries the extra set to true; a missing intent counts as false.
     */
    static boolean hasPendingTransition(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_SHARED_ELEMENT_TRANSITION, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayout();
        setTitle(getActivityTitle());

        // Below API 21, or without the extra, enterTransitionDone stays false and showContent is
        // not called here.
        if (transitionsSupported && hasPendingTransition(this)) {
            Transition transition = getWindow().getSharedElementEnterTransition();
            // With no enter transition there is nothing to wait for, so the flag is set at once;
            // showContent is not called.
            if (transition == null) {
                enterTransitionDone = true;
            } else {
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // The listener removes itself, so a later run of the same transition does
                        // not call it again.
                        transition.removeListener(this);
                        enterTransitionDone = true;
                        showContent();
                    }

                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        // A cancelled transition counts as ended, so the content is still shown.
                        onTransitionEnd(transition);
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
            }
        }

        // The ad gate: a screen that may not go on is closed.
        if (isAccessAllowed()) {
            loadAds();
        } else {
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The player controls take the toolbar's colors: primary background, toolbar text color.
        applyPlayerColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /** Subclasses place their banner after this; there is no ad network of its own here. */
    public void loadAds() {
    }

    protected void setActivityTitle(int titleId) {
        setTitle(titleId);
    }

    /** Fades the screen's content in. */
    protected void showContent() {
        View content = findViewById(android.R.id.content);
        if (content != null) {
            // Posted to the view's queue, so the fade starts after the current callback has
            // returned.
            content.post(new AnimationStarter(content,
                    AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /**
     * Adds an item for each of the app's other screens (from getClassNames()), titled with the
     * screen's label; the item's id is SCREEN_ITEM_ID plus the screen's index there.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        PackageManager pm = getPackageManager();
        String[] classNames = getClassNames();
        for (int i = 0; i < classNames.length; i++) {
            // The current screen gets no item of its own.
            if (classNames[i].equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(this, classNames[i]);
            try {
                ActivityInfo info = pm.getActivityInfo(component, 0);
                // Id SCREEN_ITEM_ID + i lets onOptionsItemSelected map the item back to
                // classNames; e.g. index 2 gives Menu.FIRST + 2. The order follows the same index.
                menu.add(Menu.NONE, SCREEN_ITEM_ID + i, Menu.CATEGORY_SECONDARY + i, info.loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        // The menu is shown if the superclass wants it or any screen item was added.
        return super.onCreateOptionsMenu(menu) || menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] classNames = getClassNames();
        // Ids below SCREEN_ITEM_ID or past the list are not screens and go to the superclass.
        int index = item.getItemId() - SCREEN_ITEM_ID;
        if (index >= 0 && index < classNames.length) {
            startActivity(new Intent().setClassName(this, classNames[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ad gate of a screen: hands its interstitial type to the helper for it, shows an
     * interstitial where that helper can, and lets the screen go on.
     */
    public static class ActivityHelper {
        InterstitialHelperBase interstitial;

        public boolean checkAccess(Activity activity, String type) {
            // The helper is kept while the type stays the same, and replaced on the first call or
            // when the type changes.
            if (interstitial == null || !interstitial.getProviderName().equals(type)) {
                // Only PROVIDER_APPBRAIN gets AppBrainInterstitialHelper; any other type, null
                // included, gets DisabledInterstitialHelper.
                interstitial = InterstitialConstants.PROVIDER_APPBRAIN.equals(type)
                        ? new AppBrainInterstitialHelper()
                        : new DisabledInterstitialHelper();
            }
            interstitial.showIfReady(activity);
            // Access is always granted; the interstitial never stops the screen.
            return true;
        }
    }
}
