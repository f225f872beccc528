import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 6: plays the level's script on its map, with the talk box and the pause menu. Sub-state 4
 * starts the level kept in saved int 0; when the script has run out the next level starts.
 */
public final class GameScene implements Screen {

	/** Actor kinds in the order of their image pairs (standing, acting) in /actor.pak. */
	private static final int[] actorKinds = { 1, 12, 37, 38, 39, 40, 41 };

	/** Number of tile images in /tiles.pak. */
	private static final int TILE_COUNT = 4;

	public static int level;
	public static int screenX;
	public static int screenY;
	public static int screenWidth;
	public static int screenHeight;

	public CollisionGrid entityManager = new CollisionGrid();
	public Actor player;
	private SceneMap map;
	private ScriptPlayer script;

	/** The open talk box, or null; the script waits while it is open. */
	private ScrollText talk;
	private int talkWidth;
	private int talkHeight;

	public GameScene() {
		screenX = GameCanvas.viewX;
		screenY = GameCanvas.viewY;
		screenWidth = GameCanvas.viewWidth;
		screenHeight = GameCanvas.viewHeight;
		setTalkSize((byte) 6, (byte) 6);
	}

	public final void init() {
		startLevel(GameCanvas.getSavedInt(0));
	}

	private void startLevel(int id) {
		level = id;
		GameCanvas.paused = false;
		map = new SceneMap(level);

		DrawUtil.loadPak("/tiles.pak");
		map.tileImages = new Image[TILE_COUNT];
		for (int i = 0; i < TILE_COUNT; i++) {
			map.tileImages[i] = DrawUtil.loadPakImage(i);
		}
		DrawUtil.loadPak("/actor.pak");
		for (int i = 0; i < actorKinds.length; i++) {
			GameCanvas.images[actorKinds[i]] = new Image[] { DrawUtil.loadPakImage(2 * i), DrawUtil.loadPakImage(2 * i + 1) };
		}
		DrawUtil.finishLoad();

		map.setFollow(0, 0, 0, 0);
		for (int i = 0; i < map.objects.length; i++) {
			SceneObject object = map.objects[i];
			Actor actor = Actor.create(object.kind, object.x, object.y, object.layer);
			actor.turn(object.facing);
			entityManager.add(0, actor);
		}

		script = new ScriptPlayer(map, this);
		script.sprites = new Actor[7];
		ScriptPlayer.commands.removeAllElements();
		ScriptPlayer.waiting = true;
		ScriptPlayer.fadeActive = false;
		ScriptPlayer.fadeLevel = 0;
		script.loadScript(level);
		talk = null;
	}

	public final void update() {
		// The left soft key pauses; the menu opens on this frame and takes keys from the next.
		if (GameCanvas.isPressed(65536)) {
			GameCanvas.paused = true;
		}
		if (GameCanvas.paused) {
			if (GameCanvas.menuItemFrames == null) {
				GameCanvas.loadMenu(2, 0, 0);
			} else if (GameCanvas.updateMenu() == -2) {
				// resume
				GameCanvas.releaseMenu();
				GameCanvas.paused = false;
			}
			return;
		}

		if (talk != null) {
			if (talk.handleInput()) {
				talk = null;
			}
		} else if (!ScriptPlayer.commands.isEmpty()) {
			script.runCommand();
		} else {
			endLevel();
			return;
		}

		ScriptPlayer.updateFade();
		map.updateShake();
		map.updateFlash();
		for (int group = 0; group < CollisionGrid.buckets.length; group++) {
			Actor[] actors = CollisionGrid.buckets[group];
			for (int i = actors.length - 1; i >= 0; i--) {
				actors[i].update();
				if (actors[i].velX != 0 || actors[i].velY != 0) {
					map.moveSprite(actors[i]);
				}
			}
		}

		int percent = ScriptPlayer.immediate ? 100 : 25;
		if (script.currentSprite != null) {
			map.follow(script.currentSprite.posX, script.currentSprite.posY, percent, percent);
		} else if (script.pendingSprite != null && script.nextSprite != null) {
			map.follow((script.pendingSprite.posX + script.nextSprite.posX) >> 1,
					(script.pendingSprite.posY + script.nextSprite.posY) >> 1, percent, percent);
		}
	}

	/** Saved int 0 moves on to the next level, which starts; after the last one the cover returns. */
	private void endLevel() {
		if (level + 1 < Levels.sceneNames.length) {
			GameCanvas.setSavedInt(0, level + 1);
			GameCanvas.saveData(1);
			GameCanvas.switchScene(6, 4);
		} else {
			GameCanvas.changeScene(2);
		}
	}

	public final void paintScreen(Graphics g) {
		if (GameCanvas.paused && GameCanvas.menuItemFrames != null) {
			GameCanvas.drawDialog(g, true);
			return;
		}
		GameCanvas.fillBackground(g, 0xff000000);
		map.render(g);
		ScriptPlayer.drawFade(g);
		if (talk != null) {
			talk.paintAligned(g, screenX, screenY, screenWidth, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/** Places an actor that joins the scene, facing the given way, in a layer, in a state. */
	public final void attachActor(Actor actor, int state, int x, int y, int facing, byte layer) {
		actor.posX = x;
		actor.posY = y;
		actor.facing = facing;
		actor.layer = layer;
		setupActor(actor, state, 0, 0);
	}

	/**
	 * Puts the actor in a state (0 stand, 1 attack or hit, 2 run, 15 a special attack) and moves it
	 * by the offset. A special attack shows its effect in front of the actor: a slash line for the
	 * falchion, a firework for ice and wind.
	 */
	public final void setupActor(Actor actor, int state, int offsetX, int offsetY) {
		actor.state = state;
		actor.move(offsetX, offsetY);
		if (state != 15) {
			return;
		}
		int x = actor.posX - SceneMap.cameraX;
		int y = actor.posY - SceneMap.cameraY - 16;
		int reach = actor.facing == 0 ? 40 : -40;
		// Effect entries: kind (0 line, 1 firework), frames, x1, y1, x2, y2, colour.
		if (ScriptPlayer.falchionActive) {
			ScriptPlayer.falchionActive = false;
			GameCanvas.addEffect(new int[] { 0, 8, x, y - 20, x + reach, y + 12, 0xffffffff });
		}
		if (ScriptPlayer.iceActive) {
			ScriptPlayer.iceActive = false;
			GameCanvas.addEffect(new int[] { 1, 12, x + reach, y, x + reach + 24, y, 0xff80c0ff });
		}
		if (ScriptPlayer.windActive) {
			ScriptPlayer.windActive = false;
			GameCanvas.addEffect(new int[] { 1, 12, x + reach, y, x + reach + 32, y, 0xffc0ffc0 });
		}
	}

	/** Opens the talk box on talk text n of /talk.pak. */
	public final void loadTalkScript(int n) {
		openTalk(DrawUtil.toText(DrawUtil.loadTextEntry("/talk.pak", n)));
	}

	/** Opens the talk box on these lines. */
	public final void setTalkLines(String[] lines) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(i > 0 ? "\n" : "").append(lines[i]);
		}
		openTalk(text.toString());
	}

	private void openTalk(String text) {
		talk = new ScrollText(1, talkWidth, talkHeight, 0xffffffff, 0, 0xc0000000, 0);
		talk.setText(text);
	}

	/**
	 * Sizes the talk boxes opened from now on: width in eighths of the screen, height in 32nds
	 * (small is 6, 6 and big 8, 8).
	 */
	public final void setTalkSize(byte width, byte height) {
		talkWidth = screenWidth * width / 8;
		talkHeight = screenHeight * height / 32;
	}
}
