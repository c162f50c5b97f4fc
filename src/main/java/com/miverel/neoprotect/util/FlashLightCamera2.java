package com.miverel.neoprotect.util;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Torch of the first camera that has a flash, driven through CameraManager.setTorchMode. Errors
 * are only logged, so a missing or busy camera leaves the torch off without throwing.
 */
public class FlashLightCamera2 {

    private static final String TAG = FlashLightCamera2.class.getSimpleName();

    private final CameraManager cameraManager;
    private String cameraId;

    public FlashLightCamera2(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Looks for the camera with a flash. Without one, turnOn and turnOff do nothing.
     */
    public void open() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "No camera: " + e);
        }
    }

    public void turnOn() {
        setTorchMode(true);
    }

    public void turnOff() {
        setTorchMode(false);
    }

    private void setTorchMode(boolean enabled) {
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, enabled);
        } catch (Exception e) {
            Log.e(TAG, "Torch not set: " + e);
        }
    }
}
