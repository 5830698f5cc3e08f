package com.torbera.JavaOne.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests sent through DataServer to a server on the loopback, and what their replies become.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRequestTest
{
	private LoopbackServer server;

	@Before
	public void setUp() throws IOException
	{
		server = LoopbackServer.startAndUse();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void dataReplyBecomesTableOrError() throws Exception
	{
		server.reply(200, "<mpData url=\"mdmController.aspx?action=12&amp;ViewID=13\"><s><c>0</c></s>"
				+ "<h><c ln=\"Name\" dn=\"Name\" w=\"R\" dt=\"String\"/></h><b rc=\"1\"><r><c0>Acme</c0></r></b></mpData>");
		Requestor requestor = new Requestor();
		MessageEnvelope envelope = sendDataRequest(requestor);
		assertTrue(requestor.await());
		DataServerResponse response = envelope.getDataServerResponse();
		assertEquals("Acme", response.getParsedResponse().getColumnValue("Name"));
		assertEquals("12", response.getResponseScreenID());
		assertEquals("13", response.getResponseViewID());
		assertEquals("GET", server.method);
		assertTrue(server.query, server.query.contains("action=12") && server.query.contains("UserID=")
				&& server.query.contains("MessageID=" + envelope.getDataServerRequest().getMessageID()));

		server.reply(200, "<mpData><s><c>106</c><d>Please log in</d></s></mpData>");
		requestor = new Requestor();
		envelope = sendDataRequest(requestor);
		assertFalse(requestor.await());
		assertEquals(106, envelope.getDataServerResponse().getError().getErrorCode());
		assertEquals("Please log in", envelope.getDataServerResponse().getError().getErrorMessage());
		assertNull(envelope.getDataServerResponse().getParsedResponse());

		server.reply(401, "");
		requestor = new Requestor();
		envelope = sendDataRequest(requestor);
		assertFalse(requestor.await());
		assertEquals(401, envelope.getDataServerResponse().getError().getErrorCode());
	}

	@Test
	public void configDownloadIsWrittenAsPyxisConfig() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File source = new File(context.getCacheDir(), "served.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(source, null);
		db.execSQL("CREATE TABLE AppPropertyConfig (PropertyID INTEGER, PropertyValue TEXT)");
		db.execSQL("INSERT INTO AppPropertyConfig VALUES (219, '3')");
		db.close();
		byte[] served = Files.readAllBytes(source.toPath());
		server.reply(200, served);

		Requestor requestor = new Requestor();
		DataServerRequest request = DataServer.Instance().createRequest("mpc_getConfig.aspx", Enums.ERequestType.CONFIG,
				Enums.EDataDirection.DOWN, Enums.EMessagePriority.USER, Enums.ECachePolicy.NO_CACHE, true, false, false, requestor);
		DataServer.Instance().getData(new MessageEnvelope(request, new ConfigResponse(true)));
		assertTrue(requestor.await());
		assertTrue(server.path.endsWith("/mpc_getConfig.aspx"));
		assertArrayEquals(served, Files.readAllBytes(context.getFileStreamPath("PyxisConfig.db").toPath()));
	}

	private static MessageEnvelope sendDataRequest(ICommunicable requestor)
	{
		DataServerRequest request = DataServer.Instance().createRequest("mdmController.aspx", Enums.ERequestType.MDM,
				Enums.EDataDirection.DOWN, Enums.EMessagePriority.USER, Enums.ECachePolicy.NO_CACHE, true, false, false, requestor);
		request.addRequestParam("action", 12);
		MessageEnvelope envelope = new MessageEnvelope(request, new DataResponse(request));
		DataServer.Instance().getData(envelope);
		return envelope;
	}

	/** Records which callback a request got; reset() waits for the next one. */
	public static class Requestor implements ICommunicable
	{
		private volatile CountDownLatch done = new CountDownLatch(1);
		private volatile boolean success;

		public void reset()
		{
			done = new CountDownLatch(1);
		}

		@Override
		public boolean isDisposed()
		{
			return false;
		}

		@Override
		public void onDataResponseSuccess(MessageEnvelope envelope)
		{
			success = true;
			done.countDown();
		}

		@Override
		public void onDataResponseError(MessageEnvelope envelope)
		{
			success = false;
			done.countDown();
		}

		/** Waits for the callback; true for success. */
		public boolean await() throws InterruptedException
		{
			assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
			return success;
		}
	}

	/**
	 * A data server on 127.0.0.1 that answers every page with the reply last set, and keeps what
	 * the last request sent. The app is pointed at it through its "Server URL" option.
	 */
	public static class LoopbackServer
	{
		private final HttpServer http;
		private volatile int status;
		private volatile byte[] body = new byte[0];
		public volatile String method;
		public volatile String path;
		public volatile String query;
		public volatile String form;

		private LoopbackServer() throws IOException
		{
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				method = exchange.getRequestMethod();
				path = exchange.getRequestURI().getPath();
				query = String.valueOf(exchange.getRequestURI().getRawQuery());
				form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				byte[] reply = body;
				exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			});
			http.start();
		}

		public static LoopbackServer startAndUse() throws IOException
		{
			AppController.getInstance().init(RuntimeEnvironment.getApplication());
			LoopbackServer server = new LoopbackServer();
			AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE).setPreference(new Pair<String, String>(
					AppPreferences.SERVER_URL, "http://127.0.0.1:" + server.http.getAddress().getPort() + "/"));
			return server;
		}

		public void reply(int status, String body)
		{
			reply(status, body.getBytes(StandardCharsets.UTF_8));
		}

		public void reply(int status, byte[] body)
		{
			this.status = status;
			this.body = body;
		}

		public void stop()
		{
			http.stop(0);
		}

		private static byte[] readAll(InputStream in) throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}
}
