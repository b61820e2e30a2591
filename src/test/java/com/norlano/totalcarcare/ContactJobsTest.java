/*
 * Drives the contact screen under Robolectric. Before each test, shared static state is reset and
 * a fresh user is signed up and logged in. Then MainActivity is started, its contact menu item is
 * clicked, and the view of the ContactFragment now in the container is kept. One test walks the
 * comment form through its required-field error, a successful send checked against the server's
 * comments rows, the form reset, and the connection alert with no network. Another leaves the
 * screen before the answer arrives. The last checks the view intents fired by the two link
 * buttons.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.norlano.totalcarcare.fragments.ContactFragment;
import com.norlano.totalcarcare.server.WebService;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** "Contactez-nous" from the home menu: send a comment, open the store page and the web site. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View contact;

    @Before
    public void openContact() {
        TestSupport.resetStatics();
        // Appending System.nanoTime() gives each run a distinct user name, so sign-up never meets
        // an existing account.
        TestSupport.signUpAndLogIn(app, "contact" + System.nanoTime(), "Lina Contact");
        main = TestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.action_contactez);
        // Idling the main looper lets the fragment transaction started by the menu click run;
        // without it findFragmentById could still return the previous fragment and the cast would
        // fail.
        shadowOf(Looper.getMainLooper()).idle();
        contact = ((ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getView();
    }

    @Test
    public void commentIsRequiredThenSentAndTheFormReset() {
        EditText comment = contact.findViewById(R.id.txt_commentaire_comm);
        EditText phone = contact.findViewById(R.id.txt_tel_comm);
        ((Spinner) contact.findViewById(R.id.txt_type_comm)).setSelection(1);
        // Position 1 of the type spinner, set just above, is expected to reach the server as the
        // type checked below; the comment is still empty, so this click must stop on its error.
        phone.setText("22111222");
        contact.findViewById(R.id.btn_comment).performClick();
        assertEquals("Veuillez saisir un commentaire!", comment.getError().toString());

        comment.setText("La station de Sousse était fermée dimanche.");
        contact.findViewById(R.id.btn_comment).performClick();
        // The send is asynchronous, so the test idles until the success toast appears instead of
        // asserting right after the click.
        TestSupport.idleUntil(() -> "Votre commentaire a été envoyé avec succès".equals(ShadowToast.getTextOfLatestToast()));
        int id = Utils.getUser(app).getId();
        // Filtering by the logged-in user's id isolates the single row this test sent from any
        // other rows in the comments table.
        List<Map<String, Object>> sent = WebService.rows("comments").stream()
                .filter(row -> row.get("user_id").equals(id)).collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals("Réclamation", sent.get(0).get("commentaire_type"));
        assertEquals("La station de Sousse était fermée dimanche.", sent.get(0).get("commentaire"));
        // After a successful send both the comment and the phone fields are expected to be
        // cleared.
        assertEquals("", comment.getText().toString());
        assertEquals("", phone.getText().toString());

        // offline: the connection alert
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the active network info set to null, the click must show the alert instead of
        // sending; the dialog is read right after the click, with no idling.
        comment.setText("Encore une question");
        contact.findViewById(R.id.btn_comment).performClick();
        assertEquals("Problème de connexion", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Veuillez vérifier votre connexion internet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void answerAfterTheUserLeftTheScreenIsStillShown() {
        ((EditText) contact.findViewById(R.id.txt_commentaire_comm)).setText("Merci");
        contact.findViewById(R.id.btn_comment).performClick();
        // Back twice, before the server has answered
        main.onBackPressed();
        main.onBackPressed();
        // The success toast is still expected after two back presses, so handling the answer must
        // not depend on the contact fragment still being shown.
        TestSupport.idleUntil(() -> "Votre commentaire a été envoyé avec succès".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void storeAndWebSiteButtonsOpenTheirPages() {
        contact.findViewById(R.id.img_btn_google).performClick();
        // getNextStartedActivity takes the started intents in order, so each intent is read
        // straight after its own click.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.services", store.getDataString());
        contact.findViewById(R.id.img_btn_net).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.fuelvendor.example/", site.getDataString());
    }
}
