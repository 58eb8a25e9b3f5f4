package com.cydavel.account;

import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.test.AppTestBase;

/** What the account tests share besides AppTestBase: the session the app keeps. */
abstract class AccountTestBase extends AppTestBase {

    static String token() {
        return new PrefsHelper(app()).getString("token", "");
    }
}
