/*
 * Robolectric tests for three small view pieces: an image view that sizes itself to its drawable's
 * proportions, a runnable that starts an animation on a view it holds, and a preference fragment.
 * One activity, built and set up per test instance, hosts every view and the fragment. The image
 * helper gives each view a 200x100 drawable, so a 2:1 ratio drives every size the measure helper
 * reads back.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/** The aspect-ratio image view, the animation starter and the preference fragment. */
@RunWith(RobolectricTestRunner.class)
public class BasePiecesTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Adjust names which sides follow the drawable; a non-null width ratio also names the recycler
     * id as the ancestor to cap against, while a null ratio sets neither attribute.
     */
    private AspectRatioImageView image(String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio)
                    .addAttribute(R.attr.aspectParent, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // Width is exact and height only an upper bound, so the view is handed a fixed width and
        // may pick any height up to the limit.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        // the examples in its comments: 300 wide gives 150 high; 400x300 fits 400x200
        assertEquals(150, measure(image("width", null), 300, 1000)[1]);
        // Height-adjusting with 50 high available: 50 times the 2:1 ratio gives a width of 100.
        assertEquals(100, measure(image("height", null), 1000, 50)[0]);
        // Adjusting both sides with 400x300 available: 400 wide needs 200 high, which fits under
        // 300, so neither side shrinks further.
        int[] both = measure(image("width|height", null), 400, 300);
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);

        // an ancestor 1000 wide, ratio 0.5 and 20 padding: at most 480 besides the padding
        AspectRatioImageView capped = image("width|height", "0.5");
        capped.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(capped);
        // 2000 is offered, but the ancestor caps it: 1000 times 0.5 is 500 wide, less 20 padding
        // leaves 480 of content, which at 2:1 gives 240 high.
        both = measure(capped, 2000, 2000);
        assertEquals(500, both[0]);
        assertEquals(240, both[1]);

        // no such ancestor up to the window's root: the available size stands
        AspectRatioImageView uncapped = image("width|height", "0.5");
        // As the content view, its ancestors are the window's own, and none of them carries the
        // recycler id.
        activity.setContentView(uncapped);
        assertEquals(400, measure(uncapped, 400, 300)[0]);
    }

    @Test
    public void animationStarterAnimatesOnlyALiveShownView() {
        View shown = new View(activity);
        Animation fade = new AlphaAnimation(0, 1);
        // A new view is visible by default, so run sets the animation on it.
        new AnimationStarter(shown, fade).run();
        assertSame(fade, shown.getAnimation());

        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        // The same animation on a gone view leaves it without one.
        new AnimationStarter(gone, fade).run();
        assertNull(gone.getAnimation());

        // collection clears the starter's weak reference; clearing it here does the same
        View collected = new View(activity);
        AnimationStarter late = new AnimationStarter(collected, fade);
        // viewRef is the starter's private field; clearing it makes run find no view while the
        // test still holds the view, so the test can check that no animation was set.
        ReflectionHelpers.<WeakReference<View>>getField(late, "viewRef").clear();
        late.run();
        assertNull(collected.getAnimation());
    }

    @Test
    public void preferencesFragmentShowsItsEmptyScreen() {
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so its list view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        assertTrue(fragment.getListView().isShown());
        // No screen is set on the fragment, so its preference screen is null even though the list
        // is shown.
        assertNull(fragment.getPreferenceScreen());
    }
}
