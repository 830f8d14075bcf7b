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

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts iApp in MicroEmulator (headless, large device) and acts on it the
 * way a user does: through the emulator's display, commands and keys.
 */
public class Emulator {

	/** Starts the MIDlet in a new emulator with empty record stores, Base-URL set to baseUrl. */
	static void start(String baseUrl) throws IOException {
		iApp.started = false;
		iApp.menuScreen = null;
		iApp.currentPanel = null;
		iApp.gameCanvas = null;
		Path jad = Files.createTempFile("site", ".jad");
		Files.write(jad, ("Base-URL: " + baseUrl + "\n").getBytes(StandardCharsets.UTF_8));
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device",
				"org/microemu/device/large/device.xml", "iApp", "--propertiesjad", jad.toString() });
	}

	/** Starts the MIDlet again in the same emulator: its record stores stay. */
	static void restart() {
		iApp.started = false;
		iApp.menuScreen = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	/** An address on this machine where nothing answers. */
	static String deadUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/vr/";
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
	}

	/** Waits up to 20 s for the condition to give something other than null or false. */
	static <T> T await(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + "; showing " + title(current()));
	}

	static Displayable awaitScreen(String title) throws Exception {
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

	/** The stand-in site (stubs/PanoramaSite.java) on a free loopback port, serving a copy of stubs/site. */
	static class Site {
		final Path catalogue;
		final Process process;
		final String baseUrl;
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

		Site() throws Exception {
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
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String first = out.readLine();
			if (first == null || !first.startsWith("panorama site on ")) {
				throw new IOException("site did not start: " + first);
			}
			baseUrl = first.substring("panorama site on ".length());
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null;) {
						requests.add(line.substring("GET /vr/".length()));
					}
				} catch (IOException e) {
					// the site has stopped
				}
			});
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

		/** The requests so far, and forgets them. */
		List<String> take() {
			synchronized (requests) {
				List<String> taken = new ArrayList<String>(requests);
				requests.clear();
				return taken;
			}
		}
	}
}
