/*
 * Runs the parser the way a user does, checking the sys_translation rows through JDBC with the
 * jdbcUrl, appUser and appPwd from the shipped settings. Each test empties the rows of its own
 * language code first (xt, xi or xe), so reruns and other tests don't change its result. The tests
 * cover import keyed by source text or by trans-unit id, the rule that import never overwrites,
 * export merging stored rows into a file, and wrong use.
 */
package com.veldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DomApexTranslationParser as a user does: a child java process in a folder holding copies of
 * the shipped settings, against the database stand-in that stubs/start-db.sh starts.
 */
public class DomApexTranslationParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read from the application.properties in the test's working directory, so tests must run from
	 * the folder that holds it.
	 */
	private Properties settings = new Properties();
	private File dir;
	/**
	 * Combined stdout and stderr of the latest run call.
	 */
	private String output;

	@Before
	public void setUp() throws Exception {
		FileInputStream in = new FileInputStream("application.properties");
		settings.load(in);
		in.close();
		// The child process runs in this folder and reads these copies, so a test may edit a copy
		// without touching the shipped file.
		dir = tmp.newFolder("work");
		Files.copy(new File("application.properties").toPath(), dir.toPath().resolve("application.properties"));
		Files.copy(new File("log4j.properties").toPath(), dir.toPath().resolve("log4j.properties"));
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(settings.getProperty("jdbcUrl"), settings.getProperty("appUser"), settings.getProperty("appPwd"));
	}

	/**
	 * Deletes every row of one language, so the test that follows starts from an empty set for
	 * that code.
	 */
	private void clear(String pLang) throws Exception {
		Connection con = connect();
		PreparedStatement stmt = con.prepareStatement("delete from sys_translation where language=?");
		stmt.setString(1, pLang);
		stmt.executeUpdate();
		con.close();
	}

	private TreeMap<String, String> rows(String pLang) throws Exception {
		TreeMap<String, String> rows = new TreeMap<String, String>();
		Connection con = connect();
		PreparedStatement stmt = con.prepareStatement("select key, translation from sys_translation where language=?");
		stmt.setString(1, pLang);
		ResultSet result = stmt.executeQuery();
		while (result.next()) {
			// put returns the earlier value for a repeated key, so a duplicate key fails this
			// assertion.
			assertEquals("one row per key", null, rows.put(result.getString(1), result.getString(2)));
		}
		con.close();
		return rows;
	}

	/** Writes an XLIFF file; each unit is id, source, target, already XML-escaped. */
	private String xliff(String pName, String pLang, String... pUnits) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.2\">\n"
				+ "<file original=\"f.xlf\" source-language=\"en\" target-language=\"" + pLang + "\">\n<header/>\n<body>\n");
		// Units are read in groups of three, so an argument count that is not a multiple of three
		// throws an index error.
		for (int i = 0; i < pUnits.length; i += 3) {
			xml.append("<trans-unit id=\"" + pUnits[i] + "\"><source>" + pUnits[i + 1] + "</source><target>" + pUnits[i + 2] + "</target></trans-unit>\n");
		}
		xml.append("</body>\n</file>\n</xliff>\n");
		Files.write(dir.toPath().resolve(pName), xml.toString().getBytes(StandardCharsets.UTF_8));
		return pName;
	}

	/**
	 * Launches the parser's main with the same java binary and classpath as the test, waits for it
	 * to end, keeps its output in the output field and returns its exit status.
	 */
	private int run(String... pArgs) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"com.veldemex.DomApexTranslationParser"));
		cmd.addAll(Arrays.asList(pArgs));
		Path out = tmp.newFile().toPath();
		// Output goes to a file rather than a pipe, so the child never waits on a pipe that nobody
		// reads.
		Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		int status = process.waitFor();
		output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
		return status;
	}

	@Test
	public void importKeysByEncodedSourceTextAndNeverOverwrites() throws Exception {
		clear("xt");
		String file = xliff("xt.xlf", "xt",
				"S1", "Save &lt;b&gt;all&lt;/b&gt; rows", "Alle &lt;b&gt;Zeilen&lt;/b&gt; sichern",
				"P1", "Price in $", "Preis in $",
				"H1", "Home", "Startseite");
		assertEquals(0, run("import", file));
		// Status 0 alone is not enough; SQL exception text in the output also fails the test.
		assertFalse(output, output.contains("SQLEx"));
		TreeMap<String, String> expected = new TreeMap<String, String>();
		// Rows are keyed by the encoded source text, while the stored translation is the
		// XML-unescaped target.
		expected.put("Save#WS##LT#b#GT#all#LT##SL#b#GT##WS#rows", "Alle <b>Zeilen</b> sichern");
		expected.put("Price#WS#in#WS##DOL#", "Preis in $");
		expected.put("Home", "Startseite");
		assertEquals(expected, rows("xt"));

		xliff("xt.xlf", "xt",
				"S1", "Save &lt;b&gt;all&lt;/b&gt; rows", "Anders",
				"P1", "Price in $", "Anders",
				"H1", "Home", "Anders");
		assertEquals(0, run("import", file));
		// The second import offers new targets for the same keys, yet the rows stay as they were.
		assertEquals(expected, rows("xt"));
	}

	@Test
	public void importKeysByTransUnitIdWhenSetToId() throws Exception {
		clear("xi");
		String props = new String(Files.readAllBytes(dir.toPath().resolve("application.properties")), StandardCharsets.UTF_8);
		// The key mode is switched only in the work folder's copy of the settings.
		Files.write(dir.toPath().resolve("application.properties"),
				props.replace("translationKey=text", "translationKey=id").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, run("import", xliff("xi.xlf", "xi", "U1", "Home", "Startseite", "U2", "Price in $", "Preis")));
		TreeMap<String, String> expected = new TreeMap<String, String>();
		expected.put("U1", "Startseite");
		expected.put("U2", "Preis");
		assertEquals(expected, rows("xi"));
	}

	@Test
	public void exportWritesStoredTranslationsAndKeepsOtherTargets() throws Exception {
		clear("xe");
		// H1 is stored as Startseite before the export; in dest it takes the stored text over
		// Heim, while N1, with no stored row, keeps Neu.
		assertEquals(0, run("import", xliff("stored.xlf", "xe", "H1", "Home", "Startseite")));
		String orig = xliff("orig.xlf", "xe", "H1", "Home", "Heim", "N1", "New", "Neu");
		assertEquals(0, run("export", orig, "dest.xlf"));
		String dest = new String(Files.readAllBytes(dir.toPath().resolve("dest.xlf")), StandardCharsets.UTF_8);
		assertTrue(dest, dest.contains("<source>Home</source><target>Startseite</target>"));
		assertTrue(dest, dest.contains("<source>New</source><target>Neu</target>"));
	}

	@Test
	public void wrongUsePrintsUsageOrEndsWithStatus255() throws Exception {
		// With a single file argument, export prints usage and exits with 0; afterwards the folder
		// holds only the two copies and the log file named by LOG4J_FILE, so nothing else was
		// written.
		assertEquals(0, run("export", "only.xlf"));
		assertTrue(output, output.contains("java DomAPexTranslationParser <import/export>"));
		assertEquals(new TreeSet<String>(Arrays.asList("application.properties", "log4j.properties", settings.getProperty("LOG4J_FILE"))),
				new TreeSet<String>(Arrays.asList(dir.list())));

		// A file without a body element makes import exit with status 255 and print "body is
		// null".
		Files.write(dir.toPath().resolve("nobody.xlf"), "<xliff><file target-language=\"xn\"><header/></file></xliff>".getBytes(StandardCharsets.UTF_8));
		assertEquals(255, run("import", "nobody.xlf"));
		assertTrue(output, output.contains("body is null"));
	}
}
