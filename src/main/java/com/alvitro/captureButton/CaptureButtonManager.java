/*
 * Registers a React Native view manager that creates a CaptureButtonView for each mount. It
 * forwards the disabled, disabledOpacity and pressedOpacity props to it, logging each value.
 */
package com.alvitro.captureButton;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.alvitro.logger.CCLogger;

public class CaptureButtonManager extends ViewGroupManager<CaptureButtonView> {
    /**
     * The JavaScript side must use exactly this name, which getName returns.
     */
    public static final String REACT_CLASS = "CompanyCamCameraCaptureButton";
    public static final String TAG = "CaptureButtonManager";

    // ---------- Implementation ----------

    @Override
    protected CaptureButtonView createViewInstance(ThemedReactContext reactContext) {
        return new CaptureButtonView(reactContext);
    }

    // ---------- Properties ----------

    @ReactProp(name = "disabled")
    public void setDisabled(CaptureButtonView view, boolean newValue) {
        CCLogger.INSTANCE.debug("[prop 'disabled'] " + newValue);
        // Each view setter reapplies opacity at once, without animation.
        view.setDisabled(newValue);
    }

    @ReactProp(name = "disabledOpacity")
    public void setDisabledOpacity(CaptureButtonView view, double newValue) {
        CCLogger.INSTANCE.debug("[prop 'disabledOpacity'] " + newValue);
        view.setDisabledOpacity(newValue);
    }

    @ReactProp(name = "pressedOpacity")
    public void setPressedOpacity(CaptureButtonView view, double newValue) {
        CCLogger.INSTANCE.debug("[prop 'pressedOpacity'] " + newValue);
        view.setPressedOpacity(newValue);
    }

    // ---------- Boilerplate ----------

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
