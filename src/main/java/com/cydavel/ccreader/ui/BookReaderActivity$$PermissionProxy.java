/*
 * Routes permission results for BookReaderActivity by request code. For 106, a grant calls
 * onSmsPermissionGranted and a denial calls onSmsPermissionDenied; any other code is ignored.
 */
package com.cydavel.ccreader.ui;

import com.zhy.m.permission.PermissionProxy;

public class BookReaderActivity$$PermissionProxy implements PermissionProxy<BookReaderActivity> {

    @Override
    public void denied(BookReaderActivity target, int requestCode) {

        switch (requestCode) {

            case 106:
                target.onSmsPermissionDenied();
                break;

            default:
                break;
        }
    }

    @Override
    public void grant(BookReaderActivity target, int requestCode) {

        switch (requestCode) {

            case 106:
                target.onSmsPermissionGranted();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {

        // No request code ever asks for a rationale, so the empty rationale callback has nothing
        // to show.
        return false;

    }

    @Override
    public void rationale(BookReaderActivity target, int requestCode) {

    }

}
