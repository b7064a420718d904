// The Flutter side's Dart code is not in this tree. This plays it for the example and the tests:
// it launches MainActivity under Robolectric (the host), calls the registered method channels by
// name and collects what the event channels send.
package example;

import com.allara.talkboxmessengerflutter.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DartSide {
    public static final String TB_METHOD = "teamwork_channel_plugin.tbMethod";
    public static final String AUDIO_METHOD = "tb_audio_plugin.audioMethod";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public DartSide() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public BinaryMessenger messenger() {
        return activity.getMessenger();
    }

    /** What a method call was answered with: a value, an error, or not implemented; null fields until answered. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        public void success(Object result) {
            value = result;
            answered = true;
        }

        public void error(String code, String message, Object details) {
            errorCode = code;
            answered = true;
        }

        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }

        @Override
        public String toString() {
            return !answered ? "(no answer)" : notImplemented ? "not implemented"
                    : errorCode != null ? "error " + errorCode : String.valueOf(value);
        }
    }

    /** An event: a value, or an error with its code, message and details. */
    public static class Event {
        public final Object value;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;

        Event(Object value, String errorCode, String errorMessage, Object errorDetails) {
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public String toString() {
            return errorCode == null ? String.valueOf(value) : "error " + errorCode + " " + errorMessage + " " + errorDetails;
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger().invokeMethod(channel, method, arguments, reply);
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /** Listens to an event channel; the list grows as events come, in order. */
    public List<Event> listen(String channel) {
        List<Event> events = Collections.synchronizedList(new ArrayList<>());
        messenger().listen(channel, null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(new Event(event, null, null, null));
            }

            public void error(String code, String message, Object details) {
                events.add(new Event(null, code, message, details));
            }

            public void endOfStream() {
            }
        });
        return events;
    }
}
