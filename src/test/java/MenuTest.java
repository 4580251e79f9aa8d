/*
 * Runs with no game in progress, so the menu has five items and Game.menu shifts its numbers down
 * by one. All tests share one running MIDlet, so the selection and the sound setting carry over
 * from test to test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, main menu, Options, Help and About, each ending back in the main menu. */
public class MenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.toMenu();
	}

	@Test
	public void startEndsInMainMenuWithFiveItems() {
		assertEquals(2, Game.state());
		assertEquals(5, Game.get("menuItemCount"));
	}

	@Test
	public void eightAndTwoMoveTheSelectionAndWrap() throws Exception {
		final int first = (Integer)Game.get("menuSelection");
		for( int i = 1; i <= 5; i++ ) {
			Game.press('8');
			// 8 moves down and wraps after the fifth item, so five presses return to the first.
			assertEquals((first + i) % 5, Game.get("menuSelection"));
		}
		Game.press('2');
		assertEquals((first + 4) % 5, Game.get("menuSelection"));
		// From item 0, 2 wraps up to the last item, 4.
		while( (Integer)Game.get("menuSelection") != 0 )
			Game.press('2');
		Game.press('2');
		assertEquals(4, Game.get("menuSelection"));
	}

	@Test
	public void optionsChangeTogglesSoundAndBackSavesIt() throws Exception {
		Game.menu(2);
		Game.waitFor("options", () -> Game.state() == 3);
		// settings[1] is the sound flag, 0 or 1, so 1 - sound is its toggled value.
		final byte sound = ((byte[])Game.get("settings"))[1];
		Game.press(Game.LEFT_SOFT);
		assertEquals(1 - sound, ((byte[])Game.get("settings"))[1]);
		// Change alters the setting in memory only, and Back writes it to record 1 of SETTING1.
		assertEquals(sound, Game.record("SETTING1", 1)[1]);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, Game.state());
		assertEquals(1 - sound, Game.record("SETTING1", 1)[1]);
	}

	@Test
	public void helpPagesForwardAndBackAndWrap() throws Exception {
		Game.menu(4);
		Game.waitFor("help", () -> Game.state() == 5);
		assertEquals(0, Game.get("helpPage"));
		// 6 pages forward through three pages and wraps from page 2 to page 0.
		for( int page : new int[] { 1, 2, 0 } ) {
			Game.press('6');
			assertEquals(page, Game.get("helpPage"));
		}
		Game.press('4');
		assertEquals(2, Game.get("helpPage"));
		// helpImage must be loaded while page 2 is shown.
		assertNotNull("points table", Game.get("helpImage"));
		Game.press('4');
		assertEquals(1, Game.get("helpPage"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, Game.state());
	}

	@Test
	public void aboutOpensAndBackReturns() throws Exception {
		Game.menu(5);
		Game.waitFor("about", () -> Game.state() == 6);
		assertNotNull(Game.get("aboutLogo"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, Game.state());
	}
}
