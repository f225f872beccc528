import javax.microedition.lcdui.Graphics;

/**
 * update holds a screen's logic, paintScreen draws it, init is a separate setup hook.
 */
public interface Screen {

    void init();

    void update();

    void paintScreen(Graphics g);
}
