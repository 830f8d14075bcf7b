/*
 * Checks how the MIDlet starts, against an address where nothing answers, since the agreement form
 * comes before any fetch. It checks the tables built while loading, then that agreeing is stored
 * so a restart skips the form, and that disagreeing ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import mmae.ui.ScrollCanvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start: the loading screen's tables, then the agreement form and its two answers. */
public class StartTest {
	static final String AGREEMENT = "javax.microedition.lcdui.Form:蓝海通讯提示您!";

	@Test
	public void firstStartBuildsTheTablesThenAsksForAgreement() throws Exception {
		Emulator.start(Emulator.deadUrl());
		Emulator.awaitScreen(AGREEMENT);
		// PanoramaView.sqrtLookup and angleLookup read these tables
		for (int p = 0; p < 5 * 125 * 62; p++) {
			assertEquals("sqrt " + p, (int) Math.sqrt(p), PanoramaView.sqrtTable[p] + 128, 1);
		}
		for (int u = -160; u < 160; u++) {
			for (int v = 1; v < 210; v++) {
				// angleTable[u + 160][v] holds atan(u/v) in thousandths, within 1. v starts at 1
				// so nothing divides by zero, and u = v = 1 gives 785.
				assertEquals("atan " + u + "/" + v, (int) (Math.atan((double) u / v) * 1000),
						PanoramaView.angleTable[u + 160][v], 1);
			}
		}
		// the loading screen has no items: an arrow key there selects nothing
		Method keyPressed = ScrollCanvas.class.getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		// Passes only if the key press throws nothing.
		keyPressed.invoke(iApp.loadingScreen, iApp.loadingScreen.getKeyCode(Canvas.DOWN));
	}

	@Test
	public void agreeingIsStoredSoTheNextStartSkipsTheForm() throws Exception {
		Emulator.start(Emulator.deadUrl());
		Emulator.awaitScreen(AGREEMENT);
		Emulator.press("同意");
		MainScreen first = Emulator.await("the category list", () -> iApp.menuScreen);
		// Opening without creating throws unless the agreement was stored.
		RecordStore answer = RecordStore.openRecordStore("ifFirst", false);
		assertEquals(1, answer.getNumRecords());
		answer.closeRecordStore();

		Emulator.restart();
		Emulator.await("a new category list", () -> iApp.menuScreen != null && iApp.menuScreen != first);
		assertTrue(!AGREEMENT.equals(Emulator.title(Emulator.current())));
	}

	@Test
	public void disagreeingEndsTheMidlet() throws Exception {
		Emulator.start(Emulator.deadUrl());
		Emulator.awaitScreen(AGREEMENT);
		Emulator.press("不同意");
		Emulator.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof iApp));
	}
}
