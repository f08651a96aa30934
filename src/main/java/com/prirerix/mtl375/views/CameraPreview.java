/*
 * Shows a live android.hardware.Camera preview on a SurfaceView. The holder's callbacks drive it:
 * surfaceCreated attaches the camera and starts the preview, and surfaceChanged stops it, sets the
 * display orientation from the screen rotation and the sensor's mounting angle, then restarts it.
 * swapCamera releases the current camera and opens one facing the other way, with _isBackFacing
 * deciding which way the next swap goes.
 */
package com.prirerix.mtl375.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import ca.belnonia.aglib.logging.AGLog;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder _surfaceHolder;
    private Camera _camera;
    // Id of the open camera: PictureFragment opens id CAMERA_FACING_FRONT, swapCamera the one it
    // opens.
    private int _cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * True while the next swapCamera should open a front camera; it starts true and flips only
     * after a swap opens a camera.
     */
    boolean _isBackFacing;

    // Constructor that obtains context and camera
    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, Camera camera) {
        super(context);
        // The camera is opened by the caller; this view uses it and, in swapCamera, releases it.
        this._camera = camera;
        this._isBackFacing = true;
        this._surfaceHolder = this.getHolder();
        this._surfaceHolder.addCallback(this);
    }

    //Refresh camera
    void refreshCamera() {
        try {
            // The surface has to be attached before startPreview so the preview has somewhere to
            // draw; on an IOException startPreview is skipped and the error only logged.
            _camera.setPreviewDisplay(_surfaceHolder);
            _camera.startPreview();
        } catch (IOException e) {
            AGLog.d("iCamera", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        refreshCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this no further surface events reach the view, so a later surface does not restart
        // the preview.
        _surfaceHolder.removeCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Check Device Screen Orientation and set Orientation for Camera and SurfaceView
        if (_surfaceHolder.getSurface() != null)
        {
            try
            {
                _camera.stopPreview();

                Camera.CameraInfo info = new Camera.CameraInfo();
                // Reads the info of _cameraId, so the angle matches the camera swapCamera last
                // opened.
                Camera.getCameraInfo(_cameraId, info);

                WindowManager winManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);

                int rotation = winManager.getDefaultDisplay().getRotation();

                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }

                int result;
                // Front example: sensor 270 at rotation 90 gives (270+90)%360 = 0, mirrored to 0;
                // at rotation 0 it gives 270, mirrored to (360-270)%360 = 90.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + degrees) % 360;
                    result = (360 - result) % 360;   // compensate the mirror
                } else {
                    // Back camera: no mirror, e.g. sensor 90 at rotation 0 gives 90.
                    result = (info.orientation - degrees + 360) % 360;
                }

                _camera.setDisplayOrientation(result);
                refreshCamera();
            }
            catch (Exception e)
            {
                // Any failure, including a null camera after a failed swap, is only logged.
                Log.i("CameraPreview", "cameraStopPreview exception " + e.getMessage());
            }
        }
    }

    // Swap between the two cameras
    @SuppressWarnings("deprecation")
    public void swapCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        // Every camera is visited, so when several face the wanted way the last one that opens is
        // kept.
        for ( int i = 0; i < cameraCount; i++ ) {
            Camera.getCameraInfo( i, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && _isBackFacing) {
                try {
                    _camera = Camera.open(i);
                    _cameraId = i;
                } catch ( RuntimeException e ) {
                    Log.e("Error", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !_isBackFacing) {
                try {
                    _camera = Camera.open(i);
                    _cameraId = i;
                } catch ( RuntimeException e ) {
                    Log.e("Error", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        // Flips only when the other camera opened; otherwise no camera is held.
        if (_camera != null) {
            _isBackFacing = !_isBackFacing;
            refreshCamera();
        }
    }
}
