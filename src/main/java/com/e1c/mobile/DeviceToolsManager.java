/*
 * Turns the device torch on and off and reports whether a flash exists, choosing once between a
 * Camera2-based controller and one based on the legacy Camera API. getFlashlight creates and
 * caches the controller; turnFlashlightOn and flashlightSupported go through it. The constructor
 * records the latest instance in a static field, so turnFlashlightOff can switch the torch off
 * without a reference to the manager and does nothing before any manager exists.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.annotation.Keep;

import java.io.IOException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class DeviceToolsManager {

	public interface FlashlightController {
		void setTorch(boolean enable);
		boolean hasFlash();
	}

	@SuppressLint("NewApi")
	public class Camera2Flashlight implements FlashlightController {
		@Override
		public void setTorch(boolean enable) {
			CameraManager cameraManager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager != null) {
				try {
					cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], enable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public boolean hasFlash() {
			try {
				CameraManager cameraManager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
				if (cameraManager != null) {
					return cameraManager.getCameraCharacteristics("0").get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Holds the camera open for as long as the torch is on. Enabling while the camera is already
	 * open returns at once, and disabling stops the preview and releases the camera so the next
	 * enable opens it again.
	 */
	public class LegacyFlashlight implements FlashlightController {

		public Camera camera;

		@Override
		public void setTorch(boolean enable) {
			if (enable) {
				if (camera != null) {
					return;
				}
				camera = Camera.open();
				Camera.Parameters parameters = camera.getParameters();
				// A focus mode the camera lacks would make setParameters fail.
				if (parameters.getSupportedFocusModes() != null
						&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				try {
					// Starts a preview on a throwaway texture with no visible view, and the torch
					// shines while that preview runs.
					camera.setPreviewTexture(new SurfaceTexture(0));
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.startPreview();
				String manufacturer = Build.MANUFACTURER;
				if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) { // Only for Samsung
					camera.autoFocus(new EmptyAutoFocusCallback());
				}
			} else if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}

		@Override
		public boolean hasFlash() {
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		}

		private class EmptyAutoFocusCallback implements Camera.AutoFocusCallback {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {}
		}
	}

	public static DeviceToolsManager instance = null;

	public FlashlightController flashlight = null;

	@Keep
	public DeviceToolsManager() {
		instance = this;
	}

	@Keep
	public boolean flashlightSupported() {
		return getFlashlight().hasFlash();
	}

	/**
	 * Uses Camera2 only from Android M on and only when CameraNewImpl reports support, found
	 * through reflection and invoked as a static method. The choice is cached, so it is made once
	 * per manager.
	 */
	public final FlashlightController getFlashlight() {
		if (flashlight != null) {
			return flashlight;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Class c = Class.forName("com.e1c.mobile.CameraNewImpl");
				Method m = c.getDeclaredMethod("isCamera2ApiSupported");
				boolean result = (Boolean) m.invoke(c);
				if (result) {
					flashlight = new Camera2Flashlight();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to the legacy camera API before Android M, or when Camera2 is
		// unsupported or its check failed.
		if (flashlight == null) {
			flashlight = new LegacyFlashlight();
		}
		return flashlight;
	}

	/**
	 * Does nothing on devices without a flash. turnFlashlightOff skips this check.
	 */
	@Keep
	public void turnFlashlightOn(boolean enable) {
		FlashlightController flashlight = getFlashlight();
		if (!flashlight.hasFlash()) {
			return;
		}
		flashlight.setTorch(enable);
	}

	static public void turnFlashlightOff() {
		if (instance != null) {
			instance.getFlashlight().setTorch(false);
		}
	}
}
