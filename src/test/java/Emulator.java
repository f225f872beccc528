import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: MicroEmulator's headless host, as org.microemu.app.Headless sets it up, on a 240x320
 * device with a record store in memory and the game's classes on the system class loader. With the
 * game started, keys go to the running GameCanvas and the screen is read from the display.
 */
final class Emulator {

	/** What the game asked of the host in place of notifyDestroyed and platformRequest. */
	static final List<String> requests = new ArrayList<String>();

	private static EmulatorContext context;

	/** The game's MIDlet context, which a recorded notifyDestroyed still drops from the bridge. */
	private static MIDletContext gameContext;

	static synchronized void start(boolean game) throws Exception {
		if (context != null) {
			return;
		}
		Headless headless = new Headless();
		final Common common = (Common) field(headless, "emulator");
		context = (EmulatorContext) field(headless, "context");
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320"));
		if (game) {
			params.add("GameMIDlet");
		}
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (game) {
			common.initMIDlet(true);
		}
		// Records notifyDestroyed and platformRequest and keeps the game loaded for later tests.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("notifyDestroyed")) {
							requests.add("destroyed");
							return null;
						}
						if (method.getName().equals("destroyMIDletContext")) {
							return null;
						}
						if (method.getName().equals("platformRequest")) {
							requests.add((String) args[0]);
							return Boolean.FALSE;
						}
						return method.invoke(common, args);
					}
				}));
		if (game) {
			gameContext = MIDletBridge.getMIDletContext(DrawUtil.midlet);
			waitFor("the canvas", () -> GameCanvas.instance != null && GameCanvas.canvasWidth > 0);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (gameContext != null && MIDletBridge.getMIDletContext(DrawUtil.midlet) == null) {
				MIDletBridge.registerMIDletContext(gameContext);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static void frames(int count) throws InterruptedException {
		int end = DrawUtil.frameCount + count;
		waitFor(count + " frames", () -> DrawUtil.frameCount >= end);
	}

	/** Waits until no transition or loading holds input back, then presses and releases a key. */
	static void press(int keyCode) throws InterruptedException {
		waitFor("input", () -> GameCanvas.transitionState == 0 && GameCanvas.instance.isShown());
		frames(2);
		GameCanvas.instance.keyPressed(keyCode);
		frames(2);
		GameCanvas.instance.keyReleased(keyCode);
		frames(1);
	}

	static void touch(int x, int y) throws InterruptedException {
		waitFor("input", () -> GameCanvas.transitionState == 0);
		frames(2);
		GameCanvas.instance.pointerPressed(x, y);
		frames(2);
		GameCanvas.instance.pointerReleased(x, y);
		frames(1);
	}

	/** An image's pixel as 0xRRGGBB. */
	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	/** The display's pixel as 0xRRGGBB, or -1 before the display has been drawn. */
	static int pixel(int x, int y) {
		J2SEMutableImage image = (J2SEMutableImage) ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage();
		return image == null ? -1 : ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
	}
}
