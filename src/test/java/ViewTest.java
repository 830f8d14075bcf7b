/*
 * Drives the panorama screens through the emulator against the site process started for each test,
 * and checks which requests reach it and which record stores change. The helpers open the first
 * category's list, wait for a rebuilt list or a drawn frame, and read private fields by
 * reflection. A Shot stands in for the screen's Graphics, so a test can see what one paint draws.
 * The last test decodes a JPEG file directly and compares the result with ImageIO.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import mmae.image.JpegDecoder;
import mmae.ui.ImageLabel;

import org.junit.Rule;
import org.junit.Test;

/** Viewing a panorama (ImageViewer, PanoramaView) against the stand-in site, and JpegDecoder itself. */
public class ViewTest {
	/**
	 * This path is both the request the site logs and the file under stubs/site.
	 */
	static final String TAIHE = "pano/101.jpg";
	@Rule
	public Emulator.Site site = new Emulator.Site();

	/** Starts the app, agrees, and opens the first category's panoramas. */
	SubListForm openPanoramaList() throws Exception {
		ListsTest.startAndAgree(site.baseUrl);
		ListsTest.awaitCategories("故宫", "西湖");
		Emulator.tap("故宫");
		SubListForm list = ListsTest.awaitPanoramas(null, "四方环视 - 故宫", "太和殿", "乾清宫");
		// Clearing the logged requests here means later assertions see only what the test itself
		// caused.
		site.take();
		return list;
	}

	static SubListForm awaitNewPanoramaList(SubListForm old) throws Exception {
		// Going back builds a new SubListForm, so this waits for iApp.currentPanel to change.
		// Without that wait, the old list's labels would satisfy awaitPanoramas at once.
		Emulator.await("a new panorama list", () -> iApp.currentPanel != old);
		return ListsTest.awaitPanoramas(null, "四方环视 - 故宫", "太和殿", "乾清宫");
	}

	/** What a paint of the screen draws: its strings and its pixels (drawRGB). */
	static class Shot extends Graphics {
		final List<String> strings = new ArrayList<String>();
		int[] pixels;

		public void drawString(String text, int x, int y, int anchor) {
			strings.add(text);
		}

		public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
			// Only the array from the last drawRGB call is kept.
			pixels = rgb.clone();
		}
	}

	/** Waits for the panorama view and its first frame. */
	static PanoramaView awaitView() throws Exception {
		PanoramaView view = Emulator.awaitScreen(PanoramaView.class);
		// A frame counts as drawn once drawRGB has given at least one non-zero pixel, so an
		// all-zero array keeps this waiting.
		Emulator.await("a frame", () -> {
			Shot shot = new Shot();
			view.paint(shot);
			return shot.pixels != null && Arrays.stream(shot.pixels).anyMatch(p -> p != 0);
		});
		return view;
	}

	static boolean downloaded(String label) throws Exception {
		// The test takes a visible icon to mean the panorama is held in its record store.
		return (Boolean) Emulator.field(Emulator.item(label), "iconVisible");
	}

	static int number(PanoramaView view, String name) throws Exception {
		return (Integer) Emulator.field(view, name);
	}

	@Test
	public void aPanoramaIsFetchedOnceStoredAndShown() throws Exception {
		SubListForm list = openPanoramaList();
		assertTrue(!downloaded("太和殿"));
		Emulator.tap("太和殿");
		PanoramaView view = awaitView();
		assertEquals(Collections.singletonList(TAIHE), site.take());
		byte[] file = Files.readAllBytes(Paths.get("stubs/site", TAIHE));
		// The store is named by the panorama's id, 101, and its first record must equal the served
		// file byte for byte.
		assertArrayEquals(file, Emulator.bytes("101").get(0));

		Shot shot = new Shot();
		view.paint(shot);
		assertTrue(shot.strings.contains("远山全景 - 太和殿"));
		Set<Integer> picture = new HashSet<Integer>();
		for (int i = 0; i < 600 * 300; i++) {
			// Each plane holds channel values less 128, so adding 128 gives 0 to 255, and the
			// three are packed as red, green, blue into one int over the 600 by 300 picture.
			picture.add(((JpegDecoder.redPlane[i] + 128) << 16) + ((JpegDecoder.greenPlane[i] + 128) << 8)
					+ (JpegDecoder.bluePlane[i] + 128));
		}
		Set<Integer> shown = new HashSet<Integer>();
		for (int pixel : shot.pixels) {
			// Every shown pixel must be a colour of the decoded picture, and more than 500
			// distinct colours show it is not a flat fill.
			assertTrue(picture.contains(pixel));
			shown.add(pixel);
		}
		assertTrue(shown.size() > 500);

		Emulator.press("返回");
		awaitNewPanoramaList(list);
		assertTrue(downloaded("太和殿"));
		assertTrue(!downloaded("乾清宫"));
		Emulator.tap("太和殿");
		awaitView();
		// The second open reads the store, so the site sees no request.
		assertEquals(Collections.emptyList(), site.take());
	}

	@Test
	public void theViewTurnsAndAnswersKeysButtonsAndDragging() throws Exception {
		openPanoramaList();
		Emulator.tap("太和殿");
		PanoramaView view = awaitView();
		int yaw = number(view, "yaw");
		// Nothing is pressed here, so the change in yaw comes from the view turning on its own.
		Emulator.await("the view to turn", () -> number(view, "yaw") != yaw);

		// Each row holds a Canvas key, then the speedX and speedY that key must set.
		int[][] keys = { { Canvas.LEFT, -3, 0 }, { Canvas.UP, 0, -3 }, { Canvas.RIGHT, 3, 0 }, { Canvas.DOWN, 0, 3 } };
		for (int[] key : keys) {
			Emulator.display().keyPressed(view.getKeyCode(key[0]));
			Emulator.await("key " + key[0], () -> number(view, "speedX") == key[1] && number(view, "speedY") == key[2]);
		}
		ImageLabel[] buttons = { PanoramaView.btnLeft, PanoramaView.btnUp, PanoramaView.btnRight, PanoramaView.btnDown };
		for (int i = 0; i < buttons.length; i++) {
			// Starting at index 2 makes each expected speed differ from the one already set: after
			// DOWN's (0, 3) the taps expect (3, 0), (0, 3), (-3, 0), (0, -3). Each wait can
			// therefore pass only after its own tap.
			int[] key = keys[(i + 2) % 4];
			Emulator.tap(buttons[(i + 2) % 4]);
			Emulator.await("button " + i, () -> number(view, "speedX") == key[1] && number(view, "speedY") == key[2]);
		}

		Emulator.display().keyPressed(view.getKeyCode(Canvas.FIRE));
		Emulator.await("FIRE to stop it", () -> !view.autoRotate);
		int stopped = number(view, "yaw");
		// Yaw must not move for 200 ms while rotation is off.
		Thread.sleep(200);
		assertEquals(stopped, number(view, "yaw"));
		Emulator.display().keyPressed(view.getKeyCode(Canvas.FIRE));
		Emulator.await("FIRE to start it", () -> view.autoRotate);

		for (int i = 0; i < 3; i++) {
			Emulator.tap(PanoramaView.btnZoomIn);
		}
		Emulator.await("zoom 100", () -> number(view, "zoom") == 100);
		for (int i = 0; i < 5; i++) {
			Emulator.tap(PanoramaView.btnZoomOut);
		}
		Emulator.await("zoom 60", () -> number(view, "zoom") == 60);

		Emulator.display().pointerPressed(100, 100);
		Emulator.display().pointerDragged(170, 160);
		// Dragging 70 px right and 60 px down must give speedX 6 and speedY 1.
		Emulator.await("dragging to set the speed", () -> number(view, "speedX") == 6 && number(view, "speedY") == 1);
		Emulator.display().pointerReleased(170, 160);
		Emulator.await("releasing to stop it", () -> !view.autoRotate);
	}

	@Test
	public void introThenBackToTheListWithTheSameItemFocused() throws Exception {
		SubListForm list = openPanoramaList();
		Emulator.tap("乾清宫");
		awaitView();
		Emulator.press("简介");
		Alert intro = Emulator.awaitScreen(Alert.class);
		assertEquals("乾清宫", intro.getTitle());
		// The alert's title is the panorama's label, and its text is the same path the list holds
		// for that label.
		assertEquals("pano/102.jpg", intro.getString());
		Emulator.display().commandAction(Alert.DISMISS_COMMAND, intro);
		awaitView();

		Emulator.press("返回");
		SubListForm again = awaitNewPanoramaList(list);
		// The rebuilt list must focus the panorama that was open, not the first item.
		Emulator.await("the focus on 乾清宫", () -> again.getSelectedItem() == Emulator.item("乾清宫"));
	}

	@Test
	public void aDownloadedPanoramaIsDeletedFromItsIconThenFetchedAgain() throws Exception {
		SubListForm list = openPanoramaList();
		Emulator.tap("太和殿");
		awaitView();
		Emulator.press("返回");
		list = awaitNewPanoramaList(list);
		site.take();

		ImageLabel item = Emulator.item("太和殿");
		// The tap lands 175 px right of the label's left edge and 6 px above its bottom, on the
		// point the test uses to ask for deletion.
		Emulator.tap(item.getX() + 175, item.getY() + item.getHeight() - 6);
		Emulator.awaitScreen("javax.microedition.lcdui.Form:您确定要删除图片吗？");
		Emulator.press("确认");
		Emulator.awaitScreen("javax.microedition.lcdui.Form:操作成功！");
		// Deleting removes the whole store, which is why bytes gives null rather than an empty
		// list.
		assertNull(Emulator.bytes("101"));
		Emulator.press("返回");
		awaitNewPanoramaList(list);
		assertTrue(!downloaded("太和殿"));
		assertEquals(Collections.emptyList(), site.take());

		Emulator.tap("太和殿");
		awaitView();
		assertEquals(Collections.singletonList(TAIHE), site.take());
	}

	@Test
	public void aFailedFetchReturnsToTheListWithTheFailure() throws Exception {
		SubListForm list = openPanoramaList();
		site.stop();
		Emulator.tap("乾清宫");
		Alert failure = Emulator.awaitScreen(Alert.class);
		assertEquals("网络连接故障!", failure.getTitle());
		Emulator.display().commandAction(Alert.DISMISS_COMMAND, failure);
		Emulator.await("the list again", () -> Emulator.current() == list);
		// The constructor opens the store named 102 before fetching, so a store with no records is
		// accepted as well as no store.
		assertTrue(Emulator.bytes("102") == null || Emulator.bytes("102").isEmpty());
	}

	@Test
	public void jpegDecoderMatchesImageIO() throws Exception {
		// a 600x300 colour baseline JPEG, 4:2:0, quality 85
		String file = "stubs/site/pano/201.jpg";
		new JpegDecoder(Files.readAllBytes(Paths.get(file))).decode();
		BufferedImage expected = ImageIO.read(new File(file));
		long error = 0;
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 600; x++) {
				int rgb = expected.getRGB(x, y);
				int i = y * 600 + x;
				error += Math.abs((rgb >> 16 & 255) - (JpegDecoder.redPlane[i] + 128))
						+ Math.abs((rgb >> 8 & 255) - (JpegDecoder.greenPlane[i] + 128))
						+ Math.abs((rgb & 255) - (JpegDecoder.bluePlane[i] + 128));
			}
		}
		// This is the mean absolute difference per channel over 600*300*3 values: a total error of
		// 540000 gives 1.0, and the test fails at 3 or above.
		double mean = error / (600.0 * 300 * 3);
		assertTrue("mean error " + mean, mean < 3);
	}
}
