/*
 * Tests phone-number verification reached from home's address-book prompt, with ServerRule
 * standing in for the account server. Setup resets the static SMS service, logs alice in and
 * follows the prompt to ContactSyncActivity. enterNumber then picks Portugal and walks the form's
 * validation alerts before sending a valid number. The tests go on to verify by the app's own data
 * SMS, by the server's five-digit code typed in, or get refused. deliverPdu builds the incoming
 * PDU that the first path broadcasts, carrying the sent payload back to port 8192.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.AccountTest.alert;
import static com.torvedor.talkbox.AccountTest.returnTo;
import static com.torvedor.talkbox.AccountTest.started;
import static com.torvedor.talkbox.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import tbserver.AccountStore;
import unnamed.Preferences;

/** Verifying the phone number, from home's address-book prompt, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VerificationTest {

    @Rule
    public final ServerRule server = new ServerRule();
    AccountStore.Account alice;
    Activity contactSync;

    @Before
    public void loginAndOpenThePhoneNumberScreen() throws Exception {
        // The SMS service is the app's one (a static), made for the application of the test that first used it.
        java.lang.reflect.Field instance = unnamed.SyncServiceHub.class.getDeclaredField("instance");
        // The static field is private, so it is made accessible before being nulled.
        instance.setAccessible(true);
        instance.set(null, null);
        // The network country is set to one other than the one picked, so the +351 asserted later
        // can only come from the picker.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("de");
        alice = server.addUser(1001, "alice", "secret");
        Activity home = server.login("alice", "secret");
        // Home after a sign-up offers to link the address book.
        home.startActivity(new Intent(home, HomeActivity.class).putExtra(HomeActivity.EXTRA_PROMPT_SYNC_ADDRESSBOOK, true));
        Activity prompted = started(home);
        // Accepting the prompt is what starts the contact-sync screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.idle();
        contactSync = started(prompted);
        assertEquals(ContactSyncActivity.class, contactSync.getClass());
    }

    /** Picks the country in the picker, checks the number and sends it: the verifying screen. */
    Activity enterNumber() throws Exception {
        contactSync.findViewById(R.id.country_code_label).performClick();
        ListActivity picker = (ListActivity) started(contactSync);
        ListView countries = picker.getListView();
        int portugal = 0;
        while (!countries.getAdapter().getItem(portugal).toString().equals("Portugal (+351)")) portugal++;
        shadowOf(countries).performItemClick(portugal);
        // The picker's result has to be returned to the sync screen before the label shows the
        // code.
        returnTo(picker, contactSync);
        assertEquals("+351", AccountTest.text(contactSync, R.id.country_code_label));

        contactSync.findViewById(R.id.send).performClick();
        // Sending with an empty number only raises this alert.
        assertEquals(contactSync.getString(R.string.SyncPhoneContact_04), alert());
        type(contactSync, R.id.phone_number, "91234");
        contactSync.findViewById(R.id.send).performClick();
        // A five-digit number gets this dialog, which is dismissed before a nine-digit number is
        // typed.
        assertEquals(contactSync.getString(R.string.SyncPhoneContact_19), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.idle();
        type(contactSync, R.id.phone_number, "912345678");
        contactSync.findViewById(R.id.send).performClick();
        return started(contactSync);
    }

    @Test
    public void theSmsTheAppSendsItselfVerifiesTheNumber() throws Exception {
        Activity verifying = enterNumber();
        ShadowSmsManager.DataMessageParams sms = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("912345678", sms.getDestinationAddress());
        // The app texts its own number on port 8192, and the payload is five ASCII digits.
        assertEquals(8192, sms.getDestinationPort());
        assertTrue(new String(sms.getData(), "US-ASCII").matches("\\d{5}"));

        // The SMS arrives, on its port.
        verifying.sendBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED", android.net.Uri.parse("sms://localhost:8192"))
                .putExtra("pdus", new Object[] {deliverPdu("+351912345678", sms.getData())}).putExtra("format", "3gpp"));
        // Verification finishes the verifying screen with RESULT_OK once the broadcast SMS is
        // matched.
        ServerRule.waitFor(verifying::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verifying).getResultCode());
        assertEquals("912345678", alice.profile.get("phone"));
        // The server stores the country code without its plus sign.
        assertEquals("351", alice.profile.get("zipCode"));
        returnTo(verifying, contactSync);
        assertTrue(contactSync.isFinishing());
        // The linked number is kept locally too.
        assertEquals("912345678", Preferences.getAddressBookLink());
    }

    @Test
    public void withoutTheSmsTheFiveDigitCodeTheServerSendsVerifiesTheNumber() throws Exception {
        Activity verifying = enterNumber();
        // The phone cannot send its SMS: the server sends its code instead, and the code is typed in.
        shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getSentIntent()
                .send(verifying, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // The failed send makes the app fall back to the server, which records a code under
        // alice's id.
        ServerRule.waitFor(() -> server.server.accountApi.codes.containsKey(1001));
        // Moving the main looper's clock on lets the verifying screen's delayed switch to manual
        // entry run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        Activity manual = started(verifying);
        assertEquals(SmsVerificationManualActivity.class, manual.getClass());

        type(manual, R.id.verifying_code, "1234");
        manual.findViewById(R.id.confirm).performClick();
        // A four-digit entry is rejected with this alert.
        assertEquals(manual.getString(R.string.SyncPhoneContact_05), alert());
        String code = server.server.accountApi.codes.get(1001);
        // Choosing "99999" whenever the real code is "00000" guarantees a five-digit code the
        // server must refuse.
        type(manual, R.id.verifying_code, code.equals("00000") ? "99999" : "00000");
        manual.findViewById(R.id.confirm).performClick();
        assertEquals("The code is wrong.", alert());
        type(manual, R.id.verifying_code, code);
        manual.findViewById(R.id.confirm).performClick();
        ServerRule.waitFor(manual::isFinishing);
        assertEquals("912345678", alice.profile.get("phone"));
        // The result has to pass back through each screen so the sync screen can store the link.
        returnTo(manual, verifying);
        returnTo(verifying, contactSync);
        assertEquals("912345678", Preferences.getAddressBookLink());
    }

    @Test
    public void aNumberAnotherAccountVerifiedIsRefusedWith119() throws Exception {
        // Bob already holds this number with the same country code, so the same number entered for
        // alice must be refused.
        AccountStore.Account bob = server.addUser(1002, "bob", "secret");
        bob.profile.put("zipCode", "351");
        bob.profile.put("phone", "912345678");
        Activity verifying = enterNumber();
        shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getSentIntent()
                .send(verifying, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        ServerRule.waitFor(() -> "This number is verified for another account.".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(verifying::isFinishing);
        // Refusal closes the flow with RESULT_CLOSE and leaves alice's profile without a phone.
        assertEquals(ContactSyncActivity.RESULT_CLOSE, shadowOf(verifying).getResultCode());
        assertEquals(null, alice.profile.get("phone"));
    }

    /** An SMS-DELIVER PDU of 8-bit data to port 8192 from the sender. */
    static byte[] deliverPdu(String sender, byte[] data) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The address carries digits only.
        String digits = sender.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x44);
        // The length written is the digit count, e.g. 12 for +351912345678, not the byte count.
        pdu.write(digits.length());
        pdu.write(0x91);
        // An odd count gains an F pad, e.g. 12345 becomes 12345F.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written with its digits swapped, e.g. 35 becomes 0x53 and 19 becomes
            // 0x91.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(new byte[] {0x52, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        byte[] portHeader = {0x06, 0x05, 0x04, 0x20, 0x00, 0x20, 0x00};
        // The user-data length counts the 7 header bytes plus the data, e.g. 12 for a five-byte
        // code.
        pdu.write(portHeader.length + data.length);
        pdu.write(portHeader, 0, portHeader.length);
        pdu.write(data, 0, data.length);
        return pdu.toByteArray();
    }
}
