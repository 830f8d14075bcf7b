/*
 * Shows a white startup screen with logos, a bar of progress tiles and a frame of the loading-text
 * sheet, all driven by PanoramaView.progress. Each onTick, under the screen's lock, loads tables
 * through PanoramaView.loadTables, repaints, releases the three images and creates the
 * AgreementScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mmae.ui.Ticker;
import mmae.ui.TileSheet;

public class LoadingScreen extends Ticker {
	
	Image loadTextImage = iApp.loadImage("/LoadText.png");
	Image logoImage = iApp.loadImage("/LogoName.png");
	Image webLogoImage = iApp.loadImage("/LogoWeb.png");
	
	public LoadingScreen() {
		super();
		startImmediate();
	}

	public void paint(Graphics g) {
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		if(logoImage!=null)
		g.drawImage(logoImage, getWidth() / 2, getHeight()/2-25, Graphics.HCENTER | Graphics.VCENTER);
		if(webLogoImage!=null)
		g.drawImage(webLogoImage, getWidth() / 2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		
		if(PanoramaView.progress>0&&iApp.progressImage!=null){
			g.setColor(0x000000);
			g.drawRoundRect(64, 168, 113, 9, 4, 4);
			// Draws one 11-pixel tile per 20 progress points; for example, progress 100 gives 5
			// tiles, at x = 66 through 110.
			for(int i=0;i<(PanoramaView.progress / 20);i++){
				g.drawImage(iApp.progressImage, 66+11*i, 170, Graphics.LEFT|Graphics.TOP);
			}
		}
		if(webLogoImage!=null&&PanoramaView.progress / 2<99){
			TileSheet ts = new TileSheet(loadTextImage, 113, 11);
			// Picks frame (progress/2)/33; for example, progress 100 gives 50/33 = frame 1. The
			// guard above keeps the frame between 0 and 2.
			ts.setFrame((PanoramaView.progress / 2) / 33);
			ts.setOrigin(62, 195);
			ts.paint(g);
		}

	}

	public void onTick() {
		synchronized (this) {
			PanoramaView.loadTables(this);
			repaint();
			// loadTextImage is only drawn while webLogoImage is non-null, and both are cleared
			// here together, so paint skips the sheet afterwards.
			loadTextImage = null;
			logoImage = null;
			webLogoImage = null;
			System.gc();
			iApp.agreementScreen = new AgreementScreen();
		}
	}
}
