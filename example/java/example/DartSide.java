// The Flutter side's Dart code is not in this tree. This plays it for the example and the tests:
// it launches MainActivity under Robolectric (the host), calls the registered method channels by
// name and collects what the event channels send.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allara.talkboxmessengerflutter.MainActivity;
import com.allara.teamwork.base.service.AlarmTimerService;
import com.allara.teamwork.base.service.TeamworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import tbserver.TBServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class DartSide {
    public static final String TB_METHOD = "teamwork_channel_plugin.tbMethod";
    public static final String AUDIO_METHOD = "tb_audio_plugin.audioMethod";
    public static final String TB_CONNECTION = "teamwork_channel_plugin.tbConnection";
    public static final String TB_MESSAGE = "teamwork_channel_plugin.tbMessage";

    private static Application hostedApplication;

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

    /**
     * Plays the OS for the plugin's connection on this device: a TeamworkService of its own answers
     * bindService, and the server replacement's certificate is trusted (the JDK's TLS, as
     * ConscryptMode OFF gives, reads the trust store from these properties).
     */
    public TeamworkService hostTeamworkService() {
        if (hostedApplication != activity.getApplication()) {
            // A new Application is a new process: the app's alarm singleton, made with the last
            // one's context, starts afresh with this one's.
            hostedApplication = activity.getApplication();
            try {
                Field instance = AlarmTimerService.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, new AlarmTimerService(hostedApplication));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        TeamworkService service = Robolectric.buildService(TeamworkService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity.getApplication(), TeamworkService.class),
                service.onBind(new Intent().setAction(TeamworkService.LocalBinder.class.getName())));
        TBServer.trustCertificate();
        return service;
    }

    /** Runs the main looper until the condition holds, firing (wall-clock) alarms as they fall due; false after 20 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Whether the last event is the value, and so the events end in it. */
    public static boolean endsWith(List<Event> events, Object value) {
        synchronized (events) {
            return !events.isEmpty() && value.equals(events.get(events.size() - 1).value);
        }
    }
}
