/*
 * Sends the typed e-mail and password through the shared ServiceHelper and waits for its callback.
 * The id returned by login is kept in requestId and saved across recreation, so a callback that
 * arrives after a rotation still matches this screen; results for other ids are ignored. While a
 * request is out, the progress bar shows and the button is disabled. Success returns RESULT_OK and
 * finishes; failure shows the error text.
 */
package com.privaza;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.BaseCommand;

/**
 * Signs the user in with e-mail and password; RESULT_OK once the service accepts them.
 */
public class LoginActivity extends AppCompatActivity implements ServiceHelper.SFServiceCallbackListener {

    private static final String STATE_REQUEST_ID = "requestId";

    private ServiceHelper serviceHelper;
    private EditText email;
    private EditText password;
    private Button signInButton;
    private TextView loginError;
    private ProgressBar loginProgress;
    /**
     * -1 means no request has been sent yet.
     */
    private int requestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        serviceHelper = PrivaZaApplication.getApplication().getServiceHelper();
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        loginError = (TextView) findViewById(R.id.login_error);
        loginProgress = (ProgressBar) findViewById(R.id.login_progress);
        signInButton = (Button) findViewById(R.id.sign_in_button);
        // The saved id is adopted only if the service still reports it as pending; a finished or
        // absent request leaves the form idle.
        if (savedInstanceState != null && serviceHelper.isPending(savedInstanceState.getInt(STATE_REQUEST_ID, -1))) {
            requestId = savedInstanceState.getInt(STATE_REQUEST_ID);
            loginProgress.setVisibility(View.VISIBLE);
            signInButton.setEnabled(false);
        }
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        loginError.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        // The returned id is what onServiceCallback compares against.
        requestId = serviceHelper.login(email.getText().toString(), password.getText().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener stays registered until onDestroy.
        serviceHelper.addListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when it is -1 or already finished; onCreate filters it with isPending.
        outState.putInt(STATE_REQUEST_ID, requestId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceHelper.removeListener(this);
    }

    @Override
    public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle resultData) {
        // The helper calls every listener, so results for requests this screen did not send are
        // dropped here.
        if (requestId != this.requestId) {
            return;
        }

        loginProgress.setVisibility(View.GONE);
        signInButton.setEnabled(true);
        if (resultCode == BaseCommand.RESULT_SUCCESS) {
            setResult(RESULT_OK);
            finish();
        } else {
            loginError.setVisibility(View.VISIBLE);
        }
    }
}
