import mmae.ui.Ticker;

/**
 * The screen shown while a panorama is got ready (iApp.panel). reset() frees
 * what it holds once PanoramaView has taken over.
 */
public abstract class Panel extends Ticker {
	public abstract void reset();
}
