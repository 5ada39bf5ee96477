package oko.tm.avto_control;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric for -Drun.seconds, with the host's part done by Host.
 * Types -Drun.user into the user field and taps Save at the start, and types -Drun.command into the
 * command field and taps Send once the screen first shows data. Not matched by mvn test's pattern:
 * mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(view.getResources().getResourceEntryName(view.getId())).append(": ")
					.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Host host = new Host();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		String user = System.getProperty("run.user", "");
		if (!user.isEmpty()) {
			((TextView) activity.findViewById(R.id.edit_user)).setText(user);
			activity.findViewById(R.id.button_save).performClick();
		}
		String command = System.getProperty("run.command");
		String shown = "";
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("run.seconds", "60"));
		while (System.currentTimeMillis() < end) {
			host.pump();
			StringBuilder screen = new StringBuilder();
			texts(activity.findViewById(android.R.id.content), screen);
			if (!screen.toString().equals(shown)) {
				shown = screen.toString();
				System.out.println("== screen ==\n" + shown);
			}
			TextView data = activity.findViewById(R.id.text_data);
			if (command != null && data.getText().length() > 0) {
				((TextView) activity.findViewById(R.id.edit_command)).setText(command);
				activity.findViewById(R.id.button_send).performClick();
				command = null;
			}
			Thread.sleep(200);
		}
		controller.destroy();
		host.stopAll();
	}
}
