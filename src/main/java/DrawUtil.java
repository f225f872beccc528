import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared helpers: resource packs, the record store, text and ARGB drawing, layout and arrays.
 */
public final class DrawUtil {

	public static MIDlet midlet;

	/** Frames run since start; the main loop counts it. */
	public static int frameCount;

	/** Target of the loading bar, 0 to 100. */
	public static int loadProgress;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();

	/** Name of the record store that holds the saved groups. */
	private static final String STORE_NAME = "save";

	private static final Random random = new Random();

	/** Entries of the open pack, or null when none is open. */
	private static byte[][] pakEntries;

	// //////////////////////////////////////////////
	// Resource packs: a short count, then each entry as an int length and its bytes.
	// //////////////////////////////////////////////

	public static void loadPak(String path) {
		pakEntries = null;
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
			byte[][] entries = new byte[in.readShort()][];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new byte[in.readInt()];
				in.readFully(entries[i]);
			}
			in.close();
			pakEntries = entries;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Image entry of the open pack, or null when it is missing or not an image. */
	public static Image loadPakImage(int index) {
		try {
			return Image.createImage(pakEntries[index], 0, pakEntries[index].length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Releases the open pack. */
	public static void finishLoad() {
		pakEntries = null;
	}

	/** Bytes of one entry of a pack, read on its own; null when missing. */
	public static byte[] loadTextEntry(String path, int index) {
		loadPak(path);
		byte[] entry = pakEntries != null && index < pakEntries.length ? pakEntries[index] : null;
		finishLoad();
		return entry;
	}

	public static String toText(byte[] data) {
		if (data == null) {
			return "";
		}
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return new String(data);
		}
	}

	// //////////////////////////////////////////////
	// Record store: record id n is kept in the store's record n + 1.
	// //////////////////////////////////////////////

	public static byte[] readBytes(int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (recordId + 1 >= store.getNextRecordID()) {
				return null;
			}
			return store.getRecord(recordId + 1);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	public static void writeBytes(int recordId, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			// Record ids are handed out in order, so empty records fill the ids before this one.
			while (store.getNextRecordID() <= recordId + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(recordId + 1, data, 0, data.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException ignored) {
			}
		}
	}

	/** Record offset of save slot value, kept inside min..max. */
	public static int slotOffset(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	// //////////////////////////////////////////////
	// Text
	// //////////////////////////////////////////////

	/** Makes the system font of this size (Font.SIZE_*) the current one. */
	public static void setFont(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	public static int textWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * Draws text placed in the box by anchor, in the current font with the style's font bits, over
	 * its bg-filled bounds.
	 */
	public static void drawText(Graphics g, String text, int fg, int bg, int x, int y, int w, int h, int style, int anchor) {
		Font styled = Font.getFont(font.getFace(), style & 7, font.getSize());
		int width = styled.stringWidth(text);
		int left = alignX(width, x, w, anchor);
		int top = alignY(styled.getHeight(), y, h, anchor);
		fillRect(g, left, top, width, styled.getHeight(), bg);
		g.setFont(styled);
		g.setColor(fg);
		g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
	}

	// //////////////////////////////////////////////
	// ARGB drawing
	// //////////////////////////////////////////////

	/** Fills a rectangle; the top byte is the alpha, so 0 draws nothing and 0xff is opaque. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		int alpha = argb >>> 24;
		if (w <= 0 || h <= 0 || alpha == 0) {
			return;
		}
		if (alpha == 0xff) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// Drawn as an image, which blends by its alpha over what is already there.
		Image rowImage = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			g.drawImage(rowImage, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Fills a box whose corners are cut by corner pixels. */
	public static void fillBox(Graphics g, int x, int y, int w, int h, int corner, int argb) {
		fillRect(g, x + corner, y, w - 2 * corner, h, argb);
		fillRect(g, x, y + corner, corner, h - 2 * corner, argb);
		fillRect(g, x + w - corner, y + corner, corner, h - 2 * corner, argb);
	}

	/** Draws the outline of a box, border pixels thick. */
	public static void drawBorderedBar(Graphics g, int x, int y, int w, int h, int border, int argb) {
		fillRect(g, x, y, w, border, argb);
		fillRect(g, x, y + h - border, w, border, argb);
		fillRect(g, x, y + border, border, h - 2 * border, argb);
		fillRect(g, x + w - border, y + border, border, h - 2 * border, argb);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
		g.setColor(argb);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Firework: rays from (x1, y1) as far as (x2, y2) is from it, each a row of dots of dotSize
	 * pixels, gap pixels apart.
	 */
	public static void drawPattern(Graphics g, int x1, int y1, int x2, int y2, int dotSize, int gap, int rays, int argb) {
		int radius = Trig.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) << 6) >> 6;
		for (int ray = 0; ray < rays; ray++) {
			int angle = 23040 * ray / rays;
			for (int r = gap; r <= radius; r += gap) {
				fillRect(g, x1 + (r * Trig.sin(angle + 5760) >> 6), y1 + (r * Trig.sin(angle) >> 6), dotSize, dotSize, argb);
			}
		}
	}

	// //////////////////////////////////////////////
	// Layout
	// //////////////////////////////////////////////

	/** Left edge of something w wide placed in left..left + width by the anchor's horizontal bits. */
	public static int alignX(int w, int left, int width, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return left + (width - w) / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return left + width - w;
		}
		return left;
	}

	/** Top edge of something h high placed in top..top + height by the anchor's vertical bits. */
	public static int alignY(int h, int top, int height, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return top + (height - h) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return top + height - h;
		}
		return top;
	}

	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	// //////////////////////////////////////////////
	// Misc
	// //////////////////////////////////////////////

	/** Random int from min to max, both included. */
	public static int randomInt(int min, int max) {
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	public static boolean hasFlag(int value, int flag) {
		return (value & flag) != 0;
	}

	/** Same rule as SceneMap.insertSlots. */
	public static int[][] resizeArray(int[][] arr, int pos, int stride) {
		return (int[][]) copySlots(arr, arr.length, pos, stride, new int[arr.length + stride][]);
	}

	/**
	 * Copies the length elements of src into dst, which is stride longer: a positive stride leaves
	 * that many empty slots at pos, a negative one drops -stride elements from pos. Returns dst.
	 */
	public static Object copySlots(Object src, int length, int pos, int stride, Object dst) {
		System.arraycopy(src, 0, dst, 0, pos);
		if (stride > 0) {
			System.arraycopy(src, pos, dst, pos + stride, length - pos);
		} else {
			System.arraycopy(src, pos - stride, dst, pos, length + stride - pos);
		}
		return dst;
	}

	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
			parts.addElement(text.substring(start, end));
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static long totalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public static long freeMemory() {
		return Runtime.getRuntime().freeMemory();
	}
}
