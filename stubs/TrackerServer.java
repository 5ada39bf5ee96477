// Stand-in for the tracking server tracker.example:31200, which can't be had here (stubs/hosts
// points that name at this machine). Run as: java stubs/TrackerServer.java
// It listens on port 31200 of this machine, prints each message the app sends, sends each tracker
// line typed on its standard input to the connected app, and answers each message from the app
// with the latest tracker line it has been given (none yet: no answer).

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TrackerServer {

	static volatile PrintWriter app;
	static volatile String latest;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(31200, 50, InetAddress.getLoopbackAddress());
		System.out.println("Tracker server stand-in listening on port 31200; type tracker lines to send them");

		Thread typed = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) {
					latest = line;
					PrintWriter out = app;
					if (out != null) {
						out.print(line + "\r\n");
						out.flush();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		typed.setDaemon(true);
		typed.start();

		while (true) {
			Socket socket = server.accept();
			System.out.println("app connected from " + socket.getRemoteSocketAddress());
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			app = out;
			for (String message; (message = in.readLine()) != null; ) {
				System.out.println("app: " + message);
				String line = latest;
				if (line != null) {
					out.print(line + "\r\n");
					out.flush();
				}
			}
			System.out.println("app disconnected");
		} catch (IOException e) {
			System.out.println("app link failed: " + e);
		}
	}
}
