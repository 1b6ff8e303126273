/*
 * Attaches a camera owned by the caller to this view's surface and restarts its preview whenever
 * the surface changes. The constructor keeps the camera and both callbacks and registers the view
 * with its own holder. surfaceCreated attaches the display. surfaceChanged stops the preview,
 * reattaches it, hooks the preview callback, starts the preview and asks for one autofocus, in
 * that order. surfaceDestroyed does nothing here.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Shows the camera preview; once the surface exists it sets the two callbacks again.
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;

        mHolder = getHolder();
        // Without this registration the holder never calls the three surface methods below, so the
        // preview would never be attached.
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface there is nothing to attach the camera to, so the restart is skipped.
        if (mHolder.getSurface() == null) {
            return;
        }
        // restart the preview on the new surface
        try {
            // The preview is stopped before the display is reattached, and only restarted after
            // the preview callback is set.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            // Focus is requested once for each surface change, and autoFocusCallback receives the
            // result.
            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // the activity stops and releases the camera (releaseCamera)
    }
}
