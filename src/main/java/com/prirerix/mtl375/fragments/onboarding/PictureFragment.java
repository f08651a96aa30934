/*
 * Runs the profile-picture step of onboarding. It shows one of three panels in the same layout by
 * toggling container visibility: a permission placeholder, a live front-camera preview, or the
 * chosen picture. A picture comes either from the front camera, decoded and rotated in the JPEG
 * callback, or from the gallery through a bottom-sheet picker. Both paths store it in
 * pictureBitmap and switch to the picture panel, which releases the camera. onResume picks the
 * camera or placeholder panel from the camera permission, and onPause calls releaseCamera, so the
 * preview is rebuilt on each resume. The done button uploads pictureBitmap, stores the returned
 * account and tells the attached listener.
 */
package com.prirerix.mtl375.fragments.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.views.CameraPreview;

import gun0912.tedbottompicker.TedBottomPicker;

import java.io.IOException;
import java.io.InputStream;

public class PictureFragment extends Fragment {

    private static final String TAG = PictureFragment.class.getSimpleName();

    private View view;
    /**
     * True when pictureBitmap came from the gallery picker and false after a camera shot; it only
     * chooses the analytics label sent after a successful upload.
     */
    private boolean isCameraRoll = false;

    // Container
    private RelativeLayout  placeHolderContainer, cameraContainer, pictureTakenContainer, firstButtonsContainer, secondButtonsContainer;
    private TedBottomPicker fileBottomPicker;

    // Place holder content
    private AppCompatButton enablePermissionButton;


    // Picture taken content
    private AppCompatImageView pictureTakenImageView, circleOverlay;
    /**
     * Full-size picture from the camera or the gallery. The done button uploads this one, while
     * the image view shows a scaled copy from getPictureBitmapResized.
     */
    private Bitmap             pictureBitmap;
    private AppCompatButton    selectPictureButton, reTakePictureButton, doneButton;

    // Camera content
    private Camera                camera;
    private CameraPreview         cameraPreview;
    private SurfaceHolder         surfaceHolder;
    private AppCompatImageButton  takePictureButton;


    /**
     * These request codes only need to be distinct, so that onRequestPermissionsResult can tell
     * which prompt is being answered.
     */
    private static final int REQUEST_CAMERA_PERMISSION        = 111;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 112;

    /**
     * Set only when the host context implements PictureFragmentListener and cleared in onDetach,
     * so callers check it for null.
     */
    private PictureFragmentListener listener;





    /**
     * Returns a BitmapDrawable's own bitmap as is and ignores width and height. Any other drawable
     * is drawn into a new ARGB_8888 bitmap of width by height and stretched to fill it. In that
     * branch width and height must be positive, because Bitmap.createBitmap throws for zero sizes.
     */
    public static Bitmap drawableToBitmap (Drawable drawable, int width, int height) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_picture, container, false);

        // Container
        placeHolderContainer = view.findViewById(R.id.permissions_container);
        cameraContainer = view.findViewById(R.id.camera_container);
        pictureTakenContainer = view.findViewById(R.id.picture_taken_container);
        firstButtonsContainer = view.findViewById(R.id.first_buttons_container);
        secondButtonsContainer = view.findViewById(R.id.second_buttons_container);

        // Placeholder content
        enablePermissionButton = view.findViewById(R.id.enable_permission_button);

        // Picture taken content
        pictureTakenImageView = view.findViewById(R.id.picture_taken_imageview);
        selectPictureButton = view.findViewById(R.id.select_picture_button);
        reTakePictureButton = view.findViewById(R.id.take_picture_again_button);

        // Camera content
        takePictureButton = view.findViewById(R.id.take_picture_button);
        doneButton = view.findViewById(R.id.done_button);
        circleOverlay = view.findViewById(R.id.circle_overlay);

        // Set circle overlay
        circleOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                // Runs after layout, when circleOverlay has a real width and height. In this color
                // matrix each color channel gets 247 added, clamped at 255, and alpha becomes 255
                // minus alpha. So opaque pixels of the overlay turn transparent and transparent
                // ones turn opaque.
                float[] NEGATIVE = {
                        1.0f, 0.0f, 0.0f, 0.0f, 247.0f,
                        0.0f, 1.0f, 0.0f, 0.0f, 247.0f,
                        0.0f, 0.0f, 1.0f, 0.0f, 247.0f,
                        0.0f, 0.0f, 0.0f, -1.0f, 255.0f
                };


                Bitmap drawableToBitmap = drawableToBitmap(circleOverlay.getDrawable(), circleOverlay.getWidth(), circleOverlay.getHeight());

                if(drawableToBitmap != null) {
                    circleOverlay.setImageBitmap(drawableToBitmap);

                    // Tint the overlay with the color matrix
                    circleOverlay.getDrawable().setColorFilter(new ColorMatrixColorFilter(NEGATIVE));
                }

                // Removing the listener stops the conversion and tint from being applied again on
                // every later layout pass.
                circleOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        enablePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                // Below Android M nothing is requested, since permissions there are granted at
                // install time. The answer arrives in onRequestPermissionsResult, which opens the
                // camera on a grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.CAMERA,
                            },
                            REQUEST_CAMERA_PERMISSION
                    );
                }
            }
        });

        Analytics.onScreen(PictureFragment.class.getSimpleName());

        return view;
    }


    /**
     * Shared by showCameraContent and showPlaceholderContent, which both attach it to
     * selectPictureButton.
     */
    View.OnClickListener selectPictureListener = new View.OnClickListener() {
        @Override
        public void onClick (View view) {
            selectPictureButtonClicked();
        }
    };

    /**
     * Attached to takePictureButton only after showCameraContent has opened the camera.
     */
    View.OnClickListener takePictureListener = new View.OnClickListener() {
        @Override
        public void onClick (View view) {
            // Get a picture from the preview frame
            if (camera == null) {
                AGLog.d(TAG, "No camera");
            } else {
                // Only the third callback, the JPEG one, receives the picture data; the raw-image
                // callback is passed as null.
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter () {
                    }

                }, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken (byte[] data, Camera camera) {
                        // Raw JPEG data from the camera, rotated to the front camera orientation
                        Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);

                        // The rotation comes from the front camera's info, the same facing
                        // constant passed in getCameraInstance. For example, with an orientation
                        // of 270 a 1280x720 image becomes 720x1280.
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);

                        pictureBitmap = rotate(realImage, info.orientation);
                        isCameraRoll = false;

                        // This also releases the camera, so a new shot needs showCameraContent to
                        // reopen it.
                        setupPictureTakenContent();
                    }


                    // Makes a rotated copy of the whole bitmap; passing true filters the result so
                    // pixels are smoothed during rotation.
                    public Bitmap rotate (Bitmap bitmap, int degree) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();

                        Matrix mtx = new Matrix();
                        mtx.setRotate(degree);

                        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
                    }
                });
            }
        }
    };

    /**
     * Goes back to the live preview. pictureBitmap stays as it is until the next shot or gallery
     * pick replaces it.
     */
    View.OnClickListener reTakePictureListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {

            showCameraContent();
        }
    };

    /**
     * Uploads the full-size pictureBitmap, not the scaled copy shown on screen.
     */
    View.OnClickListener doneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // Post the photo to the Server
            MLProxy.getInstance().uploadProfilePicture(pictureBitmap, new AGProxy.AGProxyCallback<MLAccount>() {
                @Override
                public void onSuccess (MLAccount account) {
                    AGLog.i(TAG, "Success upload picture " + account);

                    // Stores the account returned by the server as the current one before the
                    // listener moves on.
                    AGAccountManager.getInstance().setCurrentAccount(account);

                    if(isCameraRoll) {
                        Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER,
                                          Analytics.PieChart.REGISTER_STEP_4,
                                          "Camera roll and done");
                    } else {
                        Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER,
                                          Analytics.PieChart.REGISTER_STEP_4,
                                          "Take photo and done");
                    }

                    // If the fragment was detached while the upload ran, no one is told.
                    if(listener != null) {
                        listener.onPictureFragmentDone();
                    }
                }


                @Override
                public void onError (ServiceError error) {
                    AGLog.e(TAG, "Error upload picture " + error.errorDescription);

                    // The picture panel stays shown, so done can be pressed again after the error
                    // dialog.
                    DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
                }
            });
        }
    };





    /**
     * Reads the current camera permission through the compat helper; onResume uses it to choose
     * between the camera and placeholder panels.
     */
    private boolean hasCameraPermissions () {
        int accessCameraPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

        return accessCameraPermission == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Stops the preview and clears its callback before release, then nulls camera so the next
     * showCameraContent opens it again. With no open camera it does nothing.
     */
    private void releaseCamera () {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            surfaceHolder = null;
            camera.release();
            camera = null;
        }
    }



    /**
     * Visibility changes happen at once, while the camera work is posted to run after the next
     * layout, when cameraContainer has its measured width. pictureTakenContainer is made INVISIBLE
     * rather than GONE, so its image view keeps a laid-out size.
     */
    public void showCameraContent () {

        placeHolderContainer.setVisibility(View.GONE);
        pictureTakenContainer.setVisibility(View.INVISIBLE);

        secondButtonsContainer.setVisibility(View.GONE);

        cameraContainer.setVisibility(View.VISIBLE);
        firstButtonsContainer.setVisibility(View.VISIBLE);

        takePictureButton.setVisibility(View.VISIBLE);


        view.post(new Runnable() {
            @Override
            public void run () {
                // A pause before this run has released the camera; the next resume posts again.
                if (!isResumed()) {
                    return;
                }
                // A failed open leaves camera null, and then no preview or button listeners are
                // set.
                if (camera == null) {
                    getCameraInstance();
                }

                if (camera != null) {
                    // A preview left from an earlier run is removed and detached from the camera
                    // first, so the container only ever holds one preview.
                    if (cameraPreview != null) {
                        cameraContainer.removeView(cameraPreview);
                        cameraPreview = null;
                        try {
                            camera.setPreviewDisplay(null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The preview's width over height, times the container width, sets the
                    // container height. For example, a 1280x720 preview in a 1080-pixel-wide
                    // container gives 1080 * 1.777… = 1920.
                    Camera.Size previewsize = camera.getParameters().getPreviewSize();

                    double ratio = (float) previewsize.width / previewsize.height;

                    int newHeight = (int) (cameraContainer.getWidth() * ratio);
                    cameraContainer.getLayoutParams().height = newHeight;

                    cameraPreview = new CameraPreview(getContext(), camera);

                    cameraContainer.addView(cameraPreview);

                    try {
                        // surfaceHolder is only ever set to null, so this call passes null; the
                        // CameraPreview built above is handed the camera directly.
                        camera.setPreviewDisplay(surfaceHolder);
                    } catch (IOException e) {
                        AGLog.d(TAG, "Camera Preview display Exception " + e.getMessage());
                    }

                    // The buttons get their listeners only once a camera is open.
                    takePictureButton.setOnClickListener(takePictureListener);
                    selectPictureButton.setOnClickListener(selectPictureListener);
                }
            }
        });
    }


    /**
     * Shows the chosen picture and its buttons, then releases the camera and drops the preview,
     * since onResume keeps this panel without reopening the camera.
     */
    public void setupPictureTakenContent () {
        placeHolderContainer.setVisibility(View.GONE);

        cameraContainer.setVisibility(View.INVISIBLE);
        firstButtonsContainer.setVisibility(View.GONE);

        pictureTakenContainer.setVisibility(View.VISIBLE);
        secondButtonsContainer.setVisibility(View.VISIBLE);

        pictureTakenImageView.setImageBitmap(getPictureBitmapResized());

        reTakePictureButton.setOnClickListener(reTakePictureListener);
        doneButton.setOnClickListener(doneButtonListener);

        releaseCamera();

        // Removing the preview after the release leaves the container empty for the next
        // showCameraContent.
        cameraContainer.removeView(cameraPreview);
        cameraPreview = null;
    }



    /**
     * Scales pictureBitmap to fit inside pictureTakenImageView, keeping its aspect ratio, and
     * returns null when there is no picture. For example, a 1000x800 view and a 3000x4000 picture
     * give a view ratio of 1.25, above the picture's 0.75, so the result is 600x800. A 4000x2000
     * picture, ratio 2, takes the other branch and becomes 1000x500.
     */
    private Bitmap getPictureBitmapResized() {
        Bitmap resized = pictureBitmap;

        try {
            if(pictureBitmap == null) {
                return null;
            }

            final int targetHeight = pictureTakenImageView.getHeight();
            final int targetWidth = pictureTakenImageView.getWidth();

            final int originalWidth = pictureBitmap.getWidth();
            final int originalHeight = pictureBitmap.getHeight();

            // A bitmap with a zero side skips scaling and is returned as is.
            if(originalWidth > 0 && originalHeight > 0) {
                final double imageRatio = (double)originalWidth / (double)originalHeight;

                // If the view has not been laid out, its sizes are 0 and the ratio is NaN. The
                // else branch then computes a height of 0 and createScaledBitmap throws, so the
                // catch below returns the unscaled picture.
                if(((double)targetWidth/targetHeight) > imageRatio) {
                    // Image to skinny
                    int newWidth = (int)(targetHeight * imageRatio);
                    resized = Bitmap.createScaledBitmap(pictureBitmap, newWidth, targetHeight, false);
                } else {
                    // Image to fat
                    int newHeight = (int)(targetWidth/imageRatio);
                    resized = Bitmap.createScaledBitmap(pictureBitmap, targetWidth, newHeight, false);
                }
            }
        } catch (Exception e) {
            // Fall back to the original bitmap
        }

        return resized;
    }





    /**
     * Only hides the capture button and leaves the camera and picture panels' visibility as it is.
     * From here the picture can still come from the gallery, and enablePermissionButton asks for
     * the camera.
     */
    public void showPlaceholderContent () {

        takePictureButton.setVisibility(View.GONE);
        secondButtonsContainer.setVisibility(View.GONE);

        placeHolderContainer.setVisibility(View.VISIBLE);

        firstButtonsContainer.setVisibility(View.VISIBLE);

        selectPictureButton.setOnClickListener(selectPictureListener);
    }


    /**
     * Opens the camera, passing CAMERA_FACING_FRONT; a failure is logged and leaves camera null
     * for callers to check.
     */
    private void getCameraInstance () {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (Exception e) {
            AGLog.d(TAG, "open camera exception " + e.getMessage());
        }
    }



    /**
     * Read and write storage permissions must both be granted before the picker opens.
     */
    public void selectPictureButtonClicked () {
        /*
         * Check if we have the permissions to use the file system
         */
        boolean hasStoragePermission = false;

        // The request below asks for both permissions together under a single request code.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            hasStoragePermission = true;
        }

        if (hasStoragePermission) {
            showSelectPictureList();
        } else {
            /*
             * Ask for file system permission
             */
            requestPermissions(
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    REQUEST_WRITE_STORAGE_PERMISSION
            );
        }
    }

    /**
     * Does nothing when the fragment is not attached to an activity. The picker is built without a
     * camera tile, so camera shots only come from the preview panel.
     */
    public void showSelectPictureList () {
        if(getActivity() != null) {
            fileBottomPicker = new TedBottomPicker.Builder(getActivity())
                    .showCameraTile(false)
                    .setOnImageSelectedListener(new TedBottomPicker.OnImageSelectedListener() {
                        @Override
                        public void onImageSelected (Uri uri) {
                            if (getActivity() != null) {
                                AGLog.i(TAG, "URI selected " + uri);

                                // The stream is closed by try-with-resources after decoding. A uri
                                // that cannot be opened is logged and leaves the current panel
                                // unchanged.
                                try (InputStream is = getActivity().getContentResolver().openInputStream(uri)) {
                                    // Returns null when the stream cannot be decoded.
                                    pictureBitmap = BitmapFactory.decodeStream(is);

                                    // A later camera shot sets it back to false.
                                    isCameraRoll = true;

                                    setupPictureTakenContent();
                                } catch (IOException e) {
                                    AGLog.i(TAG, "Select file URI exception " + e.getMessage());
                                }
                            }
                        }
                    }).create();

            // The picker is shown through the activity's fragment manager, not this fragment's
            // child manager.
            fileBottomPicker.show(getActivity().getSupportFragmentManager());
        }
    }


    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION : {
                // grantResults is empty when the request was cancelled, so its length is checked
                // before reading the single result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.CAMERA, "Granted");

                    showCameraContent();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.CAMERA, "Denied");
                }

                break;
            }
            case REQUEST_WRITE_STORAGE_PERMISSION: {
                // The two results follow the order of the request, read then write storage, and
                // both must be granted to open the picker. A denial is logged only from the first
                // result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.CAMERA_ROLL, "Granted");

                    showSelectPictureList();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Analytics.onEvent(Analytics.Event.PHONE_ACCESS, Analytics.PieChart.CAMERA_ROLL, "Denied");
                }

                break;
            }
            default: {
                AGLog.i(TAG, "Request permission result Default request code");
            }
        }

        if(camera != null) {

        }
    }


    /**
     * The listener is optional here: a host that does not implement PictureFragmentListener is
     * accepted and gets no done callback.
     */
    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        if (context instanceof PictureFragmentListener) {
            listener = (PictureFragmentListener) context;
        }
    }


    @Override
    public void onDetach () {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onResume () {
        super.onResume();

        // A picture on screen is kept; the camera was released when it was shown.
        if (pictureTakenContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        // Otherwise this runs on every resume because onPause releases the camera, so the preview
        // has to be rebuilt each time the fragment comes back.
        if (hasCameraPermissions()) {
            showCameraContent();
        } else {
            showPlaceholderContent();
        }
    }


    @Override
    public void onPause () {
        super.onPause();
        // Releasing on every pause frees the camera while the fragment is not shown; onResume
        // rebuilds the preview.
        releaseCamera();
    }

    /**
     * Implemented by the host activity to move on after the picture upload succeeds.
     */
    public interface PictureFragmentListener {
        void onPictureFragmentDone ();
    }
}
