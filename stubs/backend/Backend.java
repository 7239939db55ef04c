/*
 * Stands in for the app's web backend: the servers behind the *.example hosts of the code (listed in
 * stubs/hosts, which the JVM reads through -Djdk.net.hosts.file), which can't be had. A server on the
 * JDK's com.sun.net.httpserver, HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key target/backend.p12,
 * made by build/android.sh), over an in-memory store loaded from stubs/backend/seed.json.
 *
 * Use: Backend.start() (idempotent, returns the instance), Backend.stop(), Backend.reset() (store back to
 * the seed, log cleared), Backend.store() (the tables), Backend.requests() (every request, in order:
 * req.path, req.params, req.secure), or run main() alone. Settings (system properties): backend.seed,
 * backend.keystore, backend.address, backend.port, backend.sslport. A start that finds the ports held by a Backend of
 * another class loader (a second Robolectric sandbox) stops that one through /backend/stop first.
 *
 * Handler API: an area is a class of this package implementing Backend.Area (Family, Orgs, ...); start()
 * finds every one and calls register(b), which calls b.on("file.php", handler) per endpoint. A request is
 * dispatched on its full path ("/heads/login_user.php") if registered so, else on its file name, so one
 * handler serves the same path on every host. handle(Req r, Store s) reads r.p("name") / r.i / r.list
 * (query, form, multipart or JSON fields alike), works on the store (find, filter, insert, delete, set)
 * and returns a JSONObject, JSONArray, String or byte[] (a file). saveFile(...) keeps an upload and
 * returns its URL (served back under /files/).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

	public interface Handler {
		Object handle(Req r, Store s) throws Exception;
	}

	public interface Area {
		void register(Backend b);
	}

	/** Where uploads are served from (a host of stubs/hosts). */
	public static final String FILES_URL = "http://api.example/files/";
	private static final String STOP = "/backend/stop";
	private static Backend instance;

	private final Map<String, Handler> handlers = new HashMap<>();
	private final List<Req> log = Collections.synchronizedList(new ArrayList<Req>());
	private final List<HttpServer> servers = new ArrayList<>();
	private ExecutorService pool;
	private final java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
	private Store store;

	private Backend() throws Exception {
		store = new Store(new JSONObject(readSeed()));
		for (Area a : areas()) a.register(this);
	}

	/** Starts the server once (in this process); later calls return the running instance. */
	public static synchronized Backend start() {
		if (instance != null) return instance;
		try {
			Backend b = new Backend();
			b.listen();
			instance = b;
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in failed to start: " + e, e);
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/** Back to the seed data, request log cleared. */
	public static synchronized void reset() {
		try {
			start().store = new Store(new JSONObject(readSeed()));
			instance.log.clear();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Store store() {
		return start().store;
	}

	/** Every request answered since start (or reset), oldest first. */
	public static List<Req> requests() {
		synchronized (start().log) {
			return new ArrayList<>(instance.log);
		}
	}

	/** Registers the handler for a path: a file name ("login_user.php") or a full path ("/heads/x.php"). */
	public Backend on(String path, Handler h) {
		handlers.put(path, h);
		return this;
	}

	/** Keeps an uploaded file in the table "files" and returns the URL it is served at. */
	public static String saveFile(Store s, String name, byte[] data) {
		String stored = s.nextId("files") + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		s.insert("files", Store.obj("name", stored, "data", Base64.getEncoder().encodeToString(data)));
		return FILES_URL + stored;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("backend stand-in: " + instance.handlers.size() + " endpoints on " + System.getProperty("backend.address", "127.0.0.1") + ":80"
				+ (instance.servers.size() > 1 ? " and :443" : "") + ", tables " + instance.store.names());
		instance.closed.await(); // until stop() or another instance's /backend/stop
	}

	// ---- serving ----

	private void listen() throws Exception {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		String address = System.getProperty("backend.address", "127.0.0.1");
		int port = Integer.getInteger("backend.port", 80);
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(address, port), 50);
		} catch (java.net.BindException busy) {
			// A Backend of another class loader (a second Robolectric sandbox) holds the ports: stop it.
			try {
				((java.net.HttpURLConnection) new URL("http://" + address + ":" + port + STOP).openConnection()).getResponseCode();
			} catch (java.io.IOException notOurs) {
				throw busy;
			}
			Thread.sleep(300);
			http = HttpServer.create(new InetSocketAddress(address, port), 50);
		}
		servers.add(http);
		File ks = new File(System.getProperty("backend.keystore", "target/backend.p12"));
		if (ks.isFile()) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress(address, Integer.getInteger("backend.sslport", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl(ks, "changeit".toCharArray())));
			servers.add(https);
		} else {
			System.err.println("backend stand-in: no " + ks + ", HTTPS not served");
		}
		for (HttpServer s : servers) {
			s.createContext("/", this::serve);
			s.setExecutor(pool);
			s.start();
		}
	}

	private static SSLContext ssl(File ks, char[] pw) throws Exception {
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	private synchronized void close() {
		for (HttpServer s : servers) s.stop(0);
		servers.clear();
		if (pool != null) pool.shutdownNow();
		closed.countDown();
	}

	private void serve(HttpExchange ex) {
		int code = 200;
		byte[] out;
		String type = "text/html; charset=UTF-8";
		try {
			byte[] body = readAll(ex.getRequestBody());
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Req r = new Req(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(),
					ex.getRequestHeaders().getFirst("Content-Type"), body);
			r.secure = ex instanceof com.sun.net.httpserver.HttpsExchange;
			log.add(r);
			Object res;
			Handler h = handlers.get(path);
			if (h == null) h = handlers.get(path.substring(path.lastIndexOf('/') + 1));
			if (path.equals(STOP)) {
				new Thread(() -> {
					try {
						Thread.sleep(100); // let this answer go out first
					} catch (InterruptedException ignore) {
					}
					close();
				}).start();
				res = "stopping";
			} else if (path.startsWith("/files/")) {
				res = file(path.substring(7));
			} else if (h == null) {
				res = null;
			} else {
				synchronized (this) {
					res = h.handle(r, store);
				}
			}
			if (res == null) {
				code = 404;
				out = ("no such endpoint or file: " + path).getBytes(StandardCharsets.UTF_8);
			} else if (res instanceof byte[]) {
				out = (byte[]) res;
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
			} else {
				if (res instanceof JSONObject || res instanceof JSONArray) type = "application/json; charset=UTF-8";
				out = res.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			code = 500;
			out = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/**
	 * An uploaded file, or for a seed picture name (no upload of that name) a small picture drawn for it, or for a
	 * seed worksheet's PDF name a page with its name.
	 */
	private byte[] file(String name) throws Exception {
		synchronized (this) {
			JSONObject f = store.find("files", "name", name);
			if (f != null) return Base64.getDecoder().decode(f.getString("data"));
			JSONObject w = store.find("worksheets", "worksheet_path", FILES_URL + name);
			if (w != null) return SmData.pdf(w.optString("worksheet_name"));
		}
		if (!name.matches(".*\\.(png|jpg|jpeg)")) return null;
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() & 0xffffff;
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, ((x / 16 + y / 16) % 2 == 0) ? rgb : ~rgb & 0xffffff);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, name.endsWith(".png") ? "png" : "jpg", bo);
		return bo.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	// ---- seed and areas ----

	private static String readSeed() throws Exception {
		String prop = System.getProperty("backend.seed");
		List<File> tries = new ArrayList<>();
		if (prop != null) tries.add(new File(prop));
		tries.add(new File("stubs/backend/seed.json"));
		URL self = Backend.class.getResource("Backend.class");
		if (self != null && "file".equals(self.getProtocol())) {
			// target/classes/backend/Backend.class -> <project>/stubs/backend/seed.json
			File p = new File(self.toURI()).getParentFile();
			for (int up = 0; up < 4 && p != null; up++, p = p.getParentFile()) tries.add(new File(p, "stubs/backend/seed.json"));
		}
		for (File f : tries) {
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					return new String(readAll(in), StandardCharsets.UTF_8);
				}
			}
		}
		InputStream in = Backend.class.getResourceAsStream("seed.json");
		if (in == null) throw new java.io.FileNotFoundException("stubs/backend/seed.json (set -Dbackend.seed)");
		try {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Every class of this package that implements Area, by name order. */
	private static List<Area> areas() throws Exception {
		List<String> names = new ArrayList<>();
		URL self = Backend.class.getResource("Backend.class");
		if ("file".equals(self.getProtocol())) {
			for (String f : new File(self.toURI()).getParentFile().list()) {
				if (f.endsWith(".class") && !f.contains("$")) names.add(f.substring(0, f.length() - 6));
			}
		} else if ("jar".equals(self.getProtocol())) {
			for (Enumeration<JarEntry> e = ((JarURLConnection) self.openConnection()).getJarFile().entries(); e.hasMoreElements(); ) {
				String n = e.nextElement().getName();
				if (n.matches("backend/[^/$]+\\.class")) names.add(n.substring(8, n.length() - 6));
			}
		}
		Collections.sort(names);
		List<Area> out = new ArrayList<>();
		for (String n : names) {
			Class<?> c = Class.forName("backend." + n, true, Backend.class.getClassLoader());
			if (Area.class.isAssignableFrom(c) && !c.isInterface()) out.add((Area) c.getDeclaredConstructor().newInstance());
		}
		return out;
	}
}
