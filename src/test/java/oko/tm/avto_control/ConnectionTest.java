/*
 * Runs the app under Robolectric, with Host creating the services, against a loopback server on
 * port 31200. That server gives each accepted link its own reader thread, which queues the lines
 * it receives and counts the links the app closes. A receiver records every TCP_BROADCAST_ACTION
 * intent as "type:data". The services are created and started only inside host.pump, so every wait
 * pumps the host. setUp clears the static stop flags, and tearDown waits for both thread-end
 * flags, so each test begins with fresh loops.
 */
package oko.tm.avto_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The connection jobs, through the services as the app starts them, against this test's own server on port 31200. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	/**
	 * The message expected from the app on each new link while no user has been saved.
	 */
	static final String GREETING = "{no_imei/COMMAND:;/NAVI}";

	private final Host host = new Host();
	private ServerSocket server;
	/**
	 * Links are listed in accept order, so index 0 is the app's first connection.
	 */
	private final List<Socket> links = new CopyOnWriteArrayList<>();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * Counts only readers that reached the end of the stream; a read that ends in an IOException
	 * lands in the catch and is not counted.
	 */
	private final AtomicInteger closedByApp = new AtomicInteger();
	/**
	 * Entries look like "1:" followed by a tracker line for data, and "0:1" or "0:0" for the
	 * connection status.
	 */
	private final List<String> broadcasts = new CopyOnWriteArrayList<>();
	private ActivityController<MainActivity> activity;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getStringExtra(ClientThread.PARAM_TYPE) + ":" + intent.getStringExtra(ClientThread.PARAM_DATA));
		}
	};

	@Before
	public void setUp() throws Exception {
		// These static flags keep the values left by earlier threads; clearing them lets the loops
		// start and lets tearDown see this test's threads end.
		ClientThread.stopThread_client = false;
		ClientThread.stopThread_periodic = false;
		MainActivity.Client_Thread_stop = false;
		MainActivity.Periodic_Thread_stop = false;
		server = new ServerSocket();
		// Lets each test bind port 31200 again right after the previous test closed it.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 31200));
		// The accept loop ends when server.close in tearDown makes accept throw.
		new Thread(() -> {
			try {
				while (true) {
					Socket link = server.accept();
					links.add(link);
					new Thread(() -> read(link)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
		// Registered before the activity is built, so the very first broadcasts are recorded.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver,
				new IntentFilter(ClientThread.TCP_BROADCAST_ACTION));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		// The first pump creates and starts the services the activity asked for; nothing connects
		// before it.
		host.pump();
	}

	private void read(Socket link) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
			// readLine strips the "\r\n", so the queued lines compare directly with GREETING.
			for (String line; (line = in.readLine()) != null; )
				received.add(line);
			closedByApp.incrementAndGet();
		} catch (IOException closed) {
		}
	}

	/** The next message the server receives, pumping the host while waiting. */
	private String receive(int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		String line = null;
		while (line == null && System.currentTimeMillis() < end) {
			host.pump();
			// Each poll waits at most 50 ms so the host keeps pumping; after the deadline the
			// method returns null, which fails the assertEquals calls.
			line = received.poll(50, TimeUnit.MILLISECONDS);
		}
		return line;
	}

	private void send(int link, String line) throws Exception {
		// Each line ends in "\r\n" and is written straight to the socket stream.
		links.get(link).getOutputStream().write((line + "\r\n").getBytes());
	}

	/** Sends a tracker line and then a plain one, and waits for the data broadcast of the first and the status of the second. */
	private void sendTrackerLine(String line) throws Exception {
		send(0, line);
		// "OK" is not a tracker line and gives only a status broadcast; a "0:1" that comes after
		// the data broadcast shows the tracker line has been fully handled.
		send(0, "OK");
		assertTrue(host.pumpUntil(20, () -> broadcasts.contains("1:" + line)
				&& broadcasts.lastIndexOf("0:1") > broadcasts.indexOf("1:" + line)));
	}

	@After
	public void tearDown() throws Exception {
		// Order matters: the activity and services go first, then the server and links are closed
		// so blocked reads end, then the wait lets both threads finish; that wait is not asserted.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		activity.destroy();
		host.stopAll();
		server.close();
		for (Socket link : links)
			link.close();
		host.pumpUntil(70, () -> MainActivity.Client_Thread_stop && MainActivity.Periodic_Thread_stop);
	}

	// Once the service is created, the server receives the greeting
	@Test
	public void serviceGreetsTheServer() throws Exception {
		assertTrue(host.running.containsKey(MyService.class.getName()));
		assertEquals(GREETING, receive(20));
	}

	// Tracker lines give the position and the data broadcast; other lines only the status
	@Test
	public void trackerLinesGiveThePosition() throws Exception {
		assertEquals(GREETING, receive(20));
		// Worked numbers: 5545.1234 N gives 55 + 45.1234 / 60 = 55.752057, 03737.5678 E gives 37 +
		// 37.5678 / 60 = 37.62613, and speed 10.0 gives 10 × 1.852 = 18.52, shown as "18.5".
		String firmware5 = "{356173060000001,101500,A,5545.1234,N,03737.5678,E,10.0,180.0,161226,07,1F4,0,7D,0,20,,,,,,A5,,,150,M,3,,}";
		sendTrackerLine(firmware5);
		assertEquals(55.752057, ClientThread.cur_lat, 1e-6);
		assertEquals(37.62613, ClientThread.cur_lon, 1e-6);
		assertEquals("18.5", ClientThread.cur_speed);
		assertEquals("180", ClientThread.cur_azimut);
		assertEquals("7", ClientThread.cur_sat);
		assertEquals(firmware5, ((TextView) activity.get().findViewById(R.id.text_data)).getText().toString());
		// Exactly one data broadcast, so the "OK" line added none.
		assertEquals(1, broadcasts.stream().filter(b -> b.startsWith("1:")).count());

		// Cleared so the index checks in sendTrackerLine see only the next line's broadcasts.
		broadcasts.clear();
		// S and W make the values negative: 3351.0000 gives -(33 + 51 / 60) = -33.85 and
		// 07015.0000 gives -(70 + 15 / 60) = -70.25.
		String firmware6 = "{356173060000001,101600,A,3351.0000,S,07015.0000,W,0.0,90.0,161226,12,12.5,0,13.8,1}";
		sendTrackerLine(firmware6);
		assertEquals(-33.85, ClientThread.cur_lat, 1e-6);
		assertEquals(-70.25, ClientThread.cur_lon, 1e-6);
		assertEquals("0.0", ClientThread.cur_speed);
		assertEquals("90", ClientThread.cur_azimut);
		assertEquals("12", ClientThread.cur_sat);
	}

	// A command typed and sent from the screen reaches the server with the user and password
	@Test
	public void commandFromTheScreenReachesTheServer() throws Exception {
		assertEquals(GREETING, receive(20));
		((TextView) activity.get().findViewById(R.id.edit_user)).setText("356173060000001");
		activity.get().findViewById(R.id.button_save).performClick();
		((TextView) activity.get().findViewById(R.id.edit_command)).setText("STATUS");
		activity.get().findViewById(R.id.button_send).performClick();
		// The saved user replaces no_imei, and "1234" comes before the command text.
		assertEquals("{356173060000001/COMMAND:1234STATUS;/NAVI}", receive(20));
	}

	// A link closed by the server is reported and made again; the 30 s query arrives on it
	@Test
	public void closedLinkIsMadeAgainAndPolled() throws Exception {
		assertEquals(GREETING, receive(20));
		// The app answers a server-side close by greeting on a new link, so two links are listed.
		links.get(0).close();
		assertEquals(GREETING, receive(20));
		assertEquals(2, links.size());
		assertTrue(host.pumpUntil(5, () -> broadcasts.contains("0:0")));
		// The 40 s wait covers the 30 s query, and the link count staying at 2 shows the query
		// uses the existing link.
		assertEquals(GREETING, receive(40));
		assertEquals(2, links.size());
	}

	// After the silence limit the supervisor stops MyService and starts it again
	@Test
	public void supervisorRestartsTheSilentService() throws Exception {
		assertEquals(GREETING, receive(20));
		SupervisorService supervisor = (SupervisorService) host.running.get(SupervisorService.class.getName()).get();
		// Moving the supervisor's second counter to 90 puts it past the silence limit, so it stops
		// MyService on a following pump.
		supervisor.second = 90;
		assertTrue(host.pumpUntil(10, () -> !host.running.containsKey(MyService.class.getName())));
		// Closing the old link frees the app side; the restarted service greets on a second link
		// with stopThread_client cleared.
		links.get(0).close();
		assertEquals(GREETING, receive(30));
		assertEquals(2, links.size());
		assertTrue(host.running.containsKey(MyService.class.getName()));
		assertFalse(ClientThread.stopThread_client);
	}

	// Once MyService is destroyed both loops end by themselves and close the socket
	@Test
	public void destroyedServiceEndsBothThreads() throws Exception {
		assertEquals(GREETING, receive(20));
		// Removed from the map so no later pump or stopAll destroys it a second time.
		host.running.remove(MyService.class.getName()).destroy();
		// The "OK" line wakes the client thread from its blocking read so that it can notice the
		// stop.
		send(0, "OK");
		assertTrue(host.pumpUntil(20, () -> MainActivity.Client_Thread_stop && MainActivity.Periodic_Thread_stop));
		assertTrue(host.pumpUntil(5, () -> closedByApp.get() == 1));
	}
}
