/*
 * Routes permission results for request code 100 to the splash fragment's granted or denied
 * handler and ignores every other code. It never asks for a rationale, so rationale has nothing to
 * do.
 */
package com.cydavel.ccreading.reader.fragment;

import com.zhy.m.permission.PermissionProxy;

public class NewSplashFragment$$PermissionProxy implements PermissionProxy<NewSplashFragment> {
    @Override
    public void grant(NewSplashFragment fragment, int requestCode) {
        switch (requestCode) {
            case 100:
                fragment.onPermissionGranted();
                break;
            default:
                break;
        }
    }

    @Override
    public void denied(NewSplashFragment fragment, int requestCode) {
        switch (requestCode) {
            case 100:
                fragment.onPermissionDenied();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }

    @Override
    public void rationale(NewSplashFragment fragment, int requestCode) {
    }
}
