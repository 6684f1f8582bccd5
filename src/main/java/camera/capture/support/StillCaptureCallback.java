package camera.capture.support;

import android.hardware.camera2.CameraCaptureSession;

/**
 * The callback of the still capture request. The photo itself arrives through the backend's
 * ImageReader, so the capture's own results need no handling.
 */
public class StillCaptureCallback extends CameraCaptureSession.CaptureCallback
{
}
