// Stand-in for the shop app's backend servers, which cannot be had: the JSON API of app.shopapp.example:9201
// (HTTPS with the key that javax.net.ssl.keyStore names, made at build time in target/tls; POST
// /dravodex/<Service>, JSON bodies and the multipart voice uploads) and the file server of
// fs.*.example:6201 (voice files, placeholder images from stubs/files/, the update APK). Both listen on
// 127.0.0.1; stubs/hosts points the app's host names there. Data and services: Services, seeded from
// stubs/seed.json (system property backend.seed overrides the path; stubs/files/ sits next to it).
// In-process: Backend.start() / Backend.get(); alone: mvn -q test-compile exec:exec@backend.
package com.dravodex.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	public static final int API_PORT = 9201;
	public static final int FILE_PORT = 6201;

	private static final Pattern API_PATH = Pattern.compile("/(?:dravodex|shopapp)/(\\w+)");
	private static final Pattern VOICE_PATH = Pattern.compile("/shopapp/voice/([^/]+)/([^/]+)");
	private static final Pattern IMAGE_PATH = Pattern.compile("/(store/product|shop/product|app/product|store/favourable|files/favourable)/([^/]+)");
	private static final Pattern START_PATH = Pattern.compile("/app/appstart[123]\\.jpg");

	/**
	 * Holds a Runnable that stops the running instance. Used through the system class loader's copy of this
	 * class, so that a Robolectric sandbox (which loads its own copy) can take the ports over from another.
	 */
	private static final Object[] RUNNING = new Object[1];
	private static Backend instance;

	private final Services services;
	private final ExecutorService pool;
	private final HttpServer api, files;
	private String dropCode;
	private final byte[] productImage, favourableImage, startImage, apk;
	private boolean stopped;
	private boolean failUpload;
	private String failCall;
	private String refused, delayed;
	private long delay;

	/** Starts the backend, or returns the one already running in this class loader. */
	public static synchronized Backend start() {
		if (instance != null) {
			return instance;
		}
		Object[] running = running();
		try {
			try {
				instance = new Backend();
			} catch (BindException e) {
				if (!(running[0] instanceof Runnable)) {
					throw new IllegalStateException("ports " + API_PORT + "/" + FILE_PORT + " are taken by another process", e);
				}
				((Runnable) running[0]).run(); // started by another class loader in this JVM
				instance = new Backend();
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("backend could not start", e);
		}
		final Backend started = instance;
		running[0] = new Runnable() {
			public void run() {
				started.stop();
			}
		};
		return instance;
	}

	/** The running backend, started if need be. */
	public static Backend get() {
		return start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Backend running: API https://app.shopapp.example:" + API_PORT + "/dravodex/<Service>, files http://fs.shopapp.example:" + FILE_PORT + "/ (127.0.0.1)");
		new CountDownLatch(1).await();
	}

	private Backend() throws IOException, JSONException {
		File seed = new File(System.getProperty("backend.seed", "stubs/seed.json")).getAbsoluteFile();
		File dir = new File(seed.getParentFile(), "files");
		services = new Services(seed);
		productImage = Files.readAllBytes(new File(dir, "product.png").toPath());
		favourableImage = Files.readAllBytes(new File(dir, "favourable.png").toPath());
		startImage = Files.readAllBytes(new File(dir, "appstart.jpg").toPath());
		apk = Files.readAllBytes(new File(dir, "app.apk").toPath());
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}
		});
		InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpsConfigurator tls = new HttpsConfigurator(tls());
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, API_PORT), 50);
		https.setHttpsConfigurator(tls);
		api = https;
		try {
			files = HttpServer.create(new InetSocketAddress(local, FILE_PORT), 50);
		} catch (IOException e) {
			api.stop(0);
			throw e;
		}
		api.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serveApi(ex);
				} finally {
					ex.close();
				}
			}
		});
		files.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serveFile(ex);
				} finally {
					ex.close();
				}
			}
		});
		api.setExecutor(pool);
		files.setExecutor(pool);
		api.start();
		files.start();
	}

	/** The API's TLS context, with the key of the keystore that javax.net.ssl.keyStore names. */
	private static SSLContext tls() throws IOException {
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore", "target/tls/backend.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("the API's TLS key could not be read", e);
		}
	}

	/** Stops both servers and frees the ports; start() then starts a new backend from the seed. */
	public void stop() {
		synchronized (Backend.class) {
			if (stopped) {
				return;
			}
			stopped = true;
			api.stop(0);
			files.stop(0);
			pool.shutdownNow();
			if (instance == this) {
				instance = null;
			}
		}
	}

	// ---------------------------------------------------------------- for tests

	/** The last SMS code sent to phone (getVerifyCode), or null. */
	public String verifyCode(String phone) {
		synchronized (services) {
			return services.codes.get(phone);
		}
	}

	/** Sets what getAppVersion answers for system ("1" customer, "11" shop keeper). */
	public void setAppVersion(String system, int versioncode, String versionname, String versionaddr,
			String versionimprint, boolean mustupdate) {
		synchronized (services) {
			try {
				JSONObject v = new JSONObject();
				v.put("system", system);
				v.put("versioncode", versioncode);
				v.put("versionname", versionname);
				v.put("versionaddr", versionaddr);
				v.put("versionimprint", versionimprint);
				v.put("mustupdate", mustupdate);
				services.appversions.put(system, v);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * An order as getOrderDetail gives it, as JSON text {"order":{..},"orderline":[..]}, or null. (Text, not
	 * org.json objects: a test in a Robolectric sandbox may have its own copy of org.json.)
	 */
	public String order(String ordernum) {
		synchronized (services) {
			try {
				return services.call("OrderService", new JSONObject().put("type", "getOrderDetail").put("ordernum", ordernum)).data.toString();
			} catch (Services.Fail e) {
				return null;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Makes the next voice upload (VoiceService or VoiceServiceMulti) fail as a server error does: HTTP 500, nothing stored. */
	public void failNextUpload() {
		synchronized (services) {
			failUpload = true;
		}
	}

	/** Makes the next call of what (e.g. "ShopService.queryTransListForShop") fail as a server error does: HTTP 500. */
	public void failNextCall(String what) {
		synchronized (services) {
			failCall = what;
		}
	}

	/** Makes the next call of a service's type (e.g. "OrderService.reorder") answer a non-success code, as a busy server does. */
	public void refuseNext(String call) {
		synchronized (services) {
			refused = call;
		}
	}

	/** Makes the next call of a service's type answer only after the given time, e.g. after the app's other requests. */
	public void delayNext(String call, long millis) {
		synchronized (services) {
			delayed = call;
			delay = millis;
		}
	}

	/** Runs the steps while the backend answers nothing: what the app asks meanwhile is answered after them. */
	public void whileBusy(Runnable steps) {
		synchronized (services) {
			steps.run();
		}
	}

	/**
	 * Adds n catalogue products to category pcnum (name1..n, reference price i for the i-th, no image), for lists
	 * longer than a page; no request of the app creates catalogue products. Returns their product numbers.
	 */
	public List<String> addCatalogue(String pcnum, String name, int n) {
		synchronized (services) {
			try {
				List<String> added = new ArrayList<String>();
				for (int i = 1; i <= n; i++) {
					long id = services.nextId++;
					services.products.add(new JSONObject().put("id", id).put("productnum", "T" + id).put("pcnum", pcnum)
							.put("proname", name + i).put("spec", "1件").put("referenceprice", i));
					added.add("T" + id);
				}
				return added;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Puts count goods of a new category pcname on sale in a shop (catalogue products as addCatalogue gives them,
	 * price i for the i-th, listed in that order), e.g. more than a page of them. Returns the pcnum.
	 */
	public String addGoods(String shopnum, String pcname, int count) {
		synchronized (services) {
			try {
				String pcnum = "C" + services.nextId++;
				services.categories.add(new JSONObject().put("pcnum", pcnum).put("pcname", pcname));
				int i = 0;
				for (String productnum : addCatalogue(pcnum, pcname, count)) {
					i++;
					services.shopproducts.add(new JSONObject().put("id", services.nextId++).put("shopnum", shopnum)
							.put("productnum", productnum).put("pcnum", pcnum).put("price", i).put("insale", "否")
							.put("saleprice", 0).put("limitpurchase", 0).put("invbalance", 10).put("linenum", 100 + i));
				}
				return pcnum;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Leaves the code out of the next reply to what (e.g. "OrderService.add"), as a faulty server may; the call is carried out. */
	public void dropNextCode(String what) {
		synchronized (services) {
			dropCode = what;
		}
	}

	/** The feedback stored so far (UserService feedback), as JSON text [{suggest, userphone, id, createdate}..]. */
	public String feedbacks() {
		synchronized (services) {
			return new JSONArray(services.feedbacks).toString();
		}
	}

	/** Back to the seed data: drops orders, messages, addresses, codes, uploads and every change. */
	public void reset() {
		synchronized (services) {
			refused = delayed = null;
			try {
				services.load();
			} catch (IOException | JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ---------------------------------------------------------------- JSON API (9201)

	private void serveApi(HttpExchange ex) throws IOException {
		Matcher m = API_PATH.matcher(ex.getRequestURI().getPath());
		byte[] body = readAll(ex.getRequestBody());
		if (!m.matches()) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, "text/plain; charset=UTF-8", "POST only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String service = m.group(1);
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		contentType = contentType == null ? "" : contentType;
		String what = service;
		JSONObject envelope = new JSONObject();
		try {
			Services.Reply reply;
			try {
				if (service.startsWith("VoiceService")) {
					synchronized (services) {
						if (failUpload) {
							failUpload = false;
							send(ex, 500, "text/plain; charset=UTF-8", "upload failed".getBytes(StandardCharsets.UTF_8));
							return;
						}
					}
					Map<String, String> fields = new HashMap<String, String>();
					Map<String, Object[]> filesIn = new HashMap<String, Object[]>();
					if (contentType.toLowerCase().startsWith("multipart/form-data")) {
						parseMultipart(body, contentType, fields, filesIn);
					} else {
						parseUrlencoded(new String(body, StandardCharsets.UTF_8), fields);
					}
					Object[] file = filesIn.get("voicefile");
					synchronized (services) {
						reply = services.upload(service, fields, file == null ? null : (String) file[0], file == null ? null : (byte[]) file[1]);
					}
				} else {
					JSONObject req;
					try {
						req = new JSONObject(new String(body, StandardCharsets.UTF_8));
					} catch (JSONException e) {
						throw new Services.Fail("999998", "请求格式不正确", null);
					}
					what = service + "." + req.optString("type");
					long wait = 0;
					synchronized (services) {
						if (what.equals(refused)) {
							refused = null;
							throw new Services.Fail("999997", "系统繁忙，请稍后再试", null);
						}
						if (what.equals(delayed)) {
							delayed = null;
							wait = delay;
						}
					}
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					synchronized (services) {
						if (what.equals(failCall)) {
							failCall = null;
							send(ex, 500, "text/plain; charset=UTF-8", "call failed".getBytes(StandardCharsets.UTF_8));
							return;
						}
						reply = services.call(service, req);
					}
				}
				envelope.put("code", Services.OK);
				envelope.put("message", "成功");
				envelope.put("data", reply.data);
				if (reply.count != null) {
					envelope.put("count", reply.count.intValue());
				}
			} catch (Services.Fail f) {
				System.out.println("[backend] " + what + ": " + f.code + " " + f.getMessage());
				envelope.put("code", f.code);
				envelope.put("message", f.getMessage());
				envelope.put("data", f.data);
			}
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (services) {
			if (what.equals(dropCode)) {
				dropCode = null;
				envelope.remove("code");
			}
		}
		send(ex, 200, "application/json; charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Text parts into fields; file parts into filesIn as {filename, bytes}. */
	static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, Object[]> filesIn) {
		Matcher b = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(contentType);
		if (!b.find()) {
			return;
		}
		byte[] delimiter = ("--" + b.group(2)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, ("\r\n" + "--" + b.group(2)).getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd >= 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = new byte[next - (headEnd + 4)];
				System.arraycopy(body, headEnd + 4, content, 0, content.length);
				String name = headerParam(head, "name");
				String filename = headerParam(head, "filename");
				if (name != null && filename != null) {
					filesIn.put(name, new Object[] { filename, content });
				} else if (name != null) {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next + 2;
		}
	}

	private static String headerParam(String head, String param) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + param + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int skipLineEnd(byte[] body, int at) {
		if (at < body.length && body[at] == '\r') at++;
		if (at < body.length && body[at] == '\n') at++;
		return at;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void parseUrlencoded(String body, Map<String, String> fields) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	// ---------------------------------------------------------------- file server (6201)

	private void serveFile(HttpExchange ex) throws IOException {
		readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (!method.equals("GET") && !method.equals("HEAD")) {
			send(ex, 405, "text/plain; charset=UTF-8", "GET only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = null;
		String type = null;
		Matcher m;
		synchronized (services) {
			if ((m = VOICE_PATH.matcher(path)).matches()) {
				data = services.voiceFile(m.group(1), m.group(2));
				type = "application/octet-stream";
			} else if ((m = IMAGE_PATH.matcher(path)).matches()) {
				boolean product = m.group(1).endsWith("product");
				if (product ? services.productImage(m.group(2)) : services.favourableImage(m.group(2))) {
					data = product ? productImage : favourableImage;
					type = "image/png";
				}
			} else if (START_PATH.matcher(path).matches()) {
				data = startImage;
				type = "image/jpeg";
			} else if (services.apkPath(path)) {
				data = apk;
				type = "application/vnd.android.package-archive";
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, type, data);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** The holder of the system class loader's copy of this class (this one's if there is none). */
	private static Object[] running() {
		try {
			Class<?> root = Class.forName(Backend.class.getName(), true, ClassLoader.getSystemClassLoader());
			Field f = root.getDeclaredField("RUNNING");
			f.setAccessible(true);
			return (Object[]) f.get(null);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return RUNNING;
		}
	}
}
