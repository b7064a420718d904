/*
 * Shows a full-screen preview of the image whose Uri arrives in the launching Intent, then sends
 * it to the chat session picked by the TBID and ISGROUP extras. onCreate checks the Uri, the id
 * and the session, and finishes the activity if any of them is missing; otherwise it builds the
 * layout and decodes the preview through loadPreview. Tapping send disables the button and hands
 * the displayed RotatedBitmap to SendImageTask. That task rotates the bitmap if needed off the UI
 * thread and passes it to chatSession.sendImage, then recycles any rotated copy and finishes with
 * RESULT_OK.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.torvedor.talkbox.image.ImageViewTouch;

import java.io.IOException;

import unnamed.BitmapDecoder;
import unnamed.ChatSession;
import unnamed.Logger;
import unnamed.BitmapUtils;
import unnamed.Session;
import unnamed.RotatedBitmap;

public class ImageSendActivity extends TalkBoxActivity {
    /**
     * These are the Intent extra keys read by onCreate; a missing TBID yields the fallback -1,
     * which is treated as no target and ends the activity.
     */
    public static final String EXTRA_TBID = "TBID";
    public static final String EXTRA_ISGROUP = "ISGROUP";
    private static final int ALERT_DIALOG_ID = 1;

    /**
     * Holds the current account from getAllaRa(), used only to look up chatSession; when it is
     * null, chatSession stays null and onCreate finishes.
     */
    private Session chatManager;

    /**
     * This is the target of the send, set once in onCreate; the layout is only shown when it is
     * non-null, so the click handler and task use it unchecked.
     */
    private ChatSession chatSession;

    private ImageViewTouch imageView;
    private Button sendButton;

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // When the superclass leaves receiverRegistered false, setup stops here with no layout,
        // and onDestroy skips its cleanup on the same flag.
        if (!receiverRegistered) {
            return;
        }

        // Android requires window features to be requested before setContentView, which comes
        // further down, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Intent intent = getIntent();
        final Uri uri = intent.getData();

        if (null == uri) {
            Logger.error("Unspecified Uri");
            finish();
        } else {
            // -1 is the fallback for an absent extra, so a real id of -1 cannot be told apart and
            // is rejected too.
            final int tbId = intent.getIntExtra(EXTRA_TBID, -1);
            if (-1 == tbId) {
                finish();
            } else {
                final boolean isGroup = intent.getBooleanExtra(EXTRA_ISGROUP, false);
                Logger.debug("isGroup: " + isGroup);
                chatManager = getAllaRa().getCurrentAccount();
                if (null != chatManager) {
                    chatSession = chatManager.getChatManager().getChatSession(tbId, isGroup);
                }
                if (null == chatSession) {
                    Logger.error("Cannot create the chat session for tbId : " + tbId + " isGroup : "
                            + (isGroup ? "yes" : "no"));
                    finish();
                } else {
                    setContentView(R.layout.image_send);

                    imageView = (ImageViewTouch) findViewById(R.id.imageView);
                    sendButton = (Button) findViewById(R.id.send_button);
                    // Both the RotatedBitmap and its inner Bitmap are checked, so a tap before a
                    // preview is loaded does nothing.
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (null != imageView.getDisplayBitmap()) {
                                if (null != imageView.getDisplayBitmap().getBitmap()) {
                                    sendImage();
                                }
                            }
                        }
                    });

                    // This must run after imageView is assigned, because loadPreview writes the
                    // decoded bitmap into it.
                    if (!loadPreview(uri)) {
                        Logger.error("Fail to preview the image");
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!receiverRegistered) {
            return;
        }

        // imageView is still null when onCreate finished before setContentView, hence the check.
        if (null != imageView) {
            imageView.clear();
        }
    }

    /**
     * Returns true only when a bitmap was decoded and handed to the view with the rotation read
     * from the file path. Trace: decoding at 1200 throws OutOfMemoryError, the caches are cleared,
     * and 600 is tried; if that also fails, reso becomes 0, the loop ends and false is returned. A
     * null decode returns false at once without trying the smaller size.
     */
    private boolean loadPreview(final Uri uri) {
        try {
            int degree = BitmapUtils.getRotation(uri.getPath());
            // On out-of-memory, free the caches and retry once at a lower resolution.
            for (int reso = 1200; reso >= 600; reso -= 600) {
                try {
                    Bitmap bitmap = BitmapDecoder.decode(this, uri.toString(), reso, reso);
                    if (null != bitmap) {
                        imageView.setImageBitmapReset(bitmap, degree, true);
                        return true;
                    } else {
                        return false;
                    }
                } catch (OutOfMemoryError oome) {
                    System.gc();
                    getAllaRa().getAvatarCache().clear();
                    getAllaRa().getPreviewCache().clear();
                }
            }
        } catch (IOException e) {
            // An IOException from the rotation read or the decode is shown to the user, and the
            // false result makes onCreate finish.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The superclass gets the first chance at the id; only when it returns null is the local
        // alert built, and any other id yields null.
        Dialog dialog = super.onCreateDialog(id);
        if (null == dialog) {
            switch (id) {
                case ALERT_DIALOG_ID: {
                    dialog = new AlertDialog.Builder(this).setMessage(R.string.Alert_10)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create();
                }
                    break;
                default:
                    dialog = null;
            }
        }
        return dialog;
    }

    private void sendImage() {
        // The button is disabled before the task starts so a second tap cannot queue another send;
        // it is never re-enabled because the task ends by finishing the activity.
        sendButton.setEnabled(false);
        new SendImageTask().execute(imageView.getDisplayBitmap());
    }

    /**
     * doInBackground runs off the UI thread, while onPostExecute, and so onSendFinished, runs on
     * the UI thread after the send call has returned.
     */
    class SendImageTask extends AsyncTask<RotatedBitmap, Void, Void> {
        /**
         * This is set only when prepareBitmap creates a rotated copy, so onSendFinished recycles
         * that copy and never the view's own bitmap.
         */
        private Bitmap scaledBitmap = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(RotatedBitmap... rotatedBitmaps) {
            // Only the first argument is used; sendImage always passes exactly one.
            final RotatedBitmap obj = rotatedBitmaps[0];
            chatSession.sendImage(prepareBitmap(obj));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onSendFinished(result);
        }

        protected void onSendFinished(Void result) {
            // Recycling happens only after chatSession.sendImage has returned in doInBackground.
            if (null != scaledBitmap) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
            Intent intent = new Intent();
            // RESULT_OK is set whenever the task completes; the outcome of chatSession.sendImage is
            // not checked.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        /**
         * A nonzero rotation builds a new bitmap from the whole source with the matrix from
         * getRotateMatrix applied and filtering on, and keeps it in scaledBitmap for later
         * recycling; a rotation of 0 returns the source itself.
         */
        private Bitmap prepareBitmap(final RotatedBitmap rotatedBitmap) {
            final Bitmap bitmap = rotatedBitmap.getBitmap();
            if (0 != rotatedBitmap.getRotation()) {
                scaledBitmap = Bitmap.createBitmap(
                        bitmap,
                        0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        rotatedBitmap.getRotateMatrix(),
                        true
                );
                return scaledBitmap;
            } else {
                return bitmap;
            }
        }
    }
}
