/*
 * Obtains screen-capture consent through a headless fragment. As soon as it is attached to an
 * activity it launches the MediaProjectionManager consent intent. onActivityResult then hands the
 * result Intent to the listener on approval, or shows a toast and reports a denial message
 * otherwise, and in both cases it removes itself through finish. The listener has to be set before
 * the result arrives, because the request already starts from onAttach.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment {

    private final static int REQUEST_RECORD_PERMISSION_CODE = 1111;

    private MediaProjectionManager mProjectionManager;

    private IScreenRecorderPermissionRequestCallback mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onContextAttached(activity);
    }

    private void onContextAttached(Context context) {
        // Request screen recording permission
        requestRecordingPermission();
    }

    public void setListener(final IScreenRecorderPermissionRequestCallback listener) {
        mListener = listener;
    }

    public void requestRecordingPermission() {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The null third argument is the options Bundle; the result comes back to this fragment's
        // onActivityResult under REQUEST_RECORD_PERMISSION_CODE.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORD_PERMISSION_CODE, null);
    }

    public void finish() {
        mProjectionManager = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RECORD_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                //Inform listener that permission was granted
                if (mListener != null) {
                    mListener.onScreenRecordingPermissionGranted(data);
                }
            } else if (mListener != null) {
                Toast.makeText(getActivity(), "录屏权限未开启", Toast.LENGTH_LONG).show();
                mListener.onScreenRecordingPermissionDenied("录屏权限未开启");
            }
            finish();
        }
    }
}
