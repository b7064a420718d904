package unnamed;

/** Hears the session's connection: state 0 disconnected, 1 logging in, 2 connecting, 3 connected; event non-null on an error. */
public interface SessionEventListener {

	void onConnectionStateChanged(int state, ActivityEvent event);
}
