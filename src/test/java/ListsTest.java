import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The category list (MainScreen) and the panorama list (SubListForm), against the stand-in site. */
public class ListsTest {
	static final String FAILURE = "javax.microedition.lcdui.Form:网络连接故障!";
	static final String MAIN_LIST = "2\u00071\u0007故宫,20260801\u00072\u0007西湖,20260801";
	@Rule
	public Emulator.Site site = new Emulator.Site();

	/** Starts the app against the site and agrees to the terms. */
	static void startAndAgree(String baseUrl) throws Exception {
		Emulator.start(baseUrl);
		Emulator.awaitScreen(StartTest.AGREEMENT);
		Emulator.press("同意");
	}

	/** Waits for the category list shown to hold these categories, and to be stored. */
	static MainScreen awaitCategories(String... names) throws Exception {
		return Emulator.await("categories " + Arrays.asList(names), () -> {
			MainScreen list = iApp.menuScreen;
			return list != null && list == Emulator.current() && !list.showProgress
					&& Emulator.labels(list).equals(Arrays.asList(names))
					&& Emulator.records("mainlist").size() == 1 ? list : null;
		});
	}

	/** Waits for the panorama list shown to hold these labels (its title first), laid out, and for its Date record (unless null). */
	static SubListForm awaitPanoramas(String date, String... labels) throws Exception {
		return Emulator.await("panoramas " + Arrays.asList(labels), () -> {
			SubListForm list = iApp.currentPanel;
			return list != null && list == Emulator.current() && !list.showProgress
					&& Emulator.labels(list).equals(Arrays.asList(labels)) && !(Boolean) Emulator.field(list, "layoutDirty")
					&& (date == null || Emulator.records("Date").contains(date)) ? list : null;
		});
	}

	static void awaitRecords(String store, String... records) throws Exception {
		List<String> expected = records.length == 0 ? null : Arrays.asList(records);
		Emulator.await(store + " holding " + expected, () -> String.valueOf(expected).equals(String.valueOf(Emulator.records(store))));
	}

	@Test
	public void categoriesAreFetchedStoredThenReadFromTheStoresAndDroppedOnesRemoved() throws Exception {
		startAndAgree(site.baseUrl);
		awaitCategories("故宫", "西湖");
		assertEquals(Collections.singletonList(MAIN_LIST), Emulator.records("mainlist"));
		assertEquals(Arrays.asList("1\u00071\u0007", "2\u00072\u0007"), Emulator.records("ImagePos"));
		assertEquals(2, Emulator.records("ImageBytes").size());
		assertEquals(Arrays.asList("MainList.asp", "MImages/1.png", "MImages/2.png"), site.take());

		Emulator.restart();
		awaitCategories("故宫", "西湖");
		assertEquals(Arrays.asList("MainList.asp"), site.take());

		Emulator.tap("西湖");
		awaitPanoramas("2\u000720260801\u0007", "四方环视 - 西湖", "断桥残雪");
		Emulator.press("返回");
		site.edit("category 2 西湖 20260801\n", "");
		Emulator.restart();
		awaitCategories("故宫");
		awaitRecords("Date", "null");
		awaitRecords("ImagePos", "1\u00071\u0007", "null");
		awaitRecords("sublist2");
		awaitRecords("SImagePos2");
		awaitRecords("SImageBytes2");
	}

	@Test
	public void menuCommands() throws Exception {
		startAndAgree(site.baseUrl);
		MainScreen list = awaitCategories("故宫", "西湖");
		String[][] forms = { { "帮助", InfoText.usageNotice }, { "关于", InfoText.copyrightNotice } };
		for (String[] form : forms) {
			Emulator.press(form[0]);
			Form shown = (Form) Emulator.awaitScreen("javax.microedition.lcdui.Form:" + form[0]);
			assertEquals(form[1], ((StringItem) shown.get(0)).getText());
			Emulator.press("返回");
			Emulator.await("the list again", () -> Emulator.current() == list);
		}

		site.take();
		Emulator.press("立即更新");
		Emulator.await("a new list", () -> iApp.menuScreen != list);
		awaitCategories("故宫", "西湖");
		assertEquals(Arrays.asList("MainList.asp"), site.take());

		Emulator.press("退出");
		Emulator.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof iApp));
	}

	@Test
	public void networkFailureWithNothingStoredLeaves() throws Exception {
		startAndAgree(Emulator.deadUrl());
		Emulator.awaitScreen(FAILURE);
		Emulator.press("离开");
		Emulator.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof iApp));
	}

	@Test
	public void networkFailureWithAStoredListShowsIt() throws Exception {
		startAndAgree(site.baseUrl);
		awaitCategories("故宫", "西湖");
		site.stop();
		Emulator.press("立即更新");
		Emulator.awaitScreen(FAILURE);
		Emulator.press("确认");
		awaitCategories("故宫", "西湖");
	}

	@Test
	public void panoramasAreFetchedOncePerVersion() throws Exception {
		startAndAgree(site.baseUrl);
		MainScreen list = awaitCategories("故宫", "西湖");
		site.take();
		Emulator.tap("故宫");
		awaitPanoramas("1\u000720260801\u0007", "四方环视 - 故宫", "太和殿", "乾清宫");
		awaitRecords("sublist1", "2\u0007101\u0007太和殿\u0007pano/101.jpg\u0007102\u0007乾清宫\u0007pano/102.jpg");
		awaitRecords("SImagePos1", "101\u00071\u0007", "102\u00072\u0007");
		assertEquals(Arrays.asList("1_SubList.asp", "SImages/101.png", "SImages/102.png"), site.take());

		Emulator.press("返回");
		Emulator.await("the category list", () -> Emulator.current() == list);
		Emulator.tap("故宫");
		awaitPanoramas("1\u000720260801\u0007", "四方环视 - 故宫", "太和殿", "乾清宫");
		assertEquals(Collections.emptyList(), site.take());

		Emulator.press("返回");
		Emulator.await("the category list", () -> Emulator.current() == iApp.menuScreen);
		site.edit("故宫 20260801", "故宫 20261201");
		Emulator.press("立即更新");
		awaitCategories("故宫", "西湖");
		site.take();
		Emulator.tap("故宫");
		awaitPanoramas("1\u000720261201\u0007", "四方环视 - 故宫", "太和殿", "乾清宫");
		assertEquals(Arrays.asList("1\u000720261201\u0007"), Emulator.records("Date"));
		assertEquals(Arrays.asList("1_SubList.asp"), site.take());
	}

	@Test
	public void panoramaListNetworkFailure() throws Exception {
		startAndAgree(site.baseUrl);
		awaitCategories("故宫", "西湖");
		Emulator.tap("故宫");
		awaitPanoramas("1\u000720260801\u0007", "四方环视 - 故宫", "太和殿", "乾清宫");
		Emulator.press("返回");
		Emulator.await("the category list", () -> Emulator.current() == iApp.menuScreen);
		site.edit("故宫 20260801", "故宫 20261201");
		Emulator.press("立即更新");
		MainScreen list = awaitCategories("故宫", "西湖");
		site.stop();

		Emulator.tap("西湖");
		Emulator.awaitScreen(FAILURE);
		Emulator.press("返回");
		Emulator.await("the category list", () -> Emulator.current() == list);

		Emulator.tap("故宫");
		Emulator.awaitScreen(FAILURE);
		Emulator.press("确认");
		awaitPanoramas(null, "四方环视 - 故宫", "太和殿", "乾清宫");
	}
}
