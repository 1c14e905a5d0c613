package com.renverix.nctdream.bom;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view, unless the view has been collected or is gone.
 */
final class AnimationStarter implements Runnable
{
    /**
     * Held weakly so a pending start does not keep a detached view alive; run then does nothing
     * once the view is collected.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation)
    {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        final View view = viewRef.get();

        // Either may be null here: the view after collection, the animation if null was passed in.
        if (view == null || animation == null) {
            return;
        }

        // No need to animate a view that is gone.
        if (view.getVisibility() == View.GONE) {
            return;
        }

        view.startAnimation(animation);
    }
}
