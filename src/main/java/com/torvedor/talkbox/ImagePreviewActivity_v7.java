/*
 * Displays a single chat image full screen. The image is found from the intent's chat id, group
 * flag and either a server or a local message id. onCreate resolves the message through the
 * current account's chat manager and tries loadImage on a cached copy first. Otherwise it runs
 * LoadImageV7Task, which fetches the bitmap in the background, stores it as JPEG at the path
 * picked in onCreate and displays it in onPostExecute. imagePath ties the steps together: save and
 * share read it, and updateActionButtons enables them only when a file exists there. Save
 * registers that file in the gallery by its path, and share hands it to a chooser.
 */
package com.torvedor.talkbox;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvedor.talkbox.image.ImageViewTouch_v7;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Date;

import unnamed.ChatConversation;
import unnamed.ChatSession;
import unnamed.FileUtils;
import unnamed.ImageContent;
import unnamed.MessageContent;
import unnamed.BitmapDecoder;
import unnamed.BitmapLoader;
import unnamed.Session;
import unnamed.AudioUrlResolver;
import unnamed.Logger;
import unnamed.StorageUtils;

public class ImagePreviewActivity_v7 extends TalkBoxActivity {

    /**
     * Intent extra keys read by onCreate. TBID and one of MSGID or LOCAL_MSGID must be present;
     * ISGROUP defaults to false.
     */
    public static final String EXTRA_TBID_V7 = "TBID";
    public static final String EXTRA_IS_GROUP_V7 = "ISGROUP";
    public static final String EXTRA_MSG_ID_V7 = "MSGID";
    public static final String EXTRA_LOCAL_MSG_ID_V7 = "LOCAL_MSGID";

    private ImageViewTouch_v7 imageView;

    private ProgressBar progressBar;
    private Button saveButton, shareButton;
    /**
     * On-disk image location. It is null until onCreate finds a cached file or chooses a download
     * target, and during a download it names a file that is not written yet.
     */
    private String imagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If receiverRegistered is false, onCreate stops before setContentView and every view
        // field stays null; onDestroy checks the same flag.
        if (!receiverRegistered) {
            return;
        }

        Intent i = getIntent();

        int tbid = i.getIntExtra(EXTRA_TBID_V7, -1);
        // -1 is the default for a missing extra; without a chat id nothing can be looked up, so
        // the screen closes.
        if (tbid == -1) {
            finish();
            return;
        }

        boolean isGroup = i.getBooleanExtra(EXTRA_IS_GROUP_V7, false);
        Logger.debug("isGroup: " + isGroup);

        ChatConversation.MessageId msgId = null;
        long msgIdLong = i.getLongExtra(EXTRA_MSG_ID_V7, -1);
        // The long server id takes priority, and the int local id is consulted only when it is -1.
        // For example, MSGID=-1 with LOCAL_MSGID=7 looks up local message 7, so a genuine server
        // id of -1 cannot be told apart from a missing one.
        if (msgIdLong == -1) {
            int localMsgId = i.getIntExtra(EXTRA_LOCAL_MSG_ID_V7, -1);
            if (localMsgId == -1) {
                finish();
                return;
            }
            msgId = ChatConversation.MessageId.fromLocalId(localMsgId);
        } else {
            msgId = ChatConversation.MessageId.fromServerId(BigInteger.valueOf(msgIdLong));
        }

        final ChatSession chatSession;

        Session session = getAllaRa().getCurrentAccount();
        // With no current account, chatSession is null and the unknown-chat branch below closes
        // the screen.
        if (session != null) {
            chatSession = session.getChatManager().getChatSession(tbid, isGroup);
        } else {
            chatSession = null;
        }

        if (chatSession == null) {
            Logger.error("Cannot find the chat session for tbId : " + tbid
                    + " isGroup : " + (isGroup ? "yes" : "no"));
            finish();
            return;
        }

        final ChatConversation msgToShow = chatSession.getMessage(msgId);

        if (msgToShow == null) {
            Logger.debug("message is not found");
            finish();
            return;
        }

        // Views are inflated only after all lookups have passed, so none of the early exits build
        // a layout.
        setContentView(R.layout.image_preview);

        imageView = (ImageViewTouch_v7) findViewById(R.id.imageView);
        progressBar = (ProgressBar) findViewById(R.id.retrieve_progress);
        saveButton = (Button) findViewById(R.id.save_to_gallery_button);
        shareButton = (Button) findViewById(R.id.share_button);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // rowId only flags success: -1 becomes 0 when external storage is available and
                // the gallery insert returns a uri. A missing card and a failed insert both show
                // the same SD card alert.
                Long rowId = -1L;
                if (StorageUtils.isExternalStorageAvailable()
                        && insertIntoGallery(imagePath) != null) {
                    rowId = 0L;
                }
                if (rowId != -1) {
                    Toast.makeText(ImagePreviewActivity_v7.this,
                            getString(R.string.Detail_Save_Photo_Succeed),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(
                            ImagePreviewActivity_v7.this,
                            getString(R.string.Alert_SD_Card_Not_Ready),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View myStuff) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                // imagePath is the on-disk copy, from the cache or the download target. The button
                // stays disabled by updateActionButtons until that file exists.
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileUtils.shareableUri(ImagePreviewActivity_v7.this, new File(imagePath)));
                startActivity(Intent.createChooser(shareIntent,
                        getString(R.string.Detail_Share_Photo_Header)));
            }
        });

        File imgFile = null;
        // update imgFile, if it is null, we cannot find it in cache, we will
        // get it from network
        imgFile = AudioUrlResolver.getCachedFile(session, msgToShow);

        // loadImage is reached only when a cached file exists, and a cached file that cannot be
        // decoded is handled like a cache miss.
        if (imgFile == null || !loadImage(imgFile)) {
            // Only NORMAL messages are downloaded; any other status shows the not-found toast and
            // finishes. A NORMAL message without ImageContent or without a URL keeps the screen
            // open with imagePath null and both buttons disabled.
            if (msgToShow.getStatus() == ChatConversation.MessageType.NORMAL) {
                MessageContent msgContent = msgToShow.getContent();
                ImageContent imgContent = null;
                if (msgContent != null && msgContent instanceof ImageContent) {
                    imgContent = (ImageContent) msgContent;
                }
                if (imgContent != null
                        && imgContent.getUrl() != null) {
                    String urlStr = imgContent.getUrl();
                    // imagePath is set before the download finishes, so updateActionButtons must test
                    // that the file exists, not just that the path is non-null.
                    imagePath = AudioUrlResolver.getSavePath(session, chatSession, msgToShow);
                    // The URL is trimmed before it is passed on as the task's second parameter.
                    startLoading(imagePath,
                            urlStr.trim());
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.Alert_Image_Not_Found),
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            // On a cache hit, the decoded file becomes the path that the buttons use.
            imagePath = imgFile.getAbsolutePath();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume, so a download that completed in the background enables the
        // buttons on return.
        updateActionButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!receiverRegistered) {
            return;
        }

        if (imageView != null) {
            imageView.dispose();
        }
    }

    private void updateActionButtons() {
        // A null path means no image source at all; an existing path still has to be checked,
        // because the download may not have written it yet.
        boolean imageAvailable = (imagePath != null && new File(imagePath).exists());
        if (imageAvailable) {
            saveButton.setEnabled(true);
            shareButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            shareButton.setEnabled(false);
        }
    }

    /**
     * Insert the image at the given path into the gallery. Returns the gallery
     * content uri, or null on failure
     */
    private Uri insertIntoGallery(final String pathToImage) {
        // Any exception here, such as a name with no period (lastIndexOf gives -1 and substring
        // throws) or a missing parent directory, is caught and turned into null.
        try {
            java.io.File f = new java.io.File(pathToImage);
            Date now = new Date();

            ContentValues values = new ContentValues();
            int lastPeriod = f.getName().lastIndexOf('.');
            // TITLE drops only the last extension, so a.b.jpg gives a.b.
            values.put(MediaStore.Images.ImageColumns.TITLE, f.getName().substring(0, lastPeriod));
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, f.getName());
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "");
            // The millisecond clock is divided by 1000 because MediaStore dates are in seconds.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now.getTime() / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now.getTime() / 1000);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            File parent = f.getParentFile();
            String path = parent.toString().toLowerCase();
            String name = parent.getName().toLowerCase();
            // Bucket id and name come from the lower-cased parent folder, so pictures from one
            // folder share a bucket.
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
            values.put(MediaStore.Images.ImageColumns.SIZE, f.length());
            // The row points to the existing file through its DATA path instead of receiving a
            // copy of the bytes, so the gallery entry relies on the file staying at pathToImage.
            values.put(MediaStore.Images.ImageColumns.DATA, pathToImage);
            // The resolver's result goes straight to the caller, so a null from insert also counts
            // as failure in the click handler.
            return this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only if a bitmap was decoded and shown. A null decode gives false with no
     * retry, and an IOException is logged and gives false.
     */
    private boolean loadImage(File imageFile) {
        // on OutOfMemoryError the caches are cleared and the decoding is
        // retried once at a lower resolution
        int size = 1200;
        try {
            // Trace: the first attempt uses a 1200x1200 bound. An OutOfMemoryError calls gc,
            // clears both caches and switches to 600. A second OutOfMemoryError at 600 breaks out,
            // so the loop makes at most two attempts.
            while (true) {
                try {
                    Bitmap bitmap = BitmapDecoder.decode(imageFile, size,
                            size);
                    if (bitmap != null) {
                        imageView.setImageBitmapReset(bitmap, true);
                        return true;
                    }
                    return false;
                } catch (OutOfMemoryError e) {
                    System.gc();
                    getAllaRa().getAvatarCache().clear();
                    getAllaRa().getPreviewCache().clear();
                    if (size == 600) {
                        break;
                    }
                    size = 600;
                }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void startLoading(String pathToSave, String urlString) {
        // If checkConnectivity returns false, no task runs, the progress bar is never shown and
        // the buttons stay disabled.
        boolean connected = checkConnectivity(true);

        if (connected) {
            new LoadImageV7Task().execute(new String[] {
                    pathToSave, urlString
            });
        }
    }

    /**
     * AsyncTask to fetch an image, save it and show it.
     */
    class LoadImageV7Task extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak, so the view of a finished activity can be collected during the download. It is
         * taken in the constructor, after onCreate has set imageView.
         */
        protected final WeakReference<ImageViewTouch_v7> imageViewRef;

        public LoadImageV7Task() {
            this.imageViewRef = new WeakReference<ImageViewTouch_v7>(imageView);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download; showBitmap hides the bar again on every
            // outcome.
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        /**
         * Runs on the background thread. The bitmap is written to disk before it is returned, so
         * the file exists by the time showBitmap calls updateActionButtons. A failed download
         * returns null and writes nothing.
         */
        protected Bitmap decodeAndCache(String... params) {
            String pathToSave = params[0];
            String urlString = params[1];
            Bitmap bm = BitmapLoader.loadFromUrl(urlString);

            // A failed download skips the save, so this method creates no file for it.
            if (bm != null) {
                saveBitmap(pathToSave, bm);
            }

            return bm;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeAndCache(params);
        }

        /**
         * Runs on the main thread from onPostExecute. If the view is gone, the bitmap is recycled
         * immediately; a null result only hides the progress bar and leaves the buttons unchanged.
         */
        protected void showBitmap(Bitmap result) {
            progressBar.setVisibility(ProgressBar.GONE);
            if (result != null && this.imageViewRef != null) {
                ImageViewTouch_v7 iv = imageViewRef.get();
                if (iv != null) {
                    iv.setImageBitmapReset(result, true);
                    // The background save finished before this call, so the existence check passes
                    // unless saveBitmap could not write the file.
                    updateActionButtons();
                } else {
                    result.recycle();
                    System.gc();
                }
            } else if (result != null) {
                result.recycle();
                System.gc();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        /**
         * Save the downloaded bitmap.
         *
         * @param pathToSave : the path to save the bitmap to disk.
         * @param b : the bitmap to be saved.
         */
        protected void saveBitmap(String pathToSave, Bitmap b) {
            FileOutputStream f = null;
            try {
                f = new FileOutputStream(new File(pathToSave));
                // Always JPEG at quality 50, matching the image/jpeg type that the share intent
                // and the gallery row declare.
                b.compress(Bitmap.CompressFormat.JPEG, 50, f);
            } catch (FileNotFoundException e) {
                // An unopenable path is only logged. No file appears, so updateActionButtons keeps
                // save and share disabled.
                e.printStackTrace();
            } finally {
                try {
                    if (f != null) {
                        f.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
