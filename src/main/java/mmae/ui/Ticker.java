/*
 * A ScrollCanvas that calls onTick on its own thread. start(delay) launches the thread, and run
 * repeats onTick every delay milliseconds until stop sets the volatile flag. A delay of 0 runs
 * onTick once.
 */
package mmae.ui;

import javax.microedition.lcdui.Graphics;

public class Ticker extends ScrollCanvas implements Runnable {

	private Thread worker;

	public int delay;
	volatile boolean stopped = true;

	// 构造方法
	public Ticker() {
		delay = 1000;
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	// 子线程执行的代码
	public void onTick() {
		// 需要继承实现
	}

	// 子线程执行
	public void run() {
		if (delay == 0) {
			onTick();
			stop();
			return;
		}
		while (!stopped) {
			long beginTime = System.currentTimeMillis();
			onTick();
			// This loop yields instead of sleeping, and stopped is checked only after the wait
			// ends.
			while (System.currentTimeMillis() - beginTime < delay) {
				Thread.yield();
			}
		}
	}

	// 停止线程
	public void stop() {
		stopped = true;
		worker = null;
		System.gc();
	}

	// 启动线程
	public void start(int delay) {
		this.delay = delay;
		stopped = false;
		worker = new Thread(this);
		worker.start();
	}
	
	// 立即执行
	public void startImmediate() {
		start(0);
	}

}
