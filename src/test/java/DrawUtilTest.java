/*
 * Checks the DrawUtil helpers and the effects that build on them, each against a fresh white
 * mutable image or the in-memory record store: blending and skipped fills, anchor placement, array
 * slot shifting, splitting, pack entries, records and timed effects. Pixels are read back as
 * 0xRRGGBB through the Emulator helper.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing, layout, pack and record rules that the screens rest on. */
public class DrawUtilTest {

	@BeforeClass
	public static void host() throws Exception {
		// Starts the headless host without the game, which is enough for images, fonts and the
		// record store; later starts in the same run return at once.
		Emulator.start(false);
	}

	@Test
	public void fillRectBlendsByAlphaAndSkipsEmptyOrTransparent() {
		Image image = Image.createImage(8, 8);
		Graphics g = image.getGraphics();
		// Half-alpha black is blended over white, giving a grey near 0x80; a zero width, a
		// negative height and zero alpha must each leave white.
		DrawUtil.fillRect(g, 0, 0, 4, 4, 0x80000000);
		DrawUtil.fillRect(g, 4, 4, 4, 4, 0xff0000ff);
		DrawUtil.fillRect(g, 4, 0, 0, 4, 0xff000000);
		DrawUtil.fillRect(g, 4, 0, 4, -2, 0xff000000);
		DrawUtil.fillRect(g, 0, 4, 4, 4, 0x00000000);
		int grey = Emulator.rgb(image, 1, 1) & 0xff;
		assertTrue(grey > 0x60 && grey < 0xa0);
		assertEquals(0x0000ff, Emulator.rgb(image, 5, 5));
		assertEquals(0xffffff, Emulator.rgb(image, 5, 1));
		assertEquals(0xffffff, Emulator.rgb(image, 1, 5));
	}

	@Test
	public void anchorsPlaceInTheBoxAndInRectExcludesFarEdges() {
		// Anchor 8 | 32 with a 10-wide item in 0..100 gives 100 - 10 = 90 on both axes.
		assertEquals(90, DrawUtil.alignX(10, 0, 100, Graphics.RIGHT | Graphics.BOTTOM));
		assertEquals(90, DrawUtil.alignY(10, 0, 100, Graphics.RIGHT | Graphics.BOTTOM));
		assertEquals(5, DrawUtil.alignX(10, 5, 100, Graphics.TOP | Graphics.LEFT));
		assertEquals(5, DrawUtil.alignY(10, 5, 100, Graphics.TOP | Graphics.LEFT));
		// Centred: 5 + (100 - 10) / 2 = 50.
		assertEquals(50, DrawUtil.alignX(10, 5, 100, Graphics.HCENTER | Graphics.VCENTER));
		assertEquals(50, DrawUtil.alignY(10, 5, 100, Graphics.HCENTER | Graphics.VCENTER));
		assertTrue(DrawUtil.inRect(10, 20, 10, 20, 5, 5));
		assertTrue(DrawUtil.inRect(14, 24, 10, 20, 5, 5));
		assertFalse(DrawUtil.inRect(15, 24, 10, 20, 5, 5));
		assertFalse(DrawUtil.inRect(14, 25, 10, 20, 5, 5));
	}

	@Test
	public void textIsPlacedByAnchorOverItsBackground() {
		Image image = Image.createImage(100, 40);
		Graphics g = image.getGraphics();
		// Anchor 40 is Graphics.RIGHT | BOTTOM, so the red background ends at the far corner and
		// the top-left stays white.
		DrawUtil.drawText(g, "WW", 0xff000000, 0xffff0000, 0, 0, 100, 40, 0, 40);
		assertEquals(0xff0000, Emulator.rgb(image, 99, 39));
		assertEquals(0xffffff, Emulator.rgb(image, 0, 0));
	}

	@Test
	public void modifiersOfAScrolledPageKeepTheirPlaceAfterTheReparse() {
		// taller than the box, so the page is parsed again for its scroll bar
		ScrollText page = new ScrollText(0, 100, 30, 0xff000000, 0, 0xffffffff, 0);
		page.setText("`c000000ab`b0000ffcd\n1\n2\n3\n4\n5");
		Image image = Image.createImage(100, 30);
		page.paintText(image.getGraphics(), 0, 0);
		// Measures "ab" in the page's font size, so the expected colour change falls just past the
		// first run.
		DrawUtil.setFont(page.fontSize);
		int ab = DrawUtil.textWidth("ab");
		// the background starts at the second modifier and not before it
		assertEquals(0xffffff, Emulator.rgb(image, 0, 2));
		assertEquals(0x0000ff, Emulator.rgb(image, ab + 1, 2));
	}

	@Test
	public void resizeOpensAndDropsSlotsAsInsertSlotsDoes() {
		int[] a = {}, b = {}, c = {}, d = {}, e = {};
		// Stride 2 at 2 grows 5 to 7 slots: a and b stay, slots 2 and 3 are null, and c to e move
		// up two.
		int[][] grown = DrawUtil.resizeArray(new int[][] { a, b, c, d, e }, 2, 2);
		assertEquals(7, grown.length);
		assertNull(grown[2]);
		assertNull(grown[3]);
		assertSame(c, grown[4]);
		assertSame(e, grown[6]);
		// Stride -1 copies from pos + 1 into pos, dropping c.
		int[][] shrunk = DrawUtil.resizeArray(new int[][] { a, b, c, d, e }, 2, -1);
		assertArrayEquals(new int[][] { a, b, d, e }, shrunk);
	}

	@Test
	public void randomIntReachesBothEnds() {
		boolean[] seen = new boolean[7];
		for (int i = 0; i < 2000; i++) {
			// Draws are unseeded, so this rests on 2000 draws hitting each of the 7 values.
			seen[DrawUtil.randomInt(0, 6)] = true;
		}
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, true }, seen);
	}

	@Test
	public void splitKeepsEmptyParts() {
		assertArrayEquals(new String[] { "a", "b", "", "c" }, DrawUtil.split("a,b,,c", ','));
		assertArrayEquals(new String[] { "abc" }, DrawUtil.split("abc", ','));
	}

	@Test
	public void packsGiveImagesAndTextAndNullWhenMissing() {
		DrawUtil.loadPak("/menu.pak");
		assertEquals(10, DrawUtil.loadPakImage(16).getWidth());
		// Index 40 is past the pack's end; the array error is caught and gives null.
		assertNull(DrawUtil.loadPakImage(40));
		DrawUtil.finishLoad();
		assertTrue(DrawUtil.toText(DrawUtil.loadTextEntry("/menu.pak", 19)).startsWith("【操作说明】"));
		assertNull(DrawUtil.loadTextEntry("/menu.pak", 20));
	}

	@Test
	public void recordsReadBackAndMissingOrShortOnesFailTheLoad() {
		// Record id 3 maps to store record 4, which does not exist yet.
		assertNull(DrawUtil.readBytes(3));
		// Writing id 1 first adds an empty store record 1 so that store record 2 exists.
		DrawUtil.writeBytes(1, new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, DrawUtil.readBytes(1));
		// A shorter write replaces the whole record.
		DrawUtil.writeBytes(1, new byte[] { 4 });
		assertArrayEquals(new byte[] { 4 }, DrawUtil.readBytes(1));
		// record 0 was opened empty to make room for record 1
		assertFalse(GameCanvas.loadData(0));
		DrawUtil.writeBytes(0, new byte[3]);
		assertFalse(GameCanvas.loadData(0));
		// slotOffset clamps into 0..2.
		assertEquals(0, DrawUtil.slotOffset(-1, 0, 2));
		assertEquals(1, DrawUtil.slotOffset(1, 0, 2));
		assertEquals(2, DrawUtil.slotOffset(5, 0, 2));
	}

	@Test
	public void effectsDrawForTheirFrameCountThenGo() {
		// A red line from (0, 0) to (20, 0) for 2 frames, and a green firework centred at (40, 20)
		// with radius 12 for 1 frame.
		GameCanvas.addEffect(new int[] { 0, 2, 0, 0, 20, 0, 0xffff0000 });
		GameCanvas.addEffect(new int[] { 1, 1, 40, 20, 52, 20, 0xff00ff00 });
		for (int frame = 0; frame < 3; frame++) {
			Image image = Image.createImage(80, 40);
			GameCanvas.drawEffects(image.getGraphics());
			// (10, 0) lies on the red line; each pass draws on a new white image, so only effects
			// still alive show.
			assertEquals(frame < 2 ? 0xff0000 : 0xffffff, Emulator.rgb(image, 10, 0));
			// a firework ray's dots, four pixels apart
			assertEquals(frame < 1 ? 0x00ff00 : 0xffffff, Emulator.rgb(image, 44, 20));
			assertEquals(frame < 1 ? 0x00ff00 : 0xffffff, Emulator.rgb(image, 36, 20));
		}
	}
}
