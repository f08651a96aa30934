// Stand-in for the TedBottomPicker library's (1.x API) class gun0912.tedbottompicker.TedBottomPicker
// (Builder(Context), showCameraTile, setOnImageSelectedListener, create, show(FragmentManager),
// OnImageSelectedListener). Instead of its own bottom sheet of thumbnails, show() adds this headless
// fragment, which opens the system gallery picker (ACTION_PICK on the external images) and hands
// the picked image's content Uri to the listener once, on the main thread. A cancelled pick calls
// nothing. Either way the fragment removes itself.
package gun0912.tedbottompicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class TedBottomPicker extends Fragment {

    private static final String TAG = "TedBottomPicker";
    private static final int REQUEST_PICK_IMAGE = 1;

    private OnImageSelectedListener onImageSelectedListener;
    private boolean pickStarted;

    public TedBottomPicker() {
        // The listener lives in this instance, so it is kept across configuration changes.
        setRetainInstance(true);
    }

    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!pickStarted) {
            pickStarted = true;
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    REQUEST_PICK_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                && onImageSelectedListener != null) {
            onImageSelectedListener.onImageSelected(data.getData());
        }
    }

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    public static class Builder {

        private OnImageSelectedListener onImageSelectedListener;

        public Builder(Context context) {
        }

        /** The system picker has no camera tile, so there is nothing to hide. */
        public Builder showCameraTile(boolean showCameraTile) {
            return this;
        }

        public Builder setOnImageSelectedListener(OnImageSelectedListener onImageSelectedListener) {
            this.onImageSelectedListener = onImageSelectedListener;
            return this;
        }

        public TedBottomPicker create() {
            TedBottomPicker picker = new TedBottomPicker();
            picker.onImageSelectedListener = onImageSelectedListener;
            return picker;
        }
    }
}
