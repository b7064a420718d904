package unnamed;

import com.torvedor.talkbox.service.TBPushService;

/**
 * The push service's connection: it keeps the current account's message connection up while the app
 * is in the background. State 0 closed, 1 open.
 */
public class PushConnection {

	private final TBPushService service;
	private volatile int state;

	public PushConnection(TBPushService service) {
		this.service = service;
	}

	private Session session() {
		return AppGlobals.application != null ? AppGlobals.application.getCurrentAccount() : null;
	}

	public void start() {
		state = 1;
		reconnect();
	}

	public void reconnect() {
		Session session = session();
		if (state != 0 && session != null && !session.getConnectionManager().isConnected()) session.reconnect();
	}

	public boolean isConnected() {
		Session session = session();
		return state != 0 && session != null && session.getConnectionManager().isConnected();
	}

	public int getState() { return state; }

	public void close() { state = 0; }
}
