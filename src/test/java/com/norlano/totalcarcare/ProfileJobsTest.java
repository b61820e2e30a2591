/*
 * Drives the profile screen inside MainActivity under Robolectric against the app's WebService
 * tables. Before each test a fresh login is signed up, its server row is completed with editClient
 * and copied to the stored user, and the drawer header is clicked so ProfileFragment fills the
 * container. Tests then read the fields, edit them through the action bar's edit and submit items,
 * change the password, and answer the gallery pick with a generated PNG. Server replies arrive
 * asynchronously, so each result is awaited with TestSupport.idleUntil on a toast, the stored user
 * or a server row.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlano.totalcarcare.fragments.ProfileFragment;
import com.norlano.totalcarcare.server.WebService;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Map;

import javax.imageio.ImageIO;

/** The profile, opened from the drawer header: see it, edit it, change the password and the picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private String login;
    private MainActivity main;
    private ProfileFragment profile;

    @Before
    public void reset() {
        TestSupport.resetStatics();
        // The nanoTime suffix gives each test its own login, and the expected email address is
        // built from it.
        login = "profil" + System.nanoTime();
        TestSupport.signUpAndLogIn(app, login, "Nadia Ben Salah");
        // A birthday of 0000-00-00 is expected to show as the label "Date de naissance", while the
        // licence date shows as sent.
        TestSupport.post("editClient", "id", "" + Utils.getUser(app).getId(), "user_phone", "22333444",
                "user_address", "Sousse", "user_birthday", "0000-00-00", "user_num_permis", "12/345678",
                "user_date_permis", "2010-05-04");
        // getClient is called again and its answer saved, so the stored user holds the edited
        // fields before MainActivity starts.
        Utils.saveUser(app, TestSupport.post("getClient", "user_login", login, "password", "secret"));
        main = TestSupport.startMain();
        // the drawer header
        ((View) main.findViewById(R.id.txt_name).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void profileShowsTheUser() {
        assertEquals("Nadia Ben Salah", text(R.id.edit_name));
        assertEquals("Sousse", text(R.id.edit_location));
        assertEquals("22333444", text(R.id.edit_phone_number));
        assertEquals(login + "@mail.example", text(R.id.edit_email_address));
        assertEquals("12/345678", text(R.id.edit_permis_number));
        assertEquals("Date de naissance", text(R.id.edit_birth_date));
        assertEquals("2010-05-04", text(R.id.edit_permis_issue_date));
        assertEquals(login, text(R.id.user_login));
    }

    @Test
    public void editedProfileIsSentAndShownInTheDrawer() {
        // Fields are changed after the edit item is clicked and sent with the submit item.
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        ((EditText) view(R.id.edit_name)).setText("Nadia Trabelsi");
        ((EditText) view(R.id.edit_phone_number)).setText("98765432");
        ((EditText) view(R.id.edit_permis_number)).setText("99/000111");
        // the address suggests the regions starting with the typed text
        ((EditText) view(R.id.edit_location)).setText("mo");
        ListView regions = (ListView) view(R.id.list_region);
        // Typing "mo" leaves a single suggestion, and clicking it writes "Monastir" into the
        // field.
        assertEquals(1, regions.getAdapter().getCount());
        regions.performItemClick(regions.getAdapter().getView(0, null, regions), 0, 0);
        assertEquals("Monastir", text(R.id.edit_location));
        // days to come are refused
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        view(R.id.edit_birth_date).performClick();
        TestSupport.pickDate(main.getSupportFragmentManager(), tomorrow);
        view(R.id.edit_permis_issue_date).performClick();
        TestSupport.pickDate(main.getSupportFragmentManager(), tomorrow);
        // A refused date leaves each field as it was before.
        assertEquals("Date de naissance", text(R.id.edit_birth_date));
        assertEquals("2010-05-04", text(R.id.edit_permis_issue_date));
        view(R.id.edit_birth_date).performClick();
        // The picker month is zero-based: 15, 5, 1990 shows as "15/6/1990 " with a trailing space,
        // and 4, 4, 2010 is sent as "4/5/2010 ".
        TestSupport.pickDate(main.getSupportFragmentManager(), 15, 5, 1990);
        view(R.id.edit_permis_issue_date).performClick();
        TestSupport.pickDate(main.getSupportFragmentManager(), 4, 4, 2010);
        assertEquals("15/6/1990 ", text(R.id.edit_birth_date));

        shadowOf(main).clickMenuItem(R.id.action_submit_profile);
        // The submit reply is asynchronous; its success toast marks the point after which the
        // server row, the stored user and the drawer name are checked.
        TestSupport.idleUntil(() -> "Utilisateur modifié avec succes".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> user = row("users", "id", Utils.getUser(app).getId());
        assertEquals("Nadia Trabelsi", user.get("user_fullname"));
        assertEquals("Monastir", user.get("user_address"));
        assertEquals("98765432", user.get("user_phone"));
        assertEquals("99/000111", user.get("user_num_permis"));
        assertEquals("15/6/1990 ", user.get("user_birthday"));
        assertEquals("4/5/2010 ", user.get("user_date_permis"));
        assertEquals("Nadia Trabelsi", Utils.getUser(app).getUser_fullname());
        assertEquals("Nadia Trabelsi", ((TextView) main.findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void passwordIsCheckedThenChanged() {
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        EditText old = (EditText) view(R.id.insert_old_pwd);
        EditText confirm = (EditText) view(R.id.confirm_new_pwd);
        old.setText("wrong");
        ((EditText) view(R.id.new_pwd)).setText("nouveau1");
        confirm.setText("nouveau1");
        shadowOf(main).clickMenuItem(R.id.action_submit_profile);
        // A wrong current password sets an error on that field.
        assertEquals("Votre ancien mot de passe est incorrect", old.getError().toString());

        // Each retry clicks edit again before submitting; here only the confirmation differs from
        // the new password.
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        old.setText("secret");
        confirm.setText("nouveau2");
        shadowOf(main).clickMenuItem(R.id.action_submit_profile);
        assertEquals("Les mots de passe ne correspondent pas", confirm.getError().toString());

        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        confirm.setText("nouveau1");
        shadowOf(main).clickMenuItem(R.id.action_submit_profile);
        TestSupport.idleUntil(() -> "Mot de passe modifié avec succes".equals(ShadowToast.getTextOfLatestToast()));
        // getClient now answers "NO" for the old password and a body holding the login for the new
        // one.
        assertEquals("NO", TestSupport.post("getClient", "user_login", login, "password", "secret"));
        assertTrue(TestSupport.post("getClient", "user_login", login, "password", "nouveau1").contains(login));
        // a second change in the same session takes the new password as the current one
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        old.setText("nouveau1");
        ((EditText) view(R.id.new_pwd)).setText("nouveau3");
        confirm.setText("nouveau3");
        shadowOf(main).clickMenuItem(R.id.action_submit_profile);
        // No toast is checked here; the wait ends when the server accepts the third password.
        TestSupport.idleUntil(() -> TestSupport.post("getClient", "user_login", login, "password", "nouveau3").contains(login));
    }

    @Test
    public void pickedPictureIsUploadedAndShown() throws Exception {
        pickPicture(1600, 1200);

        int id = Utils.getUser(app).getId();
        // The picture's URL is built from the user id, and the stored user's image field is
        // expected to end up equal to it.
        String url = "http://www.service-host.example/media/images/clients/img/USER_IMG_" + id + ".jpg";
        TestSupport.idleUntil(() -> url.equals(Utils.getUser(app).getUser_image()));
        // uploaded resized: halved while both sides stay at least 512
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream((byte[]) row("photos", "id_user", id).get("bytes")));
        // 1600x1200 halves once to 800x600; halving again would give 400x300, under 512, so the
        // width stays 800.
        assertEquals(800, uploaded.getWidth());
        // shown from its URL in the profile and the drawer header
        TestSupport.idleUntil(() -> TestSupport.showsDownloadedImage((ImageView) view(R.id.profile_image))
                && TestSupport.showsDownloadedImage((ImageView) main.findViewById(R.id.picture_profile)));
        // the server keeps it for the next login
        Utils.saveUser(app, TestSupport.post("getClient", "user_login", login, "password", "secret"));
        assertEquals(url, Utils.getUser(app).getUser_image());
    }

    @Test
    public void pictureUploadEndsAfterTheUserLeftTheProfile() throws Exception {
        // The upload starts here and is still running when the profile is left.
        pickPicture(600, 600);
        // "Accueil" from the drawer while the picture is sent
        ListView drawer = main.findViewById(R.id.listDrawer);
        // Position 0 of the drawer is clicked with a null view, and executing pending transactions
        // replaces the profile at once.
        drawer.performItemClick(null, 0, 0);
        main.getSupportFragmentManager().executePendingTransactions();

        String url = "http://www.service-host.example/media/images/clients/img/USER_IMG_" + Utils.getUser(app).getId() + ".jpg";
        // The stored user and the drawer picture must still update, although the profile fragment
        // is gone.
        TestSupport.idleUntil(() -> url.equals(Utils.getUser(app).getUser_image())
                && TestSupport.showsDownloadedImage((ImageView) main.findViewById(R.id.picture_profile)));
    }

    // The user picks a PNG of this size from the gallery, through the profile picture.
    private void pickPicture(int width, int height) throws Exception {
        // The temporary file is removed when the JVM exits.
        File png = File.createTempFile("photo", ".png");
        png.deleteOnExit();
        // A blank RGB image is enough, since only its size matters to the resize.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        view(R.id.img_container).performClick();
        // Clicking the picture container must start an ACTION_PICK for a result, which is answered
        // with RESULT_OK and the file's Uri as the gallery's data.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private static Map<String, Object> row(String table, String key, Object value) {
        // Scans the server table for the first row whose key column equals value; get throws
        // NoSuchElementException when none matches, which fails the test.
        return WebService.rows(table).stream().filter(row -> row.get(key).equals(value)).findFirst().get();
    }

    private View view(int id) {
        // Looks inside the fragment's own view; Fragment.getView is null once that view is
        // destroyed, so this works only while the profile is shown.
        return profile.getView().findViewById(id);
    }

    private String text(int id) {
        // EditText extends TextView, so the cast covers both the edit fields and plain labels.
        return ((TextView) view(id)).getText().toString();
    }
}
