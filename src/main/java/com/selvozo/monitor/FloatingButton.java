/*
 * Shows a small button window over other apps, plus a one-time tutorial bubble under it, and
 * removes both after a timeout. show() adds the views, starts a fade and arms the inherited timer;
 * the timer or a tap removes them again. DragListener moves the window with the finger, snaps it
 * to the nearest screen edge on release, and stores the final position in the prefsName
 * preferences, where the next constructor reads it. All window changes go through one
 * WindowManager and one shared layoutParams, which show(), the drag code and PositionAnimation all
 * modify.
 */
package com.selvozo.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.joda.time.Duration;
import org.joda.time.Seconds;

import com.selvozo.app.R;
import com.selvozo.common.TaskRunner;

/**
 * An overlay button added straight to the WindowManager. isButtonAttached and isTutorialAttached
 * track whether each view is currently added, and removeView is only called while the matching
 * flag is true.
 */
public class FloatingButton extends DelayedTaskScheduler {
    /**
     * With no tutorial the button hides after 5 s, and the fade fills the last second, from 4 s to
     * 5 s.
     */
    public static final Seconds idleTiming = Seconds.seconds(5);
    private static final Seconds tutorialTiming = Seconds.seconds(3);
    private static final Seconds fadeTiming = Seconds.ONE;
    /**
     * 5 s plus 3 s: with the tutorial up, the views stay 8 s and fade from 7 s.
     */
    private static final Seconds tutorialCombinedTiming = idleTiming.plus(tutorialTiming);
    /**
     * Length of the bounce that snaps the button to an edge after a drag.
     */
    private static final Duration animationDuration = Duration.millis(750L);
    private static final String logTag = FloatingButton.class.getName();
    /**
     * Shared by the button window, the drag code and PositionAnimation; each change is pushed to
     * the window with updateViewLayout.
     */
    final WindowManager.LayoutParams layoutParams;
    private final TextView tutorialText;
    private final ViewGroup buttonView; // floating button layout
	private final ViewGroup tutorialView; // message that explains button
    private final FloatingActionButton floatingButton; // the button in buttonView
    private final float touchSlop;
    private final WindowManager windowManager;
    final Context themedContext;
    /**
     * True from the start of show() until a removal or a failed add; the click handler, the timer
     * and the drag code all read it.
     */
    private boolean isButtonAttached;
    private boolean isTutorialAttached;

    /** Reset tutorial completed flag for next tutorial */
    public static void clearTutorialFlag(Context context, String prefsName) {
        // Removing the key makes the next show() display the tutorial again.
        context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS).edit().remove("tutorialDisplayed").commit();
    }

    final String prefsName;

    /**
     * Attaches nothing: it inflates both views, sets the icon and text, and fills in the start
     * position in layoutParams. Nothing appears until show().
     */
    public FloatingButton(Context context, String prefsName, int iconResourceId, int instructionsStringResourceId) {
        this.prefsName = prefsName;
        // Views inflated through this wrapper take their styling from the app theme rather than
        // from the caller's context.
        themedContext = new ContextThemeWrapper(context, R.style.Theme_Copycopy);
        // 5 dp in pixels; at density 3.0 this is 15 px. Smaller finger movements still count as a
        // tap.
        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, themedContext.getResources().getDisplayMetrics());
        windowManager = (WindowManager) themedContext.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate button
        buttonView = (ViewGroup) inflater.inflate(R.layout.floating_button_layout, null);
        floatingButton = (FloatingActionButton) buttonView.findViewById(R.id.floatingButton);
        floatingButton.setImageResource(iconResourceId);
        // The touch listener handles taps itself and reaches the click listener through
        // performClick.
        floatingButton.setOnTouchListener(new DragListener());

        // Load tutorial
        tutorialView = (ViewGroup) inflater.inflate(R.layout.floating_button_tutorial_layout, null);
        tutorialText = (TextView) tutorialView.findViewById(R.id.floatingButtonTutorial);
        tutorialText.setText(instructionsStringResourceId);

        // Load initial coordinates
        Resources resources = themedContext.getResources();
        // Measuring before the button is attached gives its width. The default x sits it against
        // the right edge: 1080 px wide minus a 168 px button gives x = 912. The default y is 50
        // dp; saved coordinates override both.
        float yOffsetDp = 50;
        float yOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yOffsetDp, resources.getDisplayMetrics());
        buttonView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int rightEdge = resources.getDisplayMetrics().widthPixels - buttonView.getMeasuredWidth();
        SharedPreferences prefs = themedContext.getSharedPreferences(this.prefsName, Context.MODE_MULTI_PROCESS);
        layoutParams = createLayoutParams();
        // Saved coordinates are read only here; later drags update the prefs and layoutParams
        // together.
        layoutParams.x = prefs.getInt("lastXCoord", rightEdge);
        layoutParams.y = prefs.getInt("lastYCoord", (int) yOffsetPx);
    }

    public final boolean show(final View.OnClickListener clickListener) {
        // Render tutorial on first displays
        boolean previousTutorialAttached = isTutorialAttached;
        boolean previousButtonAttached = isButtonAttached;
        // Set before the add; the catch below clears it again when adding fails.
        isButtonAttached = true;
        // When the tutorial is already up, this check is skipped and the longer timing is used
        // again: 8 s with the tutorial, 5 s without.
        if (!isTutorialAttached) {
            SharedPreferences prefs = themedContext.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
            // The flag is committed before the view is added. The tutorial is not retried even if
            // adding it fails.
            isTutorialAttached = !prefs.contains("tutorialDisplayed");
            if (isTutorialAttached) {
                prefs.edit().putBoolean("tutorialDisplayed", true).commit();
            }
        }

        // Set timings
        Seconds timeout = isTutorialAttached ? tutorialCombinedTiming : idleTiming;

        // Set up click handler that removes the views
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The caller's listener runs before the views are removed. The listener is
                // replaced on each show(), so the latest one is used.
                clickListener.onClick(v);
                if (isButtonAttached) {
                    windowManager.removeView(buttonView);
                    isButtonAttached = false;
                }
                hideTutorial();
            }
        });

        // Reset animations
        stopAnimations();

        // Draw
        try {
            // stopAnimations above cancels any pending hide, so a repeated show() restarts the
            // timeout instead of keeping the old one.
            if (!previousButtonAttached) {
                windowManager.addView(buttonView, layoutParams);
            }
            if (!previousTutorialAttached && isTutorialAttached) {
                Resources resources = themedContext.getResources();
                float gapDp = 5;
                float gapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gapDp, resources.getDisplayMetrics());
                WindowManager.LayoutParams tutorialLayoutParams = createLayoutParams();
                tutorialView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Measured before attaching so its width is known; this x puts the bubble's right
                // side on the screen's right edge.
                tutorialLayoutParams.x = resources.getDisplayMetrics().widthPixels - tutorialView.getMeasuredWidth();
                // The tutorial sits 5 dp below the button, right-aligned to the screen.
                tutorialLayoutParams.y = layoutParams.y + buttonView.getMeasuredHeight() + (int) gapPx;
                windowManager.addView(tutorialView, tutorialLayoutParams);
            }
        } catch (SecurityException | WindowManager.BadTokenException e) {
            // Adding an overlay window without permission throws SecurityException or
            // BadTokenException. Both flags are
            // cleared and false tells the caller nothing is shown.
            isButtonAttached = false;
            isTutorialAttached = false;
            return false;
        }
        // The fade and the hide get the same timeout, so the fade ends just as onTimerFired
        // removes the views.
        animateFade(timeout);
        schedule(timeout.toStandardDuration());
        return true;
    }

    @Override
    protected final void onTimerFired() {
        // The views are removed in the runnable posted to TaskRunner, not directly in the timer
        // callback.
        TaskRunner.post(new Runnable() {
            @Override
            public final void run() {
                // Each removal checks its flag first, so if a tap already removed the views this
                // run does nothing.
                if (isButtonAttached) {
                    windowManager.removeView(buttonView);
                    isButtonAttached = false;
                }
                hideTutorial();
            }
        });
    }

    /**
     * Both windows use these settings; only x and y differ between them.
     */
    private static WindowManager.LayoutParams createLayoutParams() {
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. Top-left gravity makes x
        // and y offsets from the screen corner, which the saved coordinates and the edge snapping
        // rely on.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        return layoutParams;
    }

    private void hideTutorial() {
        // The flag makes repeat calls do nothing, so every removal path can call this freely.
        if (isTutorialAttached) {
            windowManager.removeView(tutorialView);
            isTutorialAttached = false;
        }
    }

    private void stopAnimations() {
        floatingButton.clearAnimation();
        tutorialText.clearAnimation();
        // Dropping the pending hide means the caller must schedule again; show() and the end of a
        // drag both do so.
        cancelScheduled();
    }

    private void animateFade(Seconds timing) {
        // Fades from 75 % to 30 % opacity over the one-second fadeTiming.
        Animation fade = new AlphaAnimation(0.75f, 0.3f);
        fade.setDuration(fadeTiming.toStandardDuration().getMillis());
        // Start the fade so that it ends when the timing elapses
        // The start offset is the timing minus the fade length, so the fade finishes just as the
        // hide fires.
        timing = timing.minus(fadeTiming);
        // For 5 s the offset is 4000 ms, so the fade runs from 4 s to 5 s; for 8 s it runs from 7
        // s to 8 s.
        fade.setStartOffset(timing.toStandardDuration().getMillis());
        floatingButton.startAnimation(fade);

        if (isTutorialAttached) {
            // The same animation instance drives both views, so they fade together.
            tutorialText.startAnimation(fade);
        }
    }

    /**
     * Tells a tap from a drag using touchSlop. Once dragging has started it stays on until the
     * next ACTION_DOWN, even if the finger returns inside the slop.
     */
    private final class DragListener implements View.OnTouchListener {
        private boolean isDragging;
        private int startLayoutX;
        private int startLayoutY;
        private float touchDownRawX;
        private float touchDownRawY;

        @Override
        public final boolean onTouch(View button, MotionEvent motionEvent) {
            // True only for the release and for dragging moves, so those events never reach the
            // button's own touch handling and a tap cannot fire the click twice.
            boolean touched = false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    touched = true;
                    // Not dragging the button? Trigger click
                    if (!isDragging) {
                        // A tap goes through performClick to the listener set in show().
                        button.performClick();
                        // The break skips the snapping, so a tap leaves the position and the saved
                        // coordinates unchanged.
                        break;
                    }

                    // If we're dragging the button and it stops, move it to the closest edge
                    DisplayMetrics display = themedContext.getResources().getDisplayMetrics();
                    int distanceLeft = layoutParams.x;
                    // Width and height here are the attached view's laid-out size, so each
                    // distance is the gap between one side of the button and the matching side of
                    // the screen.
                    int distanceRight = display.widthPixels - layoutParams.x - buttonView.getWidth();
                    int distanceTop = layoutParams.y;
                    int distanceBottom = display.heightPixels - layoutParams.y - buttonView.getHeight();
                    int newX, newY;
                    // Snaps to the nearest edge; ties are resolved in the order top, bottom, left,
                    // then right. On a 1080x1920 screen with a 168 px button at (100, 900): left
                    // 100, right 812, top 900, bottom 852, so it snaps to x = 0.
                    if (distanceTop < distanceBottom && distanceTop < distanceLeft && distanceTop < distanceRight) {
                        // Snapping to the top or bottom keeps x, and snapping to the left or right
                        // keeps y, so the button slides straight to the edge.
                        newX = layoutParams.x;
                        newY = 0;
                    } else if (distanceBottom < distanceLeft && distanceBottom < distanceRight) {
                        newX = layoutParams.x;
                        // Puts the button's bottom on the screen's bottom: y is the screen height
                        // minus the button height.
                        newY = display.heightPixels - buttonView.getHeight();
                    } else if (distanceLeft < distanceRight) {
                        newX = 0;
                        newY = layoutParams.y;
                    } else {
                        // On a 1080 px wide screen with a 168 px button, x becomes 912.
                        newX = display.widthPixels - buttonView.getWidth();
                        newY = layoutParams.y;
                    }
                    // Animate button to edge, writing coordinates as an end listener
                    PositionAnimation positionAnimation = new PositionAnimation(layoutParams.x, layoutParams.y, newX, newY);
                    positionAnimation.setInterpolator(new BounceInterpolator());
                    positionAnimation.setDuration(animationDuration.getMillis());
                    positionAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public final void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            // The position is saved only when the animation ends, when
                            // interpolatedTime reaches 1 and layoutParams holds the target.
                            themedContext.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS).edit()
                                .putInt("lastXCoord", layoutParams.x)
                                .putInt("lastYCoord", layoutParams.y)
                                .commit();
                            // After a drag, the fade and hide restart with the idle timing, never
                            // the tutorial timing.
                            animateFade(idleTiming);
                            // The ACTION_DOWN that began the drag cancelled the timer, so this is
                            // what arms the hide again.
                            schedule(idleTiming.toStandardDuration());
                        }
                    });
                    // Started on the button view, but applyTransformation moves the whole window
                    // through layoutParams.
                    floatingButton.startAnimation(positionAnimation);
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Hide tutorial and stop schedule
                    stopAnimations();
                    // Any touch cancels the pending hide and closes the tutorial for good.
                    hideTutorial();

                    // Start dragging mode if the button position change exceeds touchSlop
                    isDragging = false;
                    // Start positions for the drag; every move is measured from here, not from the
                    // previous move.
                    startLayoutX = layoutParams.x;
                    startLayoutY = layoutParams.y;
                    touchDownRawX = motionEvent.getRawX();
                    touchDownRawY = motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once the timer has removed the button, updateViewLayout on the detached view
                    // would fail, so moves are ignored.
                    if (!isButtonAttached) {
                        break;
                    }

                    // A button starting at x 912 with the finger moved 300 px left gives xDiffRaw
                    // -300, so x becomes 612.
                    float xDiffRaw = motionEvent.getRawX() - touchDownRawX;
                    float yDiffRaw = motionEvent.getRawY() - touchDownRawY;
                    // Until either axis moves more than touchSlop (15 px at density 3.0), moves
                    // are ignored and the release still counts as a tap.
                    if (!isDragging && !(Math.abs(xDiffRaw) > touchSlop || Math.abs(yDiffRaw) > touchSlop)) {
                        break;
                    }

                    // Stays set for the rest of the gesture, so the later release snaps the button
                    // instead of clicking it.
                    isDragging = true;
                    // Raw screen coordinates are used because the window itself moves during the
                    // drag. View-relative coordinates would feed that movement back in.
                    layoutParams.x = (int)(startLayoutX + xDiffRaw);
                    layoutParams.y = (int)(startLayoutY + yDiffRaw);
                    windowManager.updateViewLayout(buttonView, layoutParams);
                    // Moves still inside the slop return false; only dragging moves are consumed.
                    touched = true;
                    break;
                default:
                    break;
            }
            return touched;
        }
    }

    /**
     * Animates the window position, not a view transform: each frame writes the start plus a
     * fraction of the delta into layoutParams and pushes it to the WindowManager.
     */
    private final class PositionAnimation extends Animation {
        private final int startX;
        private final int startY;
        private final int deltaX;
        private final int deltaY;

        public PositionAnimation(int x, int y, int newX, int newY) {
            startX = x;
            startY = y;
            // The deltas are fixed here, so the animation ends on the target even if layoutParams
            // changes midway.
            deltaX = newX - x;
            deltaY = newY - y;
        }

        /**
         * Moving from x 100 to 0 gives a delta of -100; at interpolatedTime 0.505 the step is
         * -50.5, truncated to -50, which puts x at 50.
         */
        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
            // deltaX times interpolatedTime is truncated toward zero. BounceInterpolator
            // overshoots inside the range and lands on 1 at the end.
            layoutParams.x = startX + (int)(deltaX * interpolatedTime);
            layoutParams.y = startY + (int)(deltaY * interpolatedTime);
            windowManager.updateViewLayout(buttonView, layoutParams);
        }
    }
}
