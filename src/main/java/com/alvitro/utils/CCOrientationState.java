package com.alvitro.utils;

/**
 * How the device is held (physical rotation, from the orientation sensor, clockwise) and how the
 * app's interface is turned (from the display); the total is the device's turn relative to the
 * interface.
 */
public class CCOrientationState {
    private CCOrientationEnum physicalRotation = CCOrientationEnum.ROTATION_0;
    private CCOrientationEnum interfaceRotation = CCOrientationEnum.ROTATION_0;

    public CCOrientationEnum getPhysicalRotation() {
        return physicalRotation;
    }

    public CCOrientationEnum getInterfaceRotation() {
        return interfaceRotation;
    }

    public CCOrientationEnum getTotalRotation() {
        return physicalRotation.plus(interfaceRotation);
    }

    /**
     * Takes the orientation sensor's degrees (0 to 359) and snaps them to the nearest quarter turn,
     * so 44 gives 0, 46 gives 90 and 316 gives 0. Returns true when the snapped value changed.
     */
    public boolean setPhysicalDegrees(int degrees) {
        CCOrientationEnum snapped = CCOrientationEnum.fromDegrees(Math.round(degrees / 90f) * 90);
        boolean changed = snapped != physicalRotation;
        physicalRotation = snapped;
        return changed;
    }

    public void setInterfaceRotation(CCOrientationEnum rotation) {
        interfaceRotation = rotation;
    }
}
