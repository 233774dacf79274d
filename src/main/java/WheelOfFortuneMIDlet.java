import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The application: starts the game canvas. */
public class WheelOfFortuneMIDlet extends MIDlet {
	/** The languages the JAR ships: ids 1..8 select string and puzzle bank 4 + id. */
	public static final class Settings {
		public int[] languageIds = {1, 2};
	}

	public static Settings settings = new Settings();
	/**
	 * Set once when the class loads; a later change to languageIds does not update it.
	 */
	public static int languageCount = settings.languageIds.length;
	private WheelGame game;

	protected void startApp() {
		// Made only on the first start, so a resume after pauseApp shows the same canvas and game.
		if (game == null)
			game = new WheelGame(this);
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Closes every sound player.
		if (game != null && game.currentScene != null)
			game.currentScene.destroy();
	}
}
