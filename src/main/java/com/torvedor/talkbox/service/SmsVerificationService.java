/*
 * Generates five-digit verification codes and sends them by SMS. Depending on the app's SMS mode,
 * the code goes out as a binary data message to port 8192 or as a text message with a fixed
 * prefix. Each send stores its listener in a map keyed by phone number and tags its sent
 * PendingIntent with that number. When the system broadcasts the send result, SmsSentReceiver
 * looks up the listener, reports success or the failure code, and drops the listener. register
 * must be called before sending for the results to reach the receivers, unregister detaches them
 * again, and delivery reports are only logged.
 */
package com.torvedor.talkbox.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.HashMap;

import unnamed.AppGlobals;
import unnamed.Logger;

/**
 * SMS Verification service of TalkBox app.
 *
 */
public class SmsVerificationService {

    public final static short DATA_SMS_PORT = (short) 8192;
    public final static String ACTIVATION_MESSAGE_PREFIX = "TalkBox activation code : ";

    private static final String SMS_SEND_ACTION = "com.torvedor.talkbox.sms.SmsService.SMS_STATUS_SEND";
    private static final String SMS_DELIVERED_ACTION = "com.torvedor.talkbox.sms.SmsService.SMS_STATUS_DELIVERED";
    private static final String PHONE_NUMBER_EXTRA = "PHONE_NUMBER";

    /**
     * Maps each phone number to the listener waiting for that number's send result. A second send
     * to the same number before its result arrives replaces the first listener.
     */
    private HashMap pendingListeners;
    private SmsSentReceiver sentReceiver;
    private SmsDeliveredReceiver deliveredReceiver;
    /**
     * Keeps each receiver from being registered twice, and from being unregistered while not
     * registered, which would throw IllegalArgumentException.
     */
    private boolean registered;
    private int sentRequestCode;

    private Context context;

    public SmsVerificationService(Context context) {
        this.context = context;
        this.sentReceiver = new SmsSentReceiver();
        this.deliveredReceiver = new SmsDeliveredReceiver();
        this.pendingListeners = new HashMap();
        Logger.info("------SmsVerifyService Start---------");
    }

    /**
     * Method that generates and sends randomized SMS verification code to the given phone number
     *
     * @param phoneNumber target phone number
     * @param listener listener for send result
     * @return the generated code
     */
    public String sendVerificationCode(String phoneNumber, SmsResultListener listener) {
        String code = generateCode();
        // The code is returned at once; whether the SMS was actually sent is reported later
        // through the listener.
        sendSms(phoneNumber, code, listener);
        return code;
    }

    public void onCreate() {
        // Mode 1 is the data-SMS mode also used in sendSms; in that mode this builds a filter
        // matching data SMS with the sms scheme on DATA_SMS_PORT.
        if (AppGlobals.getSmsMode() == 1) {
            IntentFilter filter = new IntentFilter("android.intent.action.DATA_SMS_RECEIVED");
            filter.addDataAuthority("*", String.valueOf(DATA_SMS_PORT));
            filter.addDataScheme("sms");
            filter.setPriority(-1);
            Logger.info("SmsVerificationService " + "onCreate");
        }
        Logger.info("SmsVerificationService " + "onCreate Complete");
    }

    public void register() {

        if (!registered) {
            AppGlobals.registerOwnReceiver(context, sentReceiver, new IntentFilter(SMS_SEND_ACTION));
            AppGlobals.registerOwnReceiver(context, deliveredReceiver, new IntentFilter(SMS_DELIVERED_ACTION));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(sentReceiver);
            context.unregisterReceiver(deliveredReceiver);
            registered = false;
        }
    }

    /**
     * Sends the actual SMS message
     *
     * @param phoneNumber target phone number
     * @param code verification code to send
     * @param listener listener for send result
     */
    protected void sendSms(String phoneNumber, String code, SmsResultListener listener) {
        Intent intent = new Intent(SMS_SEND_ACTION);
        intent.putExtra(PHONE_NUMBER_EXTRA, phoneNumber);
        // Each send uses its own request code, so every PendingIntent keeps its own phone number extra.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, sentRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The delivery PendingIntent carries no extras and uses request code 0 for every send, so
        // delivery results are logged but never tied to a number or listener.
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIVERED_ACTION), PendingIntent.FLAG_IMMUTABLE);

        //register listener
        pendingListeners.put(phoneNumber, listener);

        // Mode 1 sends the bare code bytes to DATA_SMS_PORT; any other mode sends readable text
        // such as "TalkBox activation code : 00042".
        if (AppGlobals.getSmsMode() == 1) {
            Log.d("Talkbox", phoneNumber);
            SmsManager.getDefault().sendDataMessage(phoneNumber, null, DATA_SMS_PORT, code.getBytes(), sentIntent, deliveredIntent);
        } else {
            //Create message string
            String message = ACTIVATION_MESSAGE_PREFIX + code;
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, sentIntent,
                    deliveredIntent);
        }

    }

    public static String generateCode(){
        // nextInt(100000) gives 0 to 99999, and the pattern pads to five digits, so 42 becomes
        // "00042" and every code is exactly five characters long.
        int randomNumber = new SecureRandom().nextInt(100000);
        DecimalFormat df = new DecimalFormat("00000");
        return df.format(randomNumber);
    }

    public final class SmsSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);
            SmsResultListener listener = null;
            // An intent without the number extra, or a number with no stored listener, is ignored.
            if(phoneNumber != null){
                listener = (SmsResultListener) pendingListeners.get(phoneNumber);
            }

            if(listener != null){
                // The result code is the one the system set on the sent broadcast. Known failures
                // are passed on under their SmsManager constants, and any other code is passed
                // through unchanged.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Log.d("Talkbox", "SMS has been sent!");

                        //Notify listener
                        listener.onSendSucceeded(phoneNumber);
                        break;
                    case SmsResultListener.GENERIC_FAILURE:
                        listener.onSendFailed(phoneNumber, SmsResultListener.GENERIC_FAILURE);
                        break;
                    case SmsResultListener.RADIO_OFF:
                        listener.onSendFailed(phoneNumber, SmsResultListener.RADIO_OFF);
                        break;
                    case SmsResultListener.NULL_PDU:
                        listener.onSendFailed(phoneNumber, SmsResultListener.NULL_PDU);
                        break;
                    case SmsResultListener.NO_SERVICE:
                        listener.onSendFailed(phoneNumber, SmsResultListener.NO_SERVICE);
                        break;
                    default:
                        listener.onSendFailed(phoneNumber, getResultCode());
                        break;
                }
                // Only the first result for a number reaches its listener; later results find no
                // entry.
                pendingListeners.remove(phoneNumber);
            }
        }
    }

    public final class SmsDeliveredReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only RESULT_OK and RESULT_CANCELED are logged; other codes fall through without
            // output.
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    Log.d("Talkbox", "SMS has been delivered!");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d("Talkbox", "SMS has not been delivered!");
                    break;
            }
        }
    }

    /**
     * Listener interface for handling SMS send result
     *
     */
    public static interface SmsResultListener{
        /**
         * These equal SmsManager's result codes, so the errorCode given to onSendFailed can be
         * compared against them directly.
         */
        public final static int GENERIC_FAILURE = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        public final static int RADIO_OFF = SmsManager.RESULT_ERROR_RADIO_OFF;
        public final static int NULL_PDU = SmsManager.RESULT_ERROR_NULL_PDU;
        public final static int NO_SERVICE = SmsManager.RESULT_ERROR_NO_SERVICE;

        public void onSendSucceeded(String phoneNumber);
        /**
         * errorCode is one of the constants above, or any other non-OK result code the platform
         * reports.
         */
        public void onSendFailed(String phoneNumber, int errorCode);
    }

}
