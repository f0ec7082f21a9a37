/*
 * MIDlet entry point: the first startApp builds the GameCanvas and makes it current, while
 * pauseApp and any later startApp only set GameCanvas.hidden. instance holds the object set by the
 * constructor, and randomInt draws from one lazily created Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	public GameCanvas canvas;
	private boolean firstStart = true;
	
	public static GameMIDlet instance;
	
	public GameMIDlet() {
		instance = this;
	}
	
	private static Random random;
	
	public static final int randomInt(int bound) {
		if(random==null) random = new Random();
		// A bound of 0 returns 0 instead of taking a remainder by zero.
		return (bound==0)? 0:(Math.abs(random.nextInt())%bound);
	}
	
	public final void createCanvas() {
		canvas = new GameCanvas(Display.getDisplay(this));
	}
	
	public final void destroyApp(boolean unconditional) {
	}
	
	public final void pauseApp() {
		GameCanvas.hidden = true;
	}
	
	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}
	
	public final void startApp() {
		if(firstStart) {
			firstStart = false;
			createCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			GameCanvas.hidden = true;
		}
	}
}
