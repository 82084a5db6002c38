/*
 * Runs JSONHelper.callFunction against a real HTTP server on the loopback address and checks what
 * reached the wire. Before each test, a JDK HttpServer starts on a free port, and backend.url and
 * the app-wide session are pointed at it. Its single handler records the method, path, raw query,
 * content type and body of the latest request into fields, then always answers the same small
 * JSON. The tests call callFunction and compare those fields with the expected GET or POST shape.
 * Stopping the server mid-test shows how a refused connection is reported.
 */
package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * JSONHelper.callFunction against a loopback server: the real URL building, UtilFunctions.serverUrl
 * and UtilFunctions.fetch (GET), the form POST, and the {"ERR":"-1"} answer of a dead server.
 */
@RunWith(AppTestRunner.class)
public class JSONHelperTest {
	/**
	 * Written by the server's handler thread and read by the test after callFunction returns; each
	 * request overwrites them, so only the last request can be checked.
	 */
	private HttpServer mServer;
	private String mMethod, mPath, mQuery, mType, mBody;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick any free port, so parallel runs don't clash; a backlog of 0
		// means the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				mMethod = ex.getRequestMethod();
				mPath = ex.getRequestURI().getPath();
				mQuery = ex.getRequestURI().getRawQuery();
				mType = ex.getRequestHeaders().getFirst("Content-Type");
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
				mBody = body.toString("UTF-8");
				// A fixed answer whose length is sent up front, so the client gets a plain body of
				// known size and ERR "0".
				byte[] reply = "{\"ERR\":\"0\",\"echo\":\"ok\"}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		mServer.start();
		// The trailing slash matters: the tests expect paths that begin right after it with
		// api2/user/.
		System.setProperty("backend.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
		// The session the GET and POST paths are expected to end with, whatever Session value the
		// parameters carry.
		TorvoNorApplicationClass.mSession = "sess42";
	}

	@After
	public void stopServer() {
		mServer.stop(0);
		// Both globals are reset so later tests in the same JVM don't reach this stopped server or
		// reuse the session.
		System.clearProperty("backend.url");
		TorvoNorApplicationClass.mSession = "";
	}

	private static Map<String, String> params(String... kv) {
		// LinkedHashMap keeps the pairs in call order, which the exact POST body
		// "Session=sess42&fname=Ann+Lee" relies on; kv must hold key, value, key, value.
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void getPutsSessionInPathAndOtherParamsInQuery() {
		// The Session parameter "ignored" shows up neither in the path (sess42 comes from
		// mSession) nor in the query.
		JSONObject res = JSONHelper.callFunction("brand/photos", params("Session", "ignored", "brid", "7 & 8"));
		assertEquals("0", res.optString("ERR"));
		assertEquals("ok", res.optString("echo"));
		assertEquals("GET", mMethod);
		assertEquals("/api2/user/brand/photos/sess42", mPath);
		// Form encoding of "7 & 8": each space becomes + and the ampersand becomes %26.
		assertEquals("brid=7+%26+8", mQuery);
	}

	@Test
	public void postSendsEveryPairAsFormFieldsSessionIncluded() {
		JSONObject res = JSONHelper.callFunction("edit", params("Session", "sess42", "fname", "Ann Lee"), true);
		assertEquals("0", res.optString("ERR"));
		assertEquals("POST", mMethod);
		assertEquals("/api2/user/edit/sess42", mPath);
		assertTrue(mType, mType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("Session=sess42&fname=Ann+Lee", mBody);
	}

	@Test
	public void deadServerGivesErrMinusOne() {
		// Stopping the server first makes the connection fail, so both the GET and the POST form
		// report ERR "-1".
		mServer.stop(0);
		assertEquals("-1", JSONHelper.callFunction("getMyCards", params("Session", "x")).optString("ERR"));
		assertEquals("-1", JSONHelper.callFunction("signin", params("email", "a@b.c"), true).optString("ERR"));
	}
}
