/*
 * Builds the screen and connects it to the background side through local broadcasts and static
 * fields. The Save button hands the typed user to ClientThread.setUsername, and the Send button
 * broadcasts the typed command under ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND. A receiver for
 * TCP_BROADCAST_ACTION updates the status, data and position views according to the PARAM_TYPE of
 * each intent. The receiver is registered before SupervisorService and MyService are started, and
 * onDestroy only unregisters it and clears the started flag, leaving the services running.
 */
package oko.tm.avto_control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Launcher screen: starts the services, shows the connection status and the tracker's data, and
 * hands the user and the commands typed on it to ClientThread.
 */
public class MainActivity extends Activity {

	final String LOG_TAG = "myLogs";
	// Set by the service threads when they end, read by SupervisorService while it restarts MyService
	public volatile static boolean Client_Thread_stop = false;
	public volatile static boolean Periodic_Thread_stop = false;
	public volatile static boolean Service_Restart = false;
	BroadcastReceiver br_main;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Stays true for as long as this activity exists; onDestroy sets it back to false.
		ClientThread.MainActivity_Started = true;
		Log.d(LOG_TAG, "MainActivity onCreate");

		final TextView text_status = findViewById(R.id.text_status);
		final TextView text_data = findViewById(R.id.text_data);
		final TextView text_position = findViewById(R.id.text_position);
		final EditText edit_user = findViewById(R.id.edit_user);
		final EditText edit_command = findViewById(R.id.edit_command);

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is passed exactly as typed, empty included; MainActivityTest shows
				// ClientThread.getIMEI returning it afterwards.
				ClientThread.setUsername(MainActivity.this, edit_user.getText().toString());
			}
		});

		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command text travels as the "command" extra of a local broadcast, so an
				// empty field still sends an empty command.
				Intent intent = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
				intent.putExtra("command", edit_command.getText().toString());
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
			}
		});

		br_main = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Either extra can be null; the equals checks are made on the constants, so a null
				// type matches neither branch and leaves the screen unchanged.
				String type = intent.getStringExtra(ClientThread.PARAM_TYPE);
				String data = intent.getStringExtra(ClientThread.PARAM_DATA);
				Log.d(LOG_TAG, "MainActivity br_onReceive: type = " + type + ", data = " + data);

				if (ClientThread.STATUS_CONNECTION.equals(type)) {
					// Any other data, null included, shows the no-connection status.
					if (ClientThread.CONNECT_TO_SERVER.equals(data))
						text_status.setText(R.string.status_device_data);
					else
						text_status.setText(R.string.status_no_connection);
				} else if (ClientThread.DEVICE_DATA.equals(type)) {
					text_data.setText(data);
					// The position comes from ClientThread's static fields as they are at
					// delivery, not from the intent, so they must be set before the broadcast;
					// 55.5 and -37.25 show as "55.500000, -37.250000; 18.5 km/h; ...".
					text_position.setText(getString(R.string.position, ClientThread.cur_lat, ClientThread.cur_lon,
							ClientThread.cur_speed, ClientThread.cur_azimut, ClientThread.cur_sat,
							ClientThread.cur_device_date_time));
				}
			}
		};
		// Registered before the services start, so their first broadcasts find a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(br_main, new IntentFilter(ClientThread.TCP_BROADCAST_ACTION));

		// The supervisor is started first; MainActivityTest checks this order.
		startService(new Intent(this, SupervisorService.class));
		startService(new Intent(this, MyService.class));
	}

	public void onDestroy() {
		// After this, broadcasts from the services that are still running no longer reach this
		// activity's views.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(br_main);
		ClientThread.MainActivity_Started = false;
		Log.d(LOG_TAG, "MainActivity onDestroy");
		super.onDestroy();
	}
}
