// Stand-in for the hosts the app's remote tracks come from: a web server with audio files and a
// podcast feed, and an internet radio server with a SHOUTcast-style stats page. Used by the start
// example and the tests on this machine only; it listens on the loopback address and nowhere else.
package contentserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A small HTTP/1.0-style server: GET /files/NAME, GET /podcast.xml, GET / (a looping live stream
 * paced to the bitrate) and GET /7.html (SHOUTcast v1 stats). One daemon thread per connection.
 */
public final class ContentServer {
	private final File folder;
	private final ServerSocket serverSocket;
	private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
	private volatile boolean running = true;

	// the station's settings
	private final String stationName = "Meldatra Test Radio";
	private final int bitrate = 64;
	private final int maxListeners = 32;

	// listener state, guarded by "this"
	private int currentListeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private String songTitle = "";
	private Object latestListener;

	private ContentServer(ServerSocket serverSocket, File folder) {
		this.serverSocket = serverSocket;
		this.folder = folder;
	}

	/** Starts serving the given folder on the loopback address; port 0 picks any free port. */
	public static ContentServer start(int port, File folder) throws IOException {
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final ContentServer server = new ContentServer(socket, folder);
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				server.acceptLoop();
			}
		}, "ContentServer-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public String baseUrl() {
		return "http://localhost:" + getPort();
	}

	/** Closes the server socket and every open client socket; the threads then end. */
	public void stop() {
		running = false;
		closeQuietly(serverSocket);
		for (Socket s : clients) {
			closeQuietly(s);
		}
		clients.clear();
	}

	private void acceptLoop() {
		while (running) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				break; // closed by stop()
			}
			clients.add(socket);
			if (!running) {
				closeQuietly(socket);
				break;
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						handle(socket);
					} catch (IOException ignored) {
						// client went away
					} finally {
						clients.remove(socket);
						closeQuietly(socket);
					}
				}
			}, "ContentServer-client");
			t.setDaemon(true);
			t.start();
		}
	}

	private void handle(Socket socket) throws IOException {
		socket.setSoTimeout(10000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String requestLine = in.readLine();
		if (requestLine == null) {
			return;
		}
		String line;
		while ((line = in.readLine()) != null && line.length() > 0) {
			// headers are not needed
		}
		OutputStream out = socket.getOutputStream();
		String[] parts = requestLine.split(" ");
		if (parts.length < 2) {
			sendText(out, "400 Bad Request", "bad request\n", false);
			return;
		}
		String method = parts[0];
		boolean head = "HEAD".equals(method);
		if (!head && !"GET".equals(method)) {
			sendText(out, "405 Method Not Allowed", "only GET and HEAD\n", false);
			return;
		}
		String path = parts[1];
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		if (path.startsWith("/files/")) {
			serveFile(out, URLDecoder.decode(path.substring("/files/".length()), "UTF-8"), head);
		} else if (path.equals("/podcast.xml")) {
			send(out, "200 OK", "application/rss+xml; charset=utf-8", podcastXml().getBytes("UTF-8"), head);
		} else if (path.equals("/7.html")) {
			String body = "<html><body>" + stats() + "</body></html>";
			send(out, "200 OK", "text/html", body.getBytes("UTF-8"), head);
		} else if (path.equals("/") || path.equals("/;") || path.equals("/stream")) {
			stream(socket, out, head);
		} else {
			sendText(out, "404 Not Found", "not found\n", head);
		}
	}

	private void serveFile(OutputStream out, String name, boolean head) throws IOException {
		File file = new File(folder, name);
		if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.contains("..")
				|| !file.isFile()) {
			sendText(out, "404 Not Found", "no such file\n", head);
			return;
		}
		send(out, "200 OK", contentType(name), readFile(file), head);
	}

	private String podcastXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		sb.append("<title>Sample Podcast</title>\n");
		sb.append("<link>").append(escape(baseUrl() + "/")).append("</link>\n");
		sb.append("<description>Sample episodes served by the local content server</description>\n");
		for (File f : listFiles("episode")) {
			String title = titleOf(f.getName());
			String url = baseUrl() + "/files/" + encode(f.getName());
			sb.append("<item>\n");
			sb.append("<title>").append(escape(title)).append("</title>\n");
			sb.append("<description>").append(escape(title + ", " + f.length() + " bytes")).append("</description>\n");
			sb.append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(f.length())
					.append("\" type=\"").append(escape(contentType(f.getName()))).append("\"/>\n");
			sb.append("<guid>").append(escape(url)).append("</guid>\n");
			sb.append("</item>\n");
		}
		sb.append("</channel>\n</rss>\n");
		return sb.toString();
	}

	private synchronized String stats() {
		// The second field, stream status, is always 1 here. A SHOUTcast v1 server reports 0 there
		// while no source is connected. The other fields follow its order: current, peak, max and
		// unique listeners, then bitrate and song title.
		return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size()
				+ "," + bitrate + "," + songTitle;
	}

	private void stream(Socket socket, OutputStream out, boolean head) throws IOException {
		List<File> files = new ArrayList<File>();
		for (File f : listFiles("")) {
			if (isAudio(f.getName())) {
				files.add(f);
			}
		}
		if (files.isEmpty()) {
			sendText(out, "503 Service Unavailable", "no audio to stream\n", head);
			return;
		}
		String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/ogg\r\nicy-name: " + stationName
				+ "\r\nicy-br: " + bitrate + "\r\nicy-pub: 0\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
		out.write(headers.getBytes("ISO-8859-1"));
		out.flush();
		if (head) {
			return;
		}
		Object me = new Object();
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(socket.getInetAddress().getHostAddress());
			latestListener = me;
		}
		try {
			final int intervalMs = 200;
			while (running) {
				for (File f : files) {
					synchronized (this) {
						// The song title follows whichever listener connected last. A real station
						// takes it from its source's metadata instead.
						if (latestListener == me) {
							songTitle = titleOf(f.getName());
						}
					}
					byte[] data = readFile(f);
					int chunk = Math.max(1, bitrate * 1000 / 8 * intervalMs / 1000);
					for (int pos = 0; pos < data.length && running; pos += chunk) {
						out.write(data, pos, Math.min(chunk, data.length - pos));
						out.flush();
						try {
							Thread.sleep(intervalMs);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		} catch (SocketException e) {
			// client gone
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private List<File> listFiles(String prefix) {
		File[] all = folder.listFiles();
		List<File> result = new ArrayList<File>();
		if (all == null) {
			return result;
		}
		Arrays.sort(all);
		for (File f : all) {
			if (f.isFile() && f.getName().startsWith(prefix)) {
				result.add(f);
			}
		}
		return result;
	}

	/** "episode_1.ogg" -> "Episode 1". */
	static String titleOf(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		StringBuilder sb = new StringBuilder();
		boolean startOfWord = true;
		for (char c : base.toCharArray()) {
			if (c == '_' || c == '-' || c == ' ') {
				sb.append(' ');
				startOfWord = true;
			} else {
				sb.append(startOfWord ? Character.toUpperCase(c) : c);
				startOfWord = false;
			}
		}
		return sb.toString().trim();
	}

	private static boolean isAudio(String name) {
		return !contentType(name).equals("application/octet-stream");
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (n.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (n.endsWith(".wav")) {
			return "audio/wav";
		}
		return "application/octet-stream";
	}

	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			return name;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void sendText(OutputStream out, String status, String text, boolean head) throws IOException {
		send(out, status, "text/plain; charset=utf-8", text.getBytes("UTF-8"), head);
	}

	private static void send(OutputStream out, String status, String type, byte[] body, boolean head)
			throws IOException {
		String headers = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(headers.getBytes("ISO-8859-1"));
		if (!head) {
			out.write(body);
		}
		out.flush();
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
			// nothing to do
		}
	}

	/** args: [port (default 8765)] [folder (default stubs/content)]; serves until killed. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : "stubs/content");
		ContentServer server = start(port, folder);
		System.out.println(server.baseUrl());
		new CountDownLatch(1).await();
	}
}
