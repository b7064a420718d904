/*
 * Keeps one shared tally of the app's traffic, split into Wi-Fi and other networks, plus counts of
 * voice messages sent and received. start records the app's uid byte counters as a baseline.
 * collect runs from stop and from getUsage while counting is on; it adds the growth since the
 * baseline to whichever network is active at that moment, then moves the baseline forward.
 * resetUsage zeroes the tally, stamps the reset date and rebases. Every public method except
 * getInstance locks the instance, so the baseline and the tally change together.
 */
package unnamed;

import android.net.TrafficStats;
import android.os.Process;

import java.util.Date;

/**
 * Counts the app's network use while counting is on (started, not stopped): bytes sent and received
 * over mobile networks and Wi-Fi, from the app's traffic counters, and voice messages sent and received.
 */
public class UsageTracker {

	private static final UsageTracker INSTANCE = new UsageTracker();

	public static UsageTracker getInstance() { return INSTANCE; }

	/** The counts since the last reset. */
	public static class UsageStats {
		/**
		 * Byte totals per network type; they only grow until resetUsage.
		 */
		long networkSent, networkReceived, wifiSent, wifiReceived;
		int voiceMessagesSent, voiceMessagesReceived;
		/**
		 * Null until the first resetUsage.
		 */
		Date lastResetDate;

		public long getNetworkSent() { return networkSent; }
		public long getNetworkReceived() { return networkReceived; }
		public long getWifiSent() { return wifiSent; }
		public long getWifiReceived() { return wifiReceived; }
		public int getVoiceMessagesSent() { return voiceMessagesSent; }
		public int getVoiceMessagesReceived() { return voiceMessagesReceived; }
		public Date getLastResetDate() { return lastResetDate; }
	}

	private final UsageStats usage = new UsageStats();
	private boolean running;
	/**
	 * Counter readings at the last start, collect or reset; the next collect counts only bytes
	 * above them.
	 */
	private long baseSent, baseReceived;

	public synchronized void start() {
		if (running) return;
		running = true;
		baseSent = sent();
		baseReceived = received();
	}

	/** Adds the traffic since start to the network type in use, and stops counting. */
	public synchronized void stop() {
		if (!running) return;
		collect();
		running = false;
	}

	private void collect() {
		// Clamped at zero, so a counter that reads lower than its baseline adds nothing instead of
		// subtracting.
		long sent = Math.max(0, sent() - baseSent), received = Math.max(0, received() - baseReceived);
		// All bytes since the baseline go to the network active now, even if some flowed over the
		// other one.
		if (isWifi()) {
			usage.wifiSent += sent;
			usage.wifiReceived += received;
		} else {
			usage.networkSent += sent;
			usage.networkReceived += received;
		}
		// Rebasing keeps the next collect from counting the same bytes twice.
		baseSent = sent();
		baseReceived = received();
	}

	/**
	 * TrafficStats returns a negative value when counts are unavailable; clamping turns that into
	 * 0.
	 */
	private static long sent() { return Math.max(0, TrafficStats.getUidTxBytes(Process.myUid())); }
	private static long received() { return Math.max(0, TrafficStats.getUidRxBytes(Process.myUid())); }

	private static boolean isWifi() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) AppGlobals.appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
	}

	public synchronized void countVoiceMessage(boolean sent) {
		if (sent) usage.voiceMessagesSent++; else usage.voiceMessagesReceived++;
	}

	public synchronized UsageStats getUsage() {
		if (running) collect();
		// Returns the live object, so later calls keep changing what the caller holds.
		return usage;
	}

	public synchronized void resetUsage() {
		usage.networkSent = usage.networkReceived = usage.wifiSent = usage.wifiReceived = 0;
		usage.voiceMessagesSent = usage.voiceMessagesReceived = 0;
		usage.lastResetDate = new Date();
		baseSent = sent();
		baseReceived = received();
	}
}
