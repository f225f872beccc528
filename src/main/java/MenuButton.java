import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch button drawn from one image: the primary one answers as the left soft key, the secondary
 * one as the right.
 */
public final class MenuButton {

	public static final int BUTTON_PRIMARY = 0;
	public static final int BUTTON_SECONDARY = 1;

	public int type;
	public int x;
	public int y;
	public int width;
	public int height;
	private Image image;

	public MenuButton(int type, Image image) {
		this.type = type;
		this.image = image;
	}

	/** Sets the button's size. */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Places the button inside the area by anchor. */
	public final void setLayout(int left, int top, int width, int height, int anchor) {
		x = DrawUtil.alignX(this.width, left, width, anchor);
		y = DrawUtil.alignY(this.height, top, height, anchor);
	}

	public final void draw(Graphics g) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Same rule as SceneMap.insertSlots. */
	public static final MenuButton[] resizeArray(MenuButton[] arr, int pos, int stride) {
		return (MenuButton[]) DrawUtil.copySlots(arr, arr.length, pos, stride, new MenuButton[arr.length + stride]);
	}
}
