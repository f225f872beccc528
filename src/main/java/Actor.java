import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Something placed on the map: a person, a house, a fireball. Kinds (typeId): 1 player, 12 enemy1,
 * 37 house, 38 female_stranger, 39 player_wife, 40 fireball, 41 vanish. Its position is the middle
 * of its feet, in map pixels.
 */
public final class Actor {

	/** Pixels per frame of a walk toward a moveTo target, and of a run. */
	private static final int WALK_SPEED = 3;
	private static final int RUN_SPEED = 6;

	public int typeId;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	/** 0 east, 1 west. */
	public int facing;
	/** Draw layer, 0 to 4. */
	public byte layer;
	public int variant;
	public byte[] stateFlags;
	public short[] stateValues;
	/** 0 stand, 1 attack or hit, 2 run, 15 falchion, ice or wind (GameScene.setupActor). */
	public int state;
	private int targetX;
	private int targetY;
	private boolean walking;

	public static Actor create(int type, int x, int y, byte layer) {
		Actor actor = new Actor();
		actor.typeId = type;
		actor.posX = x;
		actor.posY = y;
		actor.layer = layer;
		return actor;
	}

	/** A new level starts with no actors. */
	public static void setLevel(int level) {
		CollisionGrid.buckets = new Actor[CollisionGrid.buckets.length][0];
	}

	/** Same rule as SceneMap.insertSlots. */
	public static Actor[] expandArray(Actor[] arr, int pos, int stride) {
		return (Actor[]) DrawUtil.copySlots(arr, arr.length, pos, stride, new Actor[arr.length + stride]);
	}

	/** Each turn flips the facing. */
	public final void turn(int times) {
		facing = (facing + times) & 1;
	}

	public final void move(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	/** Walks to (x, y) over the next frames. */
	public final void moveTo(int x, int y) {
		targetX = x;
		targetY = y;
		walking = true;
	}

	/** Takes the actor out of every group, so it is neither moved nor drawn again. */
	public final void kill() {
		for (int group = 0; group < CollisionGrid.buckets.length; group++) {
			Actor[] arr = CollisionGrid.buckets[group];
			for (int i = arr.length - 1; i >= 0; i--) {
				if (arr[i] == this) {
					CollisionGrid.buckets[group] = expandArray(arr, i, -1);
				}
			}
		}
	}

	/** Sets this frame's velocity: a step toward the moveTo target, else a run in the facing. */
	public final void update() {
		velX = 0;
		velY = 0;
		if (walking) {
			velX = Math.max(-WALK_SPEED, Math.min(WALK_SPEED, targetX - posX));
			velY = Math.max(-WALK_SPEED, Math.min(WALK_SPEED, targetY - posY));
			walking = velX != 0 || velY != 0;
		} else if (state == 2) {
			velX = facing == 0 ? RUN_SPEED : -RUN_SPEED;
		}
	}

	/**
	 * Draws its kind's image from GameCanvas.images, frame 1 while acting, with its feet at its
	 * position less the camera, mirrored when facing west.
	 */
	public final void draw(Graphics g) {
		Image[] frames = GameCanvas.images[typeId];
		if (frames == null) {
			return;
		}
		Image frame = frames[(state == 1 || state == 15) && frames.length > 1 ? 1 : 0];
		g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(),
				facing == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, posX - SceneMap.cameraX,
				posY - SceneMap.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
