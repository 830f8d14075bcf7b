package mmae.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sequence of images stored within a larger image.
 */
public class TileSheet {
	
	/**
	 * Source image.
	 */
	private Image image;

	/**
	 * The horizontal position of the frame.
	 */
	private int originX;

	/**
	 * The vertical position of the frame.
	 */
	private int originY;

	/**
	 * The current frame.
	 */
	private int frameIndex;

	/**
	 * The frame sequence, or null for the default one.
	 */
	private int[] frameMap;
	
	/**
	 * Whether or not the sheet is ready to be painted.
	 */
	private boolean ready;

	/**
	 * Frame order: 0 numbers frames row by row, otherwise column by column.
	 */
	private int layoutMode;
	
	public int rows;
	public int columns;

	private void setGrid(int frameWidth, int frameHeight) throws IllegalArgumentException {
		if (frameWidth < 1 || frameHeight < 1)
			throw new IllegalArgumentException();

		// Image sizes must be exact multiples of the frame size: a 226x22 image with 113x11 frames
		// gives 2 columns and 2 rows.
		if (image.getWidth() % frameWidth != 0)
			throw new IllegalArgumentException();

		if (image.getHeight() % frameHeight != 0)
			throw new IllegalArgumentException();

		columns = image.getWidth() / frameWidth;
		rows = image.getHeight() / frameHeight;

	}
	
	private void setImage(Image image) throws NullPointerException {
		if (image == null)
			throw new NullPointerException();

		// A mutable source is copied to an immutable image, so later drawing into it cannot change
		// the frames.
		if (image.isMutable())
			this.image = Image.createImage(image);
		else
			this.image = image;
	}

	/**
	 * This leaves ready false, so paint draws nothing.
	 */
	public TileSheet() {
	}

	/**
	 * Constructs a TileSheet object. Divides the image into frames of the
	 * given size.
	 * 
	 * @param srcImage
	 *            source image for the TileSheet
	 * @param frameWidth
	 *            width of one frame
	 * @param frameHeight
	 *            height of one frame
	 * @throws java.lang.NullPointerException
	 *             if <CODE>srcImage</CODE> is <code>null</code>
	 * @throws java.lang.IllegalArgumentException
	 *             if a frame size is below 1 or does not divide the image size
	 */
	public TileSheet(Image srcImage, int frameWidth, int frameHeight)
			throws NullPointerException, IllegalArgumentException {
		super();
		setImage(srcImage);
		setGrid(frameWidth, frameHeight);
		ready = true;
	}

   

	/**
	 * Defines the origin for the image.
	 * 
	 * @param x
	 *            horizontal position on a canvas
	 * @param y
	 *            vertical position on a canvas
	 */
	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/**
	 * Gets the height of one frame.
	 * 
	 * @return The height of the source image divided by the amount of rows.
	 */
	public int getFrameHeight() {
		return image.getHeight() / rows;
	}

	/**
	 * Gets the width of one frame.
	 * 
	 * @return The width of the source image divided by the amount of columns.
	 */
	public int getFrameWidth() {
		return image.getWidth() / columns;
	}

	/**
	 * Specifies the current frame from the frame sequence.
	 * 
	 * @param sequenceIndex
	 *            index of the frame to be shown, a value of zero (<CODE>0</CODE>
	 *            ) represents the first frame
	 * @throws java.lang.ArrayIndexOutOfBoundsException
	 *             if <CODE>sequenceIndex</CODE> is not a valid frame in the
	 *             sequence
	 */
	public void setFrame(int sequenceIndex) throws ArrayIndexOutOfBoundsException {
		// Checks against the sequence length; getFrameMap allocates a fresh array on every call.
		if (sequenceIndex < 0 || sequenceIndex >= getFrameMap().length)
			throw new ArrayIndexOutOfBoundsException();

		frameIndex = sequenceIndex;
	}

	/**
	 * Gets the number of frames available.
	 * 
	 * @return number of frames
	 * 
	 */
	public int getFrameCount() {
		return rows * columns;
	}

	/**
	 * Paints the current frame at the origin.
	 * 
	 * @param g
	 *            Graphics object to paint to
	 * @throws java.lang.NullPointerException
	 *             if <CODE>g</CODE> is <code>null</code>
	 */
	public final void paint(Graphics g) throws NullPointerException {
		if (g == null)
			throw new NullPointerException();

		if (!ready || image == null)
			return;

		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();

		int index = frameIndex;

		// frameMap maps a sequence index to an actual frame index.
		if (frameMap != null)
			index = frameMap[index];

		// Clip to a frame-sized window at the origin, then shift the whole image so the wanted
		// frame lands in it. With 2 columns of 113x11 frames, index 3 draws at originX-113,
		// originY-11.
		g.setClip(originX, originY, getFrameWidth(), getFrameHeight());

		if ((layoutMode == 0)) {
			g.drawImage(image, originX - ((index % columns) * getFrameWidth()),
					originY - ((index / columns) * getFrameHeight()),
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, originX - ((index / rows) * getFrameWidth()),
					originY - ((index % rows) * getFrameHeight()),
					Graphics.TOP | Graphics.LEFT);
		}

		// Restores the caller's clip.
		g.setClip(oldX, oldY, oldW, oldH);
	}

	/**
	 * Returns the frame sequence. The default sequence is a simple
	 * progression from frame 0 to the last frame. The returned array is a
	 * copy of the one in use.
	 * 
	 * @return array of the current frame sequence
	 * 
	 */
	public int[] getFrameMap() {
		int[] result;

		if (frameMap == null) {
			// create a default sequence
			result = new int[getFrameCount()];
			int i = result.length;

			// The default sequence is the identity 0..frameCount-1.
			while (i-- > 0)
				result[i] = i;
		} else {
			// return a copy of the current sequence
			result = new int[frameMap.length];
			System.arraycopy(frameMap, 0, result, 0, frameMap.length);
		}

		return result;
	}

}
