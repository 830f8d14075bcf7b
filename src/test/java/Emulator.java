import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import mmae.ui.Component;
import mmae.ui.ImageLabel;
import mmae.ui.ScrollCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.junit.rules.ExternalResource;

/**
 * Starts iApp in MicroEmulator (headless, large device) and acts on it the
 * way a user does: through the emulator's display, commands and keys.
 */
public class Emulator {

	/** Starts the MIDlet in a new emulator with empty record stores, Base-URL set to baseUrl. */
	static void start(String baseUrl) throws IOException {
		// With --usesystemclassloader, iApp's statics are shared with the tests and survive
		// between emulators. Clearing them lets the waits see only the new run's screens.
		iApp.started = false;
		iApp.menuScreen = null;
		iApp.currentPanel = null;
		iApp.panoramaView = null;
		Path jad = Files.createTempFile("site", ".jad");
		// The MIDlet reads Base-URL from the JAD properties.
		Files.write(jad, ("Base-URL: " + baseUrl + "\n").getBytes(StandardCharsets.UTF_8));
		// "--rms memory" keeps record stores in memory, so each start begins with none.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device",
				"org/microemu/device/large/device.xml", "iApp", "--propertiesjad", jad.toString() });
	}

	/** Starts the MIDlet again in the same emulator: its record stores stay. */
	static void restart() {
		// initMIDlet reuses the running emulator, so its in-memory stores stay.
		iApp.started = false;
		iApp.menuScreen = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	/** An address on this machine where nothing answers. */
	static String deadUrl() throws IOException {
		// The port is free again once the socket closes, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/vr/";
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		// This is null until the emulator has a MIDlet access.
		return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
	}

	/** Waits up to 20 s for the condition to give something other than null or false. */
	static <T> T await(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = condition.call();
			// Boolean.FALSE counts as not yet, so conditions may return a boolean or the awaited
			// object.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + "; showing " + title(current()));
	}

	/** Waits for a screen of that class and title, and for it to stay a moment (HttpFetcher may report a failure twice). */
	static Displayable awaitScreen(String title) throws Exception {
		await("screen " + title, () -> title.equals(title(current())));
		// The screen is checked again after a pause, because a second failure report could replace
		// it.
		Thread.sleep(300);
		return await("screen " + title, () -> title.equals(title(current())) ? current() : null);
	}

	static <T> T awaitScreen(Class<T> type) throws Exception {
		return type.cast(await(type.getName(), () -> type.isInstance(current()) ? current() : null));
	}

	static String title(Displayable screen) {
		return screen == null ? null : screen.getClass().getName() + ":" + screen.getTitle();
	}

	/** Chooses the command of that label on the screen shown. */
	static void press(String label) throws Exception {
		Displayable screen = current();
		// getCommands is not public, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (List<?>) commands.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + title(screen));
	}

	/** The items of a list screen (mmae.ui.ScrollCanvas). */
	static Component[] items(ScrollCanvas screen) throws Exception {
		// The backing array can be longer than the item count, so only the used part is copied.
		return Arrays.copyOf((Component[]) field(screen, "items"), screen.getItemCount());
	}

	/** The texts of a list screen's labels, trimmed. */
	static List<String> labels(ScrollCanvas screen) throws Exception {
		List<String> labels = new ArrayList<String>();
		for (Component item : items(screen)) {
			if (item instanceof ImageLabel && ((ImageLabel) item).getText() != null) {
				labels.add(((ImageLabel) item).getText().trim());
			}
		}
		return labels;
	}

	/** Taps a point of the screen shown: pointer pressed, then released. */
	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
	}

	/** The label with that text on the list shown. */
	static ImageLabel item(String label) throws Exception {
		ScrollCanvas screen = (ScrollCanvas) current();
		for (Component item : items(screen)) {
			// String.valueOf turns a null text into "null" instead of throwing.
			if (item instanceof ImageLabel && label.equals(String.valueOf(((ImageLabel) item).getText()).trim())) {
				return (ImageLabel) item;
			}
		}
		throw new AssertionError("no label " + label + " on " + title(screen));
	}

	/** Taps the middle of an item of the screen shown. */
	static void tap(Component item) {
		tap(item.getX() + item.getWidth() / 2, item.getY() + item.getHeight() / 2);
	}

	static void tap(String label) throws Exception {
		tap(item(label));
	}

	/** A field of an object, private or not, declared by its class or a superclass. */
	static Object field(Object target, String name) throws Exception {
		// The loop walks up the superclasses and rethrows once the topmost class also lacks the
		// field.
		for (Class<?> type = target.getClass();; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** The records of a record store, or null where it doesn't exist. */
	static List<byte[]> bytes(String store) throws Exception {
		String[] stores = RecordStore.listRecordStores();
		if (stores == null || !Arrays.asList(stores).contains(store)) {
			return null;
		}
		RecordStore records = RecordStore.openRecordStore(store, false);
		List<byte[]> all = new ArrayList<byte[]>();
		for (int id = 1; id <= records.getNumRecords(); id++) {
			all.add(records.getRecord(id));
		}
		records.closeRecordStore();
		return all;
	}

	/** The records of a record store as text (writeUTF records), or null where it doesn't exist. */
	static List<String> records(String store) throws Exception {
		List<byte[]> all = bytes(store);
		List<String> texts = all == null ? null : new ArrayList<String>();
		for (int i = 0; all != null && i < all.size(); i++) {
			// writeUTF puts a 2-byte length before the UTF-8 bytes, so those 2 bytes are skipped.
			texts.add(new String(all.get(i), 2, all.get(i).length - 2, StandardCharsets.UTF_8));
		}
		return texts;
	}

	/** The stand-in site (stubs/PanoramaSite.java) on a free loopback port, serving a copy of stubs/site, for each test. */
	static class Site extends ExternalResource {
		Path catalogue;
		Process process;
		String baseUrl;
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

		protected void before() throws Exception {
			Path dir = Files.createTempDirectory("site");
			Path from = Paths.get("stubs/site");
			try (Stream<Path> files = Files.walk(from)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, dir.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			catalogue = dir.resolve("catalogue.txt");
			process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/PanoramaSite.java", "0", catalogue.toString()).redirectErrorStream(true).start();
			// The hook ends the site process even if the JVM exits without running after().
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// The site's first output line gives its base URL. Every later line is one "GET
			// /vr/..." request.
			String first = out.readLine();
			if (first == null || !first.startsWith("panorama site on ")) {
				throw new IOException("site did not start: " + first);
			}
			baseUrl = first.substring("panorama site on ".length());
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null;) {
						// The prefix is stripped, so requests read as relative paths like
						// "MainList.asp".
						requests.add(line.substring("GET /vr/".length()));
					}
				} catch (IOException e) {
					// the site has stopped
				}
			});
			// The reader is a daemon thread, so it never keeps the JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		/** Replaces text in the site's catalogue. */
		void edit(String from, String to) throws IOException {
			String text = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
			Files.write(catalogue, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		}

		void stop() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}

		protected void after() {
			process.destroy();
		}

		/** The requests so far, and forgets them. */
		List<String> take() {
			// Holding the lock stops a request from arriving between the copy and the clear.
			synchronized (requests) {
				List<String> taken = new ArrayList<String>(requests);
				requests.clear();
				return taken;
			}
		}
	}
}
