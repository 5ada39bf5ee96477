/*
 * Builds MainActivity under Robolectric without Host, so the started services are only recorded
 * and never created. The tests check the opening status and the order of the service starts. They
 * check how the receiver maps each broadcast type onto the status, data and position views. They
 * also check that Save stores the user that ClientThread.getIMEI returns.
 */
package oko.tm.avto_control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// The screen opens and starts both services
	@Test
	public void openingTheAppStartsBothServices() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow application keeps the intents from startService in the order they were
		// started, so the two reads below check that order.
		ShadowApplication app = shadowOf(activity.getApplication());

		assertEquals("No connection", text(activity, R.id.text_status));
		assertEquals(SupervisorService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(MyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
	}

	// The status and the tracker's data broadcast by ClientThread show on the screen
	@Test
	public void broadcastsOfEachTypeShowOnTheScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);

		manager.sendBroadcast(new Intent(ClientThread.TCP_BROADCAST_ACTION)
				.putExtra(ClientThread.PARAM_TYPE, ClientThread.STATUS_CONNECTION)
				.putExtra(ClientThread.PARAM_DATA, ClientThread.CONNECT_TO_SERVER));
		// Local broadcasts are delivered on the main looper, so it must be run idle before the
		// views change.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Device data", text(activity, R.id.text_status));

		// The receiver reads these static fields when the data broadcast is delivered, so they are
		// set before it is sent.
		ClientThread.cur_lat = 55.5;
		ClientThread.cur_lon = -37.25;
		ClientThread.cur_speed = "18.5";
		ClientThread.cur_azimut = "180";
		ClientThread.cur_sat = "7";
		ClientThread.cur_device_date_time = "2026-12-16 10:00:00";
		manager.sendBroadcast(new Intent(ClientThread.TCP_BROADCAST_ACTION)
				.putExtra(ClientThread.PARAM_TYPE, ClientThread.DEVICE_DATA)
				.putExtra(ClientThread.PARAM_DATA, "{line}"));
		// Both broadcasts are queued and then delivered in order by one idle, so the status sent
		// last wins and shows "No connection".
		manager.sendBroadcast(new Intent(ClientThread.TCP_BROADCAST_ACTION)
				.putExtra(ClientThread.PARAM_TYPE, ClientThread.STATUS_CONNECTION)
				.putExtra(ClientThread.PARAM_DATA, ClientThread.CONNECT_NO));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("{line}", text(activity, R.id.text_data));
		// Latitude and longitude are shown with six decimals, followed by the speed, azimuth,
		// satellites and device time from the static fields.
		assertEquals("55.500000, -37.250000; 18.5 km/h; azimuth 180; sat 7; 2026-12-16 10:00:00",
				text(activity, R.id.text_position));
		assertEquals("No connection", text(activity, R.id.text_status));
	}

	// The user saved on the screen is the IMEI that every message to the server carries
	@Test
	public void savedUserIsTheImei() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		((TextView) activity.findViewById(R.id.edit_user)).setText("356173060000001");
		activity.findViewById(R.id.button_save).performClick();

		// Given the activity as its context, getIMEI returns the user saved by the click.
		assertEquals("356173060000001", ClientThread.getIMEI(activity));
	}
}
