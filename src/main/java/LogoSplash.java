/*
 * Plays a timed logo animation and then hands control to scene 2. init loads eleven numbered
 * images into a shared static array. update only advances a frame counter, and paintScreen reads
 * that counter to choose which images to draw at the screen centre for each frame range. When
 * paintScreen sees frame 45 it switches scenes, resets the counter and releases most of the
 * images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen driven by a frame counter: update advances it, and paintScreen picks the images for
 * each frame range, then switches to scene 2 at frame 45.
 */
public final class LogoSplash implements Screen {
    /**
     * Slot i is loaded from "/i.png". A slot whose load fails stays null. The array is static, so
     * the images released after the scene switch are gone for every instance.
     */
    public static Image[] logoImages = new Image[11];

    private int state;
    
    /**
     * Starting at -20 means image 9 alone is shown for the first 20 updates. The animation then
     * runs from 0, and the scene switch comes 65 updates after construction.
     */
    private int frame = -20;

    public LogoSplash() {
        // This sets a static field on the canvas, so the new delay stays in force after this
        // screen is left.
        GameCanvas.frameDelay = 100;
    }

    @Override
    public final void init() {
        for (int i = 0; i < logoImages.length; i++) {
            try {
                logoImages[i] = Image.createImage("/" + i + ".png");
                System.out.println(i);
            } catch (IOException e) {
                // The slot is left null. Drawing it later throws inside paintScreen, where the
                // exception is caught and printed.
                System.out.print("error in loading imglogo");
            }
        }
    }

    @Override
    public final void update() {

        // Only update moves the counter. The scene switch happens on a paint call that sees
        // exactly 45.
        frame++;
    }
  

    @Override
    public final void paintScreen(Graphics g) {
        GameCanvas.fillBackground(g, state);
        try {

            GameCanvas.fillBackground(g, 0);
            // Before the animation starts, only image 9 is drawn, centred, over the cleared
            // background.
            if (frame < 0) {
                  g.drawImage(logoImages[9], GameCanvas.canvasWidth >>> 1, GameCanvas.canvasHeight >>> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

            if (frame >= 0) {
                // From frame 0 on, image 0 stays centred under every later layer.
                g.drawImage(logoImages[0], GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
          

            // For frames 1 to 10, three images sit in a row 12 px above centre. The side images
            // are offset by image 2's width plus 2 px on each side.
            if (frame > 0 && frame < 11) {
                g.drawImage(logoImages[2], GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[1], (GameCanvas.canvasWidth >> 1) - logoImages[2].getWidth() - 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[3], (GameCanvas.canvasWidth >> 1) + logoImages[2].getWidth() + 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);

            } else if (frame > 0 && frame < 16) {
                // For frames 11 to 15, the centre cycles through images 4, 5 and 6. For example,
                // frame 11 gives 11 % 3 = 2, so image 6.
                g.drawImage(logoImages[4 + frame % 3], GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frame > 0 && frame < 20) {
                g.drawImage(logoImages[4 + frame % 3], GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                // The left slot uses (frame + 2) % 3, one step behind the centre. At frame 17 the
                // centre shows image 6 and the left shows image 5.
                g.drawImage(logoImages[4 + (frame + 2) % 3], (GameCanvas.canvasWidth >> 1) - logoImages[2].getWidth() - 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frame > 0 && frame < 26) {
                g.drawImage(logoImages[4 + frame % 3], GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[4 + (frame + 2) % 3], (GameCanvas.canvasWidth >> 1) - logoImages[2].getWidth() - 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[4 + (frame + 2) % 3], (GameCanvas.canvasWidth >> 1) + logoImages[2].getWidth() + 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frame > 0 && frame < 30) {
                // For frames 26 to 29, the centre settles on image 1 while both sides keep
                // cycling.
                g.drawImage(logoImages[1], GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[4 + (frame + 2) % 3], (GameCanvas.canvasWidth >> 1) - logoImages[2].getWidth() - 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[4 + (frame + 2) % 3], (GameCanvas.canvasWidth >> 1) + logoImages[2].getWidth() + 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frame > 0 && frame < 34) {
                g.drawImage(logoImages[1], GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                // For frames 30 to 33, the left side is fixed on image 7.
                g.drawImage(logoImages[7], (GameCanvas.canvasWidth >> 1) - logoImages[2].getWidth() - 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[4 + (frame + 2) % 3], (GameCanvas.canvasWidth >> 1) + logoImages[2].getWidth() + 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frame > 0 && frame < 45) {
                g.drawImage(logoImages[1], GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(logoImages[7], (GameCanvas.canvasWidth >> 1) - logoImages[2].getWidth() - 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);
                // For frames 34 to 44, all three positions are fixed, with image 8 on the right.
                g.drawImage(logoImages[8], (GameCanvas.canvasWidth >> 1) + logoImages[2].getWidth() + 2, (GameCanvas.canvasHeight >> 1) - 12, Graphics.HCENTER | Graphics.VCENTER);

                }else if (frame > 0 && frame == 45) {
                GameCanvas.changeScene(2);
                // Resetting to 0 keeps this branch from firing again on the next paint.
                frame = 0;
                // Images 1 to 9 are released. Image 0 and image 10 are kept.
                for (int i = 1; i < logoImages.length; i++) {
                    if (i != 10) {
                        logoImages[i] = null;
                    }
                }
                System.gc();

                
            }
          
        } catch (Exception ex) {
                // Any exception while drawing, for example from a slot left null, is reported here
                // and the rest of that frame is skipped.
                System.out.println("error in load imgLogo");
                ex.printStackTrace();
            }

    }  

}
