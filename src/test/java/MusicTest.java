/*
 * Turns Sound on, then follows the second player in the canvas's players array as the background
 * music. It checks the music through a new game, a return to the menu, Continue and a cleared
 * level.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** With Sound On the background music plays in play, and stops in the main menu and at level end. */
public class MusicTest {
	@Test(timeout = 90000)
	public void backgroundMusicPlaysInPlayAndStopsInMenuAndAtLevelEnd() throws Exception {
		Game.toMenu();
		Game.menu(2);
		Game.waitFor("options", () -> Game.state() == 3);
		// Left soft toggles Sound, here from off to on, and right soft saves it and returns to the
		// menu.
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		Game.newGame();
		Game.waitFor("the music", () -> background().getState() == Player.STARTED);
		Game.pauseToMenu();
		// Ten frames give the menu time to stop the player before its state is read.
		Game.waitFrames(10);
		assertNotEquals("main menu", Player.STARTED, background().getState());
		Game.menu(0);
		Game.waitFor("the music again", () -> Game.state() == 7 && background().getState() == Player.STARTED);
		// Clearing a level can take many shots, which is why the test allows 90 seconds.
		Game.clearLevel();
		Game.waitFor("level complete", () -> Game.state() == 10);
		Game.waitFrames(10);
		assertNotEquals("level complete", Player.STARTED, background().getState());
	}

	private static Player background() {
		return ((Player[])Game.get("players"))[1];
	}
}
