/*
 * Routes permission results for LoginActivity by request code. Code 102 goes to the one-key login
 * callbacks and 103 to the phone-binding callbacks, whether the permission was granted or denied.
 * Other codes are ignored, the rationale callback does nothing, and needShowRationale returns
 * false.
 */
package com.cydavel.ccreading.reader.activity;

import com.zhy.m.permission.PermissionProxy;

public class LoginActivity$$PermissionProxy implements PermissionProxy<LoginActivity> {
  @Override
  public void grant(LoginActivity target, int requestCode) {
    switch (requestCode) {
      case 102:
        target.onOneKeyPermissionGranted();
        break;
      case 103:
        target.onPhoneBindPermissionGranted();
        break;
      default:
        break;
    }
  }

  @Override
  public void denied(LoginActivity target, int requestCode) {
    switch (requestCode) {
      case 102:
        target.onOneKeyPermissionDenied();
        break;
      case 103:
        target.onPhoneBindPermissionDenied();
        break;
      default:
        break;
    }
  }

  @Override
  public void rationale(LoginActivity target, int requestCode) {
  }

  @Override
  public boolean needShowRationale(int requestCode) {
    return false;
  }
}
