// Stand-in for the QQ Connect SDK's (open_sdk) com.tencent.connect.UserInfo: reads the signed-in
// QQ user's profile. Nobody is signed in to QQ here, so it answers through onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        Tencent.notInstalled(listener);
    }
}
