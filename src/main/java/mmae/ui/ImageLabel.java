/*
 * Draws an optional image together with the inherited text inside one box, with extra images for
 * the focused and non-focusable states. The preferred size is the fixed size when it is positive;
 * otherwise it is built from the cached image size and the text size according to imageAlign. With
 * 128 the two share one area, 256 and 512 place them side by side, and 32 and 64 stack them.
 * setImage and setImageAlign keep the cached size current and request relayout and repaint.
 * paintContent chooses the image and colour by focus state, moves the content block per textAlign,
 * places image and text per imageAlign, and draws an optional icon whose corner handleEvent tests
 * for taps.
 */
package mmae.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLabel extends TextItem {

	// 组件的宽度/高度固定
	int fixedWidth;
	/**
	 * Along with fixedWidth, a positive value replaces the computed preferred size; paintContent
	 * and handleEvent also use both for the border and the icon area.
	 */
	int fixedHeight;
	public boolean largeFont;
	public int borderStyle;

	/**
	 * Event code passed to listeners by activate(); it is static, so changing it affects every
	 * label.
	 */
	public static int activateEvent = 1;

	Image image, focusImage;
	Image unfocusedImage;
	/**
	 * The constructor sets imageAlign to 128 and textAlign to 1. A textColor of -1 means unset,
	 * and paintContent replaces it with 0.
	 */
	int imageAlign, textAlign, focusTextColor, textColor;

	// 前景图片的尺寸
	int imageWidth, imageHeight;

	/**
	 * The image size is zeroed before setImage, so setImage records the size of the normal image
	 * through its change checks.
	 */
	public ImageLabel(Image normal, Image unfocused, Image focus, String text, int width, int height) {
		super(text);
		fixedWidth = width;
		fixedHeight = height;

		image = null;
		focusImage = null;
		unfocusedImage = null;

		imageAlign = 128;
		textAlign = 1;
		focusTextColor = 0;
		textColor = -1;
		imageWidth = 0;
		imageHeight = 0;

		// 计算图片的大小
		setImage(normal);
		unfocusedImage = unfocused;
		focusImage = focus;

		enabled = true;
	}

	/**
	 * No focus image and no fixed size; enabled and clickable are turned off after the main
	 * constructor has set enabled to true.
	 */
	public ImageLabel(Image normal, Image unfocused, String text) {
		this(normal, unfocused, null, text, 0, 0);
		enabled = clickable = false;
	}

	// 计算所需的高度和宽度
	public int getPreferredWidth() {
		// Example with an image 16 wide and text 40 wide: align 128 gives 40, align 256 gives
		// 16+40+3=59. The gap of 3 is added only when both widths are non-zero.
		if (fixedWidth > 0)
			return fixedWidth;
		int iw = imageWidth;
		int textWidth = this.textWidth;
		if (imageAlign <= 128) {
			return (iw > textWidth) ? iw : textWidth;
		} else {
			return iw + textWidth + (iw != 0 && textWidth != 0 ? 3 : 0);
		}
	}

	public int getPreferredHeight() {
		if (fixedHeight > 0)
			return fixedHeight;
		int ih = imageHeight;
		int textHeight = this.textHeight;
		// Example with an image 16 high and text 12 high: align 32 gives 16+12+2=30. The gap test
		// checks the widths, not the heights.
		if (imageAlign >= 128) {
			return (ih > textHeight) ? ih : textHeight;
		} else {
			return ih + textHeight + (imageWidth != 0 && textWidth != 0 ? 2 : 0);
		}
	}

	// 激活标签域
	public void activate() {
		notifyListener(activateEvent);
	}

	// 设置标签的前景图片
	public synchronized void setImage(Image image) {
		this.image = image;
		// A null image counts as 0 by 0.
		int tempWidth = (image != null) ? (image.getWidth()) : 0;
		int tempHeight = (image != null) ? (image.getHeight()) : 0;

		// Only an axis whose size really changed is invalidated, but a repaint is always
		// requested.
		if (tempWidth != imageWidth) {
			imageWidth = tempWidth;
			invalidateWidth();
		}

		if (tempHeight != imageHeight) {
			imageHeight = tempHeight;
			invalidateHeight();
		}

		repaintSelf();
	}

	// 设置标签的前景图片的对齐方式
	public void setImageAlign(int align) throws IllegalArgumentException {
		// Five values are accepted; any other throws without changing the current alignment.
		if (align != 128 && align != 256 && align != 512 && align != 64 && align != 32) {
			throw new IllegalArgumentException();
		}

		if (imageAlign != align) {
			imageAlign = align;
			// 有文字时, 图文的排列(左右、上下或重叠)决定尺寸
			if (textWidth > 0) {
				invalidateWidth();
				invalidateHeight();
			}
			repaintSelf();
		}
	}

	public synchronized void paintContent(Graphics g) {
		int width = this.width;
		int height = this.height;
		int textWidth = this.textWidth;

		Image backgnd = null;
		int shift = 0; // 选中时的偏移量

		// An unset (negative) colour is replaced by black the first time this runs, and the change
		// is kept in the field.
		textColor = (textColor >= 0) ? textColor : 0;

		// There are three states. Focusable and focused uses focusImage, focusTextColor and a
		// one-pixel press shift. Focusable alone uses textColor. Not focusable uses unfocusedImage
		// and colour -1. Whichever image is missing falls back to the normal image just below.
		if (focusable && focused) {
			backgnd = focusImage;
			g.setColor(focusTextColor);
			shift = 1;
		} else if (focusable) {
			g.setColor(textColor);
		} else {
			backgnd = unfocusedImage;
			g.setColor(-1);
		}

		// 控制图片的选择
		if (backgnd == null)
			backgnd = image;

		int preWidth = getPreferredWidth();
		int preHeight = getPreferredHeight();

		int imgWidth = imageWidth;
		int imgHeight = imageHeight;

		// 绘制选中边框
		if (isFocused()) {
			// The border follows the form's selection (isFocused), not the focused flag.
			// borderStyle above 0 draws a plain rectangle sized by the fixed dimensions. Otherwise
			// a white rounded fill with a dark outline is drawn, plus light grey lines along the
			// right and bottom edges while the focused flag is false.
			if (borderStyle > 0) {
				// 绘制边框
				g.drawRect(0, 0, fixedWidth - 1, fixedHeight - 1);
			} else {
				g.setColor(255, 255, 255);
				g.fillRoundRect(1, 1, this.width - 3, this.height - 3, 6, 6);
				g.setColor(0x3a3a3a);
				g.drawRoundRect(0, 0, this.width - 1, this.height - 1, 6, 6);
				if (!focused) {
					g.setColor(220, 220, 220);
					g.drawLine(this.width - 2, 2, this.width - 2, this.height - 3);
					g.drawLine(this.width - 3, 1, this.width - 3, this.height - 2);
					g.drawLine(2, this.height - 2, this.width - 3, this.height - 2);
					g.drawLine(1, this.height - 3, this.width - 2, this.height - 3);
				}
			}
		}

		// 设置文字效果
		Font font;
		if (largeFont) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		g.setFont(font);

		// 计算内容的起始位置
		int originX = 0;
		int originY = 0;

		// Places the preferred-size content block inside width by height. With 1 it is centred:
		// width 100 and preWidth 59 give (41)>>1 = 20. Values not listed leave the origin at 0,0,
		// and the offset turns negative when the content is larger than the box.
		if (textAlign == 8) {
			originX = (width - preWidth);
			originY = (height - preHeight) >> 1;
		} else if (textAlign == 2) {
			originX = (width - preWidth) >> 1;
			originY = 0;
		} else if (textAlign == 4) {
			originX = (width - preWidth) >> 1;
			originY = (height - preHeight);
		} else if (textAlign == 16) {
			originX = 0;
			originY = (height - preHeight) >> 1;
		} else if (textAlign == 1) {
			originX = (width - preWidth) >> 1;
			originY = (height - preHeight) >> 1;
		}

		int imgX = 0;
		int imgY = 0;
		int textX = 0;
		int textY = 0;
		// All later drawing in this call, including the icon, is relative to the content origin.
		g.translate(originX, originY);
		int textAnchor = Graphics.TOP | Graphics.LEFT;
		boolean stringVCenter = false;

		// A gap of 2 is used only when both text and image exist; it serves as the vertical gap
		// for 32 and 64 and as the horizontal gap for 256 and 512.
		int spacingY = (textWidth <= 0 || imgWidth <= 0) ? 0 : 2;

		// 128 centres the image on the block centre and centres the text vertically. 256 puts the
		// text left and the image right, 512 the reverse. 32 places the image above the text and
		// 64 the text above the image, both centred horizontally.
		switch (imageAlign) {
		case 128:
			imgX = textX = preWidth >> 1;
			imgY = preHeight >> 1;
			textY = (preHeight - textHeight) >> 1;
			textAnchor = Graphics.HCENTER | Graphics.TOP;
			stringVCenter = true;
			break;
		case 256:
			imgX = textWidth + spacingY;
			imgY = (preHeight - imgHeight) >> 1;
			textY = (preHeight - textHeight) >> 1;
			break;
		case 512:
			imgY = (preHeight - imgHeight) >> 1;
			textX = imgWidth + spacingY;
			textY = (preHeight - textHeight) >> 1;
			break;
		case 32:
			textX = imgX = preWidth >> 1;
			textY = imgHeight + spacingY;
			textAnchor = Graphics.HCENTER | Graphics.TOP;
			break;
		case 64:
			imgX = textX = preWidth >> 1;
			imgY = textHeight + spacingY;
			textAnchor = Graphics.HCENTER | Graphics.TOP;
			break;
		}

		if (backgnd != null) {
			// Image绘制时的参考点需要特殊处理
			int imageAnchor = stringVCenter ? (Graphics.HCENTER | Graphics.VCENTER) : textAnchor;
			// 此处需要对边框进行特殊处理
			if (borderStyle == 0) {
				// With the rounded border style the image moves 3 pixels right, plus the press
				// shift. The 128 layout anchors the image by its centre; the other layouts reuse
				// the text anchor.
				g.drawImage(backgnd, imgX + shift + 3, imgY + shift, imageAnchor);
			} else {
				g.drawImage(backgnd, imgX, imgY, imageAnchor);
			}
		}
		if (text != null) {
			if (focusable && focused) {
				g.setColor(focusTextColor);
			} else if (focusable) {
				g.setColor(textColor);
			} else {
				g.setColor(0x808080);
			}
			// Text is moved 2 pixels right and 1 up, plus the press shift. Non-focusable text is
			// drawn in grey 0x808080.
			g.drawString(text, textX + shift + 2, textY - 1 + shift, textAnchor);
		}

		// 绘制小图标
		if (iconVisible) {
			// The icon sits 2 pixels inside the bottom-right corner of the fixed size.
			g.drawImage(icon, fixedWidth - icon.getWidth() - 2, fixedHeight - icon.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	// 对点击事件的处理
	public boolean handleEvent(int x, int y) {
		// A hit needs x strictly between fixedWidth-iconWidth-6 and fixedWidth-2, and y above
		// fixedHeight-iconHeight-6, with no lower limit on y. For example fixedWidth 80 and a
		// 16-wide icon give 58<x<78. A hit fires event 1002 and returns true.
		if (!iconVisible)
			return false;
		if (x > (fixedWidth - icon.getWidth() - 6) && x < fixedWidth - 2 && y > (fixedHeight - icon.getHeight() - 6))
			notifyListener(1002);
		else
			return false;
		return true;
	}
}
