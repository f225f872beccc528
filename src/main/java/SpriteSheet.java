import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of frame images, drawn by index.
 */
public final class SpriteSheet {

	public Image[] frames = new Image[0];

	public final void addFrame(Image frame) {
		Image[] grown = new Image[frames.length + 1];
		System.arraycopy(frames, 0, grown, 0, frames.length);
		grown[frames.length] = frame;
		frames = grown;
	}

	public final int frameWidth(int index) {
		return frames[index].getWidth();
	}

	public final int frameHeight(int index) {
		return frames[index].getHeight();
	}

	/** Draws the frame with its top-left corner at (x, y). */
	public final void drawFrame(Graphics g, int index, int x, int y) {
		g.drawImage(frames[index], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the frame placed in the area by anchor (DrawUtil.alignX and alignY), with a drawRegion
	 * transform.
	 */
	public final void drawFrame(Graphics g, int index, int left, int top, int width, int height, int transform, int anchor) {
		int w = frameWidth(index);
		int h = frameHeight(index);
		g.drawRegion(frames[index], 0, 0, w, h, transform, DrawUtil.alignX(w, left, width, anchor),
				DrawUtil.alignY(h, top, height, anchor), Graphics.TOP | Graphics.LEFT);
	}
}
