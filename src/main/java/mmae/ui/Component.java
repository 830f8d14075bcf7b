/*
 * Base class for items laid out and shown by a ScrollCanvas: it holds alignment modes and offsets,
 * the assigned position and size, and visibility, focus and enabled flags. Setters check their
 * mode and then call notifyChange, which asks the owning form for a new layout once the component
 * is attached. Focus is read from and sent to the form's selected item. Subclasses supply
 * preferred size and painting and may override the key and pointer hooks, which by default do
 * nothing or return false.
 */
package mmae.ui;

import javax.microedition.lcdui.Graphics;

// 图形对象基类
public abstract class Component {
	int leftOffset = 0;
	int leftMode = 0;
	int rightOffset = 0;

	int rightMode = 7;
	
	// 高宽上的大小模式和参数
	int topOffset = 0;
	int topMode = 11;
	int bottomOffset = 0;

	int bottomMode = 13;
	int posX = 0, posY = 0;
	int width = 0;
	int height = 0;

	boolean visible = true;
	boolean focusable = true;
	ScrollCanvas form = null;
	// 启用该组件
	protected boolean enabled = false;

	/**
	 * With no form attached the call does nothing, so setters only store their values until the
	 * component is added.
	 */
	protected void notifyChange() {
		// 触发重新布局
		if (form != null) {
			form.invalidateLayout();
		}
	}

	/**
	 * Only modes 0 to 5 inclusive are accepted; a bad mode throws before any field changes.
	 */
	public void setAlign(int leftMode, int leftOffset) throws IllegalArgumentException {
		if (leftMode < 0 || leftMode > 5)
			throw new IllegalArgumentException();

		this.leftMode = leftMode;
		this.leftOffset = leftOffset;
		notifyChange();
	}

	/**
	 * Only modes 8 to 11 inclusive are accepted, which includes the default 11.
	 */
	public void setVerticalAlign(int topMode, int topOffset) throws IllegalArgumentException {
		// 判断参数是否合法
		if (topMode < 8 || topMode > 11)
			throw new IllegalArgumentException();

		this.topMode = topMode;
		this.topOffset = topOffset;
		notifyChange();
	}

	/**
	 * Hit test in form coordinates, with the right and bottom edges excluded: posX 10 with width
	 * 20 accepts x from 10 to 29.
	 */
	boolean contains(int x, int y) {
		int lx = x - posX;
		int ly = y - posY;
		return lx >= 0 && ly >= 0 && lx < width && ly < height;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isFocused() {
		return form != null && form.getSelectedItem() == this;
	}

	/**
	 * Selection is only requested when attached and when enabled, visible and focusable all hold.
	 */
	public void requestFocus() {
		if (form != null && isActive())
			form.selectItem(this);
	}

	public boolean isActive() {
		return enabled & visible & focusable;
	}

	public int getX() {
		return posX;
	}

	public int getY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public abstract int getPreferredWidth();

	public abstract int getPreferredHeight();

	/**
	 * Relayout is only requested while rightMode is still its default 7; under other modes a width
	 * change is not reported.
	 */
	protected void invalidateWidth() {
		if (rightMode == 7) {
			notifyChange();
		}
	}

	/**
	 * Same rule as invalidateWidth, tied to bottomMode keeping its default 13.
	 */
	protected void invalidateHeight() {
		if (bottomMode == 13) {
			notifyChange();
		}
	}

	// 将绘图操作转入到组件本身进行处理
	public abstract void paintContent(Graphics g);

	public void repaintSelf() {
		if (form != null && visible) {
			// posY is in content coordinates, so the form's scroll offset is subtracted to get the
			// on-screen area.
			form.repaint(posX, posY - form.scrollY, width, height);
		}
	}

	public ScrollCanvas getForm() {
		return form;
	}

	// 获得焦点回调
	public void onFocusGained() {
		repaintSelf();
	}

	// 失去焦点回调
	public void onFocusLost() {
		repaintSelf();
	}

	// Key events
	protected boolean onKeyPressed(int keyCode) {
		return false;
	}

	protected boolean onKeyReleased(int keyCode) {
		return false;
	}

	protected boolean onKeyRepeated(int keyCode) {
		return false;
	}
	
	// Pointer events
	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerDragged(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

}
