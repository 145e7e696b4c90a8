/*
 * Stand-ins for the app's servers, on 127.0.0.1:80 and :443 (TLS with stubs/stubs.p12). The calls
 * that carry a sign-in code or token (wechat.authorize, book.index, course.send) are answered over
 * TLS only; over plain HTTP they get 403. stubs/hosts points the app's host names here. Routing is
 * by Host header:
 * - api.learning-portal.example: a plain sign-in stand-in (sign-in is not rebuilt): QR code,
 *   scan polling and authorization codes from content/authorize.properties.
 * - api.bookstore.example: book.index built from content/books, and the books' files.
 * - api.bookvideo.example: book.video and the video-url map made from content/video_map.properties.
 * - api.penbooks.example: system.upgrade from content/upgrade, the apk, and course.send, which keeps
 *   the posted records in a log file.
 * - media.example: the files under content/media.
 * Files are served with Content-Length, and with Range as 206 Partial Content.
 * Settings: -Dstubs.content (default stubs/content), -Dstubs.records (default target/course-records.log).
 * The test switches and the scan state are kept in system properties (stubs.*): test classes that
 * Robolectric runs in another sandbox load their own copy of this class, and still reach the servers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
	private static boolean started;

	public static final File CONTENT = new File(System.getProperty("stubs.content", "stubs/content"));
	public static final File RECORDS = new File(System.getProperty("stubs.records", "target/course-records.log"));

	/** Starts the servers once; a server already listening on the port is reused. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/", StubServers::handle);
			http.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
			http.start();

			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StubServers::handle);
			https.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
			https.start();
		} catch (BindException e) {
			System.out.println("stubs: a server is already listening, reusing it");
		}
		started = true;
	}

	/** Takes a host down (it answers 503) or brings it back, for failure tests. */
	public static void setDown(String host, boolean down) {
		setSwitch("stubs.down." + host, down ? "true" : null);
	}

	/** Slows file downloads: a pause after every 8 KiB sent, for tests that stop a download midway. */
	public static void setChunkDelay(int millis) {
		setSwitch("stubs.chunkDelay", String.valueOf(millis));
	}

	/** Serves files whole (200), ignoring any Range header, or honours Range again. */
	public static void setIgnoreRange(boolean ignore) {
		setSwitch("stubs.ignoreRange", ignore ? "true" : null);
	}

	/** Answers host + path (e.g. "api.bookstore.example/book.index") with this body instead, or as before with null. */
	public static void setReply(String hostAndPath, String body) {
		setSwitch("stubs.reply." + hostAndPath, body);
	}

	/** How many requests host + path has had. */
	public static int hits(String hostAndPath) {
		return Integer.getInteger("stubs.hits." + hostAndPath, 0);
	}

	private static void setSwitch(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stubs: listening on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(new File(CONTENT.getParentFile(), "stubs.p12"))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			if (Boolean.getBoolean("stubs.down." + host)) {
				send(ex, 503, "down");
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			synchronized (System.getProperties()) {
				System.setProperty("stubs.hits." + host + path, String.valueOf(hits(host + path) + 1));
			}
			if (!(ex instanceof HttpsExchange)
					&& (path.equals("/wechat.authorize") || path.equals("/book.index") || path.equals("/course.send"))) {
				send(ex, 403, "TLS only");
				return;
			}
			String reply = System.getProperty("stubs.reply." + host + path);
			if (reply != null) {
				json(ex, reply);
				return;
			}
			switch (host) {
			case "api.learning-portal.example":
				signIn(ex, path, query);
				break;
			case "api.bookstore.example":
				if (path.equals("/book.index")) {
					bookIndex(ex);
				} else {
					file(ex, new File(CONTENT, "books"), path);
				}
				break;
			case "api.bookvideo.example":
				videoMap(ex, path);
				break;
			case "api.penbooks.example":
				penbooks(ex, path, query);
				break;
			case "media.example":
				file(ex, new File(CONTENT, "media"), path);
				break;
			default:
				send(ex, 404, "unknown host " + host);
			}
		} catch (IOException e) {
			// the client went away, as the app's download probe does after reading the headers
		} finally {
			ex.close();
		}
	}

	private static void signIn(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		String qrid = query.getOrDefault("qrid", "");
		switch (path) {
		case "/wechat.qrcode":
			json(ex, "{\"qrcode\": \"http://api.learning-portal.example/qr.png?qrid=" + qrid + "\"}");
			break;
		case "/qr.png":
			file(ex, CONTENT, "/qr.png");
			break;
		case "/wechat.qrscan":
			boolean scanned;
			synchronized (System.getProperties()) {
				// the phone scans while the first poll is out
				scanned = System.getProperty("stubs.scanned." + qrid) != null;
				System.setProperty("stubs.scanned." + qrid, "true");
			}
			json(ex, "{\"access-token\": \"" + (scanned ? "qr-" + qrid.hashCode() : "") + "\"}");
			break;
		case "/wechat.authorize":
			Map<String, String> form = query(new String(body(ex), StandardCharsets.UTF_8));
			Properties codes = properties(new File(CONTENT, "authorize.properties"));
			json(ex, "{\"access-token\": \"" + codes.getProperty(form.getOrDefault("authorizeCode", ""), "") + "\"}");
			break;
		default:
			send(ex, 404, "not found");
		}
	}

	private static void bookIndex(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()
				|| auth.substring(7).trim().equals("null")) {
			send(ex, 401, "unauthorized");
			return;
		}
		StringBuilder sb = new StringBuilder("{\"book_list\": [");
		File[] books = new File(CONTENT, "books").listFiles(File::isDirectory);
		java.util.Arrays.sort(books);
		for (int i = 0; i < books.length; i++) {
			File dir = books[i];
			Properties p = properties(new File(dir, "book.properties"));
			String base = "http://api.bookstore.example/" + dir.getName() + "/";
			sb.append(i == 0 ? "" : ",").append("{\"id\": \"").append(dir.getName()).append('"');
			for (String key : new String[] { "name", "publisher_mer", "ibsn", "publisher_time", "introduce" }) {
				sb.append(", \"").append(key).append("\": \"").append(jsonText(p.getProperty(key, ""))).append('"');
			}
			sb.append(", \"icon_light\": \"").append(base).append("icon_light.png\"");
			sb.append(", \"icon_dark\": \"").append(base).append("icon_dark.png\", \"video\": [");
			String[] packages = p.getProperty("packages", "").split(",");
			for (int k = 0; k < packages.length; k++) {
				String[] nameMin = packages[k].trim().split(":");
				sb.append(k == 0 ? "" : ",").append("{\"url\": \"").append(base).append(nameMin[0])
						.append("\", \"size\": \"").append(new File(dir, nameMin[0]).length())
						.append("\", \"min\": \"").append(nameMin[1]).append("\"}");
			}
			sb.append("]}");
		}
		json(ex, sb.append("]}").toString());
	}

	private static void videoMap(HttpExchange ex, String path) throws IOException {
		Properties p = properties(new File(CONTENT, "video_map.properties"));
		if (path.equals("/book.video")) {
			json(ex, "{\"ver\": " + p.getProperty("ver") + ", \"url\": \"http://api.bookvideo.example/video_urls.txt\"}");
		} else if (path.equals("/video_urls.txt")) {
			HashMap<String, String> map = new HashMap<>();
			for (String code : p.stringPropertyNames()) {
				if (!code.equals("ver")) {
					map.put(code, p.getProperty(code));
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(map);
			}
			send(ex, 200, bytes.toByteArray(), "application/octet-stream");
		} else {
			send(ex, 404, "not found");
		}
	}

	private static void penbooks(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		File upgradeDir = new File(CONTENT, "upgrade");
		switch (path) {
		case "/system.upgrade":
			Properties p = properties(new File(upgradeDir, "upgrade.properties"));
			json(ex, "{\"url\": \"http://api.penbooks.example/upgrade/" + p.getProperty("apk") + "\", \"remark\": \""
					+ jsonText(p.getProperty("remark")) + "\", \"md5\": \"" + md5(new File(upgradeDir, p.getProperty("apk")))
					+ "\", \"versionCode\": " + p.getProperty("versionCode") + ", \"versionName\": \""
					+ p.getProperty("versionName") + "\"}");
			break;
		case "/course.send":
			String token = query.get("access-token");
			if (token == null || token.isEmpty()) {
				send(ex, 401, "unauthorized");
				return;
			}
			String records = new String(body(ex), StandardCharsets.UTF_8);
			synchronized (StubServers.class) {
				RECORDS.getParentFile().mkdirs();
				try (FileWriter w = new FileWriter(RECORDS, true)) {
					w.write(token + " " + records + "\n");
				}
			}
			json(ex, "{\"result\": 0}");
			break;
		default:
			if (path.startsWith("/upgrade/")) {
				file(ex, upgradeDir, path.substring("/upgrade".length()));
			} else {
				send(ex, 404, "not found");
			}
		}
	}

	/** The records course.send has kept, one line per post. */
	public static List<String> records() {
		synchronized (StubServers.class) {
			try {
				return RECORDS.exists() ? Files.readAllLines(RECORDS.toPath()) : new ArrayList<>();
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
	}

	private static void file(HttpExchange ex, File root, String path) throws IOException {
		File file = new File(root, URLDecoder.decode(path, "UTF-8"));
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
			send(ex, 404, "not found");
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int status = 200;
		if (range != null && range.startsWith("bytes=") && !Boolean.getBoolean("stubs.ignoreRange")) {
			String[] parts = range.substring(6).split("-", -1);
			start = Long.parseLong(parts[0]);
			if (!parts[1].isEmpty()) {
				end = Math.min(end, Long.parseLong(parts[1]));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(ex, 416, "range not satisfiable");
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		long count = end - start + 1;
		ex.sendResponseHeaders(status, count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			while (count > 0) {
				int len = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (len < 0) {
					break;
				}
				out.write(buffer, 0, len);
				count -= len;
				int chunkDelayMillis = Integer.getInteger("stubs.chunkDelay", 0);
				if (chunkDelayMillis > 0) {
					try {
						Thread.sleep(chunkDelayMillis);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			}
		}
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		return ex.getRequestBody().readAllBytes();
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new TreeMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static Properties properties(File file) throws IOException {
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		return p;
	}

	private static String jsonText(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static String md5(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
