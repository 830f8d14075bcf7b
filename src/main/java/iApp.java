/*
 * Serves as the MIDlet entry point and holds static state shared by the screens. The constructor
 * records the instance that setScreen, showAlert and exitApp rely on, and it preloads shared
 * images. startApp runs its setup once: it lets the Base-URL application property replace baseUrl,
 * initialises HttpFetcher, and then shows a LoadingScreen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {

	public static String baseUrl = "http://www.vrhost.example/vr/";
	static LoadingScreen loadingScreen;
	static AgreementScreen agreementScreen;
	static MainScreen menuScreen;
	static SubListForm currentPanel;
	static Panel panel ;
	static Displayable oldScreen;
	static Panel oldPanel;
	
	static PanoramaView panoramaView;
	public static Image lineImage;
	public static Image bgImage;
	public static Image progressImage;
	
	public static int selectedIndex;
	private static iApp instance;
	static boolean started;

	public iApp() {
		instance = this;
		selectedIndex = -1;
		lineImage = loadImage("/line.png");
		bgImage = loadImage("/bg.png");
		progressImage = loadImage("/Prograss.png");
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		// The started flag makes a later startApp call, such as one after pauseApp, return without
		// building a second loading screen.
		if (started)
			return;
		String url = getAppProperty("Base-URL");
		if (url != null)
			baseUrl = url;
		HttpFetcher.init();
		loadingScreen = new LoadingScreen();
		setScreen(loadingScreen);
		started = true;
	}

	
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Once instance is cleared here, setScreen and showAlert must not be called again.
		instance = null;
	}

	public static void setScreen(Displayable screen) {
		Display.getDisplay(instance).setCurrent(screen);
	}

	public static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("Engine Error: LoadImage null, " + e.getMessage()
					+ " - " + path);
		}
		return img;
	}
	
	public static void showAlert(String title, String message) {
		Alert alert = new Alert(title, message, null, null);
		alert.setTimeout(Alert.FOREVER);
		setScreen(alert);
	}
}
