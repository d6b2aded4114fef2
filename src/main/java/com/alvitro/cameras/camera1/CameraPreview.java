/*
 * Shows the legacy camera preview in a surface whose size and position come from a
 * RectConfiguration, and can paint the surface solid black for a fixed time.
 * setLayoutConfiguration stores the configuration that onMeasure later reports. enableBlackout
 * sets a flag that draw reads, then schedules a main-thread task that notifies the caller once and
 * clears the flag.
 */
package com.alvitro.cameras.camera1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.alvitro.logger.CCLogger;
import com.alvitro.utils.RectConfiguration;

public class CameraPreview extends SurfaceView {
    public RectConfiguration mConfig = new RectConfiguration();

    public static final long BLACKOUT_DURATION_MS = 650;

    public interface BlackoutDoneHandler {
        void onBlackoutDone();
    }

    private static final String TAG = "CameraPreview";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BlackoutDoneHandler blackoutDoneHandler = null;
    private boolean blackoutEnabled = false;

    private final Runnable disableBlackoutTask = new Runnable() {
        @Override public void run() {
            if (blackoutDoneHandler != null) {
                blackoutDoneHandler.onBlackoutDone();
            }
            blackoutDoneHandler = null;
            disableBlackout();
        }
    };

    public CameraPreview(Context context) {
        super(context);
    }

    public void setLayoutConfiguration(RectConfiguration cfg) {
        mConfig = cfg;

        CCLogger.INSTANCE.debug("setLayoutConfiguration called with: " + mConfig);

        // The scaled contents size and the margins become RelativeLayout parameters. onMeasure
        // reports the same stored size, so both always agree on one configuration.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cfg.scaledContents.width, cfg.scaledContents.height);
        params.setMargins(cfg.margins.left, cfg.margins.top, cfg.margins.right, cfg.margins.bottom);

        setLayoutParams(params);
        invalidate();
        requestLayout();
    }

    public void enableBlackout(BlackoutDoneHandler handler) {
        // Removing the pending task first makes repeated calls restart the 650 ms timer. The
        // earlier done handler is replaced and is never called.
        this.handler.removeCallbacks(disableBlackoutTask);
        blackoutDoneHandler = handler;
        blackoutEnabled = true;
        // SurfaceView skips draw by default. Turning that off lets draw paint the black fill, and
        // disableBlackout turns it back on.
        setWillNotDraw(false);
        invalidate();
        this.handler.postDelayed(disableBlackoutTask, BLACKOUT_DURATION_MS);
    }

    private void disableBlackout() {
        handler.removeCallbacks(disableBlackoutTask);
        setWillNotDraw(true);
        blackoutEnabled = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CCLogger.INSTANCE.debug("onMeasure called with: " + mConfig);
        // Ignores the parent's measure specs and always reports the configured scaled size, even
        // if that exceeds the space offered.
        setMeasuredDimension(mConfig.scaledContents.width, mConfig.scaledContents.height);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (blackoutEnabled) {
            canvas.drawColor(Color.BLACK);
        }
    }
}
