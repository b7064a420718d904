/*
 * Decodes each of the three overlay bitmaps from the app resources the first time it is asked for
 * and keeps it, so later calls return the same Bitmap. The getters lock the instance, so two
 * threads cannot both decode one picture.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvedor.talkbox.R;

/** The pictures of the chat's recording overlay: recording, cancel, and "too short". */
public class VoiceImages {
    /**
     * Used only for its resources when a bitmap is first decoded.
     */
    private final Context context;
    private Bitmap recording;
    private Bitmap cancel;
    private Bitmap tooShort;

    public VoiceImages(Context context) {
        this.context = context;
    }

    public synchronized Bitmap getRecordingBitmap() {
        if (recording == null) {
            recording = BitmapFactory.decodeResource(context.getResources(), R.drawable.voice_recording);
        }
        return recording;
    }

    public synchronized Bitmap getCancelBitmap() {
        if (cancel == null) {
            cancel = BitmapFactory.decodeResource(context.getResources(), R.drawable.voice_cancel);
        }
        return cancel;
    }

    public synchronized Bitmap getTooShortBitmap() {
        if (tooShort == null) {
            tooShort = BitmapFactory.decodeResource(context.getResources(), R.drawable.voice_too_short);
        }
        return tooShort;
    }
}
