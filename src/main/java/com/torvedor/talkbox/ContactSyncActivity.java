/*
 * Collects the user's phone number for contact sync. It preselects a country from the network or
 * SIM country, then checks the number's length against that country's rule. A number that passes
 * opens SmsVerificationActivity with request code 1. A RESULT_OK from that screen, or from request
 * code 2, saves the number and ends this screen with RESULT_OK. The country picker returns through
 * REQUEST_SELECT_COUNTRY with a new dial prefix and length rule. Country data comes from
 * CountryDatabase, and the full list is kept in a static soft cache. The SMS-send helper shows a
 * progress dialog and arms a 30-second timeout that shares the activity lock with its success
 * callback.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvedor.talkbox.service.SmsVerificationService;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppGlobals;
import unnamed.CountryDatabase;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.SyncServiceHub;
import unnamed.TextSizeUtils;

/**
 * fromSignupFlow and receiverRegistered come from TalkBoxActivity. The first changes back
 * handling, the link-later button and the extras passed on; the second decides whether setup and
 * teardown run at all.
 */
public class ContactSyncActivity extends TalkBoxActivity
{
    /**
     * Request code for the country picker; its result carries EXTRA_ZIP_CODE and
     * EXTRA_PHONE_NUMBER_LENGTH.
     */
    public static final int REQUEST_SELECT_COUNTRY = 4;
    /**
     * Result code a child activity can return to close this screen too. onActivityResult finishes
     * on it for any request except the country picker.
     */
    public static final int RESULT_CLOSE = 5;
    public static final String EXTRA_ZIP_CODE = "zipCode";
    public static final String EXTRA_PHONE_NUMBER_LENGTH = "phoneNumberLength";

    /**
     * Delay after which the timeout task reports a failed send if the progress dialog is still
     * showing.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * List position used when no country ISO is found or the database gives no match.
     */
    private static final int DEFAULT_COUNTRY_INDEX = 90;

    /**
     * Ids passed to showDialog; onCreateDialog maps each one to its message.
     */
    private static final int DIALOG_EMPTY_NUMBER = 0;
    private static final int DIALOG_VERIFICATION_FAILED = 1;
    private static final int DIALOG_INVALID_NUMBER = 2;
    private static final int DIALOG_NO_NETWORK = 10001;

    // cache country list
    private static SoftReference cachedCountries = null;

    private TextView countryCodeLabel;
    private EditText phoneNumberInput;
    private Button sendButton;
    private TextView privacyText;
    private Button linkLaterButton;
    private TextView syncDescription;
    private TextView syncNote;

    private ProgressDialog progressDialog;
    private Timer timeoutTimer;

    /**
     * Dial prefix shown after "+" and passed on as ZIPCODE. It is set from the detected or default
     * country, then replaced by the picker's result.
     */
    private String zipCode;
    /**
     * Trimmed input captured by each send path; onActivityResult saves it when verification
     * succeeds.
     */
    private String phoneNumber;
    private String verificationCode;
    /**
     * Country list from loadCountries, indexed by countryIndex in onCreate.
     */
    private ArrayList countries;
    /**
     * Exact digit count required by isValidPhoneLength; 0 means any non-empty number passes. It
     * stays 0 when no country ISO is found.
     */
    private int phoneNumberLength;
    private boolean isMeizuDevice = false;

    /**
     * Callbacks for sendVerificationSms. Success takes the activity lock, the same one the timeout
     * task in startTimeoutTimer takes, so the two cannot interleave.
     */
    private SmsVerificationService.SmsResultListener smsListener = new SmsVerificationService.SmsResultListener ()
    {
        // The dialog is dismissed and the timer cancelled inside the lock, so a timeout task that
        // runs afterwards finds the dialog hidden and reports nothing.
        @Override
        public void onSendSucceeded(String phoneNumber)
        {
            synchronized (ContactSyncActivity.this)
            {
                progressDialog.dismiss();
                cancelTimeoutTimer();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(ContactSyncActivity.this, SmsVerificationActivity.class);
                intent.putExtra("ZIPCODE", zipCode);
                intent.putExtra("PHONE_NUMBER", phoneNumber);
                intent.putExtra("SMS_VERIFICATION_CODE", verificationCode);
                intent.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
                startActivityForResult(intent, 1);
            }
        }

        @Override
        public void onSendFailed(String phoneNumber, int errorCode)
        {
            progressDialog.dismiss();
            showDialog(DIALOG_VERIFICATION_FAILED);
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Without the superclass receiver, setup stops before any view is inflated, so every view
        // field stays null. onDestroy makes the same check to skip unregistering.
        if (!receiverRegistered)
        {
            return;
        }

        setContentView(R.layout.contact_sync);

        // Indeterminate progress that the user cannot cancel; only the send callbacks or the
        // timeout dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        syncDescription = (TextView)findViewById(R.id.textContactSyncP1);

        countryCodeLabel = (TextView)findViewById(R.id.country_code_label);
        // The label is not focusable, so a tap goes straight to the picker instead of taking
        // focus.
        countryCodeLabel.setFocusable(false);
        countryCodeLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard(v);
                selectCountry();
            }
        });

        phoneNumberInput = (EditText)findViewById(R.id.phone_number);

        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;

                // Matches the keyboard's Send action or a hardware Enter key-down (IME_NULL with
                // ACTION_DOWN). Since && binds tighter than ||, event is only examined in the
                // second case.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    event != null &&
                    event.getAction() == KeyEvent.ACTION_DOWN &&
                    actionId == EditorInfo.IME_NULL)
                {
                    // Same checks, in the same order, as the send button: empty, then length, then
                    // network. Each failing step shows its own dialog.
                    phoneNumber = phoneNumberInput.getText().toString().trim();

                    if (TextUtils.isEmpty(phoneNumber))
                    {
                        showDialog(DIALOG_EMPTY_NUMBER);
                    }
                    else if (!isValidPhoneLength(phoneNumber))
                    {
                        showDialog(DIALOG_INVALID_NUMBER);
                    }
                    else
                    {
                        hideKeyboard(v);

                        if (!AppGlobals.isNetworkAvailable())
                        {
                            showDialog(DIALOG_NO_NETWORK);
                        }
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClass(ContactSyncActivity.this, SmsVerificationActivity.class);
                            intent.putExtra("ZIPCODE", zipCode);
                            intent.putExtra("PHONE_NUMBER", phoneNumber);
                            intent.putExtra("SMS_VERIFICATION_CODE", verificationCode);
                            intent.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
                            startActivityForResult(intent, 1);
                        }
                    }

                    // Any matched action is consumed even when validation fails, so the editor
                    // does no default handling for it.
                    result = true;
                }

                return result;
            }
        });

        sendButton = (Button)findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                phoneNumber = phoneNumberInput.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber))
                {
                    showDialog(DIALOG_EMPTY_NUMBER);
                }
                else if (!isValidPhoneLength(phoneNumber))
                {
                    showDialog(DIALOG_INVALID_NUMBER);
                }
                else
                {
                    hideKeyboard(v);

                    if (!AppGlobals.isNetworkAvailable())
                    {
                        showDialog(DIALOG_NO_NETWORK);
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(ContactSyncActivity.this, SmsVerificationActivity.class);
                        intent.putExtra("ZIPCODE", zipCode);
                        intent.putExtra("PHONE_NUMBER", phoneNumber);
                        intent.putExtra("SMS_VERIFICATION_CODE", verificationCode);
                        intent.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });

        privacyText = (TextView)findViewById(R.id.privacy_protection);
        privacyText.setText(getString(R.string.Privacy_str) + " >>");
        privacyText.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(ContactSyncActivity.this, WebViewActivity.class);
                // The help page URL gets the current language code substituted for its
                // placeholder.
                intent.putExtra(WebViewActivity.EXTRA_URL, AppGlobals.replacePlaceholders("%@", "http://e.chatapp.example/%@/addressbook_help/android/", new String[] { AppGlobals.getLanguageCode() }));
                intent.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
                startActivity(intent);
            }
        });

        // The link-later button only appears in the signup flow, where back is ignored. It ends
        // the screen with RESULT_OK and no number. Outside that flow the field stays null, which
        // applyTheme checks for.
        if (fromSignupFlow)
        {
            linkLaterButton = (Button)findViewById(R.id.btn_link_later);
            linkLaterButton.setVisibility(View.VISIBLE);
            linkLaterButton.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    setResult(Activity.RESULT_OK, null);
                    finish();
                }
            });
        }

        syncNote = (TextView)findViewById(R.id.textContactSyncP2);
        // The second note paragraph is hidden when isManufacturer matches the given name.
        isMeizuDevice = AppGlobals.isManufacturer("meizu");
        if (isMeizuDevice)
        {
            syncNote.setVisibility(View.GONE);
        }

        countries = loadCountries();

        // The ISO comes from the network first, then the SIM. A blank value falls through to the
        // next source, and a blank SIM value becomes null. A null network value skips the SIM
        // lookup and leads to the default index.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getNetworkCountryIso();
        if (countryCode != null && countryCode.trim().length() == 0)
        {
            countryCode = telephonyManager.getSimCountryIso();
            if (countryCode != null && countryCode.trim().length() == 0)
            {
                countryCode = null;
            }
        }

        int countryIndex = DEFAULT_COUNTRY_INDEX;
        if (countryCode != null)
        {
            countryIndex = findCountryIndex(countryCode.toUpperCase());

            // findCountryIndex results above 0 are shifted down by one to index the list: 1 gives
            // position 0 and 12 gives 11. A result of 0 or below falls back to
            // DEFAULT_COUNTRY_INDEX.
            if (countryIndex > 0)
            {
                countryIndex = countryIndex - 1;
            }
            else
            {
                countryIndex = DEFAULT_COUNTRY_INDEX;
            }

            // The length rule is only looked up when an ISO is known. Otherwise phoneNumberLength
            // stays 0 and any non-empty number is accepted.
            phoneNumberLength = getPhoneNumberLength(countryCode.toUpperCase());
        }

        // The prefix comes from the chosen list entry, not from the ISO, so it follows whatever
        // entry the index selected.
        zipCode = String.valueOf(((CountryDatabase.Country)countries.get(countryIndex)).getZipCode());
        countryCodeLabel.setText("+" + zipCode);

        // Registered here and unregistered in onDestroy, both only when receiverRegistered is
        // true.
        SyncServiceHub.getInstance().getSmsVerificationService().register();

        phoneNumberInput.requestFocus();
        // Shows the soft keyboard half a second after focusing the input; the same delay is used
        // after a country is picked.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                InputMethodManager inputMethodManager = (InputMethodManager)phoneNumberInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        },
        500);

        applyTheme();
    }

    @Override
    public void onBackPressed()
    {
        // In the signup flow back is ignored, so the user must send a number or use the link-later
        // button.
        if (!fromSignupFlow)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The timeout timer is cancelled before the receiverRegistered check, so it is cleared
        // even when setup was skipped.
        cancelTimeoutTimer();

        if (!receiverRegistered)
        {
            return;
        }

        SyncServiceHub.getInstance().getSmsVerificationService().unregister();
    }

    @Override
    public void applyTheme()
    {
        super.applyTheme();

        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_positive", sendButton);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_inputfield", countryCodeLabel);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_countrycode_field", countryCodeLabel);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_white_withbg_large", phoneNumberInput);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_medium", syncDescription);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_small", syncNote);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_description", privacyText);

        if (linkLaterButton != null)
        {
            ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_positive", linkLaterButton);
        }

        // The country label is sized to fit its current text; the input is sized to fit its hint
        // rather than the typed text.
        countryCodeLabel.setTextSize(TextSizeUtils.fitTextSize(this, 20, 50, 100, countryCodeLabel.getText()));
        phoneNumberInput.setTextSize(TextSizeUtils.fitTextSize(this, 20, 50, 150, phoneNumberInput.getHint()));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs built by the parent take precedence; the switch only runs for ids the superclass
        // returns null for. showDialog builds each id once and reuses that dialog afterwards.
        Dialog dialog = super.onCreateDialog(id);

        if (dialog == null)
        {
            int messageId = -1;

            switch (id)
            {
                case DIALOG_EMPTY_NUMBER:

                    messageId = R.string.SyncPhoneContact_04;
                    break;

                case DIALOG_VERIFICATION_FAILED:

                    messageId = R.string.SMS_Verification_Fail_Send_Sms_Verification;
                    break;

                case DIALOG_INVALID_NUMBER:

                    messageId = R.string.SyncPhoneContact_19;
                    break;

                case DIALOG_NO_NETWORK:

                    messageId = R.string.Alert_06_2;
                    break;

                default:

                    break;
            }

            // Unknown ids keep -1 and yield no dialog.
            if (messageId == -1)
            {
                dialog = null;
            }
            else if (messageId == R.string.SyncPhoneContact_19)
            {
                dialog = new AlertDialog.Builder(this).
                                                       setMessage(messageId).
                                                       setNegativeButton(R.string.Send, new DialogInterface.OnClickListener()
                                                       {
                                                           public void onClick(DialogInterface dialog, int which)
                                                           {
                                                               Intent intent = new Intent(Intent.ACTION_VIEW);
                                                               intent.setClass(ContactSyncActivity.this, SmsVerificationActivity.class);
                                                               intent.putExtra("ZIPCODE", zipCode);
                                                               intent.putExtra("PHONE_NUMBER", phoneNumber);
                                                               intent.putExtra("SMS_VERIFICATION_CODE", verificationCode);
                                                               intent.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
                                                               startActivityForResult(intent, 1);
                                                           }
                                                       }).
                                                       setPositiveButton(R.string.Edit, new DialogInterface.OnClickListener()
                                                       {
                                                           public void onClick(DialogInterface dialog, int which)
                                                           {
                                                               dialog.dismiss();
                                                           }
                                                       }).create();
            }
            else
            {
                dialog = new AlertDialog.Builder(this).
                                                       setMessage(messageId).
                                                       setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                                       {
                                                           public void onClick(DialogInterface dialog, int which)
                                                           {
                                                               dialog.dismiss();
                                                           }
                                                       }).create();
            }
        }

        return dialog;
    }

    private boolean isValidPhoneLength(String value)
    {
        // With a nonzero rule the length must match exactly; with 0, any non-empty value passes.
        // With rule 10, "12345" fails and "0123456789" passes; with rule 0, "12345" passes.
        return value.length() == phoneNumberLength && phoneNumberLength != 0 ||
               phoneNumberLength == 0 && value.length() != 0;
    }

    /**
     * Shows progress, asks the service to send a code for the country, then arms the timeout. On
     * any exception the progress is cancelled, the timeout is never started and null is returned.
     */
    private String requestVerification(String countryCode)
    {
        String code = null;

        try
        {
            progressDialog.show();
            code = SyncServiceHub.getInstance().getSmsVerificationService().sendVerificationCode(countryCode, smsListener);
            startTimeoutTimer();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            progressDialog.cancel();
        }

        return code;
    }

    private void startTimeoutTimer()
    {
        // Cancelling first keeps at most one timeout pending.
        cancelTimeoutTimer();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer thread. The lock keeps it from overlapping onSendSucceeded,
                // and the UI work is posted to the main thread.
                synchronized (ContactSyncActivity.this)
                {
                    // If the success path already dismissed the dialog, nothing is reported.
                    if (progressDialog.isShowing())
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                showDialog(DIALOG_VERIFICATION_FAILED);
                            }
                        });
                    }
                }
            }
        },
        TIMEOUT_MS);
    }

    private void cancelTimeoutTimer()
    {
        // A cancelled Timer cannot schedule again, so it is dropped and startTimeoutTimer builds a
        // new one.
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1 and 2 both save the typed number and close with RESULT_OK. Any other
        // result from them leaves the screen open unless it is RESULT_CLOSE.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                Preferences.savePhoneNumber(phoneNumber);
                setResult(Activity.RESULT_OK, null);
                finish();
            }
        }

        if (requestCode == 2)
        {
            if (resultCode == RESULT_OK)
            {
                Preferences.savePhoneNumber(phoneNumber);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

        if (requestCode == REQUEST_SELECT_COUNTRY)
        {
            if (resultCode == RESULT_OK)
            {
                zipCode = data.getStringExtra(EXTRA_ZIP_CODE);
                // A missing length extra becomes 0, which removes the length rule.
                phoneNumberLength = data.getIntExtra(EXTRA_PHONE_NUMBER_LENGTH, 0);
                countryCodeLabel.setText("+" + zipCode);

                phoneNumberInput.requestFocus();
                Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager)phoneNumberInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                },
                500);
            }
        }
        else if (resultCode == RESULT_CLOSE)
        {
            // Reached when any request other than the picker returns RESULT_CLOSE, for example
            // code 1 with result 5. A RESULT_CLOSE from the picker itself does not finish this
            // screen.
            finish();
        }
    }

    /**
     * Returns the cached list while the soft reference still holds it. On first use, or after the
     * reference is cleared, the list is reloaded from the database and cached again. The cache is
     * static, so all instances share it.
     */
    public ArrayList loadCountries()
    {
        CountryDatabase countryDatabase = null;
        ArrayList countries = null;

        if (cachedCountries == null || cachedCountries.get() == null)
        {
            countryDatabase = new CountryDatabase(this);

            try
            {
                countryDatabase.createDatabase();
                countryDatabase.openDatabase();
            }
            catch (IOException exception)
            {
                // An IOException is only logged; getCountries still runs on the database as it is.
                Logger.error("error create country database");
            }
            countries = countryDatabase.getCountries();

            cachedCountries = new SoftReference(countries);
            countryDatabase.close();
        }
        else
        {
            countries = (ArrayList)cachedCountries.get();
        }

        return countries;
    }

    public int findCountryIndex(String iso)
    {
        // Each call opens and closes its own database; the index is not cached.
        CountryDatabase countryDatabase = new CountryDatabase(this);

        try
        {
            countryDatabase.createDatabase();
            countryDatabase.openDatabase();
        }
        catch (IOException exception)
        {
            Logger.error("error create country database");
        }

        int index = countryDatabase.getCountryIndex(iso);
        countryDatabase.close();

        return index;
    }

    /**
     * Opened and closed like findCountryIndex. The result becomes phoneNumberLength, where 0 means
     * no rule.
     */
    public int getPhoneNumberLength(String iso)
    {
        CountryDatabase countryDatabase = new CountryDatabase(this);

        try
        {
            countryDatabase.createDatabase();
            countryDatabase.openDatabase();
        }
        catch (IOException exception)
        {
            Logger.error("error create country database");
        }

        int length = countryDatabase.getPhoneNumberLength(iso);
        countryDatabase.close();

        return length;
    }

    private void selectCountry()
    {
        // The result returns in onActivityResult under REQUEST_SELECT_COUNTRY.
        Intent intent = new Intent(this, SmsVerificationSelectCountry.class);
        startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
    }
}
