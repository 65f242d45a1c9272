/*
 * Animates a view's vertical scale for the given duration: show makes it visible as the animation
 * starts and grows it to full height, while hide shrinks it to zero and sets it GONE only when the
 * animation ends.
 */
package com.selvozo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimUtils {
    public static void show(final View view, final int animDuration) {
        view.animate().setDuration(animDuration).scaleY(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    public static void hide(final View view, final int animDuration) {
        view.animate().setDuration(animDuration).scaleY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        }).start();
    }
}
