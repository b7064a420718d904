package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;

import com.torvedor.talkbox.audio.codecs.OpusCodec;

/**
 * Plays one voice message file (Opus frames in TBTCPVoicePacket form) through the tree's
 * tb.audio.AudioPlayer. start(StreamType) plays, or restarts in another stream; the completion
 * listener hears the end (or a failure) on the main thread.
 */
public class AudioPlayer implements tb.audio.AudioPlayer.Listener {

    /** Where the file comes from: streamed as it arrives, or a finished local file. */
    public enum Source {
        STREAMING, FILE
    }

    /** The stream voice plays in: loudspeaker, or the earpiece while the phone is at the ear. */
    public enum StreamType {
        MUSIC, VOICE_CALL
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private final tb.audio.AudioPlayer player;
    private final OnCompletionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopped;

    public AudioPlayer(Context context, String path, AudioConfig config, Source source,
        OnCompletionListener listener) {
        this.listener = listener;
        OpusCodec codec = new OpusCodec();
        codec.openCodec(config.sampleRate, config.channels, config.bitrate, config.frameMs, 5000,
            false, true, true);
        int channelOut = config.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
            : AudioFormat.CHANNEL_OUT_STEREO;
        player = new tb.audio.AudioPlayer(context, codec, String.valueOf(path), path, 100,
            config.sampleRate, channelOut, AudioFormat.ENCODING_PCM_16BIT, this);
    }

    /** Plays from the start in the given stream, stopping what plays now. */
    public synchronized boolean start(StreamType type) {
        stop();
        stopped = false;
        player.play(type == StreamType.VOICE_CALL ? tb.audio.AudioPlayer.PlaybackType.VOICE_CALL
            : tb.audio.AudioPlayer.PlaybackType.MUSIC);
        return true;
    }

    public synchronized void stop() {
        stopped = true;
        tb.audio.AudioPlayer.State state = player.getState();
        if (state == tb.audio.AudioPlayer.State.PLAYING
            || state == tb.audio.AudioPlayer.State.PAUSED) {
            player.stop();
        }
    }

    private void complete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped && listener != null) {
                    stopped = true;
                    listener.onCompletion();
                }
            }
        });
    }

    @Override
    public void onPlaybackStart(String key) {
    }

    @Override
    public void onPlaybackProgress(String key, double progress) {
    }

    @Override
    public void onPlaybackFinish(String key) {
        complete();
    }

    @Override
    public void onPlaybackStop(String key) {
    }

    @Override
    public void onPlaybackPause(String key) {
    }

    @Override
    public void onPlaybackError(String key, String message) {
        Logger.error("AudioPlayer: " + message);
        complete();
    }
}
