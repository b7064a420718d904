/*
 * Displays data counters for the mobile network, Wi-Fi and voice messages, read from the
 * UsageTracker singleton, along with the date of the last reset. onCreate binds three identical
 * sub-layouts and the two buttons, then styles them. showUsage fills in the values on every
 * onResume and after a reset. The reset button clears the tracker's counters and redraws at once.
 * The delete button opens a confirmation dialog built in onCreateDialog, and its OK button calls
 * removeAllMessages on the current account's chat manager.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppGlobals;
import unnamed.Preferences;
import unnamed.UsageTracker;

/**
 * Screen that shows network, Wi-Fi and voice-message counters from UsageTracker, with buttons to
 * delete all messages and to reset the counters.
 */
public class UsageActivity extends TalkBoxActivity {

	/**
	 * Request id shared by the delete button's showDialog call and the switch in onCreateDialog;
	 * any other id gets no dialog from this class.
	 */
	private static final int ALERT_DIALOG_ID = 0;
	
	/**
	 * Pattern handed to AppGlobals.formatDate for the last-reset line: year-month-day and 24-hour
	 * time to the minute.
	 */
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm";
	
	private TextView networkUsageHeader;
	private LinearLayout networkLayout;
	private TextView networkSentTitle;
	private TextView networkSentValue;
	private TextView networkReceivedTitle;
	private TextView networkReceivedValue;
	
	private TextView wifiUsageHeader;
	private LinearLayout wifiLayout;
	private TextView wifiSentTitle;
	private TextView wifiSentValue;
	private TextView wifiReceivedTitle;
	private TextView wifiReceivedValue;
	
	private TextView voiceMsgUsageHeader;
	private LinearLayout voiceLayout;
	private TextView voiceSentTitle;
	private TextView voiceSentValue;
	private TextView voiceReceivedTitle;
	private TextView voiceReceivedValue;
	
	private TextView lastResetView;
	
	private Button removeAllMsgsButton;
	private Button resetStatsButton;
	
	private UsageTracker usageTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Views are inflated and bound only when the inherited receiverRegistered flag is set;
		// otherwise every view field and usageTracker stay null.
		if (receiverRegistered) {
			setContentView(R.layout.usage);
			
			networkUsageHeader = (TextView) findViewById(R.id.textUsageNetworkUsage);
			networkLayout = (LinearLayout) findViewById(R.id.usage_layout_1);
			// The three usage_layout containers reuse the same child ids. Each lookup is therefore
			// scoped to its own container, because an activity-wide findViewById would return the
			// first match for all three.
			networkSentTitle = (TextView) networkLayout.findViewById(R.id.textUsageSentTitle);
			networkSentValue = (TextView) networkLayout.findViewById(R.id.textUsageSent);
			networkReceivedTitle = (TextView) networkLayout.findViewById(R.id.textUsageReceivedTitle);
			networkReceivedValue = (TextView) networkLayout.findViewById(R.id.textUsageReceived);
			
			wifiUsageHeader = (TextView) findViewById(R.id.textUsageWifiUsage);
			wifiLayout = (LinearLayout) findViewById(R.id.usage_layout_2);
			wifiSentTitle = (TextView) wifiLayout.findViewById(R.id.textUsageSentTitle);
			wifiSentValue = (TextView) wifiLayout.findViewById(R.id.textUsageSent);
			wifiReceivedTitle = (TextView) wifiLayout.findViewById(R.id.textUsageReceivedTitle);
			wifiReceivedValue = (TextView) wifiLayout.findViewById(R.id.textUsageReceived);
			
			voiceMsgUsageHeader = (TextView) findViewById(R.id.textUsageVoiceMsgUsage);
			voiceLayout = (LinearLayout) findViewById(R.id.usage_layout_3);
			voiceSentTitle = (TextView) voiceLayout.findViewById(R.id.textUsageSentTitle);
			voiceSentValue = (TextView) voiceLayout.findViewById(R.id.textUsageSent);
			voiceReceivedTitle = (TextView) voiceLayout.findViewById(R.id.textUsageReceivedTitle);
			voiceReceivedValue = (TextView) voiceLayout.findViewById(R.id.textUsageReceived);
			
			lastResetView = (TextView) findViewById(R.id.textUsageLastReset);
			
			removeAllMsgsButton = (Button) findViewById(R.id.remove_all_msgs_btn);
			removeAllMsgsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion goes through a confirmation dialog; messages are removed only from
					// its OK button.
					showDialog(ALERT_DIALOG_ID);
				}
			});
			resetStatsButton = (Button) findViewById(R.id.reset_stats_btn);
			resetStatsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The counters are cleared in the tracker first and then re-read, so the
					// screen shows the zeroed values and the new last-reset date.
					usageTracker.resetUsage();
					showUsage();
				}
			});
			
			
			// The click listeners read this field when they are clicked, not when they are
			// created, so assigning it after they are attached is enough.
			usageTracker = UsageTracker.getInstance();
			
			// Styling touches every view field bound above, so it runs last.
			applyTheme();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onCreate fills in no values, so the counters first appear here and are re-read each time
		// the screen returns to the foreground.
		showUsage();
	}
	
	
	@Override
	public void applyTheme() {
		super.applyTheme();
		
		// Each view gets a named style from the current theme, chosen by its role: containers,
		// positive or negative button, field titles, section headers or value text.
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_displaytextfield_individual", networkLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_displaytextfield_individual", wifiLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_displaytextfield_individual", voiceLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_positive", removeAllMsgsButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_negative", resetStatsButton);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_field_header", networkSentTitle);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_field_header", networkReceivedTitle);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_field_header", wifiSentTitle);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_field_header", wifiReceivedTitle);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_field_header", voiceSentTitle);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_field_header", voiceReceivedTitle);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_header", networkUsageHeader);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_subtitle", networkSentValue);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_subtitle", networkReceivedValue);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_header", wifiUsageHeader);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_subtitle", wifiSentValue);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_subtitle", wifiReceivedValue);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_header", voiceMsgUsageHeader);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_subtitle", voiceSentValue);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_subtitle", voiceReceivedValue);
    	ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_usage_header", lastResetView);
	}
	
	
	private void showUsage() {
		// A single getUsage call feeds every field below.
		final UsageTracker.UsageStats usage = usageTracker.getUsage();
		
		// Byte counters go through formatBytes; the voice counters below are message counts and
		// use a string resource instead.
		networkSentValue.setText(formatBytes(usage.getNetworkSent()));
		networkReceivedValue.setText(formatBytes(usage.getNetworkReceived()));
		
		wifiSentValue.setText(formatBytes(usage.getWifiSent()));
		wifiReceivedValue.setText(formatBytes(usage.getWifiReceived()));
		
		// Both directions share one format resource, with the count passed as a string argument.
		voiceSentValue.setText(getString(R.string.Usage_Number_Of_Messages_fi, String.valueOf(usage.getVoiceMessagesSent())));
		voiceReceivedValue.setText(getString(R.string.Usage_Number_Of_Messages_fi, String.valueOf(usage.getVoiceMessagesReceived())));
		
		// A null date means no reset has been recorded. INVISIBLE hides the line but keeps its
		// space in the layout.
		if (usage.getLastResetDate() != null) {
			lastResetView.setText(getString(R.string.Usage_Last_Reset_Date_fi,
					AppGlobals.formatDate(usage.getLastResetDate(), DATE_FORMAT_PATTERN)));
			lastResetView.setVisibility(View.VISIBLE);
		} else {
			lastResetView.setVisibility(View.INVISIBLE);	
		}
	}
	
	
	/**
	 * Picks the largest unit whose truncated value is non-zero, so 1 GB or more is always shown in
	 * GB however large it is.
	 */
	private String formatBytes(long fromByte) {
		float kb = fromByte / 1024f;
		float mb = kb / 1024f;
		float gb = mb / 1024f;
		
		// Examples: 500 gives kb 0.49, so "500 Bytes". 1536 gives kb 1.5 and mb 0.0015, so "1 KB".
		// 3145728 gives mb 3.0 and gb 0.003, so it takes the MB branch.
		if ((int) kb == 0) {
			return String.valueOf(fromByte) + " Bytes";
		} else if ((int) mb == 0) {
			// Kilobytes are truncated, not rounded: 2047 bytes shows as "1 KB".
			return String.valueOf((int) kb) + " KB";
		} else if ((int) gb == 0) {
			// Only the MB and GB branches keep a fraction, formatted by AppGlobals.formatDecimal.
			return String.valueOf(AppGlobals.formatDecimal(mb)) + " MB";
		} else
			return String.valueOf(AppGlobals.formatDecimal(gb)) + " GB";
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The superclass gets the first chance, so any id it handles keeps its own dialog; only
		// when it returns null is this activity's dialog built.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			int msgResId;
			switch (id) {
				case ALERT_DIALOG_ID: msgResId = R.string.Alert_02; break;
				// Unknown ids are flagged with -1 and answered with null.
				default: msgResId = -1;
			}
			if (msgResId == -1)
				return null;
			else {
				dialog = new AlertDialog.Builder(this).
						setMessage(msgResId).
						setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is dismissed before the chat manager is asked to
								// remove the messages.
								dialog.dismiss();
								clearAllMessages();
							}
						}).
						setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).
						create();
			}
		}
		return dialog;
	}
	
	
	private void clearAllMessages() {
		// Runs only from the OK button of the confirmation dialog; it reaches the chat manager
		// through getAllaRa and the current account.
		getAllaRa().getCurrentAccount().getChatManager().removeAllMessages();
	}
}
