package unnamed;

/** Schedules keep-alive beats: the first after firstDelay ms, then every intervalMs while the listener repeats. */
public interface HeartBeatScheduler {

	interface HeartBeatListener {
		boolean isRepeating();

		void onHeartBeat();
	}

	void schedule(HeartBeatListener listener, long firstDelay, long intervalMs);

	void cancel(HeartBeatListener listener);
}
