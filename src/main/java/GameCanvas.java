/*
 * Runs a J2ME game shell on one full-screen canvas. update() is the main loop. Each frame it
 * latches key and pointer input, builds a new Screen when a scene is queued, and calls that
 * screen's init and update. It then repaints and sleeps to hold frameDelay. Queued scenes wait
 * while a closing transition or loading runs, and paint() advances the transition and ends
 * loading. A second thread eases a progress bar toward DrawUtil.loadProgress. Static state also
 * holds two record-store groups, kept in a fixed field order, and a carousel menu with confirm
 * dialogs that updateMenu drives and drawDialog draws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * 主类，负责初始游戏，输入控制，主流程的调度及画面的处理
 */
public final class GameCanvas extends Canvas implements Screen, Runnable {
	// //////////////////////////////////////////////
	//
	// 游戏常量 Game Constants
	//
	// //////////////////////////////////////////////

	/** 系统小号字体 */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 游戏字符串定义 */
	public static String[] texts = { "确认退出", "是", "否", "更多精彩游戏", "尽在游戏频道",
			"wap.games.example", "确认", "退出", "链接游戏频道并退", "出游戏，是否继续", "是否返回主菜单" };

	// 游戏配置信息
	public static int viewWidth = 240;
	public static int viewHeight = 320;
	/**
	 * Top-left of the game view on the canvas, plus the canvas size itself. sizeChanged sets all
	 * four, and paint fills everything outside the view rectangle with black.
	 */
	public static int viewX;
	public static int viewY;
	public static int canvasWidth;
	public static int canvasHeight;

	/** 硬编码：带帧延时控制的游戏循环时间（毫秒） */
	public static int frameDelay = 66;

	// //////////////////////////////////////////////
	//
	// 游戏资源 Game Resources
	//
	// //////////////////////////////////////////////

	/*
	 * 游戏状态，逻辑控制 GameState, Logic
	 */

	/** 游戏退出标志 */
	public static boolean exitRequested;

	/** 游戏暂停标志 */
	public static boolean paused;

	/*
	 * 游戏动画，图像，及绘画操作 GameAnimation, Image and Paint
	 */

	/** 图像缓存 */
	public static Image[][] images;

	/** 游戏调试信息显示标志 */
	public static boolean showDebugInfo;

	// 存储结构
	public static final byte intCounts[] = { 16, 17 };// 整型
	/**
	 * Field counts per record group, indexed 0 and 1. Group 0 holds 16 ints, 4 bytes and 12
	 * strings; group 1 holds 17 ints. The data arrays below are sized to match, and loadData and
	 * saveData both walk them in this order: ints, shorts, bytes, strings.
	 */
	public static final byte shortCounts[] = { 0, 0 };// short型
	public static final byte byteCounts[] = { 4, 0 };// byte型
	public static final byte stringCounts[] = { 12, 0 };// 字符串型
	/**
	 * A group's record is its fields as DataOutputStream writes them: 4 bytes per int, 2 per
	 * short, 1 per byte, and a 2-byte length plus modified UTF-8 per string. Group 1, with 17
	 * ints, is exactly 68 bytes.
	 */
	private static int intData[][] = { new int[16], new int[17] };
	public static short shortData[][] = { new short[0], new short[0] };
	private static byte byteData[][] = { new byte[4], new byte[0] };
	public static String stringData[][] = { new String[12], new String[0] };

	/**
	 * These are bit masks from keyToMask. keyState is the live held set, while keyPressedBits and
	 * keyReleasedBits collect edges since the last latchInput. A key pressed and released between
	 * two frames therefore still reads as pressed for one frame.
	 */
	private static int keyState;// 当前按钮状态标志
	private static int keyPressedBits;// 新按下的按钮标志
	private static int keyReleasedBits;// 新弹起的按钮标志
	private static boolean pointerDown;
	private static int pointerX;
	private static int pointerY;
	/**
	 * Per-frame snapshots taken by latchInput. isPressed, isDown and isActive read these, not the
	 * live bits.
	 */
	public static int pressedKeys;// 本帧新按下的按钮
	private static int downKeys;// 本帧的按钮状态
	/**
	 * Pointer position frozen by latchInput. pointerInRect tests these values, not the live
	 * pointerX and pointerY.
	 */
	public static int frameX;
	public static int frameY;
	public static GameCanvas instance = null;
	/**
	 * Replaced by update when a queued scene is applied. paint draws it only when it is non-null.
	 */
	private static Screen currentScreen;// 当前逻辑基础

	/** Pending scene id to execute in the next update step. -1 means no pending scene. */
	private static int pendingScene = 1;
	/** Pending sub-state id passed to the screen's init. -1 means none. */
	private static int pendingSceneId = 0;
	/** Current sub-state id of the running screen. */
	public static int sceneId;

	/** Previous sub-state id. */
	public static int prevSceneId;

	/** True until the first scene after the logo is entered. */
	public static boolean firstRun = true;

	/**
	 * Number of alpha levels supported by the device.
	 * 2: no alpha support
	 * 256: supports alpha, but does not support blending
	 * >256: supports alpha and blending
	 */
	public static int alphaLevels;

	/** 硬编码：各转场效果的帧数 */
	private static final byte[] transitionFrames = { 8, 10, 10, 8, 8, 16, 16 };

	/**
	 * 0 means no transition, 2 means the view is being covered and 1 means it is being uncovered.
	 * While it is 2, update() skips scene switching and screen logic, so a queued scene appears
	 * only behind a fully covered view.
	 */
	public static int transitionState = 0;// 游戏转场状态（进入，退出）

	/** 硬编码：选择0-6的转场效果（-2：随机，-1：无转场效果） */
	public static int transitionType = -2;

	/**
	 * 硬编码：随机挑选转场动画（transitionType对应0-6选择动画，-1/-2选择无/随机动画）
	 * 默认：使用随机动画
	 */
	private static boolean randomTransition = transitionType == -2;

	/** 转场总帧数 */
	private static byte transitionDuration;

	/**
	 * Advanced by transitionStep once per paint and clamped to transitionDuration.
	 */
	private static byte transitionProgress;// 转场计时器

	/** 硬编码：转场步骤因子 */
	public static byte transitionStep = 1;

	/** 硬编码：游戏转场颜色 */
	public static int overlayColor = 0xff000000;

	/**
	 * True from startLoadingThread until paint sees displayedProgress reach 100. While it is set,
	 * input is cleared each frame, screen logic is skipped and paint draws only the progress bar.
	 */
	private static boolean loading = false;

	/**
	 * The percentage the bar shows. It trails DrawUtil.loadProgress and only run() moves it.
	 */
	private static int displayedProgress = 0;

	/** 菜单图片 */
	public static SpriteSheet menuSprites;

	public static SpriteSheet dialogSprites;

	// 菜单相关设置
	private static byte[] menuGroupIds = { -1, 7, -1 };

	/** 根菜单组 */
	private static byte baseMenu;

	public static String helpText;

	private static ScrollText scrollPanel = null;
	/**
	 * menuGroup is the group on show and menuIndex a position in menuItemFrames[menuGroup]. Group
	 * g is entered from an item whose id equals menuGroupIds[g]. In the shown lists only group 1
	 * (id 7) can be reached this way, because -1 matches no item.
	 */
	private static byte menuGroup;
	private static byte menuIndex;

	private static byte savedGroup;

	private static byte savedItem;

	// Menu state
	public static byte menuState;

	/**
	 * Holds -1 when nothing is queued. handleMenuKey and the dialog handlers store a state here,
	 * and the next updateMenu call applies it and rebuilds the buttons.
	 */
	public static byte pendingMenuState;
	/**
	 * Set when a menu item changes a group 0 setting byte. The next back action in menu state 0
	 * saves group 0 once and clears it.
	 */
	private static boolean menuDirty;

	// 菜单按钮
	public static MenuButton[] menuItems = new MenuButton[0];

	// 菜单图标绘画及动画
	public static boolean showMenuItems = true;

	/**
	 * Set by loadMenu to the view's horizontal centre, 36 pixels above the view bottom. For
	 * example, a 240x320 view at 0,0 gives (120, 284).
	 */
	public static int menuCenterX;
	public static int menuCenterY;

	private static int fillState = 0;
	private static int fillColor = -7680;
	private static int fillRate = 9600;

	/**
	 * Recomputed every frame in menu state 0. The arrows are drawn and hit-tested this far either
	 * side of menuCenterX.
	 */
	private static int menuWidthHalf;

	/** 效果类型 */
	private static final int BEZIER_EFFECT = 0;

	private static final int FIREWORK_EFFECT = 1;

	// 菜单选项配置

	public static int selectedMenuItem = 0;

	/**
	 * Offset added to every coordinate in drawEffects.
	 */
	private static int effectOriginX;

	private static int effectOriginY;

	/** 效果队列 */
	private static int[][] effects = {};

	// /////////////////////////////////////////////////////////////////
	//
	// 数据操作方法 Data Manipulation Methods
	//
	// /////////////////////////////////////////////////////////////////

	private static void resetGroup(int group) {
		// Zeroes every field of the group and sets the strings to empty, so a later saveData has a
		// value for each writeUTF. It then applies the defaults: group 0 ends with byte 0 = 0,
		// byte 1 = 1 and byte 3 = 1, and group 1 sets saved int 0 to -1 and writes itself at once.
		for (int i = 0; i < intCounts[group]; i++) {
			intData[group][i] = 0;
		}
		for (int i = 0; i < shortCounts[group]; i++) {
			shortData[group][i] = 0;
		}
		for (int i = 0; i < byteCounts[group]; i++) {
			byteData[group][i] = 0;
		}
		for (int i = 0; i < stringCounts[group]; i++) {
			stringData[group][i] = "";
		}

		switch (group) {
		case 0:
			setByteData0(0, 0);
			setByteData0(1, 1);
			setByteData(0, 3, 1);
			break;
		case 1:
			setSavedInt(0, -1);
			saveData(1);
			break;
		}
	}

	/**
	 * Fills group recordType from its record and returns true. It returns false when
	 * DrawUtil.readBytes gives null or the stream throws IOException, including EOFException when
	 * the record is shorter than the layout. Fields read before such a failure keep their new
	 * values. The read order must match saveData exactly.
	 */
	public static boolean loadData(int recordType) {
		// RMS
		int rmsRecordId = recordType;

		// 分页记录
		if (recordType == 1) {
			// Group 1's record id is shifted by DrawUtil.slotOffset of group 0's byte 2. Group 0
			// must therefore be loaded or reset before group 1 is read or written, and loadImages
			// keeps that order.
			rmsRecordId = rmsRecordId + DrawUtil.slotOffset(
					getByteData(2), 0, 0);
		}

		byte[] data = DrawUtil.readBytes(rmsRecordId);
		if (data == null) {
			return false;
		}

		try {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data));

			// 读取各元素类型
			for (int i = 0; i < intCounts[recordType]; i++) {
				intData[recordType][i] = dis.readInt();
			}

			for (int i = 0; i < shortCounts[recordType]; i++) {
				shortData[recordType][i] = dis.readShort();
			}

			for (int i = 0; i < byteCounts[recordType]; i++) {
				byteData[recordType][i] = dis.readByte();
			}

			for (int i = 0; i < stringCounts[recordType]; i++) {
				stringData[recordType][i] = dis.readUTF();
			}

			dis.close();
			return true;
		} catch (IOException iOEx) {
			return false;
		}
	}

	/**
	 * 保存数据到记录存储
	 */
	public static void saveData(int recordType) {
		// RMS
		int rmsRecordId = recordType;

		// 分页记录
		if (recordType == 1) {
			// Uses the same record id rule as loadData. If group 0's byte 2 changes between a load
			// and a save, group 1 goes to a different record.
			rmsRecordId = rmsRecordId + DrawUtil.slotOffset(
					getByteData(2), 0, 0);
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		// On IOException the method returns before writeBytes, so the stored record keeps its
		// previous contents.
		try {
			// 保存所有字段
			for (int i = 0; i < intCounts[recordType]; i++) {
				dataOutputStream.writeInt(intData[recordType][i]);
			}

			for (int i = 0; i < shortCounts[recordType]; i++) {
				dataOutputStream.writeShort(shortData[recordType][i]);
			}

			for (int i = 0; i < byteCounts[recordType]; i++) {
				dataOutputStream.writeByte(byteData[recordType][i]);
			}

			for (int i = 0; i < stringCounts[recordType]; i++) {
				dataOutputStream.writeUTF(stringData[recordType][i]);
			}

			// Closing the DataOutputStream flushes it, so toByteArray sees every field.
			dataOutputStream.close();

			byte data[] = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();

			// 将数据保存到RMS
			DrawUtil.writeBytes(rmsRecordId, data);
		} catch (IOException iOEx) {
			return;
		}
	}

	/**
	 * setByteData takes a group index. The accessors below are fixed to one group: setByteData0,
	 * getByteData, getIntData and setIntData use group 0, and getSavedInt and setSavedInt use
	 * group 1. None checks bounds, so an index past the group's count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void setByteData(int setType, int start, int value) {
		byteData[setType][start] = (byte) value;
	}

	private static int getIntData(int start) {
		return intData[0][start];
	}

	private static void setIntData(int start, int value) {
		intData[0][start] = value;
	}

	private static byte getByteData(int start) {
		return byteData[0][start];
	}

	private static void setByteData0(int start, int value) {
		byteData[0][start] = (byte) value;
	}

	public static int getSavedInt(int start) {
		return intData[1][start];
	}

	public static void setSavedInt(int start, int value) {
		intData[1][start] = value;
	}

	// 键盘输入处理

	/** 把按键码映射为按键位 */
	private static final int keyToMask(int key) {
		// Each key code maps to a bit, so held keys combine by OR and are tested with a mask.
		// Codes 48 to 57, MIDP's KEY_NUM0 to KEY_NUM9, give bits 1 to 512. Several codes share a
		// bit: -21, -6 and 21 all give 65536, one of the soft-key bits named in updateMenu. Code
		// -8 sets two bits, 67108864 plus 2097152. Any unlisted code gives Integer.MIN_VALUE, the
		// sign bit, so unknown keys all register as one common key.
		switch (key) {
		case -50:
			return 4194304;
		case -31:
			return 67108864;
		case -30:
		case -9:
			return 33554432;
		case -23:
		case 23:
			return 8388608;
		case -22:
		case -7:
		case 22:
			return 131072;
		case -21:
		case -6:
		case 21:
			return 65536;
		case -20:
		case -5:
		case 20:
			return 262144;
		case -12:
			return 16777216;
		case -11:
			return 1048576;
		case -10:
		case 10:
			return 524288;
		case -8:
			return 69206016;
		case -4:
		case 5:
			return 32768;
		case -3:
		case 2:
			return 16384;
		case -2:
		case 6:
			return 8192;
		case -1:
		case 1:
			return 4096;
		case 35:
			return 1024;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return Integer.MIN_VALUE;
		}
	}

	public final void keyPressed(int keyCode) {
		int keyMask = keyToMask(keyCode);

		// A press is recorded twice: as an edge for this frame, and as held state until
		// keyReleased clears the bit.
		keyPressedBits |= keyMask;
		keyState |= keyMask;
	}

	public final void keyReleased(int keyCode) {
		int keyMask = keyToMask(keyCode);

		keyReleasedBits |= keyMask;
		// Clearing the bit from keyState leaves keyPressedBits alone, so a tap shorter than a
		// frame is still latched as a press.
		keyState &= ~keyMask;
	}

	public final void pointerPressed(int x, int y) {
		// Touch uses bit 0x8000000, which no keyToMask result contains, so isPressed(0x8000000)
		// detects a new tap. The tap point is kept for latchInput to copy.
		keyPressedBits |= 0x8000000;
		keyState |= 0x8000000;
		pointerDown = false;

		pointerX = x;
		pointerY = y;
	}

	public final void pointerReleased(int x, int y) {
		keyReleasedBits |= 0x8000000;
		keyState &= ~0x8000000;
		pointerDown = false;

		pointerX = x;
		pointerY = y;
	}

	public final void pointerDragged(int x, int y) {
		pointerDown = true;

		pointerX = x;
		pointerY = y;
	}

	/** 每帧调用一次以锁存游戏输入 */
	private static final void latchInput() {
		// pressedKeys holds the keys newly pressed this frame, and downKeys holds the keys down
		// now.
		pressedKeys = keyPressedBits;

		downKeys = keyState;

		// The pointer position is frozen for the whole frame, so every button hit test in one
		// frame sees the same point.
		frameX = pointerX;
		frameY = pointerY;

		// 清除按钮状态标志
		keyPressedBits = 0;
		// Released edges are cleared here, but keyState is not, so held keys carry over into the
		// next frame's downKeys.
		keyReleasedBits = 0;
	}

	/** 清除所有键/按钮的状态 */
	private static final void clearInput() {
		// Drops both edges and the held state, so a key still physically held reads as up until it
		// is pressed again. It is used during transitions and loading, on showNotify and on
		// resume.
		keyPressedBits = 0;
		keyState = 0;
		keyReleasedBits = 0;
		pointerDown = false;

		pressedKeys = 0;
		downKeys = 0;
	}

	/** 本帧键是否刚被按下 */
	public static final boolean isPressed(int keyMask) {
		// Tests the new-press bits. isDown tests the held state.
		if ((pressedKeys & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/** 本帧键是否处于按下状态 */
	public static final boolean isDown(int keyMask) {
		if ((downKeys & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/** 返回键是否刚被按下过或处于当前按下的状态 -也就是说，isDown或isPressed是true */
	public static final boolean isActive(int keyMask) {
		// A key tapped between frames has its bit in pressedKeys but not in downKeys, and this
		// test is still true for it.
		if (((pressedKeys | downKeys) & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// 触摸屏
	private static boolean pointerInRect(int x, int y, int width,
			int height) {
		// Only a new touch this frame counts, not a drag or a held finger. The latched frameX and
		// frameY are checked against the rectangle by DrawUtil.inRect.
		if (isPressed(0x8000000)
				&& DrawUtil.inRect(frameX, frameY, x, y, width, height)) {
			return true;
		}

		return false;
	}

	/** 显示或者隐藏游戏到后台暂停 */
	private static void setPaused(boolean newPaused) {
		// 如果状态没有改变
		if (paused == newPaused) {
			// Returns early when the state is unchanged, so repeated pause or resume calls do not
			// clear input again.
			return;
		}

		// 恢复运行时清除所有按下的键和按钮
		if (!newPaused) {
			clearInput();
		}

		paused = newPaused;
	}

	// //////////////////////////////////////////////
	//
	// 图形，图形或图像加载 Graphics, Graphics or Image loading
	//
	// //////////////////////////////////////////////

	/** 快速填充整个屏幕的背景颜色 */
	public static final void fillBackground(Graphics graphics, int col) {
		// Fills only the view rectangle, not the letterbox around it.
		graphics.setColor(col);
		graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
	}

	/**
	 * 剪切到整个游戏视图（不是整个画布）
	 */
	private static void setClipToView(Graphics graphics) {
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	public GameCanvas() {
		// Stores the one instance that startLoadingThread later hands to a new Thread and
		// repaints. A GameCanvas must exist before that call.
		instance = this;
	}

	public final void init() {
	}

	// /////////////////////////////////////////////////////////////////
	//
	// 初始加载和资源处理 Initial loading & Resource handling
	//
	// /////////////////////////////////////////////////////////////////

	/**
	 * 加载启动资源并读取存档
	 */
	private static void loadImages() {
		// Reallocates the 43-slot image cache on every call, then continues only while firstRun is
		// set. The first time, it loads two dialog frames from loading.pak and starts the loading
		// bar. It then loads group 0, adds one to its int 0 and saves it, and only after that
		// loads or resets group 1, whose record id depends on group 0.
		images = new Image[43][];

		if (!firstRun) {
			return;
		}

		DrawUtil.loadPak("/loading.pak");

		dialogSprites = new SpriteSheet();
		for (int i = 0; i < 2; i++) {
			dialogSprites.addFrame(DrawUtil.loadPakImage(i));
		}

		DrawUtil.finishLoad();

		startLoadingThread();

		DrawUtil.loadProgress += 2;

		// 从保存的分页读取
		if (!loadData(0)) {
			resetGroup(0);

		}
		setIntData(0, getIntData(0) + 1);
		saveData(0);

		DrawUtil.loadProgress += 2;

		// 读取标志数据
		if (!loadData(1)) {
			resetGroup(1);
			saveData(1);
		}

	}

	public final synchronized void sizeChanged(int newWidth, int newHeight) {
		// Canvas size only grows, because Math.max keeps the largest reported width and height.
		// The view is capped at 240x320 and centred. For example, a 360x640 canvas gives a 240x320
		// view at viewX 60, viewY 160.
		canvasWidth = Math.max(canvasWidth, newWidth);
		canvasHeight = Math.max(canvasHeight, newHeight);

		// 游戏视图最大240x320，居中于画布
		viewWidth = Math.min(canvasWidth, 240);
		viewHeight = Math.min(canvasHeight, 320);

		viewX = (canvasWidth - viewWidth) >> 1;
		viewY = (canvasHeight - viewHeight) >> 1;
	}

	/**
	 * 主循环
	 */
	public final void update() {

		// The canvas is made current and full screen before getWidth and getHeight are read, so
		// the first sizeChanged call sees the full-screen size.
		Display.getDisplay(DrawUtil.midlet).setCurrent(this);

		setFullScreenMode(true);

		setFullScreenMode(true);

		alphaLevels = Display.getDisplay(DrawUtil.midlet).numAlphaLevels();

		// 处理任何尺寸变化
		sizeChanged(getWidth(), getHeight());

		// The whole loop sits inside one try, so any exception, including one from Thread.sleep,
		// prints its trace and ends update.
		try {
			// 运行直到请求退出
			while (!exitRequested) {
				long start = System.currentTimeMillis();

				// 如果处于转场效果或加载，则清除按钮
				if (transitionState != 0 || loading) {
					clearInput();
				} else {
					latchInput();
				}

				// While the view is being covered (state 2) or loading runs, no scene switch
				// happens and the screen is not updated, though paint keeps drawing it. A queued
				// switch takes effect in the frame after paint finishes the cover and starts the
				// uncover.
				if (transitionState != 2 && !loading) {
					if (pendingScene >= 0) {
						// 释放菜单空间
						releaseMenu();

						// The old screen is dropped and frameDelay is reset to 66 before the new
						// screen is built, so a screen that changed the frame rate does not pass
						// it on.
						currentScreen = null;

						DrawUtil.setFont(Font.SIZE_SMALL);

						frameDelay = 66;

						// The logo scene (1) skips loadImages, so firstRun stays true through it.
						// The first later scene then does the one-time resource and save loading.
						if (pendingScene != 1) {
							loadImages();
						}

						sceneId = -1;

						switch (pendingScene) {
						case 1:
							currentScreen = new LogoSplash();
							break;
						case 2:
							currentScreen = new CoverScreen();
							break;
						case 6:
							currentScreen = new GameScene();
							break;
						case 10:
							break;
						case 12:
							// Scene 12 ends the game: exitRequested stops the while loop, the
							// closing transition is started, and update returns at once.
							exitRequested = true;

							startTransition(2);

							return;
						default:
							if (isPressed(65536)) {
								pendingScene = 12;
								break;
							}

							if (isPressed(131072)) {
								queueSceneOnly(2);
							}
							break;
						}

						if (pendingScene != 1) {
							firstRun = false;
						}

						pendingScene = -1;
					}

					// 切换子状态
					if (pendingSceneId >= 0) {
						// A queued sub-state id (0 or more) moves sceneId into prevSceneId, takes
						// the new id and calls init before this frame's update. Since sceneId was
						// set to -1 on a scene switch, a new screen's first state sees prevSceneId
						// -1. At start, pendingScene is 1 and pendingSceneId is 0, so the first
						// frame builds LogoSplash and inits it with sceneId 0.
						prevSceneId = sceneId;
						sceneId = pendingSceneId;
						pendingSceneId = -1;
						currentScreen.init();
					}
					currentScreen.update();
				}

				// serviceRepaints makes paint, including its transition step, finish before the
				// timing check, so a frame's measured cost includes drawing.
				repaint();
				serviceRepaints();

				++DrawUtil.frameCount;

				// 延迟游戏循环
				long delay;
				// Sleeps away the rest of frameDelay: 20 ms of work with frameDelay 66 sleeps 46
				// ms, about 15 frames per second. An overrunning frame only yields, with no
				// catch-up.
				if ((delay = System.currentTimeMillis() - start) < frameDelay) {
					Thread.sleep(frameDelay - delay);
				} else {
					Thread.yield();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Scene / transition control
	//
	// /////////////////////////////////////////////////////////////////////////

	private static void startClosingTransition() {
		startTransition(2);
	}

	/**
	 * 开始转场
	 */
	private static final void startTransition(int newState) {
		// 如果转场类型为无转场
		if (transitionType == -1) {
			// With transitionType -1 nothing is animated and transitionState is forced to 0, so a
			// queued scene applies on the next frame.
			transitionState = 0;
			return;
		}

		transitionState = newState;
		transitionProgress = 0;

		// 选择随机动画
		if (randomTransition) {
			// randomTransition was fixed from transitionType == -2 when the class loaded. Once a
			// pick overwrites transitionType with a value from 0 to 6, this flag keeps later
			// transitions random. Each call picks again, so the uncover may use a different effect
			// from the cover.
			transitionType = DrawUtil.randomInt(0, 6);
		}

		// The duration comes from transitionFrames by type: types 5 and 6 last 16 steps, type 0
		// lasts 8.
		transitionDuration = transitionFrames[transitionType];
	}

	/**
	 * Shorthand for switchScene(newScene, 0): the new screen starts in sub-state 0 behind a
	 * closing transition.
	 */
	public static final void changeScene(int newScene) {
		switchScene(newScene, 0);
	}

	/** Queue next scene id and scene type */
	private static void queueScene(int newScene, int newSceneId) {
		// Only records the ids. update applies them once no closing transition or loading is
		// running.
		pendingScene = newScene;
		pendingSceneId = newSceneId;
	}

	public static final void switchScene(int newScene, int newSceneId) {
		queueScene(newScene, newSceneId);
		startClosingTransition();
	}

	/**
	 * Changes only the current screen's sub-state. update calls the same screen's init again with
	 * the new sceneId, without a transition unless queueSceneNow is used.
	 */
	public static final void queueSceneOnly(int newSceneId) {
		pendingSceneId = newSceneId;
	}

	public static final void queueSceneNow(int newSceneId) {
		queueSceneOnly(newSceneId);
		startClosingTransition();
	}

	// //////////////////////////////////////////////
	//
	// 加载和进度条处理 Loading and Progress bar handling
	//
	// //////////////////////////////////////////////
	private static void startLoadingThread() {
		// Resets both progress values and sets loading before starting run() on a new thread, then
		// forces one paint so the bar shows at once. Callers then raise DrawUtil.loadProgress as
		// work completes. Loading ends only once the shown value reaches 100, and that value is
		// clamped to DrawUtil.loadProgress.
		DrawUtil.loadProgress = 0;
		displayedProgress = 0;

		loading = true;

		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Starts the loading bar and adds fixed steps totalling 92 points to DrawUtil.loadProgress.
	 */
	public static void loadMenuProgress() {
		startLoadingThread();

		DrawUtil.loadProgress += 2;

		DrawUtil.loadProgress += 10;

		DrawUtil.loadProgress += 20;

		DrawUtil.loadProgress += 20;

		DrawUtil.loadProgress += 15;

		DrawUtil.loadProgress += 10;

		DrawUtil.loadProgress += 10;

		DrawUtil.loadProgress += 5;
	}

	private static void drawLoading(Graphics graphics) {
		fillBackground(graphics, 0xff000000);

		// 画进度条
		int x = viewX + 1;
		// The bar sits at three quarters of the view height and spans the view width less 2. The
		// red fill scales the inner width, 4 pixels narrower, by the percentage: a 240-wide view
		// at 50 gives (234 * 50) / 100 = 117 pixels.
		int y = viewY + (viewHeight - (viewHeight >> 2));
		int width = viewWidth - 2;

		DrawUtil.drawBorderedBar(graphics, x, y, width, 8, 1, 0xffffffff);

		DrawUtil.fillRect(graphics, x + 2, y + 2,
				((width - 4) * displayedProgress) / 100, 4, 0xffff0000);

		DrawUtil.drawText(graphics, String.valueOf(displayedProgress),
				0xffe7f06e, 0xff000000, viewX, viewY, viewWidth - 20,
				viewHeight - 20, Font.STYLE_PLAIN, Graphics.RIGHT | Graphics.BOTTOM);

		DrawUtil.drawText(graphics, "%", 0xffe7f06e, 0xff000000, viewX, viewY,
				viewWidth, viewHeight - 20, Font.STYLE_PLAIN, Graphics.RIGHT | Graphics.BOTTOM);

		if (showDebugInfo) {
			// 内存调试信息

			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 100, 80);
			long total = DrawUtil.totalMemory();
			long free = DrawUtil.freeMemory();
			long use = total - free;

			graphics.setColor(0);
			graphics.drawString(new StringBuffer("Total:").append(total)
					.toString(), 2, 2, Graphics.LEFT | Graphics.TOP);

			graphics.drawString(
					new StringBuffer("free:").append(free).toString(), 2, 22,
					Graphics.LEFT | Graphics.TOP);

			graphics.drawString(new StringBuffer("use:").append(use).toString(),
					2, 42, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * 加载线程：平滑推进显示的加载进度
	 */
	public final void run() {
		// Runs on the thread from startLoadingThread and stops once paint clears loading.
		long lastTick = System.currentTimeMillis();

		// 维持循环直到完成
		while (loading) {
			// Subtraction binds before the shift, so each step adds a quarter of the remaining
			// gap, but at least 1. With DrawUtil.loadProgress at 40 and 0 shown, the steps are 10,
			// 7, 5, 4 and so on. The clamp below keeps the shown value from passing the target.
			displayedProgress += Math.max(1, DrawUtil.loadProgress
					- displayedProgress >> 2);

			if (displayedProgress > DrawUtil.loadProgress) {
				displayedProgress = DrawUtil.loadProgress;
			}

			repaint();
			serviceRepaints();

			// 设置加载帧的帧延迟
			try {
				long delay = System.currentTimeMillis() - lastTick;
				// Sleeps at least 1 ms, so the thread pauses even when a repaint took longer than
				// frameDelay.
				Thread.sleep(Math.max(1, frameDelay - delay));
			} catch (InterruptedException ignored) {
			}

			lastTick = System.currentTimeMillis();
		}
	}

	// //////////////////////////////////////////////
	//
	// 更新并绘制游戏到画布 Update and Paint
	//
	// //////////////////////////////////////////////

	/**
	 * Draw a complete frame.
	 */
	public final void paint(Graphics graphics) {
		// 黑框填充视图以外的区域
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0xff000000);

		// offsetY is the height of the bar above and below the view. A 240x400 canvas with a
		// 240x320 view gives offsetY 40, a bar from 0 to 40 and another from 360 with height 40.
		// The side bars follow the same rule horizontally.
		int offsetY = (canvasHeight - viewHeight) >> 1;
		if (viewHeight < canvasHeight) {
			graphics.fillRect(0, 0, canvasWidth, offsetY);
			graphics.fillRect(0, viewHeight + offsetY, canvasWidth,
					canvasHeight - viewHeight - offsetY);
		}
		if (viewWidth < canvasWidth) {
			int widthOffset = (canvasWidth - viewWidth) >> 1;
			graphics.fillRect(0, offsetY, widthOffset, viewHeight);
			graphics.fillRect(widthOffset + viewWidth, offsetY, canvasWidth
					- viewWidth - widthOffset, viewHeight);
		}
		// The clip is narrowed to the view so that later drawing stays out of the bars.
		setClipToView(graphics);

		if (loading) {
			// 绘制加载帧
			drawLoading(graphics);

			// Loading ends here, in paint, once the bar has caught up to 100. Both run() and
			// update() watch this flag.
			if (displayedProgress >= 100) {
				loading = false;
			}

			return;
		}

		if (currentScreen != null) {
			currentScreen.paintScreen(graphics);
		}

		// Buttons are drawn over the screen and under the transition overlay.
		if (showMenuItems) {
			drawItems(graphics);
		}

		// 转场过渡
		if (transitionState != 0) {
			// In each effect, state measures how much is covered. It grows with transitionProgress
			// while covering (2) and shrinks from transitionDuration while uncovering (1).
			int state = 0;
			switch (transitionType) {
			// 从屏幕中心点扩张或者收缩的中心方格
			case 0: {
				state = transitionState == 2 ? transitionProgress
						: transitionDuration - transitionProgress;
				// Scales state to 0-16 and draws a centred square of that size in each 16-pixel
				// cell. The loops include viewWidth/16 and viewHeight/16 so partial edge cells are
				// reached. With duration 8, covering at progress 4 gives state 8: an 8x8 square
				// inset 4 pixels in each cell.
				state = (16 * state) / transitionDuration;
				for (int j = viewHeight / 16; j >= 0; j--) {
					for (int i = viewWidth / 16; i >= 0; i--) {
						DrawUtil.fillRect(graphics, viewX + i * 16
								+ (16 - state) / 2, viewY + j * 16
								+ (16 - state) / 2, state, state, overlayColor);
					}
				}
				break;
			}

			// 从屏幕上部下部向中心扩张或者收缩
			case 1: {
				state = transitionState == 2 ? transitionProgress
						: transitionDuration - transitionProgress;
				// Two bars grow from the top and bottom. With viewHeight 320 and duration 10,
				// progress 10 gives 321 * 10 / 20 = 160 each, so they meet in the middle.
				state = (viewHeight + 1) * state / (transitionDuration << 1);
				DrawUtil.fillRect(graphics, viewX, viewY, viewWidth, state,
						overlayColor);
				DrawUtil.fillRect(graphics, viewX, viewY + viewHeight - state,
						viewWidth, state, overlayColor);
				break;
			}

			// 从屏幕左右向中心扩张或者收缩
			case 2: {
				state = transitionState == 2 ? transitionProgress
						: transitionDuration - transitionProgress;
				// The same as the top and bottom bars, but across the width.
				state = (viewWidth + 1) * state / (transitionDuration << 1);
				DrawUtil.fillRect(graphics, viewX, viewY, state, viewHeight,
						overlayColor);
				DrawUtil.fillRect(graphics, viewX + viewWidth - state, viewY,
						state, viewHeight, overlayColor);
				break;
			}

			// 淡入淡出过渡
			case 3: {
				state = transitionState == 2 ? transitionProgress
						: transitionDuration - transitionProgress;
				// Alpha is 255 * state / duration, placed in the top byte and merged with
				// overlayColor's RGB. Duration 8 at state 4 gives 127, which is 0x7F000000 for a
				// black overlay.
				state = (0xff * state / transitionDuration) << 24;

				DrawUtil.fillRect(graphics, viewX, viewY, viewWidth, viewHeight,
						state | (overlayColor & 0x00ffffff));
				break;
			}

			// 从屏幕中心点扩张或者收缩的椭圆
			case 4: {
				int width, height;
				if (transitionState == 1) {
					// The ellipse grows to 1.5 times the view on each axis so it covers the
					// corners. A 240x320 view gets a 360x480 ellipse, and a corner at (120, 160)
					// from the centre gives (120/180)^2 + (160/240)^2 = 0.89, which is below 1.
					width = viewWidth * 3 * (transitionDuration - transitionProgress)
							/ (transitionDuration << 1);
					height = viewHeight * 3
							* (transitionDuration - transitionProgress)
							/ (transitionDuration << 1);
				} else {
					width = viewWidth * 3 * transitionProgress
							/ (transitionDuration << 1);
					height = viewHeight * 3 * transitionProgress
							/ (transitionDuration << 1);
				}

				graphics.setColor(overlayColor);
				graphics.fillArc(viewX + ((viewWidth - width) >> 1), viewY
						+ ((viewHeight - height) >> 1), width, height, 0, 360);
				break;
			}

			// 平行条纹
			case 5: {
				// Stripes are viewHeight / 10 pixels high, with one extra stripe when that leaves
				// a remainder: viewHeight 305 gives stripe 30 and count 11. Stripe i starts i
				// steps after the first. With viewHeight 320 and duration 16, covered grows by 32
				// / 6 per step, so stripe 0 is full after 6 steps. Covering fills from each
				// stripe's top, and uncovering draws the part below covered.
				int count = 10;
				int stripe = viewHeight / count;
				if (count * stripe < viewHeight)
					count += 1;

				for (int i = 0; i <= count; i++) {
					int covered = (transitionProgress - i) * stripe
							/ (transitionDuration - count);
					if (transitionState == 1)
						DrawUtil.fillRect(graphics, viewX, viewY + i * stripe
								+ covered, viewWidth, stripe - covered,
								overlayColor);
					else
						DrawUtil.fillRect(graphics, viewX, viewY + i * stripe,
								viewWidth, covered, overlayColor);
				}
				break;
			}

			// 垂直条纹
			case 6: {
				// The same staggered stripes as the horizontal case, laid out across viewWidth.
				int count = 10;
				int stripe = viewWidth / count;
				if (count * stripe < viewWidth)
					count += 1;

				for (int i = 0; i <= count; i++) {
					int covered = (transitionProgress - i) * stripe
							/ (transitionDuration - count);
					if (transitionState == 1)
						DrawUtil.fillRect(graphics, viewX + i * stripe
								+ covered, viewY, stripe - covered, viewHeight,
								overlayColor);
					else
						DrawUtil.fillRect(graphics, viewX + i * stripe, viewY,
								covered, viewHeight, overlayColor);
				}
				break;
			}

			default:
				// An unknown type ends the transition at once.
				transitionState = 0;
				break;

			}

			// Progress moves once per paint, not per update tick. A finished cover (2) starts the
			// uncover (1) with a newly looked-up duration, and a finished uncover ends the
			// transition. The clamp keeps the last frame at full state when transitionStep does
			// not divide the duration.
			if (transitionProgress >= transitionDuration) {
				// 进入动画播放完后，播放退出动画。
				if (transitionState == 2) {
					startTransition(1);
				} else {
					transitionState = 0;
				}
			} else {
				transitionProgress += transitionStep;
				if (transitionProgress > transitionDuration) {
					transitionProgress = transitionDuration;
				}
			}
		}

		if (showDebugInfo) {
			// 内存调试信息

			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 100, 80);
			long total = DrawUtil.totalMemory();
			long free = DrawUtil.freeMemory();
			long use = total - free;

			graphics.setColor(0);
			graphics.drawString(new StringBuffer("Total:").append(total)
					.toString(), 2, 2, Graphics.LEFT | Graphics.TOP);

			graphics.drawString(
					new StringBuffer("free:").append(free).toString(), 2, 22,
					Graphics.LEFT | Graphics.TOP);

			graphics.drawString(new StringBuffer("use:").append(use).toString(),
					2, 42, Graphics.LEFT | Graphics.TOP);
		}

	}

	public final void hideNotify() {
		setPaused(true);
	}

	/**
	 * Input is cleared on return so that keys pressed while the canvas was hidden do not act.
	 */
	public final void showNotify() {
		// 清除所有输入之前恢复控制
		clearInput();
	}

	// UI helper methods
	public static void loadMenu(int baseMenuState, int start, int end) {
		// When end > start, moves the loading bar from start to end. Start 0 also starts the bar;
		// then 5, 30 and 30 percent of the span are added and the value is finally set to end.
		// Start 0 and end 100 give 5, 35, 65, then 100. When end <= start the bar is left alone.
		int add = end - start;
		boolean needRedraw = add > 0;

		if (needRedraw) {
			if (start == 0) {
				startLoadingThread();
			}

			DrawUtil.loadProgress += 5 * add / 100;
		}

		// 动画位置
		menuCenterX = viewX + (viewWidth >> 1);
		menuCenterY = viewY + viewHeight - 36;

		// 菜单状态
		pendingMenuState = 0;
		// Menu state 0 is queued so that the next updateMenu builds the carousel, with the cursor
		// on the base group's first item.
		baseMenu = (byte) baseMenuState;
		menuGroup = baseMenu;
		menuIndex = 0;
		savedGroup = baseMenu;
		savedItem = 0;

		if (needRedraw) {
			DrawUtil.loadProgress += 30 * add / 100;
		}

		DrawUtil.loadPak("/menu.pak");

		menuSprites = new SpriteSheet();
		// menu.pak supplies frames 0-18. Item ids index these frames directly in drawDialog, so an
		// item id is also its frame number; frames 14 to 17 are drawn as buttons, arrows and the
		// item backdrop.
		for (int i = 0; i < 19; i++) {
			menuSprites.addFrame(DrawUtil.loadPakImage(i));
		}

		DrawUtil.finishLoad();

		if (needRedraw) {
			DrawUtil.loadProgress += 30 * add / 100;
		}

		// One slot per menu group, all null until initMenuData fills the base group's list. A null
		// slot cannot be entered.
		menuItemFrames = new byte[menuGroupIds.length][];
		initMenuData();

		if (needRedraw) {
			DrawUtil.loadProgress = end;
		}
	}

	public static void releaseMenu() {
		// Called on each scene switch, which drops the menu sprites, item lists and buttons with
		// the old scene.
		menuSprites = null;
		menuItemFrames = null;
		clearItems();
	}

	/**
	 * 菜单操作方法
	 * Menu Navigation Methods
	 */
	private static void initMenuData() {
		// Only base groups 0 and 2 get a list here; any other baseMenu leaves every slot null.
		switch (baseMenu) {
		case 0:
			// 主菜单组选项
			// Group 1 reset stores -1 in saved int 0, so a fresh store gets the shorter list,
			// without item 4.
			if (getSavedInt(0) < 0) {
				menuItemFrames[0] = new byte[] { 3, 5, 6, 18, 2 };
			} else {
				menuItemFrames[0] = new byte[] { 4, 3, 5, 6, 18, 2 };
			}
			break;

		// 暂停
		case 2:
			// The list order 0, 1, 5, 6 matches the rows drawDialog draws and its selectedMenuItem
			// mapping.
			menuItemFrames[2] = new byte[] { 0, 1, 5, 6 };
			break;
		}
	}

	/**
	 * Acts on a selected item id. Ids that open a screen start a closing transition and queue a
	 * menu state for the next updateMenu: 1 → 8, 2 → 6, 5 → 1, 6 → 2, 18 → 5. Ids 8 to 13 rewrite
	 * group 0 setting bytes, mark the menu dirty for saving and rebuild the base list. Id 3, and
	 * ids not listed, change no state.
	 */
	private static void handleMenuKey(int menuItem) {
		byte nextState = -1;

		switch (menuItem) {
		case 1:
			System.out.println("backtoMENU KEY");
			startClosingTransition();
			nextState = 8;
			break;
		case 2:
			startClosingTransition();

			nextState = 6;
			break;
		case 3:
			return;

		case 5:
			startClosingTransition();
			nextState = 1;
			break;

		case 6:
			startClosingTransition();

			nextState = 2;
			break;

		case 8:
			setByteData0(0, 2);
			setByteData0(0, 1);
			menuDirty = true;
			initMenuData();
			break;

		case 9:
			setByteData0(0, 2);
			menuDirty = true;
			initMenuData();

			break;

		case 10:
			setByteData0(0, 3);
			menuDirty = true;
			initMenuData();
			break;

		case 11:
			setByteData0(0, 0);
			menuDirty = true;
			initMenuData();
			break;

		case 12:
		case 13:
			// Id 12 stores 1 in byte 1 of group 0, and id 13 stores 0.
			setByteData0(1, 13 - menuItem);
			menuDirty = true;
			initMenuData();

			break;

		// 退出游戏
		case 18:
			startClosingTransition();
			nextState = 5;
			break;
		}

		if (nextState >= 0) {
			pendingMenuState = nextState;
		}
	}

	/** 各菜单组的菜单项 */
	public static byte[][] menuItemFrames;

	private static void drawMenuFrame(Graphics graphics, int frameIndex, int x,
			int y) {
		menuSprites.drawFrame(graphics, frameIndex, x, y, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Stock buttons */
	private static final void addMenuItems(boolean leftButton, boolean rightButton) {
		DrawUtil.setFont(Font.SIZE_SMALL);
		// Both buttons take frame 14's size and are anchored to the bottom corners of the view,
		// inset 1 pixel: primary (frame 14) at bottom left, secondary (frame 15) at bottom right.
		// When only the right button is added it is menuItems[0], which updateMenu uses to size
		// the text panel.
		int btnWidth = menuSprites.frameWidth(14);
		int btnHeight = menuSprites.frameHeight(14);
		int left = viewX + 1;
		int top = viewY + 1;
		int width = viewWidth - 2;
		int height = viewHeight - 2;

		if (leftButton) {

			// 左下按钮
			MenuButton btn = new MenuButton(MenuButton.BUTTON_PRIMARY, menuSprites.frames[14]);
			addItemAt(btn, btnWidth, btnHeight, left, top, width, height,
					Graphics.LEFT | Graphics.BOTTOM);
		}

		if (rightButton) {

			// 右下按钮
			MenuButton btn = new MenuButton(MenuButton.BUTTON_SECONDARY, menuSprites.frames[15]);
			addItemAt(btn, btnWidth, btnHeight, left, top, width, height,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** Add button to end */
	private static void addItem(MenuButton item) {
		// Grows the array by one through MenuButton.resizeArray and stores the item at the old
		// length, so buttons keep the order they were added in.
		int num = menuItems.length;

		// 加大空间，使新元素能进入
		menuItems = MenuButton.resizeArray(menuItems, num, 1);
		menuItems[num] = item;
	}

	/** Add button to absolute position, relative to the whole screen */
	public static final void addItemAt(MenuButton item, int width, int height,
			int left, int top, int actionWidth, int actionHeight,
			int anchorPoint) {
		item.setSize(width, height);
		item.setLayout(left, top, actionWidth, actionHeight, anchorPoint);
		addItem(item);
	}

	public static final void clearItems() {
		menuItems = new MenuButton[0];
	}

	private static boolean isItemActive(int index) {
		return isItemTriggered(menuItems[index]);
	}

	/** Determine if item is triggered as a press, not hold */
	private static boolean isItemTriggered(MenuButton menuItem) {
		// A button counts only on a new touch this frame inside its x, y, width and height; keys
		// never trigger it.
		return pointerInRect(menuItem.x, menuItem.y, menuItem.width,
				menuItem.height);
	}

	/** Test to see if a button was pressed */
	public static final boolean isItemPressed(int type) {
		// Test from last to first
		for (int i = menuItems.length - 1; i >= 0; --i) {
			MenuButton item = menuItems[i];
			if (item.type == type) {
				if (isItemActive(i)) {
					return true;
				}
			}
		}

		return false;
	}

	/** Paint all items */
	private static final void drawItems(Graphics graphics) {
		for (int i = menuItems.length - 1; i >= 0; --i) {
			MenuButton item = menuItems[i];
			item.draw(graphics);
		}
	}

	public static int updateMenu() {
		// A queued state is applied first, rebuilding the scroll panel and buttons. State 0 gets
		// both buttons, states 1 and 2 get only the right button and a text panel, and other
		// states get none. The return value is -1 when nothing was chosen, -2 when back is taken
		// at the base group, and otherwise the selected item id.
		if (pendingMenuState >= 0) {
			menuState = pendingMenuState;
			pendingMenuState = -1;

			// reset
			scrollPanel = null;

			// buttons
			clearItems();

			switch (menuState) {

			// 主菜单
			case 0:
				addMenuItems(true, true);
				break;

			// 帮助界面
			case 1:
				addMenuItems(false, true);

				// The help panel's height leaves room for the button: viewHeight - 1 - button
				// height. Its text is entry 19 of menu.pak.
				scrollPanel = new ScrollText(0, viewWidth, viewHeight
						- 1 - menuItems[0].height, 0xffffffff, 0xff000000, 0, 0);
				scrollPanel.setText(DrawUtil.toText(DrawUtil.loadTextEntry(
						"/menu.pak", 19)));

				break;

			// 文本说明界面
			case 2:
				addMenuItems(false, true);

				// The text screen shows helpText centred in a panel 20 pixels narrower than the
				// view.
				scrollPanel = new ScrollText(2, viewWidth - 20, viewHeight
						- 1 - menuItems[0].height, 0xffffffff, 0xff000000, 0, 0);
				scrollPanel.setText(helpText);
				scrollPanel.textAnchor = Graphics.HCENTER | Graphics.VCENTER;

				break;

			default:
				break;
			}
		}

		int event = -1;

		// 处理输入（65536、131072 为两个软键）
		switch (menuState) {
		case 0:
			int prevIndex = menuIndex;

			// The arrow spread is 50 plus Trig.sin of DrawUtil.frameCount << 10 shifted down by 4,
			// so it varies around 50 as frames pass.
			menuWidthHalf = 50 + (Trig.sin(DrawUtil.frameCount << 10) >> 4);

			// 返回上一级
			if (isPressed(131072) || isItemPressed(MenuButton.BUTTON_SECONDARY)
					|| (menuItemFrames[menuGroup][menuIndex] == 0)
					&& (isPressed(327712) || isItemPressed(MenuButton.BUTTON_PRIMARY))) {

				// && binds before ||, so back is taken on soft key 131072, the secondary button,
				// or select on an item with id 0. 327712 is the OR of 262144, 65536 and 32
				// (KEY_NUM5). Pending setting changes are saved once here.
				if (menuDirty) {
					menuDirty = false;
					saveData(0);
				}

				// At the base group, back is reported as -2. In a subgroup, the parent is the
				// first list holding this group's id, and the cursor lands on that entry.
				if (menuGroup == baseMenu) {
					event = -2;
				} else {
					for (byte g = 0; g < menuItemFrames.length; g++) {
						if (menuItemFrames[g] != null) {
							boolean needBreak = false;
							for (byte index = 0; index < menuItemFrames[g].length; index++) {
								if (menuItemFrames[g][index] == menuGroupIds[menuGroup]) {
									menuGroup = g;
									menuIndex = index;
									needBreak = true;
									break;
								}
							}
							if (needBreak) {
								break;
							}
						}

					}
				}
			}

			// 选中：进入子菜单组或执行菜单项
			else if (isPressed(327712) || isItemPressed(MenuButton.BUTTON_PRIMARY)) {
				// Select first tries to enter a group whose id equals the item id and whose list
				// exists. Otherwise the item id is returned and acted on.
				boolean enteredGroup = false;
				for (byte g = 0; g < menuGroupIds.length; g++) {
					if (menuItemFrames[menuGroup][menuIndex] == menuGroupIds[g]
							&& menuItemFrames[g] != null) {
						menuGroup = g;
						menuIndex = 0;
						enteredGroup = true;
						break;
					}
				}
				if (!enteredGroup) {
					event = menuItemFrames[menuGroup][menuIndex];
					handleMenuKey(event);
				}
			} else if (isPressed(41280)
					|| pointerInRect(menuCenterX + menuWidthHalf - 5, menuCenterY
							- 5, 10, 10)) { // 下一菜单
				// 41280 is the OR of 32768, 8192, 256 and 64 for next, and 20500 is the OR of
				// 16384, 4096, 16 and 4 for previous. A touch on the 10x10 box at each arrow does
				// the same.
				menuIndex += 1;
			} else if (isPressed(20500)
					|| pointerInRect(menuCenterX - menuWidthHalf - 5, menuCenterY
							- 5, 10, 10)) {
				menuIndex += menuItemFrames[menuGroup].length - 1; // 上一菜单
			}
			if (prevIndex != menuIndex) {
				// Previous adds length - 1, so the modulo wraps without going negative: with 5
				// items at index 0 it gives 4 % 5 = 4.
				menuIndex %= menuItemFrames[menuGroup].length;
			}

			break;

		// 文本界面
		case 1:
		case 2:
			scrollPanel.handleInput();

			// The second soft key or the right button queues the carousel behind a closing
			// transition.
			if (isPressed(131072) || isItemPressed(MenuButton.BUTTON_SECONDARY)) {
				// 返回到主菜单
				startClosingTransition();
				pendingMenuState = 0;
			}
			break;

		// 链接游戏频道并退出
		case 5:
			// The second soft key or right button opens the fixed URL with platformRequest, then
			// ends the MIDlet even if the request throws. The primary action returns to the
			// carousel.
			if (isPressed(131072) || isItemPressed(MenuButton.BUTTON_SECONDARY)) {
				try {
					DrawUtil.midlet
							.platformRequest("http://games.example/go");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				DrawUtil.midlet.notifyDestroyed();
			}

			if (isPressed(65536) || isItemPressed(MenuButton.BUTTON_PRIMARY)) {
				// 返回到主菜单
				startClosingTransition();
				pendingMenuState = 0;
			}
			break;

		case 6:// 确认退出
			// Confirming exit on the secondary action, whose label '是' is drawn at the right,
			// moves to state 7 rather than quitting. The primary action returns to the carousel.
			if (isPressed(131072) || isItemPressed(MenuButton.BUTTON_SECONDARY)) {
				startClosingTransition();

				pendingMenuState = 7;
			}

			if (isPressed(65536) || isItemPressed(MenuButton.BUTTON_PRIMARY)) {
				startClosingTransition();
				pendingMenuState = 0;
			}
			break;

		case 7:// 更多游戏
			// The secondary action quits at once. The primary action opens the fixed URL first and
			// then quits.
			if (isPressed(131072) || isItemPressed(MenuButton.BUTTON_SECONDARY)) {
				// 退出游戏
				startClosingTransition();

				DrawUtil.midlet.notifyDestroyed();
			}

			if (isPressed(65536) || isItemPressed(MenuButton.BUTTON_PRIMARY)) {
				startClosingTransition();
				pendingMenuState = 0;

				try {
					DrawUtil.midlet
							.platformRequest("http://games.example/go");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				DrawUtil.midlet.notifyDestroyed();
			}
			break;

		case 8:// 返回主菜单
			// The secondary action leaves the menu for scene 2 through changeScene; the primary
			// action stays in the menu.
			if (isPressed(131072) || isItemPressed(MenuButton.BUTTON_SECONDARY)) {
				System.out.println("按下返回主菜单");

				changeScene(2);
			}

			if (isPressed(65536) || isItemPressed(MenuButton.BUTTON_PRIMARY)) {
				startClosingTransition();
				pendingMenuState = 0;
			}
			break;
		}

		return event;
	}

	public final void paintScreen(Graphics graphics) {
	}

	/**
	 * Draws the menu for the current menuState. For states 0, 3 and 4, drawMenuBg chooses between
	 * the centred carousel and a full-view list.
	 */
	public static void drawDialog(Graphics graphics, boolean drawMenuBg) {
		switch (menuState) {
		case 0:
		case 3:
		case 4:
			if (!drawMenuBg) {
				// 当前菜单
				menuSprites.drawFrame(graphics, 17, menuCenterX
						- (menuSprites.frameWidth(17) >> 1), menuCenterY
						- (menuSprites.frameHeight(17) >> 1));
				// The item id doubles as the frame index into menuSprites, drawn over backdrop
				// frame 17.
				drawMenuFrame(graphics, menuItemFrames[menuGroup][menuIndex],
						menuCenterX, menuCenterY);

				// 左右箭头
				menuSprites.drawFrame(graphics, 16, menuCenterX - menuWidthHalf
						- 5, menuCenterY - 6, menuWidthHalf * 2, 12, Sprite.TRANS_MIRROR,
						Graphics.LEFT | Graphics.VCENTER);
				menuSprites.drawFrame(graphics, 16, menuCenterX - menuWidthHalf
						+ 5, menuCenterY - 6, menuWidthHalf * 2, 12, 0,
						Graphics.RIGHT | Graphics.VCENTER);
			} else {
				fillBackground(graphics, 0xff000000);

				menuSprites.drawFrame(graphics, 0, viewX, viewY - 40,
						viewWidth, viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				menuSprites.drawFrame(graphics, 1, viewX, viewY - 20,
						viewWidth, viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				menuSprites.drawFrame(graphics, 5, viewX, viewY, viewWidth,
						viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				menuSprites.drawFrame(graphics, 6, viewX, viewY + 20,
						viewWidth, viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);

				// Maps pause item ids to rows 0-3 (0 → 0, 1 → 1, 5 → 2, 6 → 3); other ids keep the
				// previous row. Rows are 20 pixels apart, starting 40 above viewY, so row 2 sits
				// at viewY.
				switch (menuItemFrames[menuGroup][menuIndex]) {
				case 0:
					selectedMenuItem = 0;
					break;
				case 1:
					System.out.println("gameMenu：ITEM_BACK_TO_MENU");
					selectedMenuItem = 1;
					break;
				case 5:
					System.out.println("gameMenu：ITEM_HELP");
					selectedMenuItem = 2;
					break;
				case 6:
					selectedMenuItem = 3;
					break;
				}
				System.out.println("tmpRenderMenuItem:" + selectedMenuItem);
				menuSprites.drawFrame(graphics, 16, 0 - menuWidthHalf,
						(viewY - 40) + (selectedMenuItem * 20), canvasWidth,
						canvasHeight, Sprite.TRANS_MIRROR, Graphics.HCENTER | Graphics.VCENTER);
				menuSprites.drawFrame(graphics, 16, 0 + menuWidthHalf,
						(viewY - 40) + (selectedMenuItem * 20), canvasWidth,
						canvasHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;

		case 1:
		case 2:
			DrawUtil.fillRect(graphics, viewX, viewY, viewWidth, viewHeight,
					0xff000000);
			scrollPanel.paintText(graphics, viewX, viewY);
			break;

		case 5:// 链接游戏频道并退出

			graphics.setColor(0);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			// logo图标
			graphics.drawImage(LogoSplash.logoImages[10], (canvasWidth >>> 1),
					(canvasHeight >>> 1), Graphics.HCENTER | Graphics.VCENTER);

			// 边线
			graphics.setColor(0xffffff);
			graphics.setFont(font);
			graphics.drawRect(5, 5, canvasWidth - (5 << 1), canvasHeight
					- (5 << 1));
			graphics.setColor(0xffffff);
			// Text is centred with (canvasWidth - text width) >>> 1, with the subtraction done
			// first: a 100-pixel string on a 240-wide canvas starts at x 70. The second line sits
			// one font height lower.
			graphics.drawString(texts[8], (canvasWidth - font
					.charsWidth(texts[8].toCharArray(), 0, texts[8].length()) >>> 1),
					(canvasHeight - font.getHeight() >>> 1), Graphics.LEFT
							| Graphics.TOP);

			graphics.drawString(texts[9], (canvasWidth - font
					.charsWidth(texts[9].toCharArray(), 0, texts[9].length()) >>> 1),
					(canvasHeight - font.getHeight() >>> 1)
							+ (font.getHeight()), Graphics.LEFT | Graphics.TOP);

			// 选择区域
			graphics.setColor(0xffffff);
			// The left label '否' and right label '是' match the primary and secondary actions of
			// state 5 in updateMenu.
			graphics.drawString(texts[2], 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString(texts[1], canvasWidth - 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 6:// 确认退出
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);

			// 画布中央的logo
			graphics.drawImage(LogoSplash.logoImages[10], (canvasWidth >>> 1),
					(canvasHeight >>> 1), Graphics.HCENTER | Graphics.VCENTER);
			// 边线
			graphics.setColor(0xffffff);
			graphics.drawRect(5, 5, canvasWidth - (5 << 1), canvasHeight
					- (5 << 1));

			graphics.setColor(0xffffff);
			graphics.drawString(texts[0], (canvasWidth - font
					.charsWidth(texts[0].toCharArray(), 0, texts[0].length()) - 1 >>> 1),
					(canvasHeight - font.getHeight() >>> 1), Graphics.LEFT
							| Graphics.TOP);

			// 选择区域
			graphics.setColor(0xffffff);
			graphics.drawString(texts[2], 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString(texts[1], canvasWidth - 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 7:// 更多游戏
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);

			// logo图标
			graphics.drawImage(LogoSplash.logoImages[10], (canvasWidth >>> 1),
					(canvasHeight >>> 1), Graphics.HCENTER | Graphics.VCENTER);

			// 边框
			graphics.setColor(0xffffff);
			graphics.setFont(font);
			graphics.drawRect(5, 5, canvasWidth - (5 << 1), canvasHeight
					- (5 << 1));

			graphics.setColor(0xffffff);
			// Three lines centred on the middle, spaced by the font height plus 3.
			graphics.drawString(texts[3],
					(canvasWidth - font.charsWidth(texts[3].toCharArray(), 0,
							texts[3].length()) >>> 1),
					(canvasHeight - font.getHeight() >>> 1)
							- ((3 + font.getHeight())), Graphics.LEFT
							| Graphics.TOP);

			graphics.drawString(texts[4], (canvasWidth - font
					.charsWidth(texts[4].toCharArray(), 0, texts[4].length()) >>> 1),
					(canvasHeight - font.getHeight() >>> 1), Graphics.LEFT
							| Graphics.TOP);

			graphics.drawString(texts[5],
					(canvasWidth - font.charsWidth(texts[5].toCharArray(), 0,
							texts[5].length()) >>> 1),
					(canvasHeight - font.getHeight() >>> 1)
							+ ((3 + font.getHeight())), Graphics.LEFT
							| Graphics.TOP);

			// 软键文字
			graphics.setColor(0xffffff);
			// In this dialog the left label is texts[6] for the primary action and the right label
			// is texts[7] for the secondary action.
			graphics.drawString(texts[6], 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString(texts[7], canvasWidth - 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 8:// 返回主菜单

			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			// logo图标
			graphics.drawImage(LogoSplash.logoImages[10], (canvasWidth >>> 1),
					(canvasHeight >>> 1), Graphics.HCENTER | Graphics.VCENTER);

			// 边框
			graphics.setColor(0xffffff);
			graphics.setFont(font);
			graphics.drawRect(5, 5, canvasWidth - (5 << 1), canvasHeight
					- (5 << 1));

			graphics.setColor(0xffffff);
			graphics.drawString(texts[10], (canvasWidth - font
					.charsWidth(texts[10].toCharArray(), 0, texts[10].length()) >>> 1),
					(canvasHeight - font.getHeight() >>> 1), Graphics.LEFT
							| Graphics.TOP);

			graphics.setColor(0xffffff);
			graphics.drawString(texts[1], canvasWidth - 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawString(texts[2], 5, (canvasHeight - 5),
					Graphics.BOTTOM | Graphics.LEFT);

			break;

		default:
			break;
		}

	}

	/** Adds an effect to the end of the queue */
	public static void addEffect(int[] effect) {
		// Appends through DrawUtil.resizeArray. An effect array holds its type at 0, frames left
		// at 1, two points relative to effectOrigin at 2 to 5, and at 6 a value passed as the draw
		// call's last argument.
		int num = effects.length;
		effects = DrawUtil.resizeArray(effects, num, 1);
		effects[num] = effect;
	}

	public static void drawEffects(Graphics graphics) {
		// Walks from the last effect down, so the resize at index i that drops an expired entry
		// leaves the lower, unvisited entries in place. An effect that starts with 3 frames left
		// is drawn on three calls and dropped on the fourth. Types other than 0 and 1 draw nothing
		// but still count down.
		for (int i = effects.length - 1; i >= 0; i--) {
			// effect[1] 为剩余帧数
			int[] effect = effects[i];

			// 移除已过期的效果
			if (effect[1] <= 0) {
				effects = DrawUtil.resizeArray(effects, i, -1);
				continue;
			}

			switch (effect[0]) {
			case BEZIER_EFFECT:
				DrawUtil.drawLine(graphics, effectOriginX + effect[2],
						effectOriginY + effect[3], effectOriginX + effect[4],
						effectOriginY + effect[5], effect[6]);
				break;

			case FIREWORK_EFFECT:
				DrawUtil.drawPattern(graphics, effectOriginX + effect[2],
						effectOriginY + effect[3], effectOriginX + effect[4],
						effectOriginY + effect[5], 2, 4, 10, effect[6]);
				break;
			}

			// Decrement counter
			effect[1]--;
		}
	}
}
