/*
 * Drives ExtHttpConnection end to end against a JDK HttpServer on a free loopback port. Its single
 * handler answers by path with JSON, AES-encrypted JSON, XML, binary, gzip, cookie, echo, slow,
 * 404 and upload replies. Each test sets up connections (mode, format, method, callbacks) and
 * starts them, then calls await. await runs game frames and gathers the text EngineCalls records
 * for the engine callbacks until the expected calls appear. The latch and semaphore let a test
 * know that a /slow request has arrived and hold it open. tearDown opens the latch before stopping
 * the server, so no handler thread stays blocked.
 */
package com.minelor.engine.utils.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dalrovel.seagame.Game;
import com.minelor.engine.stub.EngineCalls;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The engine builds ExtHttpConnection against a loopback server; the results reach the
 * engine's natives on the game thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtHttpConnectionTest {

	/**
	 * Four bytes served as image/png, expected back unchanged from the binary and download
	 * callbacks.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

	private HttpServer server;
	private ExecutorService pool;
	private String base;
	/**
	 * Holds /slow requests open until tearDown counts it down; the handler's 20 s wait bounds it
	 * otherwise.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Released once for each /slow request that reaches the server, so a test cancels only after
	 * its request is in flight.
	 */
	private final Semaphore slowArrived = new Semaphore(0);
	/**
	 * volatile because a handler thread writes it and the test thread reads it.
	 */
	private volatile String uploaded;

	@Before
	public void setUp() throws Exception {
		Game.launch(true);
		// Drops the launch's engine calls so that await sees only the requests' callbacks.
		EngineCalls.take();
		pool = Executors.newCachedThreadPool();
		// Port 0 lets the system pick a free port; base is built from the bound port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a blocked /slow request run beside the others instead of stalling
		// them.
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			byte[] in = ex.getRequestBody().readAllBytes();
			String type = "text/plain";
			int status = 200;
			byte[] out;
			try {
				switch (path) {
					case "/json": type = "application/json; charset=utf-8"; out = bytes("{\"a\":1}"); break;
					// The query (for example "normal" from /aes?normal) goes into the encrypted
					// JSON, so each AES reply can be told apart in the callbacks.
					case "/aes": type = "application/json"; out = encrypt("{\"q\":\"" + query + "\"}"); break;
					case "/xml": type = "text/xml"; out = bytes("<a/>"); break;
					// A null type skips the Content-Type header below.
					case "/bare": type = null; out = bytes("no type"); break;
					case "/png": type = "image/png"; out = PNG; break;
					case "/gzip": ex.getResponseHeaders().set("Content-Encoding", "gzip"); out = gzip("zipped text"); break;
					case "/big": out = new byte[2048]; break;
					case "/login": ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/"); out = bytes("ok"); break;
					case "/echo": out = bytes(ex.getRequestMethod() + " " + new String(in, StandardCharsets.UTF_8) + " "
							+ ex.getRequestHeaders().getFirst("X-Token") + " " + ex.getRequestHeaders().getFirst("Cookie")); break;
					case "/slow": slowArrived.release(); release.await(20, TimeUnit.SECONDS); out = bytes("late"); break;
					case "/missing": status = 404; out = bytes("no"); break;
					case "/upload": uploaded = new String(in, StandardCharsets.UTF_8); out = bytes("saved"); break;
					default: out = new byte[0]; break;
				}
			} catch (Exception e) {
				// The handler lambda cannot throw the checked exceptions from encrypt, gzip or the
				// latch wait, so they are wrapped.
				throw new RuntimeException(e);
			}
			if (type != null) {
				ex.getResponseHeaders().set("Content-Type", type);
			}
			// For an empty body, -1 tells HttpServer there is no response body. Otherwise the
			// exact length is announced.
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	@Test
	public void engineGetDeliversJsonOnTheGameThread() {
		// The method is given in lower case here. The JSON callback with status 200 shows it is
		// accepted.
		ExtHttpConnection c = request("/json", 1, 1, "get");
		c.start();
		String calls = await("jniCallLuaJsonCallback");
		assertTrue(calls, calls.contains("ExtHttpConnection.jniCallLuaJsonCallback(200, {\"a\":1})"));
	}

	@Test
	public void postSendsBodyHeaderAndStoredCookie() {
		// /login sets a cookie. Awaiting its text callback makes sure the cookie is stored before
		// the echo request goes out.
		request("/login", 1, 2, "GET").start();
		await("jniCallLuaTextCallback(200, ok)");
		// without the scheme, as Lua may give it
		ExtHttpConnection c = new ExtHttpConnection(base.substring(7) + "/echo", "echo");
		c.setRequestMode(1);
		c.setRequsetFormat(2);
		c.setRequestMethod("post");
		c.setHeaderValue("X-Token", "t1");
		c.setRequestBody("name=sea");
		c.setHasCommonCallBack(true);
		c.start();
		String calls = await("jniCallLuaTextCallback(200, POST");
		// /echo joins the method, body, X-Token and Cookie, so this one string proves the method
		// was upper-cased and that the body, the header and the /login cookie all arrived.
		assertTrue(calls, calls.contains("jniCallLuaTextCallback(200, POST name=sea t1 sid=abc)"));
	}

	@Test
	public void formatsEncryptionAndGzip() {
		request("/json", 1, 0, "GET").start();   // JSON from Content-Type
		request("/json", 1, 3, "GET").start();   // the set format wins over Content-Type
		request("/xml", 1, 0, "GET").start();
		request("/bare", 1, 0, "GET").start();   // no Content-Type: text
		request("/png", 1, 0, "GET").start();
		request("/gzip", 1, 0, "GET").start();
		request("/aes?normal", 0, 1, "GET").start();
		request("/aes?mode7", 7, 1, "GET").start();   // unknown mode: NORMAL
		request("/aes?format9", 0, 9, "GET").start(); // unknown format: from Content-Type
		request("/json", 0, 1, "GET").start();   // not encrypted in NORMAL mode
		// The format-3 /json reply arrives as binary of 7 bytes, the length of {"a":1}. Modes 0
		// and 7 both decrypt the /aes replies, so the plain /json reply asked for in mode 0 ends
		// in the decryption error.
		String[] expected = {"jniCallLuaJsonCallback(200, {\"a\":1})", "jniCallLuaBinaryCallback(200, <7 bytes>)",
				"jniCallLuaTextCallback(200, <a/>)", "jniCallLuaTextCallback(200, no type)", "jniCallLuaBinaryCallback(200, <4 bytes>)",
				"jniCallLuaTextCallback(200, zipped text)", "jniCallLuaJsonCallback(200, {\"q\":\"normal\"})",
				"jniCallLuaJsonCallback(200, {\"q\":\"mode7\"})", "jniCallLuaJsonCallback(200, {\"q\":\"format9\"})",
				"jniCallLuaErrorCallback(200, Connection get null json, maybe AES Decryption Error)"};
		// Each text is checked on its own, so a failure names the missing call and shows all the
		// calls.
		String calls = await(expected);
		for (String call : expected) {
			assertTrue(call + " in\n" + calls, calls.contains(call));
		}
	}

	@Test
	public void progressAndDownloadToFile() throws Exception {
		ExtHttpConnection c = request("/big", 1, 3, "GET");
		c.setHasProgressCallBack(true);
		c.start();
		// The test creates none of dl/a/b, so the download itself must create the directories.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/a/b/icon.png");
		// Mode 2 with a local path writes the body to that file and reports the path through the
		// download callback.
		ExtHttpConnection d = request("/png", 2, 0, "GET");
		d.setLocalPath(file.getPath());
		d.setHasProgressCallBack(true);
		d.start();
		String calls = await("jniCallLuaBinaryCallback(200, <2048 bytes>)", "jniCallLuaDownloadCallback");
		// Progress calls with a byte count of 0 are skipped. For every other call, the percentage
		// must equal bytes * 100 / 2048 in integer division; for example, 1024 bytes gives 50.
		Matcher m = Pattern.compile("jniCallLuaProgressCallback\\((\\d+), <(\\d+) bytes>\\)").matcher(calls);
		int last = 0;
		while (m.find()) {
			if (!m.group(2).equals("0")) {
				last = Integer.parseInt(m.group(2));
				assertEquals(calls, last * 100 / 2048, Integer.parseInt(m.group(1)));
			}
		}
		assertEquals(2048, last);
		assertTrue(calls, calls.contains("jniCallLuaProgressCallback(100, <0 bytes>)"));
		assertTrue(calls, calls.contains("jniCallLuaDownloadCallback(200, " + file.getPath() + ")"));
		assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void timeoutCancelAndErrorsEndInErrorCallback() throws Exception {
		// A one-second timeout on a reply that comes at once. The request must succeed, and its
		// timer must not raise an error later.
		ExtHttpConnection quick = request("/json", 1, 1, "GET");
		quick.setTimeOut(1);
		quick.start();
		// /empty matches no case, so the default branch sends no body. The counts below show it
		// produces no callback.
		ExtHttpConnection empty = request("/empty", 1, 2, "GET");
		empty.setTimeOut(1);
		empty.start();
		request("/missing", 1, 2, "GET").start();
		ExtHttpConnection canceled = request("/slow", 1, 2, "GET");
		canceled.start();
		// Cancels only after the slow request is on the server, so the cancel happens mid-request
		// and ends in an error with status 0.
		assertTrue(slowArrived.tryAcquire(10, TimeUnit.SECONDS));
		canceled.cancle();
		String calls = await("jniCallLuaErrorCallback(0, ", "jniCallLuaErrorCallback(404, ", "jniCallLuaJsonCallback");
		ExtHttpConnection timed = request("/slow", 1, 2, "GET");
		timed.setTimeOut(0.5); // seconds, the fraction kept
		timed.start();
		calls += await("Connection Timout");
		assertTrue(calls, calls.contains("jniCallLuaJsonCallback(200, {\"a\":1})"));
		assertTrue(calls, calls.contains("jniCallLuaErrorCallback(0, Connection Timout)"));
		assertTrue(calls, calls.matches("(?s).*jniCallLuaErrorCallback\\(404, \\S+/missing\\).*"));
		// one error each for the timeout and the cancel; none for the quick one's timer, nothing for the empty body
		assertEquals(calls, 2, calls.split("jniCallLuaErrorCallback\\(0, ", -1).length - 1);
		assertFalse(calls, calls.contains("Callback(200, )"));
		// Both awaits together hold exactly four callbacks: the quick JSON, the 404 error, and the
		// status-0 errors of the cancel and the 0.5 s timeout.
		assertEquals(calls, 4, calls.split("ExtHttpConnection.jniCallLua", -1).length - 1);
	}

	@Test
	public void uploadFilePostsBase64JsonAndHandsBackTheReply() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.bin");
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			// (byte) i wraps past 127, so the file holds bytes 0 through 255 and then 0 through
			// 43. The server's JSON "content" must base64-decode back to exactly these 300 bytes.
			data[i] = (byte) i;
		}
		Files.write(file.toPath(), data);
		ExtHttpConnection.uploadFile(file.getPath(), base + "/upload", "post");
		String calls = await("UploadCallBackJNI");
		assertTrue(calls, calls.contains("ExtHttpConnection.UploadCallBackJNI(saved)"));
		assertArrayEquals(data, Base64.decode(new JSONObject(uploaded).getString("content"), Base64.DEFAULT));

		// A 404 reply is expected to reach UploadCallBackJNI with an empty string.
		ExtHttpConnection.uploadFile(file.getPath(), base + "/missing", "post");
		calls = await("UploadCallBackJNI");
		assertTrue(calls, calls.contains("ExtHttpConnection.UploadCallBackJNI()"));
	}

	@Test
	public void netUtilsHashAndUrlDecode() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", NetUtils.md5Encode("abc"));
		// urlDecode turns + into a space and decodes the percent-escaped bytes as UTF-8, including
		// the three-byte character at the end.
		assertEquals("a b+c中", NetUtils.urlDecode("a+b%2Bc%E4%B8%AD"));
	}

	/**
	 * The path is also passed as the second constructor argument. The common callback is always
	 * switched on so that results are reported.
	 */
	private ExtHttpConnection request(String path, int mode, int format, String method) {
		ExtHttpConnection c = new ExtHttpConnection(base + path, path);
		c.setRequestMode(mode);
		c.setRequsetFormat(format);
		c.setRequestMethod(method);
		c.setHasCommonCallBack(true);
		return c;
	}

	/** Runs game frames until every expected text has reached the engine, or 15 s pass. */
	private static String await(String... expected) {
		StringBuilder calls = new StringBuilder();
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			Game.frame();
			calls.append(EngineCalls.take());
			boolean all = true;
			for (String e : expected) {
				all &= calls.indexOf(e) >= 0;
			}
			if (all) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return calls.toString();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Builds the /aes replies with AES/ECB/PKCS5Padding, keyed with the UTF-8 bytes of
	 * NetUtils.AES_DEFAULT_KEY. The connection is expected to decrypt them in modes 0 and 7.
	 */
	private static byte[] encrypt(String json) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(NetUtils.AES_DEFAULT_KEY), "AES"));
		return cipher.doFinal(bytes(json));
	}

	private static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources writes the gzip trailer before toByteArray
		// reads the buffer.
		try (GZIPOutputStream z = new GZIPOutputStream(out)) {
			z.write(bytes(text));
		}
		return out.toByteArray();
	}
}
