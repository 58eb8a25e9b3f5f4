/*
 * Routes permission results for AccountAssociateActivity by request code. The permission library
 * calls grant or denied, which forward request code 104 to the activity's SMS granted or denied
 * handler. Other codes do nothing, and no code asks for a rationale.
 */
package com.cydavel.ccreading.reader.activity;

import com.zhy.m.permission.PermissionProxy;

public class AccountAssociateActivity$$PermissionProxy implements PermissionProxy<AccountAssociateActivity> {
  @Override
  public void grant(AccountAssociateActivity target, int requestCode) {
    switch (requestCode) {
      case 104:
        target.onSmsPermissionGranted();
        break;
    }
  }

  @Override
  public void denied(AccountAssociateActivity target, int requestCode) {
    switch (requestCode) {
      case 104:
        target.onSmsPermissionDenied();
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

  @Override
  public void rationale(AccountAssociateActivity target, int requestCode) {
    switch (requestCode) {
    }
  }
}
