/*
 * Tests NLog, which writes each logged message as a line of time, prefix and text ending in CRLF
 * into a file named after the current day in the given directory. Each test polls that file until
 * its whole content matches, rather than reading it once right after the calls. The cases cover
 * the order of lines, changing the prefix, rolling over into numbered part files, and two loggers
 * on one directory sharing a writer.
 */
package com.dorbeza.logtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NLogTest {

	/**
	 * Twelve characters, hours down to milliseconds, at the start of every line.
	 */
	private static final String TIME = "\\d{2}:\\d{2}:\\d{2}\\.\\d{3}";

	// Writers are kept per directory path, so each test logs into a new folder of its own.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String today() {
		// Eight digits, year then month then day, the same stem the day file is named with.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// Polls the file until its content passes the check, for about 20 s.
	private static String waitFor(File file, Predicate<String> check) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		String text = "";
		while (System.currentTimeMillis() < deadline) {
			if (file.exists()) {
				text = read(file);
				if (check.test(text)) {
					return text;
				}
			}
			Thread.sleep(200);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail(file + " never became as expected; it holds " + text.length() + " chars: " + text);
		return text;
	}

	private static String waitForLines(File file, String regex) throws Exception {
		// String.matches must cover the whole text, so an extra or missing line fails the check.
		return waitFor(file, text -> text.matches(regex));
	}

	@Test
	public void writesLinesInOrderIntoTheDayFile() throws Exception {
		File dir = tmp.newFolder();
		NLog log = new NLog(dir.getPath());
		log.log("first");
		log.log("second");
		waitForLines(new File(dir, today() + ".log"), TIME + ">first\r\n" + TIME + ">second\r\n");
	}

	@Test
	public void usesThePrefixFromTheConstructorThenTheOneSet() throws Exception {
		File dir = tmp.newFolder();
		NLog log = new NLog(dir.getPath(), "P:", 0);
		log.log("a");
		log.setLogStrInfront("X:");
		log.log("b");
		// A null prefix leaves the last one, X:, in use.
		log.setLogStrInfront(null);
		log.log("c");
		waitForLines(new File(dir, today() + ".log"), TIME + "P:a\r\n" + TIME + "X:b\r\n" + TIME + "X:c\r\n");
	}

	@Test
	public void startsTheNextPartOnceTheFileIsOverTheSize() throws Exception {
		File dir = tmp.newFolder();
		NLog log = new NLog(dir.getPath(), 1);
		char[] filler = new char[1000];
		Arrays.fill(filler, 'x');
		String big = new String(filler);
		for (int i = 0; i < 1100; i++) {
			log.log(big);
		}
		// Each line is time (12) + ">" + 1000 chars + CRLF.
		File part0 = new File(dir, today() + "_part0.log");
		// 1100 lines of 1015 chars make 1,116,500 chars, all still in part 0.
		waitFor(part0, text -> text.length() == 1100 * 1015);
		log.log("after");
		waitForLines(new File(dir, today() + "_part1.log"), TIME + ">after\r\n");
		assertFalse(read(part0).contains("after"));
	}

	@Test
	public void sharesOneWriterPerDirectoryAndKeepsTheFirstSize() throws Exception {
		File dir = tmp.newFolder();
		new NLog(dir.getPath()).log("plain");
		// The trailing slash still maps to the same writer, so both lines land in the one day file
		// and no part file appears.
		new NLog(dir.getPath() + "/", "#", 1).log("hash");
		waitForLines(new File(dir, today() + ".log"), TIME + ">plain\r\n" + TIME + "#hash\r\n");
		assertArrayEquals(new String[] { today() + ".log" }, dir.list());
	}
}
