/*
 * Runs a TCP client on its own thread that connects to a fixed host and port, reads line-based
 * records, and passes connection status and device records to the rest of the app through local
 * broadcasts. run() registers a receiver for outgoing commands, starts a helper thread that sends
 * an empty query every PERIODIC_QUERY seconds, connects, and then loops on readData(),
 * reconnecting whenever a read returns nothing. Records that begin with "{" and have at least 14
 * comma-separated fields are broadcast as they are and then given to DoParsing, which decodes
 * position, speed and sensor fields and keeps the latest fix in the static cur_* fields. The
 * static socket and the socket_opened flag are shared by the reader thread, the periodic thread
 * and short-lived sender threads, while stopThread_client and stopThread_periodic end the two
 * loops.
 */
package oko.tm.avto_control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Locale;

// Client for connection to server
public class ClientThread implements Runnable {
	
    /**
     * Every status and data broadcast uses this action. PARAM_TYPE holds STATUS_CONNECTION or
     * DEVICE_DATA and PARAM_DATA holds a CONNECT_* value or the raw record. The values overlap
     * ("0" and "1" each appear twice), so receivers must read PARAM_TYPE before they interpret
     * PARAM_DATA.
     */
    public final static String TCP_BROADCAST_ACTION = "oko.tm.avto_control.servicebackbroadcast";
	public final static String STATUS_CONNECTION = "0";
	public final static String DEVICE_DATA = "1";
	public final static String CONNECT_TO_SERVER = "1";
	public final static String CONNECT_NO = "0";
	public final static String CONNECT_TO_DEVISE = "2";
	public final static String PARAM_TYPE = "type";
	public final static String PARAM_DATA = "data";
	private static final String SERVER_IP ="tracker.example";
	private static final int SERVERPORT = 31200;
	
	/**
	 * The receiver registered in run() listens for this action and sends the intent's "command"
	 * extra to the server.
	 */
	public final static String CLIENT_BROADCAST_RECIEVE_COMMAND = "oko.tm.avto_control.clientreceivecommand";
	public static BroadcastReceiver br_client;

	public volatile static boolean MainActivity_Started = false;
	/**
	 * Set from other threads; it ends the read loop in run() and the one-minute retry waits in
	 * Connect_to_server.
	 */
	public volatile static boolean stopThread_client = false;
	private boolean stopThread_client_done = false;
	/**
	 * readData sets this on any read IOException, and Connect_to_server clears it once a new
	 * socket is up.
	 */
	private volatile boolean socket_timeout = false;
	/**
	 * Counts calls to Connect_to_server and is only logged after a successful open.
	 */
	private int server_reconnection_count = 0;
	/**
	 * Stops only the periodic query thread; stopThread_client does not affect it, so both flags
	 * must be set to stop both threads.
	 */
	public volatile static boolean stopThread_periodic = false;
	public final static int PERIODIC_QUERY = 30;	// seconds
    static final String LOG_TAG = "myLogs";
	/**
	 * Static, so all instances share it; each connection attempt in Connect_to_server replaces it
	 * with a new Socket.
	 */
	private static Socket socket = new Socket();
	/**
	 * Send_To_Server writes only while this is true. It is false during every reconnect, so
	 * commands issued then are dropped rather than queued.
	 */
	private static volatile boolean socket_opened = false;
	
	/**
	 * Holds the last fix that had a non-zero coordinate; only DoParsing on the reader thread
	 * writes these values.
	 */
	public static double cur_lon = 0;
	public static double cur_lat = 0;
	public static String cur_device_date_time = "";
	public static String cur_speed = "";
	public static String cur_azimut = "";
	public static String cur_sat = "";
	/**
	 * Rebuilt for each newly opened socket in Connect_to_server; it stays null until the first
	 * connection succeeds.
	 */
	BufferedReader reader_socket = null;
	
	@Override
	public void run() {
		
    	try {	 	
    		    		
    		// Counts reconnects started by the read loop; it is used only in the log.
    		int socket_timeout_count = 0;
    		Log.d(LOG_TAG, "Client thread start");
    		
    		// Register broadcast receiver to pass command to send into Client thread
            br_client = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				
    				// Writes happen on a new thread because this callback runs on the main thread;
    				// each command gets its own short-lived thread.
    				final String command = intent.getStringExtra("command");
    				Log.d(LOG_TAG, "Client br_onReceive: command = " + command);
    				// This receiver runs on the main thread, where the socket may not be written
    				new Thread(new Runnable() {
    					public void run() {
    						Send_To_Server(command);
    					}
    				}).start();
    				
    			}  
    		};
            // The receiver is registered before the first connect, so it already gets commands
            // while connecting, but Send_To_Server drops them until socket_opened is true.
            IntentFilter intFilt_command = new IntentFilter(CLIENT_BROADCAST_RECIEVE_COMMAND);
            LocalBroadcastManager.getInstance(MyService.mContext).registerReceiver(br_client, intFilt_command);
    		
            // run periodic query thread
    		periodic_query();
    		
    		// Blocks until a connection is made or stopThread_client is set; the periodic thread
    		// is already running and its sends are skipped until then.
    		Connect_to_server(); 			
    		
    		while (!stopThread_client) {
    			try {
    				// readData blocks for up to 60 s and returns "" on end of stream, timeout or
    				// I/O error.
    				String data = readData();

    				// An empty line from the server is handled the same way as a lost connection.
    				if ((data.length() <= 0) || stopThread_client || socket_timeout ) {
    					
    					Log.d(LOG_TAG, "Socket failure");
    					
    					// Going back to the loop condition ends the loop, because the flag is
    					// already set.
    					if (stopThread_client) 
    						continue;
    					
    					// Did not receive any data, reconnect
    					if ((socket_timeout) || (data.length() <= 0) ) {
    						
    						if (!stopThread_client) {
    							try {
    								// Listeners are told the link is down before reconnecting, and
    								// a later non-empty line reports it up again.
    								Intent intent = new Intent(TCP_BROADCAST_ACTION);
    								intent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
    								intent.putExtra(PARAM_DATA, CONNECT_NO);
    					    	    LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(intent);
    							 } catch (Exception exc) {
    								 exc.printStackTrace();
    							 }
    							
    							socket_timeout_count++;
    							
    							Log.d(LOG_TAG, "Socket timeout event #"+socket_timeout_count);
    							// Connect_to_server closes the old socket, opens a new reader and
    							// clears socket_timeout, so the next readData uses the fresh
    							// connection.
    							Connect_to_server(); 
    						}
    						
    					}
    					
    				// Got some data    					
    				} else {  
    					
    					Log.d(LOG_TAG, "Socket received data: " + data);
    					
					    try {
							// Any non-empty line counts as proof that the server is reachable,
							// even one that is not a record.
							Intent intent = new Intent(TCP_BROADCAST_ACTION);
							intent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
							intent.putExtra(PARAM_DATA, CONNECT_TO_SERVER);
					    	LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(intent);
					    } catch (Exception exc) {
					    	exc.printStackTrace();
					    }
    					
					    try {
					    	// Each received line also sends an "ok" alive signal to
					    	// SupervisorService, apart from record parsing.
					    	Intent intent = new Intent(SupervisorService.SUPERVISOR_BROADCAST_RECIEVE_ALIVE);
					    	intent.putExtra("command", "ok");
					    	LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(intent);
					    } catch (Exception exc) {
					    	exc.printStackTrace();
					    }							
						
					    try {
					    	// string starts with "{
						    if (!data.startsWith("{"))
						    	continue;
						    
						    // Lines without a leading "{" or with fewer than 14 fields are skipped
						    // with continue, so they are neither broadcast nor parsed.
						    String[] fields = data.split(",");
						    int num_fields = fields.length;
	
						    if (num_fields < 14)
						    	continue;
	
						    try {
								Intent intent = new Intent(TCP_BROADCAST_ACTION);
	
								intent.putExtra(PARAM_TYPE, DEVICE_DATA);
		
								// The raw record is broadcast before parsing, so listeners get it
								// even if DoParsing gives up part way through.
								intent.putExtra(PARAM_DATA, data);
						    	LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(intent);
	
								DoParsing(data);
								
							    } catch (Exception e) {
							    	e.printStackTrace();
							}
						    						    
					    } catch (Exception e) {
					    	e.printStackTrace();
					    }
    				}
    				
    			} catch (Exception e) {
				}
    			    			
    		} // thread stopping
    		
    		// Cleared before close so that sender threads stop writing to this socket.
    		socket_opened = false;
    		
    		if (socket.isConnected()) {
    			socket.close();
    			Log.d(LOG_TAG, "Socket closed");
    		}
    		
    	} catch (UnknownHostException e1) {
    		e1.printStackTrace();
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	}
    	
    	// Both completion flags are set even when close throws, because the IOException is caught
    	// above.
    	MainActivity.Client_Thread_stop = true;
    	stopThread_client_done = true;
    	
    	try {
        	// Any exception from unregistering is ignored so that the thread still logs its exit.
        	LocalBroadcastManager.getInstance(MyService.mContext).unregisterReceiver(br_client);
        	Log.d(LOG_TAG, "unregister Client_Receiver in Client thread");
        } catch (Exception e){
        	
        }
    	
    	Log.d(LOG_TAG, "Client thread closed");
	}
		
	// Opens the socket to the server, retrying every minute until connected or stopped.
	private void Connect_to_server() {
		
		// socket_opened stays false for the whole retry loop, which blocks Send_To_Server from
		// writing to the socket being replaced.
		boolean Connected = false;
		socket_opened = false;
		
		InetAddress serverAddr = null;
		  
		int try_num = 0;
		
		server_reconnection_count++;

		// Loop until server not discovered by hostname through DNS and connection not established
		// and client thread not interrupted by stopThread_client flag
		while (!Connected && !stopThread_client) {
												
			try { 
				// If the lookup fails, serverAddr keeps its earlier value, which is null on the
				// first pass.
				serverAddr = InetAddress.getByName(SERVER_IP);       			
   		    } catch (UnknownHostException e1) {
   		    	e1.printStackTrace();
   		    } 
			
			// Assumed connected here; each catch below sets it back to false to force another
			// pass.
			Connected = true;
			
			try {								
				
				// isConnected stays true for any socket that ever connected, so the old socket is
				// closed even after the peer has gone.
				if (socket.isConnected()) {
		    		socket.close();
		    		Log.d(LOG_TAG, "Socket closed");
				}
				
				try_num++;
				Log.d(LOG_TAG, "Try open socket, #"+try_num);
				SocketAddress sockaddr = new InetSocketAddress(serverAddr, SERVERPORT);

				socket = new Socket();  
	            // Uses a 15 s connect timeout; a timeout throws SocketTimeoutException, which the
	            // InterruptedIOException handler catches.
	            socket.connect(sockaddr, 15000);  
		       	 				
			} catch (InterruptedIOException iioe) {
	    		Connected = false;		
	    		System.err.println("Remote host timed out during read operation: " + iioe);
	    		Log.d(LOG_TAG, "Error during connection to server: " + iioe);
	    	} catch (UnknownHostException e) {
	    		Connected = false;
				System.err.println("Error during connection to server: " + e);
			} catch (IOException ioe) { 
				Connected = false;		
				System.err.println("Network I/O error - "  +  ioe);
				Log.d(LOG_TAG, "Error during connection to server: " + ioe);
			}
			
			// Retry connection after 1 min
			int second = 0;
	    	
			// Waits in one-second steps, so setting stopThread_client ends the 60 s wait within
			// about a second.
			if (!Connected && !stopThread_client) {
				try {
					while ((second < 60) && (!stopThread_client)) {
						Thread.sleep(1000);
						second++;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}							

		} 
		
		// If Connection established and client thread not interrupted  
		if (!stopThread_client) {
			// Runs only when not stopped; a stop during connecting leaves socket_opened false and
			// the reader unchanged.
			socket_opened = true;
			socket_timeout = false;		

			try {
				// Reads block for at most 60 s; the timeout exception then makes readData report
				// no data.
				socket.setSoTimeout(60000);  
				reader_socket = new BufferedReader(new InputStreamReader(socket.getInputStream()));			
			} catch (SocketException  e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Send an empty command right after connecting
			Send_To_Server(""); 
					
			if (socket.isConnected()) {
				Log.d(LOG_TAG, "Socket opened: " + server_reconnection_count);
			}
		}
		
	}
	
	/**
	 * Always returns a string: "" for end of stream, timeout or error, otherwise the line without
	 * its terminator.
	 */
	private String readData() throws IOException {
		 
		String line = "";
		
		try {
			// The 60 s timeout is set again on every read, on whatever socket is current at that
			// moment.
			socket.setSoTimeout(60000);  			
			line = reader_socket.readLine();
			// End of stream: treat as no data so the caller reconnects
			if (line == null)
				line = "";
		} catch (InterruptedIOException iioe) { 
    		// Any IOException, including a timeout, sets socket_timeout, and run() then
    		// reconnects.
    		socket_timeout = true;
    		System.err.println("Remote host timed out during read operation");	
    	} catch (IOException ioe) {
    		socket_timeout = true;
		  System.err.println("Network I/O error - "  +  ioe);
		}  
		
		return line;
		
	}

	/**
	 * Reads s as hexadecimal without regard to case, for example "1f" gives 1*16 + 15 = 31; an
	 * empty string gives 0.
	 */
	private int hex2decimal(String s) {
	    String digits = "0123456789ABCDEF";
	    s = s.toUpperCase();
	    int val = 0;
	   
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        int d = digits.indexOf(c);
	        val = 16*val + d;
	    }
	    
	    return val;
	}
	
	/**
	 * Called from the reader, periodic and per-command threads. A new auto-flushing PrintWriter is
	 * built on each call, so println is flushed at once.
	 */
	private void Send_To_Server(String command) {
		
		try {
			
			if (socket_opened) {
				Log.d(LOG_TAG, "Send command to Socket: "+command);
				
				// User and password are read from preferences on every send, so changes apply to
				// the next message without reconnecting.
				String USER = getIMEI(MyService.mContext);
				String PASSWORD = getPassword(MyService.mContext);
				
				String command_in_server_form = "";
				
				// With USER "123", PASSWORD "pw" and command "ABC" the frame is
				// {123/COMMAND:pwABC;/NAVI} followed by "\r"; an empty command drops the password
				// as well. println then adds the line separator.
				if ("".equals(command))
					command_in_server_form = "{"+USER+"/COMMAND:;/NAVI}"+"\r";
				else
					command_in_server_form = "{"+USER+"/COMMAND:"+PASSWORD+command+";/NAVI}"+"\r";
				
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				out.println(command_in_server_form);					 
			}
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
	
	// Sharedpref
	private static SharedPreferences getPrefs(Context context) {
		// All accessors here share the private "avto_control_settings" preferences file.
		return context.getSharedPreferences("avto_control_settings", Context.MODE_PRIVATE);
	}
	public static String getIMEI(Context context) {
		// Returns "no_imei" until setUsername has stored a value.
		return getPrefs(context).getString("imei", "no_imei");
	}
	public static String getPassword(Context context) {
		return getPrefs(context).getString("password", "1234");
	}
	public static void setUsername(Context context, String input) {
		SharedPreferences.Editor editor = getPrefs(context).edit();

		// Stored under the same "imei" key that getIMEI reads; commit writes synchronously.
		editor.putString("imei", input);

		editor.commit();
	}
	
    // Send an empty query to the server every PERIODIC_QUERY seconds
	private void periodic_query() {

    	// The thread is not ended by stopThread_client, only by stopThread_periodic.
    	Thread t = new Thread(new Runnable() {  

    		  public void run() {  
    			  
    		    	int second = 0;
    		    	
    		    	while(true) {
    		    				    		 			   				   		
    		    		// Checked once per second, so stopping takes up to about a second; it
    		    		// reports back through MainActivity.Periodic_Thread_stop.
    		    		if (stopThread_periodic) {
    		    				MainActivity.Periodic_Thread_stop = true;
    		    				Log.d(LOG_TAG, "Periodic query thread closed");
    		    				return;
    		    		} 
    		    		
    		    		try {
    		    			Thread.sleep(1000);
    		    			second++;	

    		    			// Every 30 one-second sleeps (about 30 s) it reports CONNECT_NO and
    		    			// sends an empty query. The next line received in run() then reports
    		    			// CONNECT_TO_SERVER again.
    		    			if ((second == PERIODIC_QUERY) && (!stopThread_periodic))  {
    		    				
    		    				second = 0;
    		    				
    		    				try {
        		    				Intent intent = new Intent(TCP_BROADCAST_ACTION);
        		    				intent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
        		    				intent.putExtra(PARAM_DATA, CONNECT_NO);
        		    				LocalBroadcastManager.getInstance(MyService.mContext).sendBroadcast(intent);
        		    	    	 } catch (Exception exc) {
        		    	    		 exc.printStackTrace();
        		    	    	 }    		    				
    		    				
			    				Send_To_Server("");
		    				}	    		    					    		         
    		    		} catch(Exception e) {
    		    			e.printStackTrace();
    		    		}
    		    	}    		    		
    		  	}  
    		});
    	t.start(); 
	}
	
	private void DoParsing(String data) {
		
		try {
			
			// Sets the length of the sensor_id and sensor_data_value arrays filled at the end.
			int max_num_sensors = 50;
			
			// Convert data to values
			String[] fields = data.split(",");
			int num_fields = fields.length;
									
			// Fields are read by index: 1 time, 2 gps_val, 3 and 4 latitude and hemisphere, 5 and
			// 6 longitude and hemisphere, 7 speed, 8 azimuth, 9 date, 10 satellites, 11 adc, 13
			// power.
			String gps_time = new String (fields[1]);			
			String gps_val = new String (fields[2]);			
			String n_s = new String(fields[4]);									
			String lat_f = "";			
			// The first two characters are whole degrees and the rest are minutes: "5530.1200"
			// gives 55 + 30.12/60 = 55.502000, negated for "S". If the minutes do not parse, lat
			// stays the whole degrees and lat_f stays "".
			Double lat = new Double (fields[3].substring(0, 2));			
			try {
				Double lat_m = new Double (fields[3].substring(2));
				lat = lat + (lat_m/60);
				if (n_s.equals("S"))
					lat = -lat; 
				lat_f = String.format(Locale.ENGLISH, "%.6f",lat);  					
			} catch (Exception e)  {
			}
			
			String e_w = new String (fields[6]);			
			String lon_f = "";			
			// Longitude uses three degree digits: "03730.6000" gives 37 + 30.6/60 = 37.510000,
			// negated for "W".
			Double lon = new Double (fields[5].substring(0, 3));			
			try {
				Double lon_m = new Double (fields[5].substring(3));
				lon = lon + (lon_m/60);		
				if (e_w.equals("W"))
					lon = -lon; 
				lon_f = String.format(Locale.ENGLISH, "%.6f",lon);
			} catch (Exception e)  {
			}			
			
			String speed_f = "";
			try {
				Double speed = new Double (fields[7]);
				// For example, 10 knots becomes 18.5 km/h.
				speed = speed*1.852; // knots to km/h			
				speed_f = String.format(Locale.ENGLISH, "%.1f",speed);
			} catch (Exception e)  {
			}
			
			String azimut_f = "";			
			try {
				Double azimut = new Double (fields[8]);					
				azimut_f = String.format(Locale.ENGLISH, "%.0f",azimut);  			
			} catch (Exception e)  {
			}
			
			String gps_date = new String (fields[9]);			
			String sat = new String (fields[10]);			
			try {
				// Re-parsed as a decimal int to remove leading zeros, so "07" becomes "7"; if
				// parsing fails, the raw field is kept.
				sat = String.format(Locale.ENGLISH, "%.0f", Double.valueOf(Integer.parseInt(fields[10],10)));				
			} catch (Exception e)  {
			}			
			    						
			Double temp_d;
			
			int oko_rom_id = 5;		// 5 or 6			
			String adc = new String (fields[11]);						
			// adc with a "." is kept as it is and marks firmware 6. Otherwise it is hex in tenths:
			// "7B" gives 123, which becomes "12.3".
			try {
				// A decimal point in adc marks firmware 6
				if (adc.contains(".")) {
					oko_rom_id = 6;
				}
				else {
					temp_d = new Double(hex2decimal(adc));
					adc = String.format(Locale.ENGLISH, "%.1f",temp_d/10);
				}
			} catch (Exception e)  {
			}
			
			String power = new String (fields[13]);			
			try {
				// Power uses the same rule: hex tenths unless it already contains a ".".
				if (!power.contains(".")) {
					temp_d = new Double(hex2decimal(power));
					power = String.format(Locale.ENGLISH, "%.1f", temp_d/10);
				}
			} catch (Exception e)  {
			}
							
			String msd = "";
			try {				
				// With exactly 15 fields, field 14 is the last one and its trailing character is
				// removed. With 14 fields the index throws and msd stays "".
				if (num_fields == 15) {
					msd = (fields[14].substring(0, fields[14].length()-1));
				} else
					msd = fields[14];				
			} catch (Exception e)  {
			}			
			
			String state = "";
			String fw_version = "";
			
			// For firmware 6, a 16-field record has state as the last field without its final
			// character. A 17-field record has state in field 15 and fw_version in field 16
			// without its final character; other counts leave both "".
			if (oko_rom_id != 5) {			
			    try {			    				    	
			    	if (num_fields == 16) 	
			    			state= (fields[15].substring(0, fields[15].length()-1));			    	
			    	if (num_fields == 17) {
			    		state = (fields[15]);
			    		fw_version = fields[16].substring(0, fields[16].length()-1);
			    	}
			    } catch (Exception e)  {
			    } 		    
			}
			
			int mayak = 0;
			String water_sensor = "";
			String in_temp = "";
			String temp_temp = "";
			String temp_sensor_1 = "";
			String temp_sensor_2 = "";
			String temp_sensor_3 = "";
			String temp_sensor_4 = "";
			String temp_sensor_5 = "";
			String temp_sensor_fin = "";
			
			// Fields 15 to 20 are read in one try, so a short record keeps the values assigned
			// before the index ran out and leaves the rest "". A "." in field 20 sets mayak and
			// fills water_sensor.
			if (oko_rom_id == 5) {						
				try {							
					temp_temp= (fields[15]);									
					in_temp= temp_temp;			
					temp_sensor_1= fields[16];
					temp_sensor_2= fields[17];																	
					temp_sensor_3= fields[18];
					temp_sensor_4= fields[19];
					temp_sensor_5= fields[20];
					temp_sensor_fin = temp_sensor_5;											
					if (temp_sensor_fin.contains(".")) {
						mayak = 1;
						water_sensor = temp_sensor_fin;
					}						
			    } catch (Exception e)  {
			    }			
			} 
			
			String pulse = "";
			String balance = "";
			String alt = "";
			String alt_m = "";
			String gsm = "";
			String dut1 = "";
			String dut2 = "";		
			
			if (oko_rom_id == 5) {	
				try {										
					state = fields[21];
					pulse = fields[22];																	
					balance = fields[23];
					alt = fields[24];
					alt_m = fields[25];
					gsm = fields[26];
					
					// Fuel values are hex turned into decimal text, so "1A" becomes "26"; empty
					// fields leave dut1 and dut2 "".
					if (!fields[27].equals("")) {
						Double temp_dd = new Double(hex2decimal(fields[27]));
						dut1 = String.format(Locale.ENGLISH, "%.0f",temp_dd);
					}
					
					// Field 28 may be the last field and carry the closing brace, which is removed
					// before decoding.
					if (fields[28].contains("}")) {
						if (!fields[28].substring(0,fields[28].length()-1).equals("")) {
							Double temp_dd = new Double(hex2decimal(fields[28].substring(0,fields[28].length()-1)));
							dut2 = String.format(Locale.ENGLISH, "%.0f",temp_dd);
						}
					} else {
						if (!fields[28].equals("")) {
							Double temp_dd = new Double(hex2decimal(fields[28]));
							dut2 = String.format(Locale.ENGLISH, "%.0f",temp_dd);
						}
					}						
																		
			    } catch (Exception e)  {
			    }			
			} 
			
			try {				
				// Turns hex into an 8-character bit string: "5" gives "101", which becomes
				// "00000101". An empty or non-hex state throws here and state keeps its value.
				state = hexToBin(state);
				state = Bin_8bits(state);				
			} catch (Exception e)  {
			}
			
			String device_date_time = "";
			
			long curTime = System.currentTimeMillis(); 
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date_insert = sdf1.format(curTime);
						
			// device_date_time is never filled from the record, so it always takes date_insert,
			// the phone's local time.
			if (device_date_time.equals(""))			
				device_date_time = date_insert;
		    									
	        // A fix is stored only when at least one coordinate is non-zero; a record whose
	        // coordinates both parse to zero leaves the previous fix in place.
	        if ((lon != 0) || (lat != 0)) {        	
	        	cur_lon = lon;
	        	cur_lat = lat;
	        	cur_device_date_time = device_date_time;
	        	cur_speed = speed_f;
	        	cur_azimut = azimut_f;
	        	cur_sat = sat;
	        }
	        
	        // Map parsed values to sensor ids
	        String[] sensor_id = new String[max_num_sensors];
	        // Entry i of sensor_id pairs with entry i of sensor_data_value, and sensors_num counts
	        // the filled pairs.
	        String[] sensor_data_value = new String[max_num_sensors];
	        int sensors_num = 0;
	        int extra_sensors = 0;	// 1 if a fuel level or temperature sensor is present
	        
	        if (oko_rom_id == 5) {
	        	
	        	if (mayak == 0) {
	        		sensor_id[sensors_num] = "30";
	        		// Bits are picked by position in the 8-character state, where index 0 is the
	        		// most significant bit: for "00000101", substring(7, 8) is "1".
	        		sensor_data_value[sensors_num++] = state.substring(0, 1);
	        		sensor_id[sensors_num] = "69";
	        		sensor_data_value[sensors_num++] = state.substring(7, 8);
	        		sensor_id[sensors_num] = "70";
	        		sensor_data_value[sensors_num++] = state.substring(4, 5);
	        		sensor_id[sensors_num] = "71";
	        		sensor_data_value[sensors_num++] = state.substring(6, 7);
	        		sensor_id[sensors_num] = "72";
	        		sensor_data_value[sensors_num++] = state.substring(1, 2);
	        		sensor_id[sensors_num] = "26";
	        		sensor_data_value[sensors_num++] = adc;
	        		if (!pulse.equals("")) {
	        			sensor_id[sensors_num] = "50";
	        			sensor_data_value[sensors_num++] = pulse;
	        		}
	        		sensor_id[sensors_num] = "29";
	        		sensor_data_value[sensors_num++] = power;
	        		sensor_id[sensors_num] = "60";
	        		sensor_data_value[sensors_num++] = gsm;
	        		sensor_id[sensors_num] = "80";
	        		sensor_data_value[sensors_num++] = msd;
	        		if (!balance.equals("")) {
	        			sensor_id[sensors_num] = "11";
	        			sensor_data_value[sensors_num++] = balance;
	        		}
	        		sensor_id[sensors_num] = "85";
	        		// Ids 85 and 84 are given a single space as their value.
	        		sensor_data_value[sensors_num++] = " ";
	        		if (!dut1.equals("")) {
	        			sensor_id[sensors_num] = "82";
	        			sensor_data_value[sensors_num++] = dut1;
	        			extra_sensors = 1;
	        		}
	        		if (!dut2.equals("")) {
	        			sensor_id[sensors_num] = "83";
	        			sensor_data_value[sensors_num++] = dut2;
	        			extra_sensors = 1;
	        		}
	        		if (!temp_temp.equals("")) {
	        			sensor_id[sensors_num] = "58";
	        			sensor_data_value[sensors_num++] = temp_temp;
	        			extra_sensors = 1;
	        		}
	        		if (!temp_sensor_1.equals("")) {
	        			sensor_id[sensors_num] = "53";
	        			sensor_data_value[sensors_num++] = temp_sensor_1;
	        			extra_sensors = 1;
	        		}
	        		if (!temp_sensor_2.equals("")) {
	        			sensor_id[sensors_num] = "54";
	        			sensor_data_value[sensors_num++] = temp_sensor_2;
	        			extra_sensors = 1;
	        		}
	        		if (!temp_sensor_3.equals("")) {
	        			sensor_id[sensors_num] = "55";
	        			sensor_data_value[sensors_num++] = temp_sensor_3;
	        			extra_sensors = 1;
	        		}
	        		if (!temp_sensor_4.equals("")) {
	        			sensor_id[sensors_num] = "56";
	        			sensor_data_value[sensors_num++] = temp_sensor_4;
	        			extra_sensors = 1;
	        		}
	        		if (!temp_sensor_5.equals("")) {
	        			sensor_id[sensors_num] = "57";
	        			sensor_data_value[sensors_num++] = temp_sensor_5;
	        			extra_sensors = 1;
	        		}
	        	} else {
	        		sensor_id[sensors_num] = "87";
	        		sensor_data_value[sensors_num++] = water_sensor;
	        		sensor_id[sensors_num] = "59";
	        		sensor_data_value[sensors_num++] = in_temp;
	        		sensor_id[sensors_num] = "60";
	        		sensor_data_value[sensors_num++] = gsm;
	        		if (!balance.equals("")) {
	        			sensor_id[sensors_num] = "11";
	        			sensor_data_value[sensors_num++] = balance;
	        		}
	        		sensor_id[sensors_num] = "85";
	        		sensor_data_value[sensors_num++] = " ";
	        	}
	        	
	        	// Id 84 is added once after the ids 82, 83 and 53 to 58 if any of them was added.
	        	if (extra_sensors == 1) {
	        		sensor_id[sensors_num] = "84";
	        		sensor_data_value[sensors_num++] = " ";
	        	}
	        	
	        	sensor_id[sensors_num] = "86";
	        	sensor_data_value[sensors_num++] = gps_val;
	        	sensor_id[sensors_num] = "73";
	        	sensor_data_value[sensors_num++] = lat_f;
	        	sensor_id[sensors_num] = "74";
	        	sensor_data_value[sensors_num++] = lon_f;
	        	sensor_id[sensors_num] = "75";
	        	sensor_data_value[sensors_num++] = speed_f;
	        	sensor_id[sensors_num] = "76";
	        	sensor_data_value[sensors_num++] = azimut_f;
	        	sensor_id[sensors_num] = "77";
	        	sensor_data_value[sensors_num++] = sat;
	        	sensor_id[sensors_num] = "78";
	        	sensor_data_value[sensors_num++] = gps_time;
	        	sensor_id[sensors_num] = "79";
	        	sensor_data_value[sensors_num++] = gps_date;
	        	sensor_id[sensors_num] = "81";
	        	// alt and alt_m are joined into one value with no separator.
	        	sensor_data_value[sensors_num++] = alt.concat(alt_m);
	        	sensor_id[sensors_num] = "93";
	        	sensor_data_value[sensors_num++] = date_insert;
	        	
	        } else {
	        	
	        	sensor_id[sensors_num] = "26";
	        	sensor_data_value[sensors_num++] = adc;
	        	sensor_id[sensors_num] = "29";
	        	sensor_data_value[sensors_num++] = power;
	        	sensor_id[sensors_num] = "80";
	        	sensor_data_value[sensors_num++] = msd;
	        	
	        	try {
	        		// An empty state skips both bit sensors; a state shorter than 8 characters
	        		// throws inside the try and skips the rest of this block.
	        		if (!state.equals("")) {
	        			sensor_id[sensors_num] = "69";
	        			sensor_data_value[sensors_num++] = state.substring(6, 7);
	        			sensor_id[sensors_num] = "72";
	        			sensor_data_value[sensors_num++] = state.substring(5, 6);
	        			
	        			// GSM level is taken from the two upper state bits
	        			if (!fw_version.equals("")) {
	        				// This applies only when fw_version is set, that is for 17-field
	        				// records: "10xxxxxx" gives gsm "2". Otherwise gsm stays "" on this
	        				// path and id 60 is left out.
	        				if (state.substring(0, 2).equals("11"))
	        					gsm = "3";
	        				if (state.substring(0, 2).equals("10"))
	        					gsm = "2";
	        				if (state.substring(0, 2).equals("01"))
	        					gsm = "1";
	        				if (state.substring(0, 2).equals("00"))
	        					gsm = "0";
	        			}
	        		}
	        	} catch (Exception e) {
	        	}
	        	
	        	sensor_id[sensors_num] = "85";
	        	sensor_data_value[sensors_num++] = " ";
	        	sensor_id[sensors_num] = "86";
	        	sensor_data_value[sensors_num++] = gps_val;
	        	sensor_id[sensors_num] = "73";
	        	sensor_data_value[sensors_num++] = lat_f;
	        	sensor_id[sensors_num] = "74";
	        	sensor_data_value[sensors_num++] = lon_f;
	        	sensor_id[sensors_num] = "75";
	        	sensor_data_value[sensors_num++] = speed_f;
	        	sensor_id[sensors_num] = "76";
	        	sensor_data_value[sensors_num++] = azimut_f;
	        	sensor_id[sensors_num] = "77";
	        	sensor_data_value[sensors_num++] = sat;
	        	sensor_id[sensors_num] = "78";
	        	sensor_data_value[sensors_num++] = gps_time;
	        	sensor_id[sensors_num] = "79";
	        	sensor_data_value[sensors_num++] = gps_date;
	        	if (!gsm.equals("")) {
	        		sensor_id[sensors_num] = "60";
	        		sensor_data_value[sensors_num++] = gsm;
	        	}
	        	if (!fw_version.equals("")) {
	        		sensor_id[sensors_num] = "12";
	        		sensor_data_value[sensors_num++] = fw_version;
	        	}
	        	sensor_id[sensors_num] = "93";
	        	sensor_data_value[sensors_num++] = date_insert;
	        }
	        	        
		} catch (Exception e)  {
			
		}		
	    
	}
		
	public static String hexToBin(String s) {
		// Leading zeros are dropped, so "A" gives "1010" and "0F" gives "1111", which is why
		// Bin_8bits pads the result. Empty or non-hex input throws NumberFormatException.
		return new BigInteger(s, 16).toString(2);
	}	
	
	public static String Bin_8bits(String state) {
		
		try {			
			// Pads on the left to 8 characters. After one branch has padded, the length is 8, so
			// no later check matches. Length 0 or more than 8 is returned unchanged.
			if (state.length() == 1) 	  {
				state = "0000000"+state;
			}
			if (state.length() == 2) 	  {
				state = "000000"+state;
			}
			if (state.length() == 3) 	  {
				state = "00000"+state;
			}
			if (state.length() == 4) 	  {
				state = "0000"+state;
			}
			if (state.length() == 5) 	  {
				state = "000"+state;
			}
			if (state.length() == 6) 	  {
				state = "00"+state;
			}
			if (state.length() == 7) 	  {
				state = "0"+state;
			}
		} catch (Exception e)  {
		}	
		
		return state;
	}
	    
    // -75 = B5 (181)
    private String Calc_T (int t) {
    	
    	// Reads t as a signed byte: 128 gives "", values above 125 become t - 256 (200 becomes
    	// -56), and values up to 125 are returned as decimal text.
    	String result = "";
    	
    	try {		
    		
    		if (t == 128) {
    			result = "";
    		} else {
    			if (t > 125) 
    				t = (256-t) * -1;
    			result = Integer.toString(t);
    		}
    		
    	} catch (Exception e) {
    	}
    		    	
    	return result;
    	
    }
    
    private String Calc_RF_T (String RF) {
    	
    	String result = "";
    	
    	try {		
    					
    		// Only when the fourth character is "A" or "E" are the first two hex characters
    		// decoded as a temperature: "C8?A" gives 200, which Calc_T turns into "-56". Any other
    		// input, including one shorter than 4 characters, gives "".
    		if ((RF.substring(3,4).equals("A")) || (RF.substring(3,4).equals("E"))) {
    			   			
        		int temp_hex = hex2decimal(RF.substring(0,2));
        		
        		result = Calc_T(temp_hex);
	
    		}    		
    	}
    	catch (Exception e) {
    	}
    	   	
    	return result;
    	
    }
	
}
