package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.common.Encrypt;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data server stand-in, started in-process on a free port and asked over HTTP as the app asks.
 */
public class DataServerStubTest
{
	private static DataServerStub server;

	@BeforeClass
	public static void start() throws IOException
	{
		server = new DataServerStub(0);
		server.start();
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	@Test
	public void loginChecksThePasswordTheAppEncrypts() throws Exception
	{
		// The password as the app's common.Encrypt makes it for the server, keyed by the AppID.
		Constructor<Encrypt> make = Encrypt.class.getDeclaredConstructor(String.class, String.class);
		make.setAccessible(true);
		Encrypt encrypt = make.newInstance("device", "7");

		String refused = post("mp_login.aspx", "UserID=demo&AppID=7&Password=" + enc(encrypt.encrypt("wrong", true)));
		assertTrue(refused, refused.startsWith("<mpData><s><c>100</c>"));
		String otherKey = post("mp_CustomLogin.aspx", "UserID=demo&AppID=8&Password=" + enc(encrypt.encrypt("demo123", true)));
		assertTrue(otherKey, otherKey.startsWith("<mpData><s><c>100</c>"));

		String accepted = post("mp_CustomLogin.aspx", "UserID=demo&AppID=7&Password=" + enc(encrypt.encrypt("demo123", true)));
		assertTrue(accepted, accepted.startsWith("<mpData><s><c>0</c></s><h>"));
		assertEquals("Dana", cell(accepted, "FirstName"));
		assertEquals("1", cell(accepted, "ConfigUpdateRequired"));

		// A device whose sections are as the configuration served has them needs no download.
		StringBuilder sections = new StringBuilder("UserID=demo&AppID=7&Password=" + enc(encrypt.encrypt("demo123", true)));
		try (Connection db = open(get("mpc_getConfig.aspx"));
			ResultSet stamps = db.createStatement().executeQuery("SELECT Section, DateTime || ',' || RowCount FROM DateTime"))
		{
			while (stamps.next())
			{
				sections.append('&').append(stamps.getString(1)).append('=').append(enc(stamps.getString(2)));
			}
		}
		assertEquals("0", cell(post("mp_login.aspx", sections.toString()), "ConfigUpdateRequired"));
		assertEquals("", post("mp_login.aspx", "UserID=demo&AppID=7&logoff=true"));
	}

	@Test
	public void configurationIsASqliteFileWithAValidStartupScreen() throws Exception
	{
		try (Connection db = open(get("mpc_getConfig.aspx?sec=ScreenConfig"));
			ResultSet screen = db.createStatement().executeQuery(
				"SELECT s.ScreenType, COUNT(v.ViewID), s.EntityID FROM ScreenConfig s JOIN ViewConfig v ON v.ScreenID = s.ScreenID "
					+ "WHERE s.IsStartUpScreen = 1 GROUP BY s.ScreenID");
			ResultSet script = db.createStatement().executeQuery("SELECT Bytecode FROM GlobalScriptConfig"))
		{
			assertTrue(screen.next());
			assertEquals(1, screen.getInt(1)); // Enums.EScreenType.LIST
			assertTrue(screen.getInt(2) > 0);
			assertTrue(screen.getInt(3) >= 10);
			assertTrue(script.next());
			assertEquals(0x1B, script.getBytes(1)[0]); // a compiled Lua chunk, not source
		}
	}

	@Test
	public void dataSyncSendsTheLocalTablesOnlyWhenTheirVersionIsNew() throws Exception
	{
		assertEquals(0, get("mp_dataSync.aspx?pyx_Visit=1").length);
		// A save on the local visit form (screen 112) makes a new version of the Visit table.
		post("mdmController.aspx", "action=112&ViewID=1120&op=U&VisitID=V-0002&11202=Left%20a%20catalogue");
		try (Connection db = open(get("mp_dataSync.aspx?pyx_Visit=1"));
			ResultSet rows = db.createStatement().executeQuery("SELECT m.VersionString, v.Notes FROM METADATA m, Visit v "
				+ "WHERE m.TableName = 'Visit' AND v.VisitID = 'V-0002'"))
		{
			assertTrue(rows.next());
			assertEquals("2", rows.getString(1));
			assertEquals("Left a catalogue", rows.getString(2));
		}
		assertEquals(0, get("mp_dataSync.aspx?pyx_Visit=2").length);
	}

	@Test
	public void findReturnsOnlyMatchingRowsAPageAtATime() throws Exception
	{
		// Customers whose Name (find field 10301 of the find view) starts with "Ma".
		String found = text(get("mdmController.aspx?action=100&ViewID=1001&FindView=1030&AddTerrFilter=false&10301=Ma"));
		assertTrue(found, found.contains("<b rc=\"1\">"));
		assertEquals("Maple Market", cell(found, "Name"));

		String first = text(get("mdmController.aspx?action=100&ViewID=1000"));
		assertTrue(first.contains("<b rc=\"" + EntityStore.PAGE_SIZE + "\">"));
		assertEquals(String.valueOf(EntityStore.PAGE_SIZE), cell(first, "NextID"));
		String next = text(get("mdmController.aspx?action=100&ViewID=1000&NextID=" + EntityStore.PAGE_SIZE));
		assertFalse(next, next.contains("<b rc=\"" + EntityStore.PAGE_SIZE + "\">"));
	}

	@Test
	public void saveThenReadShowsTheChange() throws Exception
	{
		// Update: City (control 10102) and the Tags association (control 10108) of customer 4.
		String saved = post("mdmController.aspx", "action=101&ViewID=1010&op=U&CustomerID=4&10102=Boston"
			+ "&10102_old=Fairview&10108=T2&10108_old=&pyxUploadID=1011");
		assertTrue(saved, saved.startsWith("<mpData><s><c>0</c>"));
		assertEquals("Boston", cell(text(get("mdmController.aspx?action=101&ViewID=1010&CustomerID=4")), "City"));
		String tags = text(get("mdmController.aspx?action=105&ViewID=1050&op=E&SelectedType=10&CustomerID=4"));
		assertTrue(tags, tags.contains("<c0>Wholesale</c0><c1>T2</c1><c2>1</c2>"));
		assertTrue(tags, tags.contains("<c0>Newsletter</c0><c1>T3</c1><c2/>"));

		// Insert from the add screen, then find it.
		String added = post("mdmController.aspx", "action=102&ViewID=1020&op=I&10201=Zenith%20Zoo&10202=Austin&pyxUploadID=1021");
		assertTrue(added, added.startsWith("<mpData><s><c>0</c>"));
		String found = text(get("mdmController.aspx?action=100&ViewID=1001&FindView=1030&10301=Zenith"));
		assertEquals("Austin", cell(found, "City"));

		// An update of a record that does not exist is an error.
		assertTrue(post("mdmController.aspx", "action=101&ViewID=1010&op=U&CustomerID=999&10102=X").startsWith("<mpData><s><c>2</c>"));
	}

	/** A SQLite file the server sent, opened from a temporary copy (deleted when the JVM ends). */
	private static Connection open(byte[] file) throws Exception
	{
		File copy = File.createTempFile("server", ".db");
		copy.deleteOnExit();
		Files.write(copy.toPath(), file);
		return DriverManager.getConnection("jdbc:sqlite:" + copy.getAbsolutePath());
	}

	/** The first row's value of a column of an mpData reply. */
	private static String cell(String xml, String column)
	{
		Matcher columns = Pattern.compile("<c ln=\"([^\"]*)\"").matcher(xml.substring(0, xml.indexOf("</h>")));
		int index = 0;
		while (columns.find() && !columns.group(1).equals(column))
		{
			index++;
		}
		Matcher value = Pattern.compile("<r>.*?<c" + index + "(?:/>|>([^<]*)</c" + index + ">)").matcher(xml);
		return value.find() ? (value.group(1) == null ? "" : value.group(1)) : null;
	}

	private static String enc(String text) throws IOException
	{
		return java.net.URLEncoder.encode(text, "UTF-8");
	}

	private static String text(byte[] body)
	{
		return new String(body, StandardCharsets.UTF_8);
	}

	private static byte[] get(String page) throws IOException
	{
		return exchange(page, null);
	}

	private static String post(String page, String form) throws IOException
	{
		return text(exchange(page, form));
	}

	private static byte[] exchange(String page, String form) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + page).openConnection();
		if (form != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getHeaderField("Content-Length") != null && c.getHeaderField("Content-Encoding") == null);
		try (InputStream in = c.getInputStream())
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toByteArray();
		}
	}
}
