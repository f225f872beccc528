import javax.microedition.lcdui.Graphics;

/**
 * update holds a screen's logic, paint2 draws it, init is a separate setup hook.
 */
public interface Screen {

    void init();

    void update();

    void paint2(Graphics g);
}
