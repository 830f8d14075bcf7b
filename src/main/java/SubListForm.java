import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mmae.ui.ImageLabel;
import mmae.ui.SpriteListener;
import mmae.ui.Ticker;
import mmae.util.RecordStoreManager;
import mmae.util.StringUtil;

public class SubListForm extends Ticker implements CommandListener,
		SpriteListener, ItemListener {

	public SubListForm() {
		iApp.menuScreen.release();
		store = new RecordStoreManager();
		downloader = new HttpFetcher();
		listId = MainScreen.selectedId;

		ownerKey = MainScreen.selectedValue;
		subListPrefix = "sublist";
		downloader.setListener(this);// 设定事件监听
		dateKey = "Date";
		imageBytesKey = "SImageBytes";
		imagePosKey = "SImagePos";
		downIcon = iApp.loadImage("/Down.png"); // 加载下载标记图片
		iApp.setScreen(this);
		setCommandListener(this);
		backCmd = new Command("返回", Command.EXIT, 1);
		addCommand(backCmd);
		String menuName = "四方环视 - " + MainScreen.selectedName;// 设定标题内容
		ImageLabel titleLabel = new ImageLabel(null, null, menuName);// 创建并初始化该项目的标题图标对象
		int titleWidth = titleLabel.getPreferredWidth();// 获取标题图标的宽度像素
		int titleX = (this.getWidth() - titleWidth) / 2;// 为标题图标取x坐标，实现标题居中
		titleLabel.setVerticalAlign(8, 5);// 根据指定的标题内容在指定的区域中设定居中效果
		titleLabel.setAlign(0, titleX);// 设定剧中效果
		addItem(titleLabel);// 将标题图标加入Ticker
		loadSubList();
	}

	public void loadSubList() {
		keyList = iApp.menuScreen.readRecords(dateKey);
		keys = iApp.menuScreen.stripPrefixes(keyList);
		int index = iApp.menuScreen.indexOf(listId, keys);
		if (index >= 0) {
			String ownerString = StringUtil.getNthSegment(keyList[index], 2, "\u0007").trim();
			if (ownerKey.compareTo(ownerString) == 0) {
				store.openStore(subListPrefix + String.valueOf(listId));
				listData = store.getRecordString(1);
				store.closeStore();
				parseList();
				loadItemStates();
				showItems();
			} else {
				listMode = -1;
				insertPos = index + 1;
				startImmediate();
			}
		} else {
			listMode = 1;
			startImmediate();
		}
	}

	public void onTick() {
		if (downloading) {
			downloader.setProgress(0);
			downloader.fetchBytes(iApp.baseUrl + "SImages/" + String.valueOf(imageId) + ".png");
			repaint();
		} else {
			connecting = true;
			showProgress = true;
			repaint();
			downloader.fetchText(iApp.baseUrl + String.valueOf(listId) + "_SubList.asp");
		}
	}

	// 重绘方法
	public void paint(Graphics g) {
		// 绘制背景
		g.drawImage(iApp.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(iApp.bgImage, 128, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(iApp.bgImage, 0, 128, Graphics.LEFT | Graphics.TOP);
		g.drawImage(iApp.bgImage, 128, 128, Graphics.LEFT | Graphics.TOP);

		// 由父类绘制列表项
		super.paint(g);

		if (showProgress) {
			g.setColor(58, 58, 58);
			g.drawLine(0, 216, this.getWidth(), 216);
			g.setColor(193, 193, 191);
			g.fillRect(0, 218, this.getWidth(), this.getHeight() - 217);
			// 绘制下载进度条边缘
			g.setColor(100, 100, 100);
			g.drawLine(0, 217, this.getWidth(), 217);
			g.drawLine(140, 219, 140, 237);
			g.setColor(255, 255, 255);
			g.drawLine(141, 219, 141, 237);
			g.setColor(255, 255, 255);
			g.fillRoundRect(146, 225, 89, 7, 4, 4);
			g.setColor(0);
			g.drawRoundRect(145, 224, 91, 9, 4, 4);
			// 绘制进度条
			for (int j = 0; j < 8; j++) {
				g.drawImage(iApp.progressImage, 147 + j * 11, 226,
						Graphics.LEFT | Graphics.TOP);
			}
			if (connecting == true) {
				// 显示下载图标标题
				g.setColor(0);
				g.drawString("正在连接网络...", 1, 219, Graphics.LEFT | Graphics.TOP);
				// 重绘进度条
				g.setColor(255, 255, 255);
				g.fillRect(146 + downloader.getProgress() * 900 / 1000, 225,
						89 - downloader.getProgress() * 900 / 1000, 7);
			} else if (downloading == true) {
				// 显示下载图标标题
				g.setColor(0);
				g.drawString("正在下载图片...", 1, 219, Graphics.LEFT | Graphics.TOP);
				// 重绘进度条
				g.setColor(255, 255, 255);
				g.fillRect(146 + getItemCount() / 2 * (90 / listSize), 225,
						90 - getItemCount() / 2 * (90 / listSize), 7);
			} else if (loading == true) {
				loading = false;
				// 显示下载图标标题
				g.setColor(0);
				g.drawString("正在加载图片...", 1, 219, Graphics.LEFT | Graphics.TOP);
				// 重绘进度条
				g.setColor(255, 255, 255);
				g.fillRect(146 + getItemCount() / 2 * (90 / listSize), 225,
						90 - getItemCount() / 2 * (90 / listSize), 7);
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		// 命令处理
		if (c == backCmd) {
			removeCommand(backCmd);
			HttpFetcher.aborted = true;
			iApp.setScreen(iApp.menuScreen);
		} else if (c == deleteConfirmCmd) {
			// 删除该ID的图片
			RecordStoreManager.deleteStore(String.valueOf(selectedId));
			// 跳转到提示界面，提示删除成功
			showReturnForm("操作成功！", "您已经成功删除图片，请您点击返回键回到上级界面,浏览其它图片！");
		} else if (c == returnCmd) {
			// 更新表示界面
			iApp.currentPanel = new SubListForm();
			removeCommand(deleteConfirmCmd);
			removeCommand(returnCmd);

		} else if (c == backToListCmd) {
			removeCommand(backToListCmd);
			iApp.setScreen(iApp.menuScreen);
		} else if (c == backOnErrCmd) {
			removeCommand(backOnErrCmd);
			removeCommand(retryCmd);
			iApp.setScreen(iApp.menuScreen);
		} else if (c == retryCmd) {
			removeCommand(backOnErrCmd);
			removeCommand(retryCmd);
			iApp.setScreen(this);
			store.openStore(subListPrefix + String.valueOf(listId));
			listData = store.getRecordString(1);
			store.closeStore();
			parseList();
			loadItemStates();
			// 去掉出错前已加入的列表项, 只留标题
			while (itemCount > 1)
				removeItemAt(itemCount - 1);
			showItems();
		}
	}

	public Form showBackForm(String title, String body) {
		Form form = new Form(title);
		form.append(body);
		form.addCommand(backToListCmd);
		form.setCommandListener(this);
		iApp.setScreen(form);
		return form;
	}

	public Form showRetryForm(String title, String body) {
		Form form = new Form(title);
		form.append(body);
		form.addCommand(backOnErrCmd);
		form.addCommand(retryCmd);
		form.setCommandListener(this);
		iApp.setScreen(form);
		return form;
	}

	public Form showReturnForm(String title, String body) {
		Form form = new Form(title);
		form.append(body);
		form.addCommand(returnCmd);
		form.setCommandListener(this);
		iApp.setScreen(form);
		return form;
	}

	public Form showDeleteForm(String title, String body) {
		Form form = new Form(title);
		form.append(body);
		form.addCommand(returnCmd);
		form.addCommand(deleteConfirmCmd);
		form.setCommandListener(this);
		iApp.setScreen(form);
		return form;
	}

	public void onEvent(Object o, int type) {
		String labelText = ((ImageLabel) o).getText().trim();

		for (int i = 0; i < listSize; i++) {
			if (itemNames[i].trim().compareTo(labelText) == 0) {
				if (itemFlags[i] == 0) {
					// 图片未加载
					selectedId = itemIds[i];
					selectedName = itemNames[i];
					selectedUrl = itemUrls[i];
					System.gc();
					iApp.selectedIndex = selectedIndex;
					iApp.panel = new ImageViewer();
					break;
				} else if (itemFlags[i] == 1) {
					// 图片已加载
					selectedId = itemIds[i];
					selectedName = itemNames[i];
					selectedUrl = itemUrls[i];
					System.gc();
					if (type == 1002) {
						iApp.selectedIndex = selectedIndex;
						returnCmd = new Command("返回", Command.OK, 1);
						deleteConfirmCmd = new Command("确认", Command.EXIT, 1);
						showDeleteForm("您确定要删除图片吗？", "点击确认键您就能删除图片，若是您还想保留呢,请点击返回键回到上级界面!");
						break;
					} else {
						if (lastEventCode < 1000) {
							iApp.selectedIndex = selectedIndex;
							iApp.panel = new ImageViewer();
						}
					}
					break;
				}
			}
		}
		lastEventCode = type;
	}

	public void release() {
		imageData = null;
		imageBytes = null;
		loadedImage = null;
		if (downloader != null) {
			downloader.release();
		}
		downloader = null;
		System.gc();
	}

	public void onEvent(int eventId, int data) {
		switch (eventId) {
		case 1:
			if (downloading) {
				loadedImage = null;
				store.openStore(imageBytesKey + listId);
				imageData = downloader.getData();
				imageRecordId = store.addByteRecord(imageData);
				store.closeStore();
				if (imageRecordId < 0) {
					loading = false;
					downloading = false;
					showProgress = false;
					backToListCmd = new Command("返回", Command.OK, 1);
					showBackForm("手机容量已满!", "您需要清理一下您的存储空间了,"
							+ "您可以手动删除一些已经浏览过的图片!点击返回键," + "您可以回到主界面!");
					break;
				}
				int recordInt;
				store.openStore(imagePosKey + listId);// 打开序号-位置索引存储器
				recordInt = store.addStringRecord(String.valueOf(imageId)
						+ "\u0007" + String.valueOf(imageRecordId)
						+ "\u0007");
				store.closeStore();
				if (recordInt < 0) {
					loading = false;
					downloading = false;
					showProgress = false;
					backToListCmd = new Command("返回", Command.OK, 1);
					showBackForm("手机容量已满!", "您需要清理一下您的存储空间了,"
							+ "您可以手动删除一些已经浏览的图片!" + "请点击返回键,回到主界面!");
					break;
				}
				try {
					loadedImage = Image.createImage(imageData, 0,
							imageData.length);
				} catch (java.lang.IllegalArgumentException e) {
					System.out.println(e.getMessage());
				}
				if (currentIndex == 0) {
					currentItem = new ImageLabel(loadedImage, null,
							loadedImage, "    " + itemNames[currentIndex], 184, 30);
					currentItem.setImageAlign(512);
					currentItem.setVerticalAlign(11, 8);
					currentItem.setAlign(0, 26);// 初始化菜单项
					if (itemFlags[currentIndex] == 1) {
						currentItem.setIcon(true, downIcon);
					}
					addItem(currentItem);
					currentItem.setListener(this);
					indicatorItem = new ImageLabel(iApp.lineImage, null, null);
					indicatorItem.setVerticalAlign(11, 4);// 初始化菜单项
					indicatorItem.setAlign(0, 35);// 初始化菜单项
					addItem(indicatorItem);
				} else if (currentIndex == listSize - 1) {
					currentItem = new ImageLabel(loadedImage, null,
							loadedImage, "    " + itemNames[currentIndex], 184, 30);
					currentItem.setImageAlign(512);
					currentItem.setVerticalAlign(11, 3);
					currentItem.setAlign(0, 26);// 初始化菜单项
					if (itemFlags[currentIndex] == 1) {
						currentItem.setIcon(true, downIcon);
					}
					addItem(currentItem);
					currentItem.setListener(this);
				} else {
					currentItem = new ImageLabel(loadedImage, null,
							loadedImage, "    " + itemNames[currentIndex], 184, 30);
					currentItem.setImageAlign(512);
					currentItem.setVerticalAlign(11, 3);
					currentItem.setAlign(0, 26);// 初始化菜单项
					if (itemFlags[currentIndex] == 1)
						currentItem.setIcon(true, downIcon);
					addItem(currentItem);
					currentItem.setListener(this);
					indicatorItem = new ImageLabel(iApp.lineImage, null, null);
					indicatorItem.setVerticalAlign(11, 4);// 初始化菜单项
					indicatorItem.setAlign(0, 35);// 初始化菜单项
					addItem(indicatorItem);
				}
				layoutItems();
				if (currentIndex == listSize - 1) {
					downloading = false;
					showProgress = false;
					loading = false;
					repaint();
					store.openStore(subListPrefix + String.valueOf(listId));
					recordInt = store.getRecordCount();
					store.closeStore();
					if (recordInt == 0) {
						store.openStore(subListPrefix + String.valueOf(listId));
						recordInt = store.addStringRecord(listData);
						store.closeStore();
						if (recordInt < 0) {
							backToListCmd = new Command("返回", Command.OK,
									1);
							showBackForm("手机容量已满!", "您需要重新打理一下您的"
									+ "存储空间了!您可以手动删除一些您已经" + "浏览的图片!请点击返回键,您可以回"
									+ "到主界面!");
							break;
						}
					} else {
						store.openStore(subListPrefix + String.valueOf(listId));
						int recordOK = store.setRecordString(1, listData);
						store.closeStore();
						if (recordOK < 0) {
							backToListCmd = new Command("返回", Command.OK,
									1);
							showBackForm("手机容量已满!", "您需要重新打理一下您的"
									+ "存储空间了!您可以手动删除一些已经浏览"
									+ "过的图片!请点击返回键,您可以回到主" + "界面!");
							break;
						}
					}
					cleanupOrphans();
					if (listMode == 1) {
						store.openStore(dateKey);
						recordInt = store.addStringRecord(String.valueOf(listId)
								+ "\u0007" + ownerKey + "\u0007");
						store.closeStore();
						if (recordInt < 0) {
							backToListCmd = new Command("返回", Command.OK, 1);
							showBackForm("手机容量已满!", "您需要重新打理一下您的"
									+ "存储空间了!您可以手动删除一些您已经"
									+ "浏览过的图片!请点击返回键回到上"
									+ "级界面!");
							break;
						}
					} else if (listMode == -1) {
						store.openStore(dateKey);
						int recordOK = store.setRecordString(insertPos, String
								.valueOf(listId)
								+ "\u0007"
								+ ownerKey
								+ "\u0007");
						store.closeStore();
						if (recordOK < 0) {
							backToListCmd = new Command("返回", Command.OK, 1);
							showBackForm("手机容量已满!", "您需要重新打理一下您的"
									+ "存储空间了!您可以手动删除一些已经"
									+ "浏览的图片!请点击返回键,回到上"
									+ "级界面!");
							break;
						}
					}
				}
				// 进入下一循环
				currentIndex++;
				for (int j = currentIndex; j < listSize; j++) {
					foundIndex = iApp.menuScreen.indexOf(itemIds[j], localIds);
					if (foundIndex < 0) {
						// 没有找到标识
						currentIndex = j;
						imageId = itemIds[j];
						downloading = true;
						startImmediate();
						break;
					} else {
						if (downloading == true) {
							downloading = false;
						}
						// 已经存在标识，装入图片
						recordIdText = StringUtil.getNthSegment(localRecords[foundIndex], 2, "\u0007").trim();
						store.openStore(imageBytesKey + listId);
						imageBytes = store.getRecordBytes(Integer.valueOf(recordIdText).intValue());
						store.closeStore();
						try {
							loadedImage = Image.createImage(imageBytes, 0,
									imageBytes.length);
						} catch (java.lang.IllegalArgumentException e) {
							System.out.println(e.getMessage());
						}// 由RecordStoreManager方法读取的并存于数组中的二进制数据创建图片对象
						if (j == listSize - 1) {
							currentItem = new ImageLabel(loadedImage, null,
									loadedImage, "    " + itemNames[j], 184, 30);
							currentItem.setImageAlign(512);
							currentItem.setVerticalAlign(11, 3);
							currentItem.setAlign(0, 26);// 初始化菜单项
							if (itemFlags[j] == 1) {
								currentItem.setIcon(true, downIcon);
							}
							addItem(currentItem);
							currentItem.setListener(this);
						} else {
							currentItem = new ImageLabel(loadedImage, null,
									loadedImage, "    " + itemNames[j], 184, 30);
							currentItem.setImageAlign(512);
							currentItem.setVerticalAlign(11, 3);
							currentItem.setAlign(0, 26);// 初始化菜单项
							if (itemFlags[j] == 1) {
								currentItem.setIcon(true, downIcon);
							}
							addItem(currentItem);
							currentItem.setListener(this);
							indicatorItem = new ImageLabel(iApp.lineImage,
									null, null);
							indicatorItem.setVerticalAlign(11, 4);// 初始化菜单项
							indicatorItem.setAlign(0, 35);// 初始化菜单项
							addItem(indicatorItem);
						}
						layoutItems();
						// 最后一项列表
						if (j == listSize - 1) {
							loading = false;
							showProgress = false;
							repaint();
							store.openStore(subListPrefix + String.valueOf(listId));
							recordInt = store.getRecordCount();
							store.closeStore();
							if (recordInt == 0) {
								store.openStore(subListPrefix + String.valueOf(listId));
								recordInt = store.addStringRecord(listData);
								store.closeStore();
								if (recordInt < 0) {
									backToListCmd = new Command("返回",
											Command.OK, 1);
									showBackForm("存储空间不足!", "您需要打理一下您"
											+ "的存储空间了!您可以清除" + "掉一些已经浏览"
											+ "的图片!请点击返回键回到上级" + "界面!");
									break;
								}
							} else {
								store.openStore(subListPrefix + String.valueOf(listId));
								int recordOK = store.setRecordString(1,
										listData);
								store.closeStore();
								if (recordOK < 0) {
									backToListCmd = new Command("返回",
											Command.OK, 1);
									showBackForm("手机容量已满!", "您需要打理一下您"
											+ "的存储空间了!您可以清除"
											+ "一些您已经浏览的图片了!"
											+ "请点击返回键回到上级主界面!");
									break;
								}
							}
							cleanupOrphans();
							if (listMode == 1) {
								store.openStore(dateKey);
								recordInt = store
										.addStringRecord(String.valueOf(listId)
												+ "\u0007" + ownerKey
												+ "\u0007");
								store.closeStore();
								if (recordInt < 0) {
									backToListCmd = new Command("返回",
											Command.OK, 1);
									showBackForm("手机容量已满!", "您需要打理一下您"
											+ "的存储空间了!您可以清除"
											+ "一些您已经浏览过的图片!"
											+ "点击返回键,您就能回到上级界面!");
									break;
								}
							} else if (listMode == -1) {
								store.openStore(dateKey);
								int recordOK = store.setRecordString(
										insertPos,
										String.valueOf(listId)
												+ "\u0007" + ownerKey
												+ "\u0007");
								store.closeStore();
								if (recordOK < 0) {
									backToListCmd = new Command("返回",
											Command.OK, 1);
									showBackForm("手机容量已满!", "您需要打理一下您"
											+ "的存储空间了!您可以清理"
											+ "一些您已经浏览过的图片!"
											+ "点击返回键,您就能回到上级界面!");
									break;
								}
							}
						}
					}
				}
				break;
			}
			if (connecting) {
				connecting = false;
				// 取得文本数据
				listData = downloader.getResult();
				parseList();
				loadItemStates();
				showItems();
			}
			break;
		case 2:
			repaint();
			break;
		case 3:
		case 101: {
			showProgress = false;
			downloading = false;
			connecting = false;
			store.openStore(subListPrefix + String.valueOf(listId));// 打开列表图片存储器
			int recordCount = store.getRecordCount();
			store.closeStore();
			if (recordCount == 0) {
				backToListCmd = new Command("返回", Command.OK, 1);
				showBackForm("网络连接故障!", "您的手机无法有效地接通网络!请您点击"
						+ "返回键回到上级界面,继续浏览其它的内容!"
						+ "您选择的连接方式若不为连接互联网," + "请改用此方式!");
				break;
			} else {
				backOnErrCmd = new Command("返回", Command.OK, 1);
				retryCmd = new Command("确认", Command.EXIT, 1);
				showRetryForm("网络连接故障!", "无法通畅地接通网络!请您点击确认键浏览"
						+ "已保存在手机中的内容!您若是想回到上"
						+ "级界面,请点击返回键!您选择的连接方"
						+ "式若不为连接互联网,请改用此方式!");
				break;
			}
		}
		default:
			break;
		}
	}

	public void parseList() {
		listSize = Integer.valueOf(StringUtil.getNthSegment(listData, 1, "\u0007").trim()).intValue();
		itemIds = new int[listSize];
		itemIdStrings = new String[listSize];
		itemNames = new String[listSize];
		itemUrls = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			itemIds[i] = Integer.valueOf(StringUtil.getNthSegment(listData, i * 3 + 2, "\u0007").trim()).intValue();
			itemIdStrings[i] = String.valueOf(itemIds[i]);
			itemNames[i] = StringUtil.getNthSegment(listData, i * 3 + 2 + 1, "\u0007").trim();
			itemUrls[i] = StringUtil.getNthSegment(listData, i * 3 + 2 + 2, "\u0007").trim();
		}
	}

	public void loadItemStates() {
		itemFlags = new int[listSize];
		for (int i = 0; i < listSize; i++) {
			store.openStore(String.valueOf(itemIds[i]));
			int recordInt = store.getRecordCount();
			store.closeStore();
			if (recordInt == 0) {
				itemFlags[i] = 0;
			} else {
				itemFlags[i] = 1;
			}
		}
	}

	public void cleanupOrphans() {
		// 删除孤独的展望图
		for (int i = 0; i < localIds.length; i++) {
			int index = 0;
			if (localIds[i].compareTo("null") != 0) {
				index = iApp.menuScreen.indexOf(Integer.valueOf(localIds[i]).intValue(), itemIdStrings);
			}
			if (index == -1) {
				int imageRecordID = Integer.valueOf(StringUtil.getNthSegment(
						localRecords[i], 2, "\u0007").trim())
						.intValue();
				store.openStore(imageBytesKey + listId);
				store.setRecordString(imageRecordID, "null");
				store.closeStore();
				store.openStore(imagePosKey + listId);
				store.setRecordString(i + 1, "null");
				store.closeStore();
				RecordStoreManager.deleteStore(localIds[i]);
			}
		}
	}

	public void showItems() {
		localRecords = iApp.menuScreen.readRecords(imagePosKey + listId);
		localIds = iApp.menuScreen.stripPrefixes(localRecords);
		int i = 0;
		for (i = 0; i < listSize; i++) {
			foundIndex = iApp.menuScreen.indexOf(itemIds[i], localIds);
			if (foundIndex >= 0) {
				// 已经存在标识，装入图片
				loadedImage = null;
				recordIdText = StringUtil.getNthSegment(localRecords[foundIndex], 2, "\u0007")
						.trim();
				store.openStore(imageBytesKey + listId);
				imageBytes = store.getRecordBytes(Integer.valueOf(recordIdText)
						.intValue());
				store.closeStore();
				try {
					loadedImage = Image.createImage(imageBytes, 0,
							imageBytes.length);
				} catch (java.lang.IllegalArgumentException e) {
					System.out.println(e.getMessage());
				}// 由RecordStoreManager方法读取的并存于数组中的二进制数据创建图片对象
				if (i == 0) {
					currentItem = new ImageLabel(loadedImage, null, loadedImage,
							"    " + itemNames[i], 184, 30);// 使用创建并初始化图片图标对象
					currentItem.setImageAlign(512);
					currentItem.setVerticalAlign(11, 8);// 设定图标对象的尺寸模式
					currentItem.setAlign(0, 26);
					if (itemFlags[i] == 1) {
						currentItem.setIcon(true, downIcon);
					}
					addItem(currentItem);// 添加到Ticker
					currentItem.setListener(this);
					indicatorItem = new ImageLabel(iApp.lineImage, null,null);
					indicatorItem.setVerticalAlign(11, 4);
					indicatorItem.setAlign(0, 35);
					addItem(indicatorItem);// 添加到Ticker
				} else if (i == listSize - 1) {
					currentItem = new ImageLabel(loadedImage, null, loadedImage,
							"    " + itemNames[i], 184, 30);// 使用创建并初始化图片图标对象
					currentItem.setImageAlign(512);
					currentItem.setVerticalAlign(11, 3);// 设定图标对象的尺寸模式
					currentItem.setAlign(0, 26);
					if (itemFlags[i] == 1) {
						currentItem.setIcon(true, downIcon);
					}
					addItem(currentItem);// 添加到Ticker
					currentItem.setListener(this);
				} else {
					currentItem = new ImageLabel(loadedImage, null, loadedImage,
							"    " + itemNames[i], 184, 30);// 使用创建并初始化图片图标对象
					currentItem.setImageAlign(512);
					currentItem.setVerticalAlign(11, 3);// 设定图标对象的尺寸模式
					currentItem.setAlign(0, 26);
					if (itemFlags[i] == 1) {
						currentItem.setIcon(true, downIcon);
					}
					addItem(currentItem);// 添加到Ticker
					currentItem.setListener(this);

					indicatorItem = new ImageLabel(iApp.lineImage, null,
							null);
					indicatorItem.setVerticalAlign(11, 4);
					indicatorItem.setAlign(0, 35);
					addItem(indicatorItem);// 添加到Ticker
				}

				if (iApp.selectedIndex == -1)
					layoutItems();
				if (i == listSize - 1) {
					showProgress = false;
					loading = false;
					downloading = false;
					repaint();
					if (iApp.selectedIndex != -1) {
						selectIndex(iApp.selectedIndex);
						iApp.selectedIndex = -1;
					}
					store.openStore(subListPrefix + String.valueOf(listId));
					int recordInt = store.getRecordCount();
					store.closeStore();
					if (recordInt == 0) {
						store.openStore(subListPrefix + String.valueOf(listId));
						recordInt = store.addStringRecord(listData);
						store.closeStore();
						if (recordInt < 0) {
							backToListCmd = new Command("返回", Command.OK, 1);
							showBackForm("手机容量已满!", "您需要打理一下您的"
									+ "存储空间了!您可以清除掉一些"
									+ "您已经浏览过的图片!请点击"
									+ "返回键回到上级界面!");
							break;
						}
					} else {
						store.openStore(subListPrefix + String.valueOf(listId));
						int recordOK = store.setRecordString(1, listData);
						store.closeStore();
						if (recordOK < 0) {
							backToListCmd = new Command("返回", Command.OK, 1);
							showBackForm("手机容量已满!", "您需要打理一下您的"
									+ "存储空间了!您可以清除掉"
									+ "一些您已经浏览过的图片!"
									+ "请点击返回键回到上级界面!");
							break;
						}
					}
					cleanupOrphans();
					if (listMode == 1) {
						store.openStore(dateKey);
						recordInt = store
								.addStringRecord(String.valueOf(listId)
										+ "\u0007" + ownerKey
										+ "\u0007");
						store.closeStore();
						if (recordInt < 0) {
							backToListCmd = new Command("返回", Command.OK, 1);
							showBackForm("手机容量已满!", "您需要打理一下您的"
									+ "存储空间了!您可以清除掉一些您"
									+ "已经浏览过的图片!请点击返回"
									+ "键回到上级界面!");
							break;
						}
					} else if (listMode == -1) {
						store.openStore(dateKey);
						int recordOK = store.setRecordString(insertPos, String
								.valueOf(listId)
								+ "\u0007"
								+ ownerKey
								+ "\u0007");
						store.closeStore();
						if (recordOK < 0) {
							backToListCmd = new Command("返回", Command.OK, 1);
							showBackForm("手机容量已满!", "您需要打理一下您"
									+ "的存储空间了!您可以清除掉一些"
									+ "您已经浏览过的图片!请点击返回"
									+ "键回到上级界面!");
							break;
						}
					}
				}
			} else {
				// 未找到标识，从互联网进行下载
				currentIndex = i;
				imageId = itemIds[i];
				downloading = true;
				startImmediate();
				break;
			}
		}
	}

	// 用户选择
	public static int selectedId;// 点击过的内容项对应的标识
	public static String selectedName;// 点击过的列表项对应的文字(由labels得到)
	public static String selectedUrl;// 点击过的列表项对应的空间路径
	// 命令对象
	Command backCmd;
	Command retryCmd;
	Command returnCmd;
	Command deleteConfirmCmd;
	Command backToListCmd;
	Command backOnErrCmd;
	// 列表数据
	int listSize;// 对象个数
	int[] itemIds;// 对象标识的集合
	int[] itemFlags;
	String listData;// 下载得到的列表信息
	int listId;// 上级窗口传过来的标识
	String ownerKey;// 上级窗口传过来的标记
	String subListPrefix;// 存储器前缀
	String dateKey;// 日期存储器名
	int lastEventCode;// 前一事件类型
	// 下载器
	RecordStoreManager store;
	HttpFetcher downloader;
	// 下载项目
	int currentIndex;// 当前列表项序号
	int imageId;// 图片标识
	boolean downloading;
	boolean connecting;
	// 图片
	Image loadedImage;// 已经从外存加载的图片
	byte[] imageBytes;
	byte[] imageData;
	int imageRecordId;
	String imageBytesKey;
	String imagePosKey;
	String recordIdText;
	int foundIndex;
	String[] itemNames;
	String[] itemUrls;
	Image downIcon;
	boolean loading;
	boolean showProgress;// 是否要显示标题和进度条
	int listMode;
	int insertPos;
	String[] keyList;
	String[] keys;
	String[] itemIdStrings;
	String[] localRecords;
	String[] localIds;
	// 演示项目
	ImageLabel indicatorItem;// 项目
	ImageLabel currentItem;
}
