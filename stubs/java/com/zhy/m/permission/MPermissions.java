// Stand-in for MPermissions (com.zhy:mpermission-api) MPermissions: asks Android for runtime
// permissions on behalf of an Activity or a Fragment and hands the answer to the target's
// "<Target>$$PermissionProxy" class (grant / denied / rationale).
package com.zhy.m.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MPermissions {
    private static final String SUFFIX = "$$PermissionProxy";

    /**
     * Runs the grant method at once when every permission is held; otherwise asks Android for the
     * missing ones. The answer comes back through the target's onRequestPermissionsResult, which
     * passes it on to onRequestPermissionsResult below.
     */
    public static void requestPermissions(Object target, int requestCode, String... permissions) {
        Activity activity = activityOf(target);
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        PermissionProxy<Object> proxy = findProxy(target);
        if (missing.isEmpty()) {
            proxy.grant(target, requestCode);
            return;
        }
        String[] asked = missing.toArray(new String[missing.size()]);
        if (proxy.needShowRationale(requestCode) && shouldShowRationale(activity, asked)) {
            proxy.rationale(target, requestCode);
            return;
        }
        if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(asked, requestCode);
        } else if (target instanceof android.app.Fragment) {
            ((android.app.Fragment) target).requestPermissions(asked, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, asked, requestCode);
        }
    }

    /** Routes Android's answer: grant when every permission was granted, else denied. */
    public static void onRequestPermissionsResult(Object target, int requestCode, String[] permissions,
            int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        PermissionProxy<Object> proxy = findProxy(target);
        if (granted) {
            proxy.grant(target, requestCode);
        } else {
            proxy.denied(target, requestCode);
        }
    }

    private static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private static Activity activityOf(Object target) {
        if (target instanceof Activity) {
            return (Activity) target;
        }
        if (target instanceof Fragment) {
            return ((Fragment) target).getActivity();
        }
        if (target instanceof android.app.Fragment) {
            return ((android.app.Fragment) target).getActivity();
        }
        throw new IllegalArgumentException(target.getClass().getName() + " is not an Activity or a Fragment");
    }

    @SuppressWarnings("unchecked")
    private static PermissionProxy<Object> findProxy(Object target) {
        String name = target.getClass().getName() + SUFFIX;
        try {
            return (PermissionProxy<Object>) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("no permission proxy " + name, e);
        }
    }
}
