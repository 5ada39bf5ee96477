/*
 * Runs a ClientThread on a background thread that is started once per service instance, and asks
 * it to stop through two static ClientThread flags when the service is destroyed. Start commands
 * only log their flags and return START_STICKY, and binding is refused by returning null.
 */
package oko.tm.avto_control;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	final String LOG_TAG = "myLogs";
	public static Context mContext;

	public void onCreate() {
		super.onCreate();				
		mContext = this;
		Log.d(LOG_TAG, "Service onCreate");
		// Starting the thread in onCreate rather than onStartCommand means repeated startService
		// calls do not start extra client threads.
		Thread thread_recieve = new Thread(new ClientThread());
		thread_recieve.start();
	}					

	public int onStartCommand(Intent intent, int flags, int startId) {							
		Log.d(LOG_TAG, "Service_onStartCommand");
		readFlags(flags);		
		Log.d(LOG_TAG, "#" + startId + " create");
		return START_STICKY;
	}

	public void onDestroy() {
		super.onDestroy();

		// These flags only request a stop; onDestroy returns without waiting for the thread to
		// end.
		ClientThread.stopThread_client = true;
		ClientThread.stopThread_periodic = true;
		
		Log.d(LOG_TAG, "Service_onDestroy");
	}

	public IBinder onBind(Intent arg0) {
		Log.d(LOG_TAG, "Service_onBind");
		return null;
	}		

	void readFlags(int flags) {
		// Each bit is tested on its own, since one call can carry both flags.
		if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
			Log.d(LOG_TAG, "START_FLAG_REDELIVERY");
		if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
			Log.d(LOG_TAG, "START_FLAG_RETRY");
	}

	class MyRun implements Runnable {

		int startId;

		public MyRun(int startId) {
			this.startId = startId;
			Log.d(LOG_TAG, "MyRun#" + startId + " create");
		}

		public void run() {
			Log.d(LOG_TAG, "MyRun#" + startId + " start");												
		}

		void stop() {

			// stopSelfResult stops the service only if startId is the most recent start request.
			Log.d(LOG_TAG, "MyRun#" + startId + " end, stopSelfResult("
					+ startId + ") = " + stopSelfResult(startId));
		}
	}
}
