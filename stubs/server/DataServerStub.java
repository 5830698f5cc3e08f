/*
 * Stand-in for the app's data server (stubs/server): a small HTTP server on 127.0.0.1 that answers
 * the pages the app calls (shared/protocol.md), with the configuration and rows it keeps here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The data server stand-in. Pages are routed on the last segment of the path, in any case; the
 * parameters of the query string and of a form body are merged. Every reply has a Content-Length
 * and is never gzipped.
 * <ul>
 * <li>mp_login.aspx, mp_CustomLogin.aspx: the login row (the guest's with GuestAccess=1), or error 100;
 *     logoff=true ends the session</li>
 * <li>mpc_getConfig.aspx: the configuration file (ConfigBuilder)</li>
 * <li>mdmController.aspx: reads, saves (op=I/U) and association reads (op=A/E/V) (EntityStore);
 *     a graph view's image; HTTP 401 for a UserID whose session has ended</li>
 * <li>mp_ContentAuth.aspx: the authentication screen's credentials</li>
 * <li>mp_dataSync.aspx: the local-data tables as a SQLite file</li>
 * <li>mp_insLogMessage.aspx, mp_setUserPreferences.aspx: keep the message, the push token</li>
 * <li>*.png: a plain image of the size asked (w, h), for image URLs in the data (an image control's
 *     column carries the same image in base64)</li>
 * </ul>
 * Start: {@code main(port)}, or {@code new DataServerStub(port).start()} in-process (port 0 takes a
 * free one; see getPort()).
 */
public class DataServerStub
{
	private static final String XML_TYPE = "text/xml; charset=utf-8";
	/** Prefix of the key from which the app's common.Encrypt derives the password's key. */
	private static final String KEY_PREFIX = "JavaOne.Encrypt:";

	private final int requestedPort;
	private HttpServer http;
	private File workDir;
	private ConfigBuilder config;
	private EntityStore store;

	/** Open sessions: SessionID to UserID. */
	private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
	/** Push tokens by UserID (mp_setUserPreferences.aspx). */
	private final Map<String, String> pushTokens = Collections.synchronizedMap(new HashMap<String, String>());
	/** Messages the app logged (mp_insLogMessage.aspx). */
	private final List<String> logMessages = Collections.synchronizedList(new ArrayList<String>());

	public DataServerStub(int port)
	{
		requestedPort = port;
	}

	/** Builds the configuration and the rows, then listens on 127.0.0.1. */
	public synchronized void start() throws IOException
	{
		workDir = Files.createTempDirectory("server").toFile();
		try
		{
			config = ConfigBuilder.build(new File(workDir, "PyxisConfig.db"));
			store = new EntityStore(config.file);
		}
		catch (SQLException e)
		{
			throw new IOException("Cannot build the server's data: " + e.getMessage(), e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public synchronized void stop()
	{
		if (http != null)
		{
			http.stop(0);
			http = null;
		}
		try
		{
			if (store != null)
			{
				store.close();
			}
		}
		catch (SQLException e)
		{
			// closing only
		}
		if (workDir != null)
		{
			File[] files = workDir.listFiles();
			for (File f : files == null ? new File[0] : files)
			{
				f.delete();
			}
			workDir.delete();
		}
	}

	/** The port listened on (the free one chosen when started with 0). */
	public int getPort()
	{
		return http.getAddress().getPort();
	}

	/** Usage: DataServerStub [port] (default 8080). Runs until the process ends. */
	public static void main(String[] args) throws IOException
	{
		DataServerStub server = new DataServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Data server stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}

	/* ------------------------------------------------------------------ routing */

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String page = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
			Map<String, String> params = parameters(exchange);
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			switch (page)
			{
				case "mp_login.aspx":
				case "mp_customlogin.aspx":
					reply(exchange, XML_TYPE, login(params));
					break;
				case "mpc_getconfig.aspx":
					reply(exchange, "application/octet-stream", config.bytes);
					break;
				case "mdmcontroller.aspx":
					mdm(exchange, params, base);
					break;
				case "mp_contentauth.aspx":
					reply(exchange, XML_TYPE, store.contentAuth(params) ? MpData.message("Message", "Signed in")
						: MpData.error(EntityStore.ERR_CREDENTIALS, "Invalid credentials"));
					break;
				case "mp_datasync.aspx":
					reply(exchange, "application/octet-stream", store.sync(params));
					break;
				case "mp_inslogmessage.aspx":
					logMessages.add(params.get("UserID") + ": " + params.get("Message"));
					System.out.println("[server] log from " + params.get("UserID") + ": " + params.get("Message"));
					reply(exchange, XML_TYPE, MpData.ok());
					break;
				case "mp_setuserpreferences.aspx":
					pushTokens.put(String.valueOf(params.get("UserID")), params.get("PushDeviceToken"));
					reply(exchange, XML_TYPE, MpData.ok());
					break;
				default:
					if (page.endsWith(".png"))
					{
						reply(exchange, "image/png", image(page, params));
					}
					else
					{
						send(exchange, 404, "text/plain", ("No page " + page).getBytes(StandardCharsets.UTF_8));
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply(exchange, XML_TYPE, MpData.error(500, String.valueOf(e.getMessage())));
		}
		finally
		{
			exchange.close();
		}
	}

	private void mdm(HttpExchange exchange, Map<String, String> params, String base) throws Exception
	{
		String user = params.get("UserID");
		synchronized (sessions)
		{
			if (user != null && sessions.values().stream().noneMatch(user::equalsIgnoreCase))
			{
				send(exchange, 401, "text/plain", ("No session for " + user).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		String op = params.get("op");
		if ("I".equals(op) || "U".equals(op))
		{
			reply(exchange, XML_TYPE, store.save(params));
		}
		else if ("true".equalsIgnoreCase(params.get("isImage")) || store.isGraphView(store.viewOf(params)))
		{
			// A graph view: the chart itself is not drawn, only an image of the view's size.
			int width = EntityStore.intValue(exchange.getRequestHeaders().getFirst("mpScreenWidth"));
			int height = EntityStore.intValue(exchange.getRequestHeaders().getFirst("mpScreenHeight"));
			reply(exchange, "image/png", png(width, height, store.viewOf(params)));
		}
		else
		{
			reply(exchange, XML_TYPE, store.read(params, base));
		}
	}

	/* ------------------------------------------------------------------ login */

	/**
	 * The login row (protocol.md §2.1), with the gate texts the user's row holds (redirect, licence,
	 * upgrade, message of the day), or error 100 for an unknown user or a wrong password. The
	 * password arrives as common.Encrypt makes it for the server, keyed by the AppID sent.
	 * GuestAccess=1 signs in the guest, the user without a password, whom no password reaches.
	 * ConfigUpdateRequired is "0" only when the device sent every section's "DateTime,RowCount"
	 * as the configuration served has it.
	 */
	private String login(Map<String, String> params) throws SQLException
	{
		if ("true".equalsIgnoreCase(params.get("logoff")))
		{
			synchronized (sessions)
			{
				sessions.values().removeIf(id -> id.equalsIgnoreCase(String.valueOf(params.get("UserID"))));
			}
			return "";
		}
		boolean guest = "1".equals(params.get("GuestAccess"));
		Map<String, String> user = guest ? store.guest() : store.user(params.get("UserID"));
		String password = decrypt(params.get("Password"), String.valueOf(params.get("AppID")));
		if (user == null || !guest && (password == null || !password.equals(user.get("Password"))))
		{
			return MpData.error(EntityStore.ERR_CREDENTIALS, "Invalid user ID or password.");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user.get("UserID"));

		boolean current = !"true".equalsIgnoreCase(params.get("packagedConfig")) && !config.sectionStamps.isEmpty();
		for (Map.Entry<String, String> section : config.sectionStamps.entrySet())
		{
			current &= section.getValue().equals(params.get(section.getKey()));
		}
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("UserID", user.get("UserID"));
		row.put("FirstName", user.get("FirstName"));
		row.put("LastName", user.get("LastName"));
		row.put("AppID", params.get("AppID"));
		row.put("SessionID", session);
		row.put("FindsCrossTerritory", "0");
		row.put("ServerVersion", "1.0");
		row.put("DatabaseName", "JavaOneStub");
		row.put("DatabaseVersion", "1");
		row.put("UserGroupID", "");
		row.put("PlatformID", "");
		row.put("ConfigUpdateRequired", current ? "0" : "1");
		for (String gate : new String[] { "RedirectURL", "EndUserLicenseAgreement", "VersionDetectionDisplayText",
				"UpgradeRequired", "UpgradeURL", "MessageOfTheDay" })
		{
			row.put(gate, user.get(gate) == null ? "" : user.get(gate));
		}
		MpData reply = new MpData();
		for (String name : row.keySet())
		{
			reply.column(name, name, "0");
		}
		return reply.row(row.values().toArray(new String[0])).toXml();
	}

	/**
	 * Reverses common.Encrypt's encrypt(text, true): k = SHA-256(prefix + AppID); AES-128 key
	 * k[0..16), HMAC-SHA256 key k[16..32); Base64(IV || AES/CBC/PKCS5(text)), where the IV is the
	 * first 16 bytes of the HMAC of the text, checked again here.
	 *
	 * @return the text, or null when it does not decrypt under that key
	 */
	static String decrypt(String value, String keyText)
	{
		if (value == null || value.length() == 0)
		{
			return value;
		}
		try
		{
			byte[] sealed = Base64.getMimeDecoder().decode(value);
			if (sealed.length <= 16)
			{
				return null;
			}
			byte[] k = MessageDigest.getInstance("SHA-256").digest((KEY_PREFIX + keyText).getBytes(StandardCharsets.UTF_8));
			byte[] iv = java.util.Arrays.copyOf(sealed, 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
			byte[] plain = cipher.doFinal(sealed, 16, sealed.length - 16);
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(k, 16, 16, "HmacSHA256"));
			byte[] check = java.util.Arrays.copyOf(mac.doFinal(plain), 16);
			return MessageDigest.isEqual(iv, check) ? new String(plain, StandardCharsets.UTF_8) : null;
		}
		catch (IllegalArgumentException | GeneralSecurityException e)
		{
			return null;
		}
	}

	/* ------------------------------------------------------------------ HTTP helpers */

	/** The query string's parameters, then the form body's (which win on a clash). */
	private static Map<String, String> parameters(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		addForm(params, exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")))
		{
			addForm(params, new String(body, StandardCharsets.UTF_8));
		}
		return params;
	}

	static void addForm(Map<String, String> params, String form)
	{
		if (form == null || form.length() == 0)
		{
			return;
		}
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (name.length() > 0)
			{
				params.put(name, value);
			}
		}
	}

	private static void reply(HttpExchange exchange, String type, String body) throws IOException
	{
		reply(exchange, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		send(exchange, 200, type, body);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		// -1 sends "Content-Length: 0"; 0 would mean a chunked body.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
	}

	/** The image of a .png page: its size from w and h, its colour from the page's name. */
	static byte[] image(String page, Map<String, String> params) throws IOException
	{
		return png(EntityStore.intValue(params.get("w")), EntityStore.intValue(params.get("h")), page.hashCode());
	}

	/** A plain PNG of one colour (chosen by seed), width × height (a default size for 0). */
	static byte[] png(int width, int height, int seed) throws IOException
	{
		width = width > 0 ? Math.min(width, 4096) : 64;
		height = height > 0 ? Math.min(height, 4096) : 64;
		int rgb = 0x406080 ^ (seed & 0x3F3F3F);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw))
		{
			byte[] line = new byte[1 + width * 3];
			for (int x = 0; x < width; x++)
			{
				line[1 + x * 3] = (byte) (rgb >> 16);
				line[2 + x * 3] = (byte) (rgb >> 8);
				line[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < height; y++)
			{
				z.write(line);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height)
			.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
		chunk(png, "IHDR", header.array());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
