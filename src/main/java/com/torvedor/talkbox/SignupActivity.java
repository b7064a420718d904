/*
 * Collects a username on the first signup screen, checks it with the server on a background task,
 * and moves on to the next signup step when the check succeeds. onCreate reads the redirect flag
 * from the launching intent, builds the views, then applies the theme; that flag decides whether
 * the previous-account link is shown and whether the keyboard opens by itself. The Next button and
 * the keyboard's done action run the same path: empty input shows an alert, otherwise a
 * connectivity check gates RegisterTask. A RESULT_OK from the next screen, or a tap on the
 * previous-account link, finishes this screen with RESULT_OK.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.Preferences;
import unnamed.ThemeHelper;

public class SignupActivity extends TalkBoxActivity
{
    /**
     * Intent extra key; when true the screen was opened as a redirect into registration rather
     * than as the normal start.
     */
    private static final String REDIRECT_REGISTER_KEY = "redirect_register_intent";

    private static final int DIALOG_DEFAULT = 0;
    /**
     * Id passed to showDialog for an empty username; onCreateDialog maps it to the Alert_34
     * message.
     */
    private static final int DIALOG_ALERT = 0;

    private RelativeLayout signupLayout;
    private TextView paragraphView;
    private EditText usernameField;
    private Button nextButton;
    private TextView loginPreviousAcctView;

    /**
     * Stays false when the launching intent carries no extras.
     */
    private boolean redirectRegister = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // receiverRegistered is inherited; only when it is true are the views built and themed,
        // otherwise no content view is set here.
        if (receiverRegistered)
        {
            Bundle b = this.getIntent().getExtras();
            if (b != null)
            {
                // getBoolean yields false when the key is absent.
                redirectRegister = b.getBoolean(REDIRECT_REGISTER_KEY);
            }

            // The flag must be read before initViews, which uses it for link visibility and the
            // keyboard, and applyTheme must follow initViews because it styles the fields assigned
            // there.
            this.initViews();
            this.applyTheme();
        }
    }

    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        signupLayout = (RelativeLayout) inflater.inflate(
                R.layout.signup, null);
        paragraphView = (TextView) signupLayout.findViewById(R.id.textSignupParagraph);
        nextButton = (Button) signupLayout.findViewById(R.id.next);
        usernameField = (EditText) signupLayout.findViewById(R.id.username);
        nextButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // isEmpty checks only length, so a username of spaces passes and is sent to the
                // server.
                if (TextUtils.isEmpty(usernameField.getText().toString()))
                {
                    showDialog(DIALOG_ALERT);
                }
                else
                {
                    // Registration starts only when the inherited connectivity check returns true;
                    // the keyboard is hidden in either case.
                    if (SignupActivity.this.checkConnectivity(true))
                    {
                        registerUser(usernameField.getText().toString());
                    }
                    hideKeyboard(usernameField);
                }
            }
        });
        /***
         * Done / enter action on the keyboard
         */

        usernameField.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ev)
            {
                boolean isConsumeEvent = false;

                // Accepts the IME done action, or a key-down event whose action id equals
                // KEYCODE_UNKNOWN (0), as some keyboards report Enter that way.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (ev != null && ev.getAction() == KeyEvent.ACTION_DOWN && actionId == KeyEvent.KEYCODE_UNKNOWN))
                {
                    if (TextUtils.isEmpty(usernameField.getText().toString()))
                    {
                        showDialog(DIALOG_ALERT);
                    }
                    else
                    {
                        if (SignupActivity.this.checkConnectivity(true))
                        {
                            registerUser(usernameField.getText().toString());
                        }
                        hideKeyboard(usernameField);
                    }

                    // Returning true for handled actions stops the editor's default action from
                    // also running.
                    isConsumeEvent = true;
                }

                return isConsumeEvent;
            }
        });

        loginPreviousAcctView = (TextView)signupLayout.findViewById(R.id.login_previous_acct);
        loginPreviousAcctView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns RESULT_OK to the caller just as a finished signup does, so the caller
                // cannot tell the two apart by result code.
                SignupActivity.this.setResult(Activity.RESULT_OK, null);
                SignupActivity.this.finish();
            }
        });

        if (redirectRegister)
        {
            loginPreviousAcctView.setVisibility(View.VISIBLE);
        }
        else
        {
            loginPreviousAcctView.setVisibility(View.GONE);
        }

        setContentView(signupLayout);

        // Only in the normal flow does the keyboard open by itself, 300 ms after the content view
        // is set.
        if (!redirectRegister)
        {
            this.showKeyboardDelayed(usernameField, 300);
        }
    }

    @Override
    public void onBackPressed()
    {
        // A redirected user who is not logged in leaves by finish without setting a result; every
        // other case uses the inherited back handling.
        if (!Preferences.isLoggedIn() && redirectRegister)
        {
            this.finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void applyTheme()
    {
        super.applyTheme();

        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_create_group_name_field", usernameField);

        ThemeHelper.applyStyle("button_positive", nextButton);

        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_medium", paragraphView);

        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", loginPreviousAcctView);
    }

    @Override
    protected boolean isFromSignupFlow()
    {
        return true;
    }

    private void openSignupNext(String username)
    {
        Intent intentView = new Intent(Intent.ACTION_VIEW);
        intentView.setClass(this, SignupNextActivity.class);
        intentView.putExtra("EXTRA_INTENT_USERNAME", username);
        // Request code 0 is the value onActivityResult matches.
        startActivityForResult(intentView, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome leaves this screen open so another username can be tried.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK, null);
            this.finish();
        }
    }

    private void registerUser(String username)
    {
        new RegisterTask().execute(username);
    }

    /**
     * The username is saved in a field during doInBackground and read in onPostExecute, which
     * AsyncTask runs after doInBackground returns, so openSignupNext receives the checked name.
     */
    class RegisterTask extends AsyncTask<String, Void, ApiResult>
    {
        private ProgressDialog progressDialog;
        private String username;

        public RegisterTask()
        {
            // Built in the constructor, which runs on the UI thread inside registerUser; not
            // cancelable, so the user waits for the check.
            progressDialog = new ProgressDialog(SignupActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            return doRegister(params);
        }

        protected ApiResult doRegister(String... params)
        {
            username = params[0];

            // The result comes solely from ApiClient.checkUsername with the one name passed to
            // execute.
            return ApiClient.checkUsername(username);
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            handleRegisterResult(result);
        }

        protected void handleRegisterResult(ApiResult result)
        {
            isCancelled();

            // The spinner is dismissed before either outcome, so the next screen or error dialog
            // is not covered.
            progressDialog.dismiss();

            if (result.isSuccess())
            {
                openSignupNext(username);
            }
            else
            {
                // The server's message is shown when non-null and non-empty; otherwise the fixed
                // Alert_10 string is used.
                String message = (result.getMessage() != null && !result.getMessage().equals(""))
                        ? result.getMessage() : getString(R.string.Alert_10);

                AlertDialog dialog = new AlertDialog.Builder(SignupActivity.this)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                         })
                    .create();
                dialog.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The base class gets the first chance; only ids it returns null for reach the switch.
        Dialog dialog = super.onCreateDialog(id);

        if (dialog == null)
        {
            int message_id = -1;

            switch (id)
            {
                case DIALOG_ALERT:
                    message_id = R.string.Alert_34;
                    break;
            }

            // Ids not matched by the switch leave message_id at -1 and make this method return
            // null.
            if (message_id == -1)
            {
                dialog = null;
            }
            else
            {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(message_id)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        })
                    .create();

                // Through the managed-dialog mechanism this dialog is built on the first
                // showDialog for its id and reused afterwards.
                dialog = alertDialog;
            }
        }

        return dialog;
    }
}
