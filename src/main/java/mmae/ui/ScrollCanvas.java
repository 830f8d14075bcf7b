package mmae.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling form.
 * <p>
 * Components added to this form can be larger than the display area; the form
 * scrolls the contents in order to make the selected component visible and
 * shows a scrollbar when needed.
 */
public class ScrollCanvas extends Canvas {
	/**
	 * The index of the selected component, or -1 if none.
	 */
	public int selectedIndex = -1;

	/**
	 * The components
	 */
	Component[] items = new Component[10];

	/**
	 * The item count
	 */
	public int itemCount = 0;

	/**
	 * The height of the content
	 */
	int contentHeight = 0;

	/**
	 * Scrollbar images
	 */
	static Image thumbImage;
	static Image arrowImage;

	/**
	 * The item whose event handler is called for the drag
	 */
	Component dragItem = null;

	/**
	 * The current scroll offset
	 */
	int scrollY = 0;

	/**
	 * If the layout needs to be updated
	 */
	boolean layoutDirty = false;

	/**
	 * The scroll bar visible flag
	 */
	boolean scrollbarVisible = false;

	/**
	 * The pressed scrollbar flag
	 */
	boolean draggingScroll = false;

	/**
	 * The scroll bar pressed offset
	 */
	int dragOffset = 0;

	/**
	 * The currrent width
	 */
	int contentWidth = 0;

	/**
	 * The scrollbar thumb position
	 */
	int thumbY = 0;

	/**
	 * These key codes are fetched once, when the canvas is constructed.
	 */
	int keyUp = getKeyCode(Canvas.UP), keyDown = getKeyCode(Canvas.DOWN); // keyboard shortcut codes for up and down

	static {
		// Thumb image
		long[] thumbData = new long[] { 727905341920923785L,
				5927942488114331648L, 2017612633363972096L,
				-5715269137761042424L, 4702964604727197947L,
				-4606679316705806252L, 3091919717020142624L,
				7147837444253262933L, 8495489996911550968L,
				5936016648325827117L, -9222242565827765824L,
				2925452262501586309L, -2164566290754195668L,
				-1770020596576474009L, -7130898963883438759L,
				-5257706968349358415L, -330286243682366036L,
				4765569019252722177L, 5639994372700242167L, 559960731204L };
		// Each long packs eight bytes, lowest byte first. 20 longs hold 160 bytes and the length
		// keeps the first 157.
		int thumbLength = 157;

		// Arrow image
		long[] arrowData = new long[] { 727905341920923785L,
				5927942488114331648L, 2161727821423050752L,
				7086771354946503176L, 4702964952619548792L,
				-4389248405527037868L, -8002582205018404832L,
				6138655462095734904L, -4064361088261240086L,
				1844374387884918237L, -6644160385511951591L,
				-568477301245533555L, 1861155246694288542L,
				-8434406458392963935L, 766145380054428260L,
				2461302992867087362L, 2758268522189908625L,
				6601869653071948501L, 4464566997557252371L,
				3735095800473871031L, -3048321557600493278L,
				7070472619626276161L, -2592993221512871661L,
				3656825835602254419L, 5629781228344816603L,
				-5168350571320011426L, 9223368170774386451L,
				-2043544066624256004L, 4992521661916948716L,
				143349947188302L };
		// 30 longs hold 240 bytes; only the first 238 are used.
		int arrowLength = 238;

		thumbImage = decodeImage(thumbData, thumbLength);
		arrowImage = decodeImage(arrowData, arrowLength);
	}

	/**
	 * Unpacks image bytes stored in longs (lowest byte first) and creates an
	 * image from them.
	 */
	static Image decodeImage(long[] encoded, int length) {
		byte[] buffer = new byte[length];
		long word = 0;
		for (int pos = 0, next = 0, bytesLeft = 0; pos < length; pos++) {
			if (bytesLeft == 0) {
				bytesLeft = 8;
				word = encoded[next++];
			}
			buffer[pos] = (byte) (word & 0xFF);
			word >>= 8;
			bytesLeft--;
		}

		try {
			// Any failure yields null instead of an exception.
			return Image.createImage(buffer, 0, length);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Selects the next item.
	 */
	public void selectNext() {
		// From -1 this starts at item 0; past the last item it wraps to 0.
		moveSelectionForward(selectedIndex + 1);
	}

	/**
	 * Selects the previous item.
	 */
	public void selectPrevious() {
		if (selectedIndex >= 0)
			moveSelectionBackward(selectedIndex - 1);
		else
			moveSelectionForward(0);
	}

	/**
	 * Selects the first item.
	 */
	public void selectFirst() {
		moveSelectionForward(0);
	}

	private void moveSelectionForward(int i) {
		if (itemCount == 0)
			return;
		// Wraps around the list and gives up after one full lap without finding an active item,
		// leaving the selection unchanged.
		int n = i % itemCount;
		do {
			if (items[n].isActive()) {
				selectIndex(n);
				return;
			}
			n = (n + 1) % itemCount;
		} while (n != i % itemCount);
	}

	private void moveSelectionBackward(int i) {
		// This is only reached with selectedIndex >= 0, so itemCount is at least 1 here. Passing i
		// = -1 maps to the last item.
		int n = (i + itemCount) % itemCount;
		do {
			if (items[n].isActive()) {
				selectIndex(n);
				return;
			}
			n = (n + itemCount - 1) % itemCount;
		} while (n != (i + itemCount) % itemCount);
	}

	/**
	 * Sets the selected item.
	 * 
	 * @param newItem
	 *            the new item (could be null)
	 */
	public synchronized void selectItem(Component newItem) {
		// With no match, including null, the selection stays as it is.
		for (int i = itemCount - 1; i >= 0; i--) {
			if (newItem == items[i]) {
				selectIndex(i);
				return;
			}
		}
	}

	/**
	 * Selects an item by its index.
	 * 
	 * @param newIndex
	 *            the new index value
	 * @throws IndexOutOfBoundsException
	 *             if
	 *             <code>(newIndex &lt; 0) || (newIndex &gt;= { </code> {@link #getItemCount() getItemCount() } <code> })</code>
	 */
	public synchronized void selectIndex(int newIndex)
			throws IndexOutOfBoundsException {
		if ((newIndex < 0) || (newIndex >= itemCount))
			throw new IndexOutOfBoundsException();
		// Reselecting the current index sends no focus callbacks and does not scroll. The old item
		// loses focus before the index changes.
		if (newIndex != selectedIndex) {
			if (selectedIndex >= 0)
				items[selectedIndex].onFocusLost();
			selectedIndex = newIndex;
			items[newIndex].onFocusGained();
			ensureVisible(items[newIndex]);
		}
	}

	/**
	 * Returns the selected item.
	 * 
	 * @return the selected item, or null if there is no selected item
	 */
	public synchronized Component getSelectedItem() {
		return selectedIndex < 0 ? null : items[selectedIndex];
	}

	/**
	 * Scrolls the given component into view
	 */
	public void ensureVisible(Component c) {
		// Make sure we are a parent of the component
		if (c.form != this)
			return;

		int iheight = c.getHeight();
		int height = getHeight();

		int iy = c.getY();

		// For an item taller than the view, align its bottom if it ends above the view's bottom,
		// otherwise align its top. Smaller items scroll only as far as needed.
		if (iheight >= height) {
			if (iy + iheight < scrollY + height)
				setScrollY(iy + iheight - height);
			else if (iy > scrollY)
				setScrollY(iy);
		} else {
			if (iy < scrollY)
				setScrollY(iy);
			else if (iy + iheight > scrollY + height)
				setScrollY(iy + iheight - height);
		}
	}

	/**
	 * Sets the current scroll offset.
	 */
	public synchronized void setScrollY(int y) {
		// maxH is negative when the content fits. The 0 check runs second, so content 100 with
		// view 150 gives y = 0.
		int maxH = contentHeight - getHeight();

		if (y > maxH)
			y = maxH;
		if (y < 0)
			y = 0;

		scrollY = y;

		if (scrollbarVisible) {
			int height = getHeight();
			// Thumb travel is the height minus two 15px arrows and a 28px thumb. With height 200
			// and content 400, scrollY 100 gives thumbY = 100*142/200 = 71. The divisor is
			// positive because the scrollbar is shown only when content is taller.
			thumbY = (scrollY * (height - 30 - 28)) / (contentHeight - height);
			repaint(0, 0, super.getWidth(), getHeight());
		}
		this.repaint();
	}

	/**
	 * Paints this form.
	 * 
	 * @param g
	 *            the graphics object
	 */
	public void paint(Graphics g) {
		paintItems(g);
	}

	/**
	 * Paints the items of this form.
	 * 
	 * @param g
	 *            the graphics context
	 */
	protected void paintItems(Graphics g) {
		// Update the layout if needed
		if (itemCount > 0) {
			updateLayout();

			// The current clip rectangle
			int clipX = g.getClipX();
			// Convert the clip to content coordinates so it can be compared with item positions.
			int clipY = g.getClipY() + scrollY;
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int clipRight = clipX + clipWidth;
			int clipBottom = clipY + clipHeight;

			// The current translation
			int transX = g.getTranslateX();
			int transY = g.getTranslateY();

			for (int i = 0; i < itemCount; i++) {
				Component c = items[i];

				if (!c.isVisible())
					continue;

				// Do a "quick" visible check
				if ((c.getX() >= clipRight)
						|| (c.getX() + c.getWidth() <= clipX)
						|| (c.getY() >= clipBottom)
						|| (c.getY() + c.getHeight() <= clipY))
					continue;

				// Clip and translate the clip
				g.clipRect(c.getX(), c.getY() - scrollY, c.getWidth(),
						c.getHeight());
				g.translate(c.getX(), c.getY() - scrollY);

				// Paint the component
				g.setColor(0x000000);
				g.setStrokeStyle(Graphics.SOLID);
				g.setFont(Font.getDefaultFont());
				// One failing component does not stop the others from painting.
				try {
					c.paintContent(g);
				} catch (Throwable t) {
					t.printStackTrace();
				}

				// Restore the clip and translation
				g.translate(transX - g.getTranslateX(), transY - g.getTranslateY());
				g.setClip(clipX, clipY - scrollY, clipWidth, clipHeight);
			}

			// Back to screen coordinates for the scrollbar.
			clipY = clipY - scrollY;

			// Draw the scrollbar
			if (scrollbarVisible) {
				int height = getHeight();
				int width = getWidth();

				// Draw the background
				g.setColor(0xFFFFFF);
				// width excludes the scrollbar, so the bar fills the 18px strip to its right.
				g.fillRect(width, 0, 18, height);

				// Draw the up arrow
				g.clipRect(width, 0, 18, 15);
				g.drawImage(arrowImage, width, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);

				// Draw the bottom arrow
				g.clipRect(width, height - 15, 18, 15);
				// Drawn 30px up and clipped to the bottom 15px, so rows 15-29 of arrowImage show
				// here, while the up arrow shows rows 0-14.
				g.drawImage(arrowImage, width, height - 30, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);

				// Draw the scrollbar line
				g.setColor(0x000000);
				g.drawLine(width + 9, 15, width + 9, height - 15);

				// Draw the thumb
				g.clipRect(width, 15 + thumbY, 18, 28);
				g.drawImage(thumbImage, width, 15 + thumbY, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	/**
	 * Invalidates the layout. Call this if the position or size of components
	 * changed.
	 */
	public void invalidateLayout() {
		// Repaints once per dirty cycle; the layout itself runs lazily from paint.
		if (!layoutDirty) {
			layoutDirty = true;
			repaint(0, 0, super.getWidth(), getHeight());
		}
	}

	/**
	 * Updates the layout.
	 */
	public void updateLayout() {
		if (layoutDirty) {
			// Determine the content width
			contentWidth = super.getWidth()
					- (scrollbarVisible ? 18 : 0);

			// Layout the items
			layoutItems();

			// Showing or hiding the scrollbar changes the width by 18px, so items are laid out
			// again at the new width.
			if (contentHeight > getHeight()) {
				// Turn scrollbar on
				if (!scrollbarVisible) {
					scrollbarVisible = true;

					// Adjust the content width
					contentWidth = contentWidth - 18;

					// Layout again
					layoutItems();
				}
			} else {
				// Turn scrollbar off?
				if (scrollbarVisible) {
					scrollbarVisible = false;

					// Adjust the content width
					contentWidth = contentWidth + 18;

					// Layout again
					layoutItems();
				}
			}

			// Clear layout dirty flag
			layoutDirty = false;
		}
	}

	/**
	 * Returns the width.
	 */
	public int getWidth() {
		// Excludes the scrollbar strip whenever it is visible.
		return super.getWidth()
				- (scrollbarVisible ? 18 : 0);
	}

	/**
	 * Updates the layout when the form is shown.
	 */
	protected void showNotify() {
		// Lays out before the first paint so that the sizes and scrollbar state are current.
		invalidateLayout();
		updateLayout();
	}

	/**
	 * Layouts the components.
	 */
	protected void layoutItems() {
		// Modes are offsets from an anchor. Left 1 and 2 use the content center and right edge;
		// 3/4/5 use the previous visible item's left, center and right. With contentWidth 200,
		// leftMode 1 and offset -20 give x 80.
		int start;
		int end;

		Component last = null;
		// contentHeight ends as the lowest bottom edge among visible items.
		contentHeight = 0;

		for (int i = 0; i < itemCount; i++) {
			Component c = items[i];

			// Hidden items get no position and never become last.
			if (!c.visible)
				continue;
			// computing components of rectangle
			start = c.leftOffset;
			switch (c.leftMode) {
			case 1:
				start = start + (contentWidth >> 1);
				break;
			case 2:
				start = start + contentWidth;
				break;
			case 3:
				if (last != null)
					start = start + last.posX;
				break;
			case 4:
				if (last != null)
					start = start + last.posX + (last.width >> 1);
				break;
			case 5:
				if (last != null)
					start = start + last.posX + last.width;
				break;
			default:
				break;
			}

			end = c.rightOffset;
			switch (c.rightMode) {
			case 1:
				end = end + (contentWidth >> 1);
				break;
			case 2:
				end = end + contentWidth;
				break;
			case 3:
				if (last != null)
					end = end + last.posX;
				else
					end = start + items[i].getPreferredWidth();
				break;
			case 4:
				if (last != null)
					end = end + last.posX + (last.width >> 1);
				else
					end = start + items[i].getPreferredWidth();
				break;
			case 5:
				if (last != null)
					end = end + last.posX + last.width;
				else
					end = start + items[i].getPreferredWidth();
				break;
			case 6:
				// Here the offset is the width: start 80 with offset 40 gives width 40.
				end = end + start;
				break;
			case 7:
				end = end + start + items[i].getPreferredWidth();
				break;
			default:
				break;
			}

			c.posX = start;
			c.width = end - start;

			start = c.topOffset;

			// Vertical modes 9/10/11 anchor to the previous item's top, middle and bottom; 12 and
			// 13 mirror horizontal modes 6 and 7.
			switch (c.topMode) {
			case 9:
				if (last != null)
					start = start + last.posY;
				break;
			case 10:
				if (last != null)
					start = start + last.posY + (last.height >> 1);
				break;
			case 11:
				if (last != null)
					start = start + ((last.posY + last.height));
				break;
			default:
				break;
			}

			end = c.bottomOffset;
			switch (c.bottomMode) {
			case 9:
				if (last != null)
					end = end + last.posY;
				else
					end = start + items[i].getPreferredHeight();
				break;
			case 10:
				if (last != null)
					end = end + last.posY + (last.height >> 1);
				else
					end = start + items[i].getPreferredHeight();
				break;
			case 11:
				if (last != null)
					end = end + last.posY + last.height;
				else
					end = start + items[i].getPreferredHeight();
				break;
			case 12:
				end = end + start;
				break;
			case 13:
				end = end + start + items[i].getPreferredHeight();
				break;
			default:
				break;
			}
			c.posY = start;
			c.height = end - start;

			// constraint of component rectangle

			if (end > contentHeight) {
				contentHeight = end;
			}
			last = c;
		}
	}

	/**
	 * Notifies the currently selected item (if existing) that the key has been
	 * pressed.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected void keyPressed(int keyCode) {
		// The selected item sees the key first; up and down navigate only if it does not consume
		// the key.
		if ((selectedIndex < 0)
				|| !items[selectedIndex].onKeyPressed(keyCode)) {
			if (keyCode == keyUp) {
				selectPrevious();
			} else if (keyCode == keyDown) {
				selectNext();
			}
		}
	}

	/**
	 * Notifies the currently selected item (if existing) that the key has been
	 * released.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected void keyReleased(int keyCode) {
		if (selectedIndex >= 0) {
			items[selectedIndex].onKeyReleased(keyCode);
		}
	}

	/**
	 * Notifies the currently selected item (if existing) that the key has been
	 * repeated.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected void keyRepeated(int keyCode) {
		if ((selectedIndex < 0)
				|| !items[selectedIndex].onKeyRepeated(keyCode)) {
			if (keyCode == keyUp) {
				selectPrevious();
			} else if (keyCode == keyDown) {
				selectNext();
			}
		}
	}

	/**
	 * Notifies the component under the previous pointer pressed event that the
	 * pointer is dragged. If there is no such component, move the scrollbar
	 * thumb if it is being dragged.
	 * 
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 */
	protected void pointerDragged(int x, int y) {
		if (dragItem != null) {
			// Handlers get coordinates relative to the item's top-left in content space.
			y = y + scrollY;
			dragItem.onPointerDragged(x - dragItem.posX, y - dragItem.posY);
		} else if (draggingScroll) {
			// Repaint the old thumb position
			repaint(getWidth(), thumbY + 15, 18, 28);

			// Update thumb position
			thumbY = y - 15 - dragOffset;
			if (thumbY < 0)
				thumbY = 0;
			// The thumb stays within 0..height-58. Dragging only moves the thumb; the scroll
			// offset is applied on release.
			if (thumbY > getHeight() - 30 - 28)
				thumbY = getHeight() - 30 - 28;

			// Repaint the new thumb position
			repaint(getWidth(), thumbY + 15, 18, 28);
		}
	}

	/**
	 * Chooses the component under the pointer and passes the event to it. On
	 * the scrollbar, scrolls or starts dragging the thumb.
	 * 
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 */
	protected void pointerPressed(int x, int y) {
		// Presses right of the content width fall on the scrollbar strip.
		if (scrollbarVisible && (x > contentWidth)) {
			// handling press on scrollbar
			// If up arrow, scroll up and return
			if (y < 15) {
				// The arrows scroll by one pixel.
				setScrollY(scrollY - 1);
				return;
			}

			// if down arrow, scroll down and return
			if (y > getHeight() - 15) {
				setScrollY(scrollY + 1);
				return;
			}

			// determine if press is above, below or on thumb
			dragOffset = y - (thumbY + 15);
			if (dragOffset < 0) {
				// Above, scroll one page up
				setScrollY(scrollY - getHeight());
			} else if (dragOffset > 28) {
				// Below, scroll one page down
				setScrollY(scrollY + getHeight());
			} else {
				// On the thumb, drag it
				draggingScroll = true;
			}
		} else {
			// select the component under the pointer if possible

			// The event position for the notification
			y = y + scrollY;

			// Find out the drag target
			dragItem = null;

			// Searches last to first, so later items win where items overlap. Only focusable items
			// receive presses.
			for (int i = itemCount - 1; i >= 0; i--) {
				Component c = items[i];

				if (c.contains(x, y) && c.focusable) {
					// Select it
					dragItem = c;

					// Notify the event handler
					c.onPointerPressed(x - c.posX, y - c.posY);
					return;
				}
			}
		}
	}

	/**
	 * Ends a scrollbar drag, or notifies the component under the previous
	 * pointer pressed event that the pointer has been released.
	 * 
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 */
	protected void pointerReleased(int x, int y) {
		// handling release on scrollbar
		if (draggingScroll) {
			// Update scroll position
			int height = getHeight();
			// Adding half the travel rounds the inverse of setScrollY. Height 200, content 400 and
			// thumbY 71 give 14271/142 = 100.
			int halfscrollHeight = (height - 30 - 28) >> 1;
			setScrollY(((thumbY * (contentHeight - height)) + halfscrollHeight)
					/ (height - 30 - 28));
			draggingScroll = false;
		} else {
			// The event position for the notification
			y = y + scrollY;

			// Notify the event handler, if any
			Component dt = dragItem;
			if (dt != null)
				dt.onPointerReleased(x - dt.posX, y - dt.posY);
			// Always cleared, so the next drag needs a new press.
			dragItem = null;
		}
	}

	/**
	 * Inserts a component into the form.
	 * 
	 * @param comp
	 *            the component to be inserted
	 * @param before
	 *            the index before which an item should be inserted (an index
	 *            from 0 to {@link #getItemCount() getItemCount()})
	 */
	public synchronized void insertItem(Component comp, int before) {
		// Detach from its current form
		if (comp.form != null)
			comp.form.removeItem(comp);
		// Detaching first may remove the item from this same form, which lowers itemCount before
		// the clamp.
		if (before > itemCount)
			before = itemCount;
		if (before < 0)
			before = 0;

		// Create new array
		Component[] old = items;
		Component[] arr;

		// When full, the array grows by 10 and only the prefix is copied here; the tail is copied
		// below.
		if (itemCount == items.length) {
			items = new Component[itemCount + 10];
			arr = items;
			// Copy previous items
			if (before > 0)
				System.arraycopy(old, 0, arr, 0, before);
		} else {
			// Use the same array
			arr = items;
		}

		// Copy the remaining elements
		if (before < itemCount) {
			// arraycopy handles overlapping ranges in the same array. The selection index shifts
			// to keep pointing at its item.
			System.arraycopy(old, before, arr, before + 1, itemCount - before);
			if ((selectedIndex >= 0) && (selectedIndex >= before))
				selectedIndex++;
		}

		// Insert
		items[before] = comp;
		comp.form = this;
		itemCount++;

		// Repaint
		invalidateLayout();
		repaint();
	}

	/**
	 * Appends a component into the form.
	 * 
	 * @param comp
	 *            the component to be inserted
	 */
	public synchronized void addItem(Component comp) {
		insertItem(comp, itemCount);
	}

	/**
	 * Returns the number of components in this form.
	 * 
	 * @return the number of components in this form
	 */
	public synchronized int getItemCount() {
		return itemCount;
	}

	/**
	 * Removes the first occurence of a component from the form.
	 * 
	 * @param remove
	 *            the component to be removed from this form
	 * @see #removeItemAt(int)
	 */
	public synchronized void removeItem(Component remove) {
		if (remove.form != this)
			return;

		for (int i = itemCount - 1; i >= 0; i--) {
			if (items[i] == remove) {
				removeItemAt(i);
				return;
			}
		}
	}

	/**
	 * Removes the component at the specified index within the form.
	 * 
	 * @param index
	 *            the index of the component to be removed
	 * @throws IndexOutOfBoundsException
	 *             if <code>(index &lt; 0) || (index &gt;= { </code>{@link #getItemCount()} <code> })</code>
	 */
	public synchronized void removeItemAt(int index)
			throws IndexOutOfBoundsException {
		if ((index < 0) || (index >= itemCount))
			throw new IndexOutOfBoundsException();

		Component removed = items[index];
		removed.form = null;

		if (index < (itemCount - 1)) {
			System.arraycopy(items, index + 1, items, index, itemCount - index
					- 1);
		}
		invalidateLayout();

		// Only a selected item gets onFocusLost; no other item gains focus.
		if (selectedIndex == index) {
			removed.onFocusLost();
			selectedIndex = -1;
		} else if (selectedIndex > index)
			selectedIndex = selectedIndex - 1;

		itemCount = itemCount - 1;
		// Clears the vacated last slot so the array keeps no stale reference.
		items[itemCount] = null;

		repaint();
	}

	/**
	 * Removes all components from the form.
	 */
	public synchronized void clearItems() {
        // Items are detached without onFocusLost callbacks.
        for (int i = itemCount - 1; i >= 0; i--) {
            items[i].form = null;
            items[i] = null;
        }

		// Clear the count
		itemCount = 0;
		selectedIndex = -1;

		// Repaint the form
		this.repaint();
	}
}
