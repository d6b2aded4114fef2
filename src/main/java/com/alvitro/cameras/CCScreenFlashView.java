/*
 * Provides a view that flashes and then fades out, for use as a screen flash. A call to
 * triggerScreenFlash posts an alpha animation to the main thread. The animator's listener keeps
 * the view visible only while the fade runs.
 */
package com.alvitro.cameras;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CCScreenFlashView extends View {
    public CCScreenFlashView(Context context) {
        super(context);
    }

    public CCScreenFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCScreenFlashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CCScreenFlashView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void triggerScreenFlash() {
        // Posting to the main looper lets callers on camera or background threads trigger the
        // flash, because views and animators must be touched on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            ObjectAnimator flashAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
            flashAnimator.setDuration(250);
            flashAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // The fade runs from alpha 1 to 0 over 250 ms. Hiding the view on both end and cancel
            // means an interrupted fade does not leave the overlay covering the preview.
            flashAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // no-op
                }
            });
            flashAnimator.start();
        });
    }
}
