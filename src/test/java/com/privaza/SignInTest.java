package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privaza.schema.CAProvider;
import com.privaza.service.ServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Set;

import example.musicservice.MusicService;

/** Sign in from the drawer's button through LoginActivity, and sign out from it again. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String LIBRARY = "action=comp&mode=library";
    private static final String MUST_KNOW = "action=genres,periods,creators,works";

    private MusicService service;

    @Before
    public void setUp() {
        service = AppHost.start();
    }

    @Test
    public void signInFromTheDrawerKeepsTheTokenAndSignOutForgetsIt() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        Button button = home.findViewById(R.id.login_logout);
        assertEquals("Sign in", button.getText().toString());

        button.performClick();
        IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        LoginActivity login = signIn(request.intent, "alice@example.com", "alice-pass");
        AppHost.waitUntil("the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String token = PrivaZaApplication.getApplication().getUserManager().getAccessToken();
        assertEquals("alice@example.com", service.accountOf(token));
        assertEquals(token, new UserManager(RuntimeEnvironment.getApplication()).getAccessToken());
        AppHost.waitUntil("the library and Must Know reloaded", () -> requested(LIBRARY) == 2 && requested(MUST_KNOW) == 1);
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertEquals("Log out", button.getText().toString());

        PrivaZaApplication.getApplication().getServiceHelper().loadTracksToQueue(5000);
        AppHost.waitUntil("the queue filled", () -> queueSize() > 0);
        button.performClick();
        assertEquals("Sign in", button.getText().toString());
        AppHost.waitUntil("the sign-out", () -> !PrivaZaApplication.getApplication().getUserManager().isSignedIn());
        assertNull(service.accountOf(token));
        assertNull(new UserManager(RuntimeEnvironment.getApplication()).getAccessToken());
        assertEquals(0, queueSize());
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndKeepsNothing() {
        LoginActivity login = signIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class),
                "alice@example.com", "wrong-pass");
        AppHost.waitUntil("the error", () -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertFalse(PrivaZaApplication.getApplication().getUserManager().isSignedIn());
        assertNull(new UserManager(RuntimeEnvironment.getApplication()).getAccessToken());
    }

    @Test
    public void aSignInStillEndsTheScreenWhenItTurnsAndIsLeftWhileTheServiceWorks() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.email)).setText("alice@example.com");
        ((EditText) controller.get().findViewById(R.id.password)).setText("alice-pass");
        controller.get().findViewById(R.id.sign_in_button).performClick();
        controller.recreate().pause().stop();
        AppHost.waitUntil("the sign-in", controller.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void aRequestAfterSignInCarriesTheTokenAndOneAfterSignOutDoesNot() {
        ServiceHelper helper = PrivaZaApplication.getApplication().getServiceHelper();
        helper.login("bob@example.com", "bob-pass");
        AppHost.waitUntil("the reloads after sign-in", () -> service.requests().size() == 3);
        String token = PrivaZaApplication.getApplication().getUserManager().getAccessToken();
        assertEquals(Set.of(LIBRARY + "&access_token=" + token, MUST_KNOW + "&access_token=" + token),
                Set.copyOf(service.requests().subList(1, 3)));

        helper.logout();
        AppHost.waitUntil("the reloads after sign-out", () -> service.requests().size() == 6);
        assertEquals("action=unregister_device&access_token=" + token, service.requests().get(3));
        assertEquals(Set.of(LIBRARY, MUST_KNOW), Set.copyOf(service.requests().subList(4, 6)));
    }

    private static LoginActivity signIn(Intent intent, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    private int requested(String call) {
        return (int) service.requests().stream().filter(r -> r.startsWith(call)).count();
    }

    private static int queueSize() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CAProvider.getContentUri("track_queue"), null, null, null, null)) {
            return c.getCount();
        }
    }
}
