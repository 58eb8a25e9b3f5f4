/*
 * Routes permission results for the login screen by request code: 102 goes to the one-key login
 * callbacks, 103 goes to the bind-phone callbacks, and any other code is ignored. No code defines
 * a rationale, so rationale does nothing and needShowRationale always returns false.
 */
package com.cydavel.ccreading.reader.activity;

import com.zhy.m.permission.PermissionProxy;

public class ConvenientLoginActivity$$PermissionProxy implements PermissionProxy<ConvenientLoginActivity> {
  @Override
  public void grant(ConvenientLoginActivity source, int requestCode) {
    switch (requestCode) {
    case 102:
      source.onOneKeyLoginGranted();
      break;
    case 103:
      source.onBindPhoneGranted();
      break;
    default:
      break;
    }
  }

  @Override
  public void denied(ConvenientLoginActivity source, int requestCode) {
    switch (requestCode) {
    case 102:
      source.onOneKeyLoginDenied();
      break;
    case 103:
      source.onBindPhoneDenied();
      break;
    default:
      break;
    }
  }

  @Override
  public void rationale(ConvenientLoginActivity source, int requestCode) {
    switch (requestCode) {
      default:
      break;
    }
  }

  @Override
  public boolean needShowRationale(int requestCode) {
    switch (requestCode) {
      default:
      return false;
    }
  }
}
