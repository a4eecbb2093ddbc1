/*
 * Runs the game's canvas, its frame loop and its key input, switching between the menu screen
 * (OmnitrixScreen, state 32) and play (GameScreen, state 16). The constructor sets the shared
 * geometry, fonts and frame sprites, opens the menu, and then starts the loop thread. Each loop
 * step updates play under the engine's lock, has the canvas painted, and then clears the keys that
 * this frame saw. Key callbacks turn key codes into bit masks in keyState and lastKeys and pass
 * them to the active screen. Other classes reach this state and the static helpers through the
 * static fields.
 */
package src;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

	public static GameEngine engine;
	public static MainMIDlet host;
	public static Graphics graphics;

	/**
	 * Milliseconds since the previous loop step, capped at 100 in run.
	 */
	public static int frameDelta;

	public static int keyState;		// Keys held down (screens zero it to consume them)
	public static int lastKeys;		// Keys pressed since the last frame
	/**
	 * Set to 1 by every key press; nothing here clears it.
	 */
	public static int startPressed;
	/**
	 * In play, a key release is held here until the next release arrives.
	 */
	public static boolean releaseFlag;
	public static int releaseCode;

	public static boolean noticePending;
	public static String noticeText;

	public static OmnitrixDial frame;			// Menu panel border
	public static OmnitrixDial gameFrame;		// In-game panel border
	public static OmnitrixDial loadSprite;
	public static OmnitrixDial sparkSheet;

	public static int collapsedY, insetTop, insetLeft, insetRight;
	public static int topMargin, leftMargin, rightMargin, contentOffsetY;
	public static int screenFrame, screenPhase;
	public static int animTick, animFrame;

	public int state;	// 32 = menu, 16 = game

	private OmnitrixScreen menu;
	private Thread thread;
	private boolean running;
	private boolean paused;	// From pauseApp until the canvas is shown again
	private long lastTime;

	public GameEngine(MainMIDlet midlet) {
		setFullScreenMode(true);
		engine = this;
		host = midlet;

		// Screen geometry, before OmnitrixScreen, GameScreen and Entity are used.
		GameUtils.areaWidth = getWidth();
		GameUtils.areaHeight = getHeight();
		// Halves, quarters and eighths of the screen: a 240-wide screen gives 120, 60 and 30.
		GameUtils.offsetX = GameUtils.areaWidth >> 1;
		GameUtils.offsetY = GameUtils.areaHeight >> 1;
		GameUtils.insetX = GameUtils.areaWidth >> 2;
		GameUtils.insetY = GameUtils.areaHeight >> 2;
		GameUtils.marginX = GameUtils.areaWidth >> 3;
		GameUtils.marginY = GameUtils.areaHeight >> 3;
		GameUtils.canvasHeight = 240;
		GameUtils.fieldHeight = 92;
		GameUtils.respawnOffsetY = 46;
		GameUtils.viewMargin = 46;
		GameUtils.wideMargin = 92;

		GameUtils.initGame(this);
		for (int i = 0; i < 4; i++) {
			GameUtils.loadFont(i);
		}
		GameUtils.setFont(GameUtils.FONT_SMALL);

		frame = new OmnitrixDial("FRAM");
		gameFrame = new OmnitrixDial("FRAM", 1);
		sparkSheet = new OmnitrixDial("ESFX");
		// The frame sprite's first region sets the panel insets: a region 8 wide gives 8 on the
		// left and 16 on the right.
		leftMargin = insetLeft = frame.regionWidth[0];
		rightMargin = insetRight = frame.regionWidth[0] << 1;
		contentOffsetY = insetTop = frame.regionHeight[0];
		topMargin = collapsedY = frame.regionHeight[0] << 1;

		// The menu must exist before the thread starts, because paint and key handling look for
		// it.
		setScreen(32);
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Id 32 builds a new menu and requests its music, and id 16 releases the menu and creates the
	 * game. Any other id is a menu sub-state, and it is ignored when no menu exists.
	 */
	public final void setScreen(int id) {
		if (id == 32) {
			state = 32;
			GameUtils.pendingText = host.getAppProperty("MIDlet-Version");	// Shown in the credits
			menu = new OmnitrixScreen(this);
			GameUtils.requestSound(1, true);
		} else if (id == 16) {
			state = 16;
			menu.release();
			menu = null;
			GameScreen.create(this);
		} else if (menu != null) {
			menu.setState(id);
		}
	}

	public final void run() {
		lastTime = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// A stall is clamped so that play never jumps far: a 350 ms gap counts as 100.
			frameDelta = (int) Math.min(now - lastTime, 100);
			lastTime = now;
			boolean frame;
			int keys;
			synchronized (this) {
				frame = !paused;	// Nothing moves on while the MIDlet is paused
				// Only the keys seen now are cleared after the paint, so a key pressed during the
				// paint survives to the next frame.
				keys = lastKeys;
				if (frame) {
					GameUtils.playPendingSound();
					if (state == 16 && GameScreen.instance != null) {
						GameScreen.instance.update(frameDelta);
					}
				}
			}
			if (frame) {
				// serviceRepaints waits for paint, which takes the same lock, so both calls run
				// outside the synchronized block.
				repaint();
				serviceRepaints();
			}
			synchronized (this) {
				lastKeys &= ~keys;	// Kept until this frame's paint has seen them
			}
			try {
				// This aims at 40 ms per frame: a frame that took 30 ms sleeps 10. The sleep is
				// never shorter than 5 ms, so key events can still get the lock.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		graphics = g;
		synchronized (this) {
			if (state == 32 && menu != null) {
				menu.paint(g, frameDelta);
			} else if (state == 16 && GameScreen.instance != null) {
				GameScreen.instance.render(g);
			}
		}
	}

	// In play 2/4/5/6/8 are the joystick (up, left, fire, right, down), as GameScreen.handleKey equates them.
	private static final int[] KEYPAD = { 0, 0, 2048, 0, 16384, 32768, 8192, 0, 4096, 0 };

	/**
	 * Digits 0-9 without a joystick meaning in play map to bit 18 plus the digit, so KEY_NUM3
	 * gives 1 << 21. The soft keys -6 and -7 give 65536 and 131072, and game actions give the
	 * joystick bits. Any other key comes back as its raw code.
	 */
	private final int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			int pad = KEYPAD[keyCode - KEY_NUM0];
			// KEY_NUM5 gives 32768 (fire) in play, but 1 << 23 in the menu.
			return state == 16 && pad != 0 ? pad : 1 << (18 + keyCode - KEY_NUM0);
		}
		if (keyCode == -6) {
			return 65536;
		}
		if (keyCode == -7) {
			return 131072;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 2048;
		case DOWN:
			return 4096;
		case RIGHT:
			return 8192;
		case LEFT:
			return 16384;
		case FIRE:
			return 32768;
		}
		return keyCode;
	}

	/**
	 * The bit goes into both the held mask and the pressed-since-last-frame mask. Input goes to
	 * the menu only while in state 32; otherwise it goes to GameScreen.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keyState |= bit;
		lastKeys |= bit;
		startPressed = 1;
		if (state == 32 && menu != null) {
			menu.handleKey(bit, keyCode);
		} else {
			GameScreen.handleKey(bit);
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		// In play, each release first applies the one stored before it, then stores its own.
		// Releasing 4 and then 6 therefore clears 4's bit only when 6 is released.
		if (state == 16) {
			if (releaseFlag) {
				onKeyRelease(releaseCode);
			}
			releaseFlag = true;
			releaseCode = bit;
		} else {
			onKeyRelease(bit);
		}
	}

	public static final void onKeyRelease(int bit) {
		keyState &= ~bit;
		GameScreen.handleKeyRelease(bit);
	}

	public static final boolean isKeyDown(int mask) {
		return (keyState & mask) != 0;
	}

	// Edge test: true once for a key pressed since the last frame.
	public static final boolean isKeyPressed(int mask) {
		// The tested bits are consumed, so a second call in the same frame returns false.
		boolean pressed = (lastKeys & mask) != 0;
		lastKeys &= ~mask;
		return pressed;
	}

	// Soft key icons: 0 resume, 1 next, 2 skip, 3 pause, 4 back, 5 select, 6 transform, 7 menu, -1 none.
	public static final void drawButtons(Graphics g, int left, int right) {
		GameUtils.resetClip();
		drawButton(g, left, 2);
		// The left icon sits at x 2 and the right one 16 pixels from the right edge.
		drawButton(g, right, GameUtils.areaWidth - 16);
	}

	private static void drawButton(Graphics g, int icon, int x) {
		// Icons are drawn in the bottom 16 rows: y is 304 on a 320-high screen.
		int y = GameUtils.areaHeight - 16;
		g.setColor(0x00ff00);
		// Icon ids outside 0-7, such as -1, draw nothing.
		switch (icon) {
		case 0:
			g.fillTriangle(x + 3, y + 2, x + 3, y + 12, x + 12, y + 7);
			break;
		case 1:
		case 2:
			// Icons 1 and 2 share this triangle, and icon 2 adds a second one to its right.
			g.fillTriangle(x, y + 2, x, y + 12, x + 7, y + 7);
			if (icon == 2) {
				g.fillTriangle(x + 7, y + 2, x + 7, y + 12, x + 14, y + 7);
			}
			break;
		case 3:
			g.fillRect(x + 3, y + 2, 3, 11);
			g.fillRect(x + 9, y + 2, 3, 11);
			break;
		case 4:
			g.setColor(0xff4040);
			g.drawLine(x + 2, y + 2, x + 12, y + 12);
			g.drawLine(x + 12, y + 2, x + 2, y + 12);
			break;
		case 5:
			g.drawLine(x + 1, y + 7, x + 5, y + 12);
			g.drawLine(x + 5, y + 12, x + 13, y + 2);
			break;
		case 6:
			g.drawArc(x + 1, y + 1, 13, 13, 0, 360);
			g.fillTriangle(x + 4, y + 4, x + 11, y + 4, x + 7, y + 8);
			g.fillTriangle(x + 4, y + 11, x + 11, y + 11, x + 7, y + 7);
			break;
		case 7:
			for (int i = 0; i < 3; i++) {
				g.fillRect(x + 2, y + 3 + i * 4, 11, 2);
			}
			break;
		}
	}

	public static final void showNotice(String text) {
		// The alert is shown, and the display returns to this canvas once it is dismissed.
		Display.getDisplay(host).setCurrent(new Alert(null, text, null, AlertType.INFO), engine);
	}

	// Vibration follows the player's option.
	public static final void vibrate(int ms) {
		if (GameUtils.vibrationEnabled) {
			Display.getDisplay(host).vibrate(ms);
		}
	}

	public static final void pulse(int ms) {
		Display.getDisplay(host).flashBacklight(ms);
	}

	public final void exit() {
		host.destroyApp(true);
	}

	/**
	 * The game's own menu is opened, so play stays halted when the canvas returns; the loop also
	 * stops updating and painting while paused.
	 */
	public final synchronized void pause() {
		paused = true;
		if (state == 16 && GameScreen.instance != null) {
			GameScreen.instance.openMenu();
		}
		GameUtils.stopSound();
	}

	// startApp shows the canvas again after a pause: the game goes on, and the menus' music.
	protected final synchronized void showNotify() {
		// Only the menus restart their music here; play waits in its pause menu.
		if (paused && state == 32) {
			GameUtils.requestSound(1, true);
		}
		paused = false;
	}

	public final void release() {
		// The loop ends after its current sleep, and the lock keeps the release from overlapping a
		// frame.
		running = false;
		synchronized (this) {
			if (menu != null) {
				menu.release();
				menu = null;
			}
			GameUtils.releaseSound();
		}
	}
}
