package mmae.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A component that displays a text string.
 * <p>
 * The component can be set to <em>focused</em>, which indicates that the item
 * is selected.
 */
public abstract class TextItem extends Component {
	boolean focused = false;
	String text = null;
	Font font = Font.getDefaultFont();
	int textWidth = 0;
	int textHeight = 0;

	boolean clickable = true;
	SpriteListener listener = null;

	Image icon;
	boolean iconVisible;

	public void setIcon(boolean visible, Image img) {
		this.iconVisible = visible;
		this.icon = img;
	}

	public TextItem(String label) {
		setText(label);
		enabled = true;
	}

	/**
	 * Sets this component's focused state.
	 */
	public void setFocused(boolean focused) {
		if (focused != this.focused) {
			this.focused = focused;
			repaintSelf();
		}
	}

	/**
	 * Notifies this item that it has been activated, e.g. by clicking or
	 * pressing the fire key
	 */
	public abstract void activate();

	/**
	 * x and y are item-relative, so the position is added back for contains. Dragging off the item
	 * removes focus, and a release there then does nothing.
	 */
	protected void onPointerDragged(int x, int y) {
		if (clickable)
			setFocused(contains(x + getX(), y + getY()));
	}

	protected void onPointerPressed(int x, int y) {
		if (clickable) {
			requestFocus();
			setFocused(true);
		}
	}

	/**
	 * Handles a pointer release at the given position.
	 * 
	 * @return <code>true</code>
	 */
	public boolean handleEvent(int x, int y) {
		System.out.println("Parent sendEvent.");
		return true;
	}

	/**
	 * Activation needs focus at release time. handleEvent runs before activate.
	 */
	protected void onPointerReleased(int x, int y) {
		if (clickable && focused) {
			handleEvent(x, y);
			activate();
			setFocused(false);
		}
	}

	/**
	 * Sets a <code>SpriteListener</code> object to be notified by this item.
	 * 
	 * @param listener
	 *            The feedback object implementing
	 *            <code>SpriteListener</code>.
	 * 
	 */
	public void setListener(SpriteListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	protected final void notifyListener(int eventType) {
		if (listener != null)
			listener.onEvent(this, eventType);
	}

	/**
	 * Paints the component.
	 * 
	 * @param g
	 *            the graphics object
	 */
	public abstract void paintContent(Graphics g);

	/**
	 * Sets this item's text and redraws the component.
	 * 
	 * @param text
	 *            the new text
	 */
	public void setText(String text) {
		setTextFont(text, font);
	}

	private void setTextFont(String text, Font font) {
		this.text = text;
		this.font = font;

		// A null text gives zero width and height. Size invalidation happens only when a value
		// changes.
		int w = text == null ? 0 : font.stringWidth(text);
		if (w != textWidth) {
			textWidth = w;
			invalidateWidth();
		}

		int h = text == null ? 0 : font.getHeight();
		if (h != textHeight) {
			textHeight = h;
			invalidateHeight();
		}

		repaintSelf();
	}

	/**
	 * Returns this item's text
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * FIRE press only highlights the item; activation happens on release.
	 */
	protected boolean onKeyPressed(int keyCode) {
		if (clickable && getForm().getGameAction(keyCode) == Canvas.FIRE) {
			setFocused(true);
			return true;
		}
		return false;
	}

	protected boolean onKeyReleased(int keyCode) {
		// A FIRE release activates even without a preceding press.
		if (clickable && getForm().getGameAction(keyCode) == Canvas.FIRE) {
			activate();
			setFocused(false);
			return true;
		}
		return false;
	}
}
