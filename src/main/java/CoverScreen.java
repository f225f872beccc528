/*
 * Shows the cover art with a blinking prompt, then a menu that either resets the saved values or
 * loads saved data, and then asks for scene 6. It follows the Screen contract. The constructor
 * loads two frames from "/cover.pak" and sets up the menu. update then moves between
 * GameCanvas.sceneId 0 (prompt) and 1 (menu). paintScreen draws the cover under whichever of the
 * two is showing.
 */
import javax.microedition.lcdui.Graphics;

public final class CoverScreen implements Screen {

	public SpriteSheet sprite;
 
    public CoverScreen() {
		DrawUtil.loadPak("/cover.pak");
        this.sprite = new SpriteSheet();
        for (int i = 0; i < 2; i++) {
			// Frame 0 is the prompt drawn in scene 0 and frame 1 is the full-view cover image, so
			// the loop's order fixes those indices.
			sprite.addFrame(DrawUtil.loadPakImage(i));
		}
        GameCanvas.helpText = "示例工作室\n  客服电话：000-00000000\n  邮箱：support@mail.example";
        // On a first run the bar shows DrawUtil.loadProgress out of 100, otherwise 0.
        GameCanvas.loadMenu(0, GameCanvas.firstRun ? DrawUtil.loadProgress : 0, 100);
    }
	public final void init() {

    }
	public final void update() {
		switch (GameCanvas.sceneId) {
			case 0 :
				if (GameCanvas.isPressed(-1)) {
					GameCanvas.queueSceneOnly(1);
				}
				break;
			case 1 :
				switch (GameCanvas.updateMenu()) {
					case 3 :
						// Menu result 3 asks for scene 6, resets the saved ints (index 5 to 800,
						// every other listed index to 0) and writes them with saveData(1). Result
						// 4 asks for scene 6 and reads with loadData(1) instead. Result -2 goes
						// back to the prompt.
						GameCanvas.switchScene(6, 4);
						GameCanvas.setSavedInt(0, 0);
                        GameCanvas.setSavedInt(1, 0);
                        GameCanvas.setSavedInt(15, 0);
                        GameCanvas.setSavedInt(5, 800);
                        GameCanvas.setSavedInt(6, 0);
                        GameCanvas.setSavedInt(7, 0);
                        GameCanvas.setSavedInt(8, 0);
                        GameCanvas.setSavedInt(9, 0);
                        GameCanvas.setSavedInt(10, 0);
                        GameCanvas.setSavedInt(11, 0);
                        GameCanvas.setSavedInt(12, 0);
                        GameCanvas.setSavedInt(13, 0);
                        GameCanvas.setSavedInt(4, 0);
                        GameCanvas.saveData(1);
						break;
					case 4 :
						GameCanvas.switchScene(6, 4);
						GameCanvas.loadData(1);
						break;
					case -2 :
					    GameCanvas.queueSceneOnly(0);
					    break;
				}
				break;
		}
	}
	private final void drawCover(Graphics g) {
		sprite.drawFrame(g, 1, GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight, 0,
				Graphics.HCENTER | Graphics.VCENTER);
	}
	public final void paintScreen(Graphics g) {
		GameCanvas.fillBackground(g, 0xff000000);
		// 25 is binary 11001, so the second fill runs only in menu states 0, 3 and 4.
		if (GameCanvas.sceneId == 0 || (GameCanvas.sceneId == 1 && (1 << GameCanvas.menuState & 25) != 0)) {
			GameCanvas.fillBackground(g, 0xff000000);
		}
		drawCover(g);
		switch (GameCanvas.sceneId) {
			case 0 :
				// blinking prompt
				if (DrawUtil.frameCount % 10 < 7) {
					// Shown while frameCount % 10 is 0 to 6, so it is visible 7 frames out of
					// every 10.
					sprite.drawFrame(g, 0, GameCanvas.viewX, GameCanvas.viewY - 30, GameCanvas.viewWidth, GameCanvas.viewHeight, 0,
							Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			case 1 :
				GameCanvas.drawDialog(g, false);
				break;
		}
	}
}
