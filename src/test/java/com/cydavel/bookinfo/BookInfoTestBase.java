package com.cydavel.bookinfo;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydavel.ccreading.reader.activity.BookCommentActivity;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.test.AppTestBase;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the book details / comment tests share: the details screen, the book as the server has it, dialogs. */
abstract class BookInfoTestBase extends AppTestBase {

    /** The book's details as the server has them now. */
    static JSONObject details(String bookId, String token) throws Exception {
        return call("/book/book", token, "id", bookId).getJSONObject("content");
    }

    /** Opens the details screen of bookId and waits until the book is shown. */
    static ActivityController<BookInfoActivity> openBook(String bookId) throws Exception {
        Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("sybookid", bookId);
        ActivityController<BookInfoActivity> controller = Robolectric.buildActivity(BookInfoActivity.class, intent).setup();
        TextView name = (TextView) controller.get().findViewById(com.cydavel.ccreader.R.id.info_book_name);
        idleUntil(() -> name.getText().length() > 0);
        return controller;
    }

    /** Opens the details screen of bookId without waiting for it. */
    static BookInfoActivity openBookUnloaded(String bookId) {
        Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("sybookid", bookId);
        return Robolectric.buildActivity(BookInfoActivity.class, intent).setup().get();
    }

    /** Opens the comment list of bookId under the title string title. */
    static BookCommentActivity openComments(String bookId, int title) {
        Intent intent = new Intent(app(), BookCommentActivity.class).putExtra("sybookid", bookId).putExtra("title", title);
        return Robolectric.buildActivity(BookCommentActivity.class, intent).setup().get();
    }

    /** Every text shown under view, joined. */
    static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(allText(group.getChildAt(i))).append('|');
            }
        }
        return all.toString();
    }

    /** The dialog shown last, once it is showing and holds the view viewId. */
    static Dialog waitForDialog(int viewId) throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }
}
