/*
 * Entry point. The constructor hands itself to DrawUtil, builds the GameCanvas and starts a
 * thread. That thread runs engine.update until it returns and then destroys the MIDlet. pauseApp
 * only sets GameCanvas.paused.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	public GameCanvas engine;

	public GameMIDlet() {
		DrawUtil.midlet = this;
		engine = new GameCanvas();
		new Thread(this).start();
	}

	public void startApp() {

    }

	public void pauseApp() {
		GameCanvas.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void run() {
        engine.update();
        destroyApp(true);
    }
}
