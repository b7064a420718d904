package unnamed;

import android.content.Context;

import com.torvedor.talkbox.service.AlarmTimerService;
import com.torvedor.talkbox.service.AndroidHeartBeatService;

/** The app-wide timer services: the alarm timer and the heart-beat scheduler, made and registered at start. */
public class ServiceManager {

	private final Context context;
	private AlarmTimerService alarmTimer;
	private AndroidHeartBeatService heartBeat;

	public ServiceManager(Context context) {
		this.context = context;
	}

	/** Creates the services (each registers its own alarm receiver). */
	public synchronized void load() {
		if (alarmTimer == null) alarmTimer = new AlarmTimerService(context);
		if (heartBeat == null) heartBeat = new AndroidHeartBeatService(context);
	}

	/** Starts with no timer armed: users schedule their own. */
	public synchronized void start() {
		load();
	}
}
