/*
 * Exercises the personal-info screen while signed in, checking each change against the stored
 * account and the server's userinfo reply. Nickname edits go through a helper that opens the edit
 * screen from the profile, types the name, and passes the edit screen's result back to the
 * profile. One test saves a valid name and one is refused a too-long name. The avatar test picks a
 * picture through the photo popup and feeds the gallery result back, so the server's big-image URL
 * must change and match the stored face URL.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.ModifyNickNameAcitivity;
import com.cydavel.ccreading.reader.activity.PersonalInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;

/** Personal info: nickname (ModifyNickNameAcitivity) and avatar (PhotoPopupWindow) saved on the server. */
public class AccountProfileTest extends AccountTestBase {

    /** Edits the nickname through the two screens and hands the result back to the profile. */
    private static void editNickName(PersonalInfoActivity profile, String nickName) {
        // Tapping the nickname row must start the edit screen; its intent is then used to build
        // that screen.
        profile.findViewById(R.id.personal_nick_lay).performClick();
        Intent started = started(ModifyNickNameAcitivity.class);
        ModifyNickNameAcitivity edit = Robolectric.buildActivity(ModifyNickNameAcitivity.class, started).setup().get();
        EditText field = (EditText) edit.findViewById(R.id.nick_name_et);
        // The edit field must start out holding the nickname currently stored on the account.
        assertEquals(account().getString("feature_nick_name"), field.getText().toString());
        field.setText(nickName);
        edit.findViewById(R.id.modify_nickname_confrim_button).performClick();
        // Confirming closes the edit screen at once; any save reply comes later.
        assertTrue(edit.isFinishing());
        // Robolectric does not pass results between these separately built activities, so the edit
        // screen's result code and intent are delivered to the profile by hand.
        shadowOf(profile).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void nickNameIsSavedOnTheServerAndInTheAccount() throws Exception {
        String phone = newPhone();
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", phone, register(phone, "first_1").getString("token"));
        final PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        final TextView nick = (TextView) profile.findViewById(R.id.personal_nick_tv);
        assertEquals(account().getString("feature_nick_name"), nick.getText().toString());
        assertEquals(phone, text(profile, R.id.personal_account_tv));

        editNickName(profile, "新的昵称");
        // The save is awaited through its success toast before reading the stored account, the
        // on-screen name and the server.
        idleUntil(() -> toasted("修改成功!"));
        assertEquals("新的昵称", account().getString("feature_nick_name"));
        assertEquals("新的昵称", nick.getText().toString());
        // The server's userinfo reply must carry the new name as userNickname.
        assertEquals("新的昵称", call("/user/userinfo", token()).getJSONObject("content")
                .getJSONObject("user").getString("userNickname"));
    }

    @Test
    public void tooLongNickNameIsRefusedAndNothingChanges() throws Exception {
        String phone = newPhone();
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", phone, register(phone, "first_1").getString("token"));
        String before = account().getString("feature_nick_name");
        PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        // This name is 17 characters long, one over the limit given in the refusal toast.
        editNickName(profile, "一二三四五六七八九十一二三四五六七");
        idleUntil(() -> toasted("昵称最多16个字"));
        // After the refusal the stored nickname must still be the one read before the edit.
        assertEquals(before, account().getString("feature_nick_name"));
    }

    @Test
    public void galleryPictureBecomesTheAvatarOnTheServer() throws Exception {
        String phone = newPhone();
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", phone, register(phone, "first_1").getString("token"));
        // The server's avatar URL is recorded first so the change can be proved afterwards.
        String before = call("/user/userinfo", token()).getJSONObject("content").getJSONObject("user")
                .getString("userBigImage");
        PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        profile.findViewById(R.id.personal_pic_lay).performClick();
        // The avatar row opens a popup window instead of a new screen.
        PopupWindow photos = shadowOf(app()).getLatestPopupWindow();
        assertTrue(photos.isShowing());
        photos.getContentView().findViewById(R.id.icon_btn_select).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        // Choosing the gallery entry must start a GET_CONTENT pick, which the test then answers
        // itself.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri picture = Uri.parse("content://photos/1");
        // A 16-byte stream is registered for the URI so that the app can open the picked picture
        // through the content resolver.
        shadowOf(app().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[16]));
        // Returning RESULT_OK with the URI as data acts as the gallery's answer to the pick
        // intent.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        idleUntil(() -> toasted("修改成功!"));
        String after = call("/user/userinfo", token()).getJSONObject("content").getJSONObject("user")
                .getString("userBigImage");
        // The upload must change the server's image URL, and the stored account's face URL must
        // equal the new value.
        assertNotEquals(before, after);
        assertEquals(after, account().getString("feature_face_url"));
    }
}
