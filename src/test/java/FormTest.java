import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import mmae.ui.ImageLabel;
import mmae.ui.ScrollCanvas;

import org.junit.Test;

/** The rules of mmae.ui's form and label that the lists and the view rest on. */
public class FormTest {

	@Test
	public void removingAndRealigningItems() throws Exception {
		// The emulator is started so a Display exists for the canvas built below.
		Emulator.start(Emulator.deadUrl());
		Emulator.awaitScreen(StartTest.AGREEMENT);
		ScrollCanvas form = new ScrollCanvas();
		List<String> lost = new ArrayList<String>();
		for (String text : new String[] { "a", "b", "c" }) {
			// The anonymous subclass records which items were told they lost the focus.
			form.addItem(new ImageLabel(null, null, null, text, 0, 0) {
				public void onFocusLost() {
					lost.add(getText());
				}
			});
		}
		// the selected item is told it lost the focus when it is removed
		form.selectIndex(1);
		form.removeItemAt(1);
		assertEquals(Arrays.asList("b"), lost);

		// a label's size follows its image alignment
		ImageLabel label = new ImageLabel(Image.createImage(20, 20), null, null, "text", 0, 0);
		form.addItem(label);
		form.updateLayout();
		label.setImageAlign(512);
		form.updateLayout();
		assertEquals(label.getPreferredWidth(), label.getWidth());

		// removing the last item shrinks the content
		int height = (Integer) Emulator.field(form, "contentHeight");
		form.removeItem(label);
		form.updateLayout();
		assertEquals(height - label.getHeight(), Emulator.field(form, "contentHeight"));
	}
}
