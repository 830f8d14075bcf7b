/*
 * Shows the panorama chosen in SubListForm. It reads the first record of the record store named by
 * the panorama's id, or else fetches the image through HttpFetcher, which reports back through
 * onEvent. A finished download is stored before onTick decodes it with JpegDecoder and shows a new
 * PanoramaView. While this waits, paint draws the status text and an eight-segment progress bar.
 */
import javax.microedition.lcdui.Graphics;

import mmae.image.JpegDecoder;
import mmae.util.RecordStoreManager;

/**
 * Gets the chosen panorama ready: from the record store named by its id when
 * it was downloaded before, else from the site (stored there afterwards); then
 * decodes it and shows it in PanoramaView.
 */
public class ImageViewer extends Panel implements ItemListener {

	public ImageViewer() {
		iApp.panel = this;
		storeName = String.valueOf(SubListForm.selectedId);
		iApp.setScreen(this);
		store.openStore(storeName);
		if (store.getRecordCount() > 0) {
			// Only record 1 is read, because a completed download adds the image as the store's
			// single record.
			imageBytes = store.getRecordBytes(1);
		}
		store.closeStore();
		if (imageBytes != null) {
			// 从手机本地加载
			startImmediate();
		} else {
			// 从互联网进行下载
			downloading = true;
			fetcher = new HttpFetcher();
			fetcher.setListener(this);
			fetcher.fetchBytes(iApp.baseUrl + SubListForm.selectedUrl);
		}
	}

	public void onTick() {
		new JpegDecoder(imageBytes).decode();
		iApp.panoramaView = new PanoramaView();
		iApp.setScreen(iApp.panoramaView);
	}

	public void onEvent(int event, int value) {
		switch (event) {
		case 1:// 数据获取完成
			imageBytes = fetcher.getData();
			store.openStore(storeName);
			// The bytes are stored before decoding, so the next open of this id reads record 1 and
			// makes no request.
			store.addByteRecord(imageBytes);
			store.closeStore();
			downloading = false;
			repaint();
			onTick();
			break;
		case 2:// 进度更新
			repaint();
			break;
		case 3:// 连接失败
			// On failure the screen goes back to iApp.currentPanel, the list the panorama was
			// chosen from.
			HttpFetcher.aborted = true;
			iApp.setScreen(iApp.currentPanel);
			iApp.showAlert("网络连接故障!", "无法通畅地接通网络!请您过一会儿再试试看吧!"
					+ "您选择的连接方式若不为连接互联网,请改用此方式!");
			break;
		default:
			break;
		}
	}

	public void reset() {
		imageBytes = null;
		// fetcher stays null when the image came from the store.
		if (fetcher != null) {
			fetcher.release();
		}
		fetcher = null;
		System.gc();
	}

	public void paint(Graphics g) {
		g.drawImage(iApp.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(iApp.bgImage, 128, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(iApp.bgImage, 0, 128, Graphics.LEFT | Graphics.TOP);
		g.drawImage(iApp.bgImage, 128, 128, Graphics.LEFT | Graphics.TOP);
		// 进度条
		g.setColor(193, 193, 191);
		g.fillRect(0, 218, getWidth(), getHeight() - 217);
		g.setColor(0);
		g.drawRoundRect(145, 224, 91, 9, 4, 4);
		g.drawString(downloading ? "正在下载图片..." : "正在加载图片...", 1, 219,
				Graphics.LEFT | Graphics.TOP);
		int percent = (downloading && fetcher != null) ? fetcher.getProgress() : 100;
		// There is one segment per 12.5 percent: 50 gives 50*8/100 = 4 segments, at x 147, 158,
		// 169 and 180.
		for (int j = 0; j < percent * 8 / 100; j++) {
			g.drawImage(iApp.progressImage, 147 + j * 11, 226, Graphics.LEFT | Graphics.TOP);
		}
	}

	String storeName;// 图片存储器名(图片标识)
	RecordStoreManager store = new RecordStoreManager();
	HttpFetcher fetcher;
	byte[] imageBytes;
	boolean downloading;
}
