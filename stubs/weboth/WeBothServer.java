// Stand-in for the app's PHP server (WeBoth), not served anywhere: data is kept in memory, loaded from the seed file.
package weboth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves POST /WeBoth/action/&lt;Name&gt;.php (form or multipart params, JSON reply) and
 * GET /WeBoth/upload/&lt;name&gt; (files uploaded with SetAchieveAction, else the seed's images) on 127.0.0.1.
 */
public final class WeBothServer {
	private static final String ACTION = "/WeBoth/action/", UPLOAD = "/WeBoth/upload/";
	private static final int MAX_BODY = 16 << 20;

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;

	private WeBothServer(HttpServer http, ExecutorService pool, Store store) {
		this.http = http;
		this.pool = pool;
		this.store = store;
	}

	/** Loads the seed (system property weboth.seed, default stubs/weboth/seed.txt) and serves on 127.0.0.1:port (0 = any free port). */
	public static WeBothServer start(int port) throws IOException {
		Path seed = Paths.get(System.getProperty("weboth.seed", "stubs/weboth/seed.txt"));
		if (!Files.isRegularFile(seed)) {
			throw new FileNotFoundException("WeBoth seed not found: " + seed.toAbsolutePath()
					+ " (run from the project root or set -Dweboth.seed)");
		}
		final Store store = Store.load(seed);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "weboth");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(store, ex);
			}
		});
		http.start();
		return new WeBothServer(http, pool, store);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Stops serving and removes the uploaded files. */
	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		File[] files = store.uploadDir.toFile().listFiles();
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		store.uploadDir.toFile().delete();
	}

	public static void main(String[] args) throws Exception {
		WeBothServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("WeBoth stand-in on http://127.0.0.1:" + s.port());
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	private static void serve(Store store, HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(UPLOAD) && ex.getRequestMethod().equals("GET")) {
				String name = path.substring(UPLOAD.length());
				name = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? name : "-";
				Path f = store.uploadDir.resolve(name);
				if (!Files.isRegularFile(f)) {
					f = store.imageDir.resolve(name);
				}
				if (!Files.isRegularFile(f)) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String type = Files.probeContentType(f);
					send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
				}
				return;
			}
			if (!path.startsWith(ACTION) || !path.endsWith(".php")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String action = path.substring(ACTION.length(), path.length() - 4);
			byte[] body = readBody(ex.getRequestBody());
			if (body == null) {
				send(ex, 413, "application/json; charset=UTF-8", bytes("{\"result\":false}"));
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Object[] file = new Object[2];
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type, params, file);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			Object reply = store.handle(action, params, (String) file[0], (byte[]) file[1]);
			if (reply == null) {
				send(ex, 404, "text/plain", bytes("no such action: " + action));
			} else {
				send(ex, 200, "application/json; charset=UTF-8", bytes(Json.write(reply)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=UTF-8", bytes("{\"result\":false}"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The whole body, or null when it is larger than MAX_BODY. */
	private static byte[] readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			if (out.size() > MAX_BODY) {
				return null;
			}
		}
		return out.toByteArray();
	}

	/** application/x-www-form-urlencoded, UTF-8; a pair that does not decode is skipped. */
	private static void parseForm(String s, Map<String, String> params) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (!k.isEmpty()) {
					params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				// skip the malformed pair
			}
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	/** multipart/form-data: text parts (UTF-8) go to params; the "upfile" file part to file[0] (name), file[1] (bytes). */
	private static void parseMultipart(byte[] body, String type, Map<String, String> params, Object[] file) {
		Matcher bm = BOUNDARY.matcher(type);
		if (!bm.find()) {
			return;
		}
		byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = { '\r', '\n', '\r', '\n' };
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(body, delim, start);
			if (next < 0 || (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')) {
				return;
			}
			int end = next >= 2 && body[next - 2] == '\r' ? next - 2 : next - 1;
			int headEnd = indexOf(body, blank, start);
			if (headEnd >= 0 && headEnd + 4 <= end) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				Matcher nm = NAME.matcher(head), fm = FILENAME.matcher(head);
				if (nm.find()) {
					if (!fm.find()) {
						params.put(nm.group(1), new String(body, headEnd + 4, end - headEnd - 4, StandardCharsets.UTF_8));
					} else if (nm.group(1).equals("upfile") && end > headEnd + 4) {
						file[0] = new File(fm.group(1).replace('\\', '/')).getName();
						byte[] data = new byte[end - headEnd - 4];
						System.arraycopy(body, headEnd + 4, data, 0, data.length);
						file[1] = data;
					}
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (data[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
