/*
 * Acts as a shutter button: it tracks pressed state from raw touch events, shows it through
 * opacity, and triggers a capture on the camera view last reported by CCCameraManager. A tap fires
 * only when the last pointer lifts while the button is still pressed. Prop setters change opacity
 * instantly, while release changes fade. A disabled button still tracks presses but never fires.
 */
package com.alvitro.captureButton;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.ReactContext;
import com.alvitro.CCCameraManager;
import com.alvitro.CCCameraView;

public class CaptureButtonView extends RelativeLayout {
    private Boolean propDisabled = false;
    private double propDisabledOpacity = 0.5;
    private double propPressedOpacity = 1.0;
    private Boolean isPressed = false;

    // ---------- Constructors ----------

    public CaptureButtonView(ReactContext context) {
        super(context);

        // Do not clip children to the bounds of this view
        this.setClipChildren(false);

        this.setOnTouchListener(new OnTouchListener() {
            // Counts a pointer only when it is strictly inside the view in local coordinates, so
            // points exactly on an edge are outside.
            private boolean anyTouchInBounds(View view, MotionEvent event) {
                int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    if (x > 0 && x < view.getWidth() && y > 0 && y < view.getHeight()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    // Every branch returns true so this view keeps receiving the rest of the
                    // gesture.
                    case MotionEvent.ACTION_DOWN:
                        CaptureButtonView.this.updatePressed(true);
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        CaptureButtonView.this.updatePressed(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Sliding off releases the press and sliding back re-presses it, so a tap
                        // fires only if the finger lifts inside.
                        CaptureButtonView.this.updatePressed(anyTouchInBounds(view, event));
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // The gesture was taken away: the button is released and fires nothing.
                        CaptureButtonView.this.updatePressed(false);
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Fall through
                    case MotionEvent.ACTION_UP:
                        // The pointer count still includes the lifting pointer, so
                        // ACTION_POINTER_UP always sees two or more and never fires. Only a final
                        // single-pointer ACTION_UP while pressed taps.
                        if (event.getPointerCount() == 1 && CaptureButtonView.this.isPressed) {
                            CaptureButtonView.this.updatePressed(false);
                            CaptureButtonView.this.onTap();
                        }
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    // ---------- Implementation ----------

    private void updatePressed(boolean newIsPressed) {
        // Skipping unchanged values stops repeated move events from restarting the animation.
        if (this.isPressed == newIsPressed) return;
        this.isPressed = newIsPressed;
        // Pressing sets alpha instantly; releasing fades back over 100 ms.
        this.updateOpacity(!newIsPressed);
    }

    private void onTap() {
        // The visual press has already been shown; only the capture is suppressed.
        if (this.propDisabled) return;

        CCCameraView cameraView = CCCameraManager.getLatestView();
        // Nothing happens when no camera view is registered.
        if (cameraView == null) return;
        cameraView.onCaptureButtonPress();
    }

    private void updateOpacity() {
        this.updateOpacity(false);
    }

    private void updateOpacity(boolean animated) {
        double alpha;
        // Disabled takes priority over pressed. With the defaults, a disabled button is 0.5 and a
        // pressed one stays 1.0, so there is no dimming until pressedOpacity is set.
        if (this.propDisabled) {
            alpha = this.propDisabledOpacity;
        } else if (this.isPressed) {
            alpha = this.propPressedOpacity;
        } else {
            alpha = 1.0;
        }
        if (animated) {
            this.animate().alpha((float)alpha).setDuration(100);
        } else {
            this.setAlpha((float)alpha);
        }
    }

    // ---------- Properties ----------

    public void setDisabled(boolean newValue) {
        this.propDisabled = newValue;
        this.updateOpacity();
    }

    public void setDisabledOpacity(double newValue) {
        this.propDisabledOpacity = newValue;
        this.updateOpacity();
    }

    public void setPressedOpacity(double newValue) {
        this.propPressedOpacity = newValue;
        this.updateOpacity();
    }
}
