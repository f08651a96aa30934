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

/**
 * SurfaceView that shows the preview of the given Camera and can switch between the front and back
 * camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder _surfaceHolder;
    private Camera _camera;
    boolean _isBackFacing;

    // Constructor that obtains context and camera
    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this._camera = camera;
        this._isBackFacing = true;
        this._surfaceHolder = this.getHolder();
        this._surfaceHolder.addCallback(this);
    }

    //Refresh camera
    void refreshCamera() {
        try {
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
        // Only unregisters the callback; the camera is not stopped or released here.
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

                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                // Orientation is always read from camera index 1, whichever camera is open.
                android.hardware.Camera.getCameraInfo(1, info);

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
                // Front-camera formula: e.g. sensor 270 at rotation 90 gives (270+90)%360 = 0,
                // then (360-0)%360 = 0; sensor 270 at rotation 0 gives 270, then 90.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;   // compensate the mirror

                _camera.setDisplayOrientation(result);
                refreshCamera();
            }
            catch (Exception e)
            {
                Log.i("CameraPreview", "cameraStopPreview exception " + e.getMessage());
            }
        }
    }

    // Swap between the two cameras
    @SuppressWarnings("deprecation")
    public void swapCamera() {
        int cameraCount = 0;
        cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        _camera.stopPreview();
        _camera.release();
        for ( int i = 0; i < cameraCount; i++ ) {
            Camera.getCameraInfo( i, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && _isBackFacing) {
                try {
                    _camera = Camera.open(i);
                } catch ( RuntimeException e ) {
                    Log.e("Error", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !_isBackFacing) {
                try {
                    _camera = Camera.open(i);
                } catch ( RuntimeException e ) {
                    Log.e("Error", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        // Flips even when opening failed.
        _isBackFacing = !_isBackFacing;
        refreshCamera();
    }
}
