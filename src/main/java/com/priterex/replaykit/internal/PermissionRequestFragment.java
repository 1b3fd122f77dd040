/*
 * Asks the user for a set of runtime permissions through a headless fragment and reports the
 * outcome to a callback. The static requestPermissions entry packs the permission names into the
 * fragment's arguments, sets the listener and adds the fragment to the activity's content view.
 * onCreate then either requests the missing permissions or, if all are already held, reports a
 * grant at once. The result arrives in onRequestPermissionsResult, which reports a grant only when
 * every entry is granted, and both reporting paths end in finish, which drops the listener and
 * removes the fragment.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment {

    /**
     * Request code that tags this fragment's request, so onRequestPermissionsResult can tell its
     * own result from any other.
     */
    private final static int PERMISSIONS_REQUEST_CODE = 1112;
    /**
     * Bundle key under which requestPermissions stores the permission array that onCreate reads
     * back.
     */
    private final static String PERMISSION_LIST = "PERMISSION_LIST";
    /**
     * Set before the fragment is added and cleared by finish; it is not kept in the arguments, so
     * an instance the system recreates starts with a null listener and reports nothing.
     */
    private IPermissionRequestCallback mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle bundle = getArguments();
        // Precondition: the fragment was created by the static requestPermissions, which is what
        // puts this array into the arguments.
        String[] permissionList = bundle.getStringArray(PERMISSION_LIST);
        if (!Helper.hasPermissions(getActivity(), permissionList)) {
            // The static entry adds this fragment only on API 23 and up, so this check matches
            // that same condition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE);
            }
        } else {
            // Permissions are already available
            if (mListener != null) {
                mListener.onPermissionGrant();
            }

            // Removes the fragment right away, since no system dialog will return a result for it.
            finish();
        }
    }

    public void setListener(final IPermissionRequestCallback listener) {
        mListener = listener;
    }


    /**
     * The listener is cleared first so no callback fires after removal, then this fragment is
     * removed in a fresh transaction.
     */
    public void finish() {
        mListener = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * This method checks if all permissions are granted.
     *
     * @param grantResults array of results from permission request
     * @return true if all permissions granted else return false;
     */
    private boolean verifyPermissions(int[] grantResults)
    {
        // An empty result array counts as a denial, not as a grant of nothing.
        if (grantResults.length < 1)
        {
            return false;
        }

        for (int grantResult : grantResults)
        {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        /*
         * Check the scenario for which the Permission Request is created.
         */
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Example: results {GRANTED, DENIED} make verifyPermissions return false, so the
            // listener gets onPermissionDeny even though one permission was granted.
            if (verifyPermissions(grantResults)) {
                if (mListener != null) {
                    mListener.onPermissionGrant();
                }
            } else {
                if (mListener != null) {
                    mListener.onPermissionDeny();
                }
            }

            finish();
        }
    }

    public static void requestPermissions(final Context context, final ArrayList<String> permissions, final IPermissionRequestCallback listener) {
        // An empty list, or a device below API 23 where permissions are granted at install time,
        // reports a grant straight away without adding any fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.size() != 0) {
            PermissionRequestFragment fragment = new PermissionRequestFragment();
            fragment.setListener(listener);
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            Activity activity = (Activity) context;
            Bundle bundle = new Bundle();
            bundle.putStringArray(PERMISSION_LIST, permissions.toArray(new String[permissions.size()]));
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // android.R.id.content is the activity's root content view; the fragment builds no
            // view of its own, so this only gives it a container to be added to.
            fragmentTransaction.add(android.R.id.content, fragment);
            fragmentTransaction.commit();
        } else {
            if (listener != null) {
                listener.onPermissionGrant();
            }
        }
    }
}
