import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as a player runs it, one test a job, in the order a player meets them: each test starts
 * where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	// Placeholder colours of the shipped art (src/main/resources), as the display shows them.
	static final int LOGO = 0x14285a, COVER = 0x3c1e14, PROMPT = 0xfadc78, GRASS = 0x46963c;
	/**
	 * Colours of the main menu item sampled at (120, 284) and of the pause menu's resume item at
	 * (120, 120).
	 */
	static final int NEW_GAME = 0x3c8cdc, CONTINUE = 0xdcb43c, HELP = 0x3cc8c8, ABOUT = 0xb464dc,
			MORE_GAMES = 0xf08c28, EXIT = 0xc83c3c, RESUME = 0x50a050;
	/**
	 * Key codes passed to Emulator.press; digit keys such as '2' or '5' are passed elsewhere as
	 * their char values.
	 */
	static final int RIGHT = -4, LEFT = -3, UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	@BeforeClass
	public static void startGame() throws Exception {
		// Started once for the whole class with true, unlike SceneTest, which passes false; every
		// test shares this one game.
		Emulator.start(true);
	}

	static int menuItem() {
		// The colour at this point tells which main menu item is highlighted.
		return Emulator.pixel(120, 284);
	}

	static void waitPixel(final int x, final int y, final int colour) throws InterruptedException {
		// The description built here, for example "3c8cdc at 120,284" for NEW_GAME, is what
		// waitFor receives for this wait.
		Emulator.waitFor(Integer.toHexString(colour) + " at " + x + "," + y, () -> Emulator.pixel(x, y) == colour);
	}

	/** Steps on through the main menu to the item of that colour and selects it. */
	static void choose(int colour) throws InterruptedException {
		// At most eight RIGHT presses, more than the six main menu colours above, so the loop ends
		// even if the colour never shows, and the assertion below then reports both colours in
		// hex.
		for (int i = 0; i < 8 && menuItem() != colour; i++) {
			Emulator.press(RIGHT);
			// Gives the menu frames to move before menuItem samples again.
			Emulator.frames(2);
		}
		assertEquals(Integer.toHexString(colour), Integer.toHexString(menuItem()));
		Emulator.press(FIRE);
	}

	/** A coarse copy of the view, to tell whether it has moved. */
	static int[] view() {
		// Every fourth pixel on both axes: 60 columns by 80 rows reach x 0 to 236 and y 0 to 316
		// of the 240 by 320 screen.
		int[] pixels = new int[60 * 80];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = Emulator.pixel(i % 60 * 4, i / 60 * 4);
		}
		return pixels;
	}

	static int[] savedInts(int recordId) throws Exception {
		// Reads the record as big-endian ints, as many as GameCanvas.intCounts gives for that
		// record id; a shorter record makes readInt throw EOFException.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(DrawUtil.readBytes(recordId)));
		int[] ints = new int[GameCanvas.intCounts[recordId]];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	@Test
	public void a_startPlaysLogoThenLoadingBarThenCover() throws Exception {
		// The waits run in sequence, so each stage must be seen after the one before it.
		waitPixel(120, 160, LOGO);
		// the loading bar fills red from its left end
		waitPixel(4, 243, 0xff0000);
		waitPixel(120, 150, COVER);
		// Loading has reached 100 by the time the cover shows.
		assertEquals(100, DrawUtil.loadProgress);
		// the prompt blinks
		boolean shown = false, hidden = false;
		// Samples up to 40 frames and stops early once the prompt point has shown both the prompt
		// colour and the cover colour.
		for (int i = 0; i < 40 && !(shown && hidden); i++) {
			Emulator.frames(1);
			shown |= Emulator.pixel(120, 280) == PROMPT;
			hidden |= Emulator.pixel(120, 280) == COVER;
		}
		assertTrue(shown && hidden);
	}

	@Test
	public void b_mainMenuStepsByKeysAndArrowsAndBacksOutToPrompt() throws Exception {
		// Opens the main menu on NEW_GAME; CONTINUE is absent from this cycle, as RIGHT goes from
		// NEW_GAME straight to HELP.
		Emulator.press('1');
		waitPixel(120, 284, NEW_GAME);
		// Each pair is a key and the item colour it must lead to: RIGHT, DOWN, '6' and '8' step
		// forward, LEFT, UP, '4' and '2' step back, and both directions wrap between EXIT and
		// NEW_GAME.
		int[][] steps = { { RIGHT, HELP }, { DOWN, ABOUT }, { '6', MORE_GAMES }, { '8', EXIT }, { RIGHT, NEW_GAME },
				{ LEFT, EXIT }, { UP, MORE_GAMES }, { '4', ABOUT }, { '2', HELP } };
		for (int[] step : steps) {
			Emulator.press(step[0]);
			waitPixel(120, 284, step[1]);
		}
		// A touch right of the sample point steps forward (HELP to ABOUT), one left of it steps
		// back.
		Emulator.touch(170, 284);
		waitPixel(120, 284, ABOUT);
		Emulator.touch(70, 284);
		waitPixel(120, 284, HELP);
		// SOFT2 backs out to the cover prompt (scene 0); FIRE there reopens the menu on the item
		// last shown, HELP.
		Emulator.press(SOFT2);
		Emulator.waitFor("prompt", () -> GameCanvas.sceneId == 0);
		Emulator.press(FIRE);
		waitPixel(120, 284, HELP);
	}

	@Test
	public void c_helpScrollsByLineAndPageAndDrag() throws Exception {
		choose(HELP);
		Emulator.waitFor("help", () -> GameCanvas.menuState == 1 && GameCanvas.transitionState == 0);
		// Lets the help page draw before the first samples.
		Emulator.frames(2);
		// scroll bar track in the rightmost column
		assertEquals(0x666666, Emulator.pixel(235, 100));
		int[] top = view();
		Emulator.press(DOWN);
		int[] line = view();
		assertFalse(Arrays.equals(top, line));
		Emulator.press(FIRE);
		int[] page = view();
		assertFalse(Arrays.equals(line, page));
		// The view after LEFT may equal either the one-line view or the top, so LEFT may scroll
		// back by a line or by a page.
		Emulator.press(LEFT);
		Emulator.frames(2);
		assertTrue(Arrays.equals(line, view()) || Arrays.equals(top, view()));
		// A drag from y 200 up to y 120 through the canvas's own pointer methods; only a change
		// from the top view is checked, not its distance.
		GameCanvas.instance.pointerPressed(100, 200);
		Emulator.frames(2);
		GameCanvas.instance.pointerDragged(100, 120);
		Emulator.frames(3);
		GameCanvas.instance.pointerReleased(100, 120);
		Emulator.frames(2);
		assertFalse(Arrays.equals(top, view()));
		Emulator.press(SOFT2);
		waitPixel(120, 284, HELP);
	}

	@Test
	public void d_aboutScrollsByItself() throws Exception {
		choose(ABOUT);
		Emulator.waitFor("about", () -> GameCanvas.menuState == 2 && GameCanvas.transitionState == 0);
		int[] before = view();
		// Five frames with no key pressed must still change the view.
		Emulator.frames(5);
		assertFalse(Arrays.equals(before, view()));
		Emulator.press(SOFT2);
		waitPixel(120, 284, ABOUT);
	}

	@Test
	public void e_eachTransitionKindCoversTheView() throws Exception {
		// randomTransition is private, so reflection clears it to let transitionType, set on each
		// pass, pick the kind; the finally block restores it and sets transitionType to -2 even
		// when an assertion fails.
		Field random = GameCanvas.class.getDeclaredField("randomTransition");
		random.setAccessible(true);
		random.setBoolean(null, false);
		try {
			for (int kind = 0; kind < 7; kind++) {
				GameCanvas.transitionType = kind;
				choose(HELP);
				Emulator.waitFor("help", () -> GameCanvas.menuState == 1 && GameCanvas.transitionState == 0);
				// the way back opens from a covered view onto the menu
				Emulator.press(SOFT2);
				Emulator.waitFor("opening", () -> GameCanvas.transitionState == 1);
				boolean black = false, blend = false;
				// Polls the centre every 5 ms while the opening runs: every kind must pass through
				// black, and only kind 3 may show a colour that is neither black nor COVER.
				while (GameCanvas.transitionState == 1) {
					int centre = Emulator.pixel(120, 150);
					black |= centre == 0;
					blend |= centre != 0 && centre != COVER;
					Thread.sleep(5);
				}
				assertTrue("kind " + kind, black);
				assertEquals("kind " + kind + " fades", kind == 3, blend);
			}
		} finally {
			random.setBoolean(null, true);
			GameCanvas.transitionType = -2;
		}
	}

	@Test
	public void f_newGameResetsAndSavesTheGameThenEntersLevel0() throws Exception {
		choose(NEW_GAME);
		// Waits until the scene has a width and the script has queued commands.
		Emulator.waitFor("game scene", () -> GameScene.screenWidth > 0 && ScriptPlayer.commands.size() > 0);
		assertEquals(0, GameScene.level);
		// In record 1 the first int is the level, 0 here, and the sixth is 800 right after a new
		// game.
		int[] saved = savedInts(1);
		assertEquals(0, saved[0]);
		assertEquals(800, saved[5]);
		waitPixel(120, 200, GRASS);
	}

	@Test
	public void g_level0ScriptPlaysWithTalkAndLevelMovesOn() throws Exception {
		// command 3 of 16 has opened the talk box
		Emulator.waitFor("talk", () -> ScriptPlayer.commands.size() == 10 && !ScriptPlayer.waiting);
		// letterbox bars closed
		assertEquals(0, Emulator.pixel(120, 10));
		// The player is the first actor in bucket 3 and the wife the first in bucket 11, and the
		// last actor of bucket 0 must have type 37.
		Actor player = CollisionGrid.buckets[3][0];
		Actor wife = CollisionGrid.buckets[11][0];
		assertEquals(1, player.typeId);
		assertEquals(37, CollisionGrid.buckets[0][CollisionGrid.buckets[0].length - 1].typeId);
		// the talk box holds the script
		int left = ScriptPlayer.commands.size();
		Emulator.frames(5);
		assertEquals(left, ScriptPlayer.commands.size());
		// FIRE lets the script go on: the wife walks to x 150, and the next talk waits with 7
		// commands left.
		Emulator.press(FIRE);
		Emulator.waitFor("walk", () -> wife.posX == 150);
		Emulator.waitFor("talk lines", () -> ScriptPlayer.commands.size() == 7 && !ScriptPlayer.waiting);
		int size = ScriptPlayer.commands.size();
		Emulator.frames(4);
		assertEquals(size, ScriptPlayer.commands.size());
		Emulator.press(FIRE);
		// A second FIRE sends the player past x 140 and ends the level, after which record 1 holds
		// level 1.
		Emulator.waitFor("run", () -> player.posX > 140);
		Emulator.waitFor("level 1", () -> GameScene.level == 1);
		assertEquals(1, savedInts(1)[0]);
	}

	@Test
	public void h_pauseMenuByKeyAndByHiding() throws Exception {
		Emulator.waitFor("level 1 talk", () -> ScriptPlayer.commands.size() > 0 && ScriptPlayer.commands.size() < 18);
		// paused is checked at once, with no wait, after the key press.
		Emulator.press(SOFT1);
		assertTrue(GameCanvas.paused);
		waitPixel(120, 120, RESUME);
		int left = ScriptPlayer.commands.size();
		// back to main menu, then no at its confirm
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		Emulator.waitFor("confirm", () -> GameCanvas.menuState == 8 && GameCanvas.transitionState == 0);
		Emulator.press(SOFT1);
		Emulator.waitFor("pause menu", () -> GameCanvas.menuState == 0 && GameCanvas.transitionState == 0);
		// LEFT goes back to the resume item; resuming must leave the script exactly where it
		// stopped and menuItems empty.
		Emulator.press(LEFT);
		Emulator.press(FIRE);
		Emulator.waitFor("resumed", () -> !GameCanvas.paused);
		assertEquals(left, ScriptPlayer.commands.size());
		assertEquals(0, GameCanvas.menuItems.length);
		// Hiding and then showing the canvas brings back the pause menu, as SOFT1 did; SOFT2 then
		// resumes.
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		waitPixel(120, 120, RESUME);
		Emulator.press(SOFT2);
		Emulator.waitFor("resumed", () -> !GameCanvas.paused);
	}

	@Test
	public void i_levelsRunToTheLastThenCoverReturns() throws Exception {
		// A limit of two minutes of real time, not frames, for every remaining level.
		long end = System.currentTimeMillis() + 120000;
		// The loop ends once the cover is back: menuSprites is set and sceneId is 0.
		while (GameCanvas.menuSprites == null || GameCanvas.sceneId != 0) {
			assertTrue("cover within two minutes", System.currentTimeMillis() < end);
			// pages through every talk box on the way
			GameCanvas.instance.keyPressed('5');
			Emulator.frames(2);
			GameCanvas.instance.keyReleased('5');
			Emulator.frames(2);
			assertTrue(GameScene.level < 4);
		}
		// The save still holds level 3, the highest the loop's check allows.
		assertEquals(3, savedInts(1)[0]);
	}

	@Test
	public void j_continueStartsTheSavedLevelAndPauseLeadsBackToMenu() throws Exception {
		// FIRE at the cover opens the menu with CONTINUE highlighted, and a second FIRE starts the
		// saved level 3.
		Emulator.press(FIRE);
		waitPixel(120, 284, CONTINUE);
		Emulator.press(FIRE);
		Emulator.waitFor("level 3", () -> GameScene.level == 3 && ScriptPlayer.commands.size() > 0);
		Emulator.press(SOFT1);
		waitPixel(120, 120, RESUME);
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		Emulator.waitFor("confirm", () -> GameCanvas.menuState == 8 && GameCanvas.transitionState == 0);
		// SOFT2 at this confirm goes to the cover, where in the pause test SOFT1 returned to the
		// pause menu.
		Emulator.press(SOFT2);
		waitPixel(120, 150, COVER);
		// group 0 counts the one start of this run
		assertEquals(1, savedInts(0)[0]);
	}

	@Test
	public void k_moreGamesAsksForTheChannelAndExits() throws Exception {
		Emulator.press(FIRE);
		choose(MORE_GAMES);
		Emulator.waitFor("link dialog", () -> GameCanvas.menuState == 5 && GameCanvas.transitionState == 0);
		// Cleared so the assertion sees only what SOFT2 causes: the link request, then destroyed.
		Emulator.requests.clear();
		Emulator.press(SOFT2);
		assertEquals(Arrays.asList("http://games.example/go", "destroyed"), Emulator.requests);
		// SOFT1 closes the dialog and leaves the menu on MORE_GAMES.
		Emulator.press(SOFT1);
		waitPixel(120, 284, MORE_GAMES);
	}

	@Test
	public void l_exitConfirmsThenOffersMoreGames() throws Exception {
		choose(EXIT);
		Emulator.waitFor("confirm", () -> GameCanvas.menuState == 6 && GameCanvas.transitionState == 0);
		Emulator.press(SOFT1);
		waitPixel(120, 284, EXIT);
		Emulator.press(FIRE);
		Emulator.waitFor("confirm", () -> GameCanvas.menuState == 6 && GameCanvas.transitionState == 0);
		// SOFT2 confirms the exit and opens the more-games offer (menuState 7); there SOFT2
		// records only destroyed, while SOFT1 records the link request before it.
		Emulator.press(SOFT2);
		Emulator.waitFor("more games", () -> GameCanvas.menuState == 7 && GameCanvas.transitionState == 0);
		Emulator.requests.clear();
		Emulator.press(SOFT2);
		assertEquals(Arrays.asList("destroyed"), Emulator.requests);
		Emulator.requests.clear();
		Emulator.press(SOFT1);
		assertEquals(Arrays.asList("http://games.example/go", "destroyed"), Emulator.requests);
	}
}
