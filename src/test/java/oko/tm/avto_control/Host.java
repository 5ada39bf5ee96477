package oko.tm.avto_control;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: it records startService and stopService without
 * creating or destroying the services, so this creates each service the app starts, destroys each
 * one it stops, and lists the running ones for ActivityManager.getRunningServices.
 */
class Host {

	final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private int startId = 0;

	/** Runs what is due on the main looper and carries out the service starts and stops asked for. */
	void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
		while ((intent = shadow.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, service);
			}
			service.startCommand(0, ++startId);
		}
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
		for (ServiceController<? extends Service> service : running.values()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, service.get().getClass());
			infos.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	/** Pumps for up to the given seconds, until the condition holds. */
	boolean pumpUntil(int seconds, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			pump();
			Thread.sleep(50);
		}
		return true;
	}

	/** Destroys the running services, as the host does when the app ends. */
	void stopAll() {
		for (ServiceController<? extends Service> service : running.values())
			service.destroy();
		running.clear();
	}
}
