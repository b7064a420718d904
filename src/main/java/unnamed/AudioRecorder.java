/*
 * Runs one recording in a fixed order: setOutputFile, then prepare, then start, then stop, then
 * release or reset. prepare builds the AudioRecord and reaches READY only when a path is set and
 * the device initialized it. The volatile state field is shared with the worker thread, which
 * reads and encodes only while it is RECORDING. A failure in prepare or in the worker leaves
 * ERROR, so start does nothing until reset and prepare run again.
 */
package unnamed;

import android.media.AudioRecord;

import com.torvedor.talkbox.audio.codecs.OpusCodec;

import java.io.FileOutputStream;

import tb.audio.packet.TBTCPVoicePacket;

/**
 * Records the microphone as 16-bit PCM and writes it, encoded by OpusCodec, to the output file: one
 * TBTCPVoicePacket after another (sequence, timestamp in ms, span in samples, the Opus frame). The
 * frame listener hears the length recorded so far and each frame's volume (peak, 0 to 1); when it
 * answers false, nothing more is written.
 */
public class AudioRecorder {

	public enum State { INITIALIZING, READY, RECORDING, STOPPED, ERROR }

	public interface FrameListener {
		boolean onFrame(long recordedMs, float volume);
	}

	private final int source, sampleRate, channelConfig, audioFormat;
	private final String format;
	private volatile State state = State.INITIALIZING;
	private String outputFile;
	private AudioRecord record;
	private Thread worker;
	private volatile FrameListener frameListener;

	public AudioRecorder(int source, int sampleRate, int channelConfig, int audioFormat, String format) {
		this.source = source;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.format = format;
	}

	public State getState() { return state; }
	public boolean isReady() { return state == State.READY || state == State.STOPPED; }

	public void reset() {
		stop();
		release();
		outputFile = null;
		state = State.INITIALIZING;
	}

	public void setOutputFile(String path) { outputFile = path; }
	public void setFrameListener(FrameListener listener) { frameListener = listener; }

	public void prepare() {
		try {
			// The buffer is at least sampleRate bytes, e.g. 16000 bytes, half a second of 16-bit
			// mono at 16 kHz, even when the device's minimum is smaller.
			int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), sampleRate);
			record = new AudioRecord(source, sampleRate, channelConfig, audioFormat, size);
			state = outputFile != null && record.getState() == AudioRecord.STATE_INITIALIZED ? State.READY : State.ERROR;
		} catch (Exception e) {
			Logger.warn("recorder: " + e);
			state = State.ERROR;
		}
	}

	/** Starts writing the recording of this session's voice to the output file, on a worker thread. */
	public void start(Account account, VoiceItem voice, RecordSession session, boolean isBarcode, boolean shareInFacebook) {
		if (state != State.READY) return;
		// Local copies keep the worker on this input and path even after release nulls the record
		// field.
		final AudioRecord input = record;
		final String path = outputFile;
		state = State.RECORDING;
		input.startRecording();
		worker = new Thread(new Runnable() {
			public void run() {
				OpusCodec codec = new OpusCodec();
				if (!codec.openCodec(sampleRate, 1, AudioConstants.BITRATE, AudioConstants.FRAME_MS, 1275, true, false, true)) {
					state = State.ERROR;
					return;
				}
				short[] pcm = codec.newPcmFrameBuffer();
				byte[] frame = codec.newEncodedFrameBuffer();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(path);
					long sequence = 0;
					while (state == State.RECORDING) {
						int read = 0;
						// A single read may return fewer samples than a frame, so this loop keeps
						// reading until the frame is full, the input fails, or the state leaves
						// RECORDING.
						while (read < pcm.length && state == State.RECORDING) {
							int n = input.read(pcm, read, pcm.length - read);
							if (n <= 0) break;
							read += n;
						}
						// A partial frame is never encoded: a short read or a stop ends the
						// recording here.
						if (read < pcm.length) break;
						int length = codec.encode(frame, frame.length, pcm, 0, codec.getFrameSize());
						if (length > 0) {
							TBTCPVoicePacket packet = new TBTCPVoicePacket();
							packet.setSequence(sequence);
							// Timestamps follow from the count of packets written, e.g. packet 3
							// is stamped 180 ms at 60 ms frames.
							packet.setTimestamp(sequence * AudioConstants.FRAME_MS);
							packet.setSpan(codec.getFrameSize());
							packet.setPayloadSize(length);
							packet.setData(java.util.Arrays.copyOf(frame, length));
							out.write(packet.toBytes());
							sequence++;
						}
						int peak = 0;
						// A peak of 16384 gives a volume of 0.5, and a full-scale sample gives
						// 1.0.
						for (short sample : pcm) peak = Math.max(peak, Math.abs(sample));
						FrameListener listener = frameListener;
						// sequence has already been advanced, so after the first written frame the
						// listener hears 60 ms.
						if (listener != null && !listener.onFrame(sequence * AudioConstants.FRAME_MS, peak / 32768f)) break;
					}
					out.close();
				} catch (Exception e) {
					Logger.warn("recording " + path + ": " + e);
					state = State.ERROR;
					if (out != null) try { out.close(); } catch (Exception ignored) { }
				}
			}
		}, "voice-record");
		worker.start();
	}

	public void stop() {
		if (state != State.RECORDING) return;
		state = State.STOPPED;
		try {
			record.stop();
			// Setting STOPPED first ends the worker's loops, and stopping the input frees a
			// blocked read, so the join waits at most two seconds for the file to close.
			if (worker != null) worker.join(2000);
		} catch (Exception e) {
			Logger.warn("recorder stop: " + e);
		}
	}

	public void release() {
		if (record != null) {
			record.release();
			record = null;
		}
	}
}
