/*
 * Calls the map, grid, actor and script methods directly and checks their effects on positions,
 * buckets and drawn pixels. The class setup starts the Emulator with false and fixes a 240 by 320
 * canvas as the drawing size. Each test builds its own map and actors, and the image table is
 * replaced before every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map's collisions, its drawing order, and the script commands that start the shake and the flash. */
public class SceneTest {

	@BeforeClass
	public static void host() throws Exception {
		Emulator.start(false);
		GameCanvas.canvasWidth = 240;
		GameCanvas.canvasHeight = 320;
	}

	@Before
	public void clearImages() {
		// 43 slots of sprite frames indexed by actor type id; 1, 12 and 41 are filled below.
		GameCanvas.images = new Image[43][];
	}

	static Image plain(int w, int h, int rgb) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, w, h);
		return image;
	}

	@Test
	public void solidTilesStopActorsAndLeavingTheMapKills() {
		// road: walls all round but for an opening on the right in rows 10 to 14
		SceneMap map = new SceneMap(1);
		CollisionGrid grid = new CollisionGrid();
		// Each actor moves ten times by 6: the walker, going left from x 40, stops at 16; the
		// faller, going down from 600, stops at 623; above, starting at y -16, is never moved.
		Actor walker = Actor.create(1, 40, 100, (byte) 1);
		Actor faller = Actor.create(1, 100, 600, (byte) 1);
		Actor runner = Actor.create(1, 440, 200, (byte) 1);
		Actor above = Actor.create(1, 100, -16, (byte) 1);
		grid.add(3, walker);
		grid.add(3, faller);
		grid.add(3, runner);
		// In state 2 the runner moves through its own update and leaves by the opening on the
		// right, which drops it from bucket 3, while the others stay in add order.
		runner.state = 2;
		for (int i = 0; i < 10; i++) {
			walker.velX = -6;
			map.moveSprite(walker);
			faller.velY = 6;
			map.moveSprite(faller);
			runner.update();
			map.moveSprite(runner);
			above.velY = 6;
			map.moveSprite(above);
		}
		// a whole tile above the map is a negative cell: left where it is
		assertEquals(-16, above.posY);
		assertEquals(16, walker.posX);
		assertEquals(623, faller.posY);
		assertArrayEquals(new Actor[] { walker, faller }, CollisionGrid.buckets[3]);
	}

	@Test
	public void actorsDrawByLayerThenByFeet() {
		SceneMap map = new SceneMap(0);
		GameCanvas.images[1] = new Image[] { plain(16, 32, 0xff0000) };
		GameCanvas.images[12] = new Image[] { plain(16, 32, 0x0000ff) };
		GameCanvas.images[41] = new Image[] { plain(16, 32, 0x00ff00) };
		CollisionGrid grid = new CollisionGrid();
		grid.add(0, Actor.create(12, 100, 110, (byte) 1));
		grid.add(3, Actor.create(1, 100, 100, (byte) 1));
		grid.add(5, Actor.create(41, 104, 80, (byte) 2));
		Image screen = Image.createImage(240, 320);
		// render reaches the actors through the static CollisionGrid.buckets, as the grid is never
		// passed to the map.
		map.render(screen.getGraphics());
		// the lower feet cover the higher ones in a layer; a higher layer covers both
		assertEquals(0x0000ff, Emulator.rgb(screen, 100, 90));
		assertEquals(0xff0000, Emulator.rgb(screen, 93, 70));
		assertEquals(0x00ff00, Emulator.rgb(screen, 100, 78));
	}

	@Test
	public void letterboxBarsGrowFromTheEdgesOfAnOffsetView() {
		// The view sits at (30, 40) inside a 300 by 400 image: at fade 0 nothing is drawn, and at
		// fade 5 the top bar covers y 40 but not 45, and the bottom bar reaches y 359, the view's
		// last row (40 + 320 - 1).
		GameScene.screenX = 30;
		GameScene.screenY = 40;
		GameScene.screenWidth = 240;
		GameScene.screenHeight = 320;
		int[] seen = new int[6];
		for (int fade = 0; fade <= 5; fade += 5) {
			Image screen = plain(300, 400, 0x808080);
			ScriptPlayer.fadeLevel = fade;
			ScriptPlayer.drawFade(screen.getGraphics());
			// fade / 5 * 3 gives index 0 for fade 0 and 3 for fade 5, so each pass fills three
			// slots.
			seen[fade / 5 * 3] = Emulator.rgb(screen, 100, 40);
			seen[fade / 5 * 3 + 1] = Emulator.rgb(screen, 100, 45);
			seen[fade / 5 * 3 + 2] = Emulator.rgb(screen, 100, 359);
		}
		assertArrayEquals(new int[] { 0x808080, 0x808080, 0x808080, 0x000000, 0x808080, 0x000000 }, seen);
	}

	@Test
	public void shakeCommandWaitsForTheShakeAndFlashCommandFlashes() {
		SceneMap map = new SceneMap(0);
		ScriptPlayer script = new ScriptPlayer(map, new GameScene());
		ScriptPlayer.commands.removeAllElements();
		ScriptPlayer.waiting = true;
		ScriptPlayer.commands.addElement(new String[] { "5", "OFF", "ON", "4", "3" });
		ScriptPlayer.commands.addElement(new String[] { "9", "3" });
		// Starts the shake; each later call must keep both commands queued until the shake ends,
		// and four updates end it, removing the head.
		script.runCommand();
		assertTrue(map.shaking);
		int frames = 0;
		while (ScriptPlayer.commands.size() == 2 && frames < 20) {
			map.updateShake();
			script.runCommand();
			frames++;
		}
		assertFalse(map.shaking);
		assertEquals(4, frames);

		script.runCommand();
		assertEquals(3, map.flashTicks);
		int[] seen = new int[3];
		// frameCount is set by hand; the three flash ticks give black, then white, then the plain
		// grey once they are used up.
		for (int frame = 0; frame < 3; frame++) {
			Image screen = plain(240, 320, 0x808080);
			DrawUtil.frameCount = frame;
			map.updateFlash();
			map.render(screen.getGraphics());
			seen[frame] = Emulator.rgb(screen, 5, 5);
		}
		assertArrayEquals(new int[] { 0x000000, 0xffffff, 0x808080 }, seen);
	}
}
