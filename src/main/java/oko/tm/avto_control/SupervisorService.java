/*
 * Watches over MyService: a background loop counts seconds, and when no local alive broadcast has
 * arrived for more than 90 seconds it stops MyService, waits for its threads to report they ended,
 * clears the stop flags and starts it again. Each alive broadcast resets the count to zero, so a
 * sender must broadcast at least once every 90 seconds to prevent a restart. Restart state passes
 * through static flags on MainActivity and ClientThread that other threads share. The loop ends
 * once onDestroy sets stopThread_supervisor.
 */
package oko.tm.avto_control;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class SupervisorService extends Service {

	final String LOG_TAG = "myLogs";
	public static Context mContext;
	public static final String SUPERVISOR_BROADCAST_RECIEVE_ALIVE = "oko.tm.avto_control.supervisorreceivealive";
	/**
	 * Volatile so the timer thread sees a stop set from onDestroy on another thread.
	 */
	private volatile boolean stopThread_supervisor = false;
	/**
	 * Static so onDestroy can reach the receiver that the timer thread creates; it stays null
	 * until that thread has run.
	 */
	public static BroadcastReceiver br_supervisor;
	/**
	 * Seconds since the last alive broadcast; the increment and the receiver's reset both hold the
	 * service instance lock.
	 */
	int second = 0;

	public void onCreate() {
		super.onCreate();				
		mContext = this;
		Log.d(LOG_TAG, "Supervisor Service onCreate");	
		periodic_check();
	}					

	public int onStartCommand(Intent intent, int flags, int startId) {							
		Log.d(LOG_TAG, "Supervisor Service_onStartCommand");
		readFlags(flags);		
		Log.d(LOG_TAG, "Supervisor #" + startId + " create");
		return START_STICKY;
	}

	public void onDestroy() {
		super.onDestroy();
		stopThread_supervisor = true;

			//Receiver in Supervisor every second prolonged	
			try{
				// The timer thread also unregisters this receiver when its loop ends; any
				// exception here is ignored so destruction still completes.
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br_supervisor);		
				Log.d(LOG_TAG, "unregister Supervisor_Receiver in Service supervisor");
			}
			catch(Exception exception_unRegisterReceiver)
			{}

		Log.d(LOG_TAG, "Supervisor Service_onDestroy");
	}

	public IBinder onBind(Intent arg0) {
		Log.d(LOG_TAG, "Supervisor Service_onBind");
		return null;
	}		

	void readFlags(int flags) {
		if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
			Log.d(LOG_TAG, "START_FLAG_REDELIVERY");
		if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
			Log.d(LOG_TAG, "START_FLAG_RETRY");
	}

	class MyRun implements Runnable {

		int startId;

		public MyRun(int startId) {
			this.startId = startId;
			Log.d(LOG_TAG, "Supervisor  MyRun#" + startId + " create");
		}

		public void run() {
			Log.d(LOG_TAG, "Supervisor  MyRun#" + startId + " start");												
		}

		void stop() {

			Log.d(LOG_TAG, "Supervisor  MyRun#" + startId + " end, stopSelfResult("
					+ startId + ") = " + stopSelfResult(startId));
		}
	}
	
	private void periodic_check()
	{
		final Thread thread_1sec_timer = new Thread(new Runnable() {
			@Override
			public void run() {
				
				try{
				//Receiver in Supervisor every second prolonged	
				final BroadcastReceiver receiver = br_supervisor = new BroadcastReceiver() {			
					@Override
					public void onReceive(Context context, Intent intent) {	
						Log.d(LOG_TAG, "Supervisor br_onReceive alive ");	
						synchronized (SupervisorService.this) { second = 0; }
				}};			
				IntentFilter intFilt_alive = new IntentFilter(SupervisorService.SUPERVISOR_BROADCAST_RECIEVE_ALIVE);	
				LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver,intFilt_alive);
				
				// restart the connection when no alive broadcast arrives for more than 90 seconds
				while (!stopThread_supervisor)
				{							
					try{							
							Thread.sleep(1000);
										
							// If broadcasts stop, the count reaches 91 after about 91 one-second
							// ticks, and only then does the check below fire.
							synchronized (SupervisorService.this) { second ++; }
							
							if((second > 90) && (stopThread_supervisor != true))
							{
								second = 0;
								// Runs on this thread, so counting pauses for as long as the reset
								// waits, up to about 60 seconds.
								Reset_Connection();								
							}												
					}
					catch(Exception exception_1sec_timer)
					{exception_1sec_timer.printStackTrace();} 				
				}					
				
				//Receiver in Supervisor every second prolonged	
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);					
				Log.d(LOG_TAG, "unregister Supervisor_Receiver in periodic supervisor thread");					
									
				Log.d(LOG_TAG, "Periodic supervisor thread closed");	
			}
			catch(Exception e)
			{		e.printStackTrace();	}
			}
			});
		
		thread_1sec_timer.start();
		
	}
	
	private void Reset_Connection()
	{
		// Raised only while the reset runs, and lowered once the restart thread is launched, not
		// once MyService is running.
		MainActivity.Service_Restart = true;
		
		try{
		if(isMyServiceRunning(MyService.class) == true)
		{		
			// Cleared before stopping, so a true value read in the loop below can only come from
			// this stop.
			MainActivity.Client_Thread_stop = false;
			MainActivity.Periodic_Thread_stop = false;			
			stopService(new Intent(mContext, MyService.class));	

			// wait up to 60 seconds for both service threads to report that they stopped
			for(int i = 60; (i !=0) && ((MainActivity.Client_Thread_stop == false) || 
				(MainActivity.Periodic_Thread_stop == false)); i--)
			{			
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}										
		}
		}
		catch(Exception exception)
		{exception.printStackTrace();}
		
		
		try{
			// MyService.onDestroy sets these to true, so they are cleared before the restart to
			// keep the new client thread from seeing the old stop request.
			ClientThread.stopThread_periodic = false;
			ClientThread.stopThread_client = false;			
		}
		catch(Exception exception)
		{exception.printStackTrace();}
		
		// startService runs on its own thread so the timer loop resumes without waiting on it.
		Thread thread_service_restart = new Thread(new Runnable() {
			@Override
			public void run() {
				try{									
					startService(new Intent(mContext, MyService.class));
				}
				catch(Exception e){	e.printStackTrace(); }					
			}});

			thread_service_restart.start();	
		
		MainActivity.Service_Restart = false;
	}
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, matched by fully qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
}
