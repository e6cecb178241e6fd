/*
 * Runs the converter's window on its own UI thread and drives it the way a user would. Seven
 * settings fields are filled, a file is picked through the chooser with posted keys and a
 * clipboard paste, and the convert button's output file or printed message is checked. Every
 * widget call goes through syncExec or syncCall on the UI thread, while the test thread waits,
 * sleeps and posts events. Handler exceptions are caught on the UI thread into thrown and rethrown
 * by the test thread, so the shared window outlives a failing test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Drives the real window, started as main starts it, and GTK's file chooser under Xvfb. The tests
 * share the window, and convertsOneValuePerLine, first by name, presses 変　換 before any pick.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Data_convTest {
	/**
	 * Input files are written and .aqq outputs read in this encoding, so the Japanese header line
	 * in convertsOneValuePerLine round-trips.
	 */
	static final Charset SJIS = Charset.forName("SJIS");
	static Display display;
	/**
	 * Every Text child of the shell, in child order; startOpensTheForm expects eight, the first
	 * seven taking settings and the last showing the picked path.
	 */
	static Text field[];
	/**
	 * Button children in child order: 0 opens the chooser, 1 converts, 2 exits.
	 */
	static Button button[];
	static Clipboard clipboard;
	/**
	 * Written on the UI thread by selecting and read by rethrow on the test thread, hence
	 * volatile; it keeps only the latest exception.
	 */
	static volatile RuntimeException thrown;
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Caps each test at 60 seconds, well above the roughly 10-second limit of one waitFor.
	 */
	@Rule public Timeout timeout = Timeout.seconds(60);

	@BeforeClass public static void start() throws Exception {
		// A daemon thread, so the window's loop does not keep the JVM alive once the tests end.
		Thread ui = new Thread(() -> Data_conv.main(new String[0]));
		ui.setDaemon(true);
		ui.start();
		waitFor(() -> Display.findDisplay(ui) != null);
		display = Display.findDisplay(ui);
		waitFor(() -> {
			try { // syncCall fails while the display is still being set up
				return display.syncCall(() -> display.getShells().length == 1 && display.getShells()[0].isVisible());
			} catch (NullPointerException e) {
				return false;
			}
		});
		// The arrays are fixed here, so every later test works on these same widget objects.
		Control c[] = display.syncCall(() -> display.getShells()[0].getChildren());
		field = Arrays.stream(c).filter(w -> w instanceof Text).toArray(Text[]::new);
		button = Arrays.stream(c).filter(w -> w instanceof Button).toArray(Button[]::new);
		// Created on the UI thread, as SWT requires for its objects.
		display.syncExec(() -> clipboard = new Clipboard(display));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms and fails after 200 tries, about 10 seconds.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
		}
	}

	static void key(int keyCode, char character, int type) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = character;
		// post puts the event in the system input queue, so it reaches whichever window has focus,
		// such as the open chooser.
		display.post(e);
	}

	static void press(int keyCode, char character) {
		key(keyCode, character, SWT.KeyDown);
		key(keyCode, character, SWT.KeyUp);
	}

	static void ctrl(char character) {
		// Holds Ctrl down around a plain key press, giving Ctrl+L or Ctrl+V.
		key(SWT.CTRL, (char) 0, SWT.KeyDown);
		press(0, character);
		key(SWT.CTRL, (char) 0, SWT.KeyUp);
	}

	/** Selects button i; what it throws is kept for the test, so that the window's loop goes on. */
	static Runnable selecting(int i) {
		return () -> {
			try {
				button[i].notifyListeners(SWT.Selection, new Event());
			} catch (RuntimeException e) {
				thrown = e;
			}
		};
	}

	static void rethrow() {
		RuntimeException e = thrown;
		// Cleared before throwing, so one failure is not reported again by a later click.
		thrown = null;
		if (e != null) throw e;
	}

	static void click(int i) {
		display.syncExec(selecting(i));
		rethrow();
	}

	/**
	 * Opens the chooser from ファイル選択 and pastes the path into its location bar, or cancels it
	 * when path is null. Typed key by key, the path's later keys went to another, unrealized GTK
	 * window and never reached the bar. The chooser's own loop runs syncExec only now and then, so
	 * its opening is waited for by time.
	 */
	static void choose(String path) throws InterruptedException {
		// Set on the UI thread before the chooser opens, so the later ctrl('v') pastes this path.
		if (path != null) display.syncExec(() ->
				clipboard.setContents(new Object[] {path}, new Transfer[] {TextTransfer.getInstance()}));
		// asyncExec, not syncExec: the chooser keeps the selection handler from returning until it
		// closes, so a sync call would hang the test thread.
		display.asyncExec(selecting(0));
		Thread.sleep(2000);
		if (path != null) {
			ctrl('l');
			Thread.sleep(500);
			ctrl('v');
			Thread.sleep(1000);
		}
		press(path == null ? SWT.ESC : SWT.CR, (char) 0);
		// One shell left means the chooser has closed and the handler has returned, so any
		// exception it kept is already in thrown.
		waitFor(() -> display.syncCall(() -> display.getShells().length) == 1);
		rethrow();
	}

	/** Clicks button i and returns what it printed. */
	static String printed(int i) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// UTF-8 on both the stream and toString keeps the Japanese messages intact.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			click(i);
		} finally {
			// Restored in finally, so a throwing click does not leave output captured.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	static void fill(String settings) {
		// Splits on single spaces and needs at least seven tokens; field 7, the path, is left as
		// it is.
		String s[] = settings.split(" ");
		display.syncExec(() -> { for (int i = 0; i < 7; i++) field[i].setText(s[i]); });
	}

	static File input(String name, String... lines) throws Exception {
		File in = tmp.newFile(name + ".txt");
		Files.write(in.toPath(), Arrays.asList(lines), SJIS);
		return in;
	}

	static List<String> output(String name) throws Exception {
		// The output sits beside the input, named after it with .aqq in place of .txt.
		return Files.readAllLines(new File(tmp.getRoot(), name + ".aqq").toPath(), SJIS);
	}

	static List<String> convert(String name, String settings, String... lines) throws Exception {
		fill(settings);
		choose(input(name, lines).getPath());
		click(1);
		return output(name);
	}

	@Test public void startOpensTheForm() {
		assertEquals("データ形式の変換", display.syncCall(() -> display.getShells()[0].getText()));
		// Seven settings fields plus the path field.
		assertEquals(8, field.length);
		assertEquals("ファイル選択 変　換 終　了", display.syncCall(() ->
				button[0].getText() + " " + button[1].getText() + " " + button[2].getText()));
	}

	@Test public void pickShowsPathWritesBesideAndSurvivesCancel() throws Exception {
		File dir = tmp.newFolder("v1.0");
		// A directory name with a dot and a file with no extension; the converter is still
		// expected to write data.aqq in that directory.
		String path = Files.write(new File(dir, "data").toPath(), Arrays.asList("   1   2.5")).toString();
		display.syncExec(() -> field[0].setText(""));
		choose(path);
		assertEquals(path, display.syncCall(() -> field[7].getText()));
		// Cancelling must keep the earlier path.
		choose(null);
		assertEquals(path, display.syncCall(() -> field[7].getText()));
		fill("0 1 4 6 1 1 f10.4");
		click(1);
		assertEquals(Arrays.asList("  1.0000E+00    2.5000"),
				Files.readAllLines(new File(dir, "data.aqq").toPath(), SJIS));
	}

	@Test public void convertsOneValuePerLine() throws Exception {
		// No file has been picked yet in the shared window, so converting prints the missing-file
		// message.
		assertTrue(printed(1).contains("ファイルがありません"));
		assertEquals(Arrays.asList("  5.0000E-01    2.5000", "  1.2500E+01   -6.0000"),
				convert("one", "2 2 6 8 1 2 f10.4", "見出し", "   time   value", "   0.5  1.2500", "  12.5 -3.0000"));
		// With a single data line, the second output row comes out as zeros.
		assertEquals(Arrays.asList("  5.0000E-01    2.5000", "  0.0000E+00    0.0000"),
				convert("short", "0 2 6 8 1 2 f10.4", "   0.5  1.2500"));
	}

	@Test public void convertsSeveralValuesPerLine() throws Exception {
		assertEquals(Arrays.asList(
				"  5.0000e-01  1.0000e+00  1.5000e+00  2.0000e+00",
				"  2.5000e+00  3.0000e+00  3.5000e+00  4.0000e+00",
				"  4.5000e+00  5.0000e+00"),
				convert("several", "1 10 0 8 4 0.5 4e12.4", "header",
						"     1.0     2.0     3.0     4.0",
						"     5.0     6.0     7.0     8.0",
						"     9.0    10.0"));
	}

	@Test public void missingInputSaysSoAndWritesZeros() throws Exception {
		fill("0 2 4 6 1 1 f10.4");
		File in = input("gone");
		choose(in.getPath());
		// The path stays in the window after the file is deleted, so convert finds nothing to
		// read.
		assertTrue(in.delete());
		assertTrue(printed(1).contains("ファイルがありません"));
		// Even without input, two zero rows are written.
		assertEquals(Arrays.asList("  0.0000E+00    0.0000", "  0.0000E+00    0.0000"), output("gone"));
	}

	@SuppressWarnings("removal")
	@Test public void exitEndsWithStatusZero() {
		int status[] = {-1};
		// Allows every permission but exit; checkExit records the status and throws, so the JVM
		// keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			@Override public void checkExit(int s) { status[0] = s; throw new SecurityException(); }
		});
		try {
			// The SecurityException escapes the handler, is kept by selecting and is rethrown by
			// click.
			assertThrows(SecurityException.class, () -> click(2));
		} finally {
			// Removed in finally so that later tests run without it.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
	}
}
