/*
 * Plays whole games to GAME OVER on level 15, answers the name box through the canvas's commands,
 * and reads the SCORE record store to check the table. Entries are sorted highest first. An empty
 * name is refused, and Cancel adds nothing. RESET on the high scores screen sets all five entries
 * back to None 0. The games run in order inside one test because each later check depends on the
 * table the earlier games left.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Games to the end of level 15, the name box and the high score table. */
public class EndGameTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.toMenu();
	}

	/** A New Game, level 1 played if asked, skipped to level 15 and played to GAME OVER; returns the score. */
	private static int playToTheEnd(boolean playLevelOne) throws Exception {
		Game.newGame();
		if( playLevelOne ) {
			Game.clearLevel();
			Game.press(Game.LEFT_SOFT);
		}
		// Each level is skipped, so only level 1 (when asked) and level 15 add to the score.
		while( (Integer)Game.get("level") < 15 )
			Game.press(Game.LEFT_SOFT);
		Game.clearLevel();
		assertEquals("GAME OVER", 11, Game.state());
		// From GAME OVER, MENU brings up the name box, which command then waits for.
		Game.press(Game.RIGHT_SOFT); // MENU
		return (Integer)Game.get("score");
	}

	private static void command(String name, String text) throws Exception {
		final TextBox box = (TextBox)Game.get("nameInput");
		// The box must be the current screen before it is filled. The command then goes straight
		// to the canvas's commandAction, as a softkey press would send it.
		Game.waitFor("the name box", () -> Game.midlet.display.getCurrent() == box);
		box.setString(text);
		Game.midlet.gameCanvas.commandAction((Command)Game.get(name), box);
	}

	private static String entry(String name, int score) {
		return name + " " + score;
	}

	@Test
	public void highScoresAreNamedSortedSavedAndReset() throws Exception {
		final int best = playToTheEnd(true);
		command("okCommand", "");
		// State 11 is GAME OVER, so the box stays open instead of returning to the menu (state 2).
		assertEquals("an empty name leaves the box open", 11, Game.state());
		command("okCommand", "ANN");
		assertEquals(2, Game.state());
		Game.waitFor("the canvas back", () -> Game.midlet.display.getCurrent() == Game.midlet.gameCanvas);

		// Skipping level 1 scores fewer points, so BOB must sort below ANN.
		final int lower = playToTheEnd(false);
		assertTrue(lower < best);
		command("okCommand", "BOB");
		assertEquals(entry("ANN", best), read(1));
		assertEquals(entry("BOB", lower), read(2));
		// Unused slots read back as the default entry None with 0.
		assertEquals(entry("None", 0), read(3));

		playToTheEnd(false);
		// Cancel adds nothing: record 3 keeps its default even though CAT was typed.
		command("cancelCommand", "CAT");
		assertEquals(2, Game.state());
		assertEquals(entry("None", 0), read(3));

		// Menu item 3 opens High Scores (state 4), and index 1 of highScoreNames is second place.
		Game.menu(3);
		assertEquals(4, Game.state());
		assertEquals("BOB", ((String[])Game.get("highScoreNames"))[1]);
		Game.press(Game.LEFT_SOFT); // RESET
		for( int id = 1; id <= 5; id++ )
			assertEquals(entry("None", 0), read(id));
		Game.press(Game.RIGHT_SOFT); // BACK
		assertEquals(2, Game.state());
	}

	private static String read(int id) throws Exception {
		// Each record holds an int score followed by a modified-UTF-8 name, the order
		// DataInputStream reads them in.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("SCORE", id)));
		final int score = in.readInt();
		return entry(in.readUTF(), score);
	}
}
