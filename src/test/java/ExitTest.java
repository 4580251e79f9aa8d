/*
 * Checks the exit flow. Sound toggled from the pause menu changes settings[1] but not record 1 of
 * SETTING1. The exit screen (state 12) goes back to the menu on right soft, and on left soft it
 * ends the MIDlet with the setting saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksNoReturnsYesSavesSettingsAndEnds() throws Exception {
		Game.toMenu();
		// The pause menu's Sound toggle changes the setting without saving it
		Game.newGame();
		Game.press(Game.RIGHT_SOFT);
		Game.waitForBand();
		// Two presses of 8 move the pause selection down to Sound, and 5 toggles it.
		Game.press('8');
		Game.press('8');
		Game.press('5');
		assertEquals(1, ((byte[])Game.get("settings"))[1]);
		assertEquals(0, Game.record("SETTING1", 1)[1]);
		// One press of 2 moves back up to Main Menu, the item pauseToMenu reaches with a single 8.
		Game.press('2');
		Game.press('5');
		Game.waitFor("the menu", () -> Game.state() == 2);

		// Right soft in the main menu opens the exit screen.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(12, Game.state());
		Game.waitForBand();
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, Game.state());

		Game.press(Game.RIGHT_SOFT);
		Game.waitForBand();
		// Left soft answers yes. The MIDlet then leaves MIDletBridge, and the record holds the
		// toggled sound.
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
		assertEquals(1, Game.record("SETTING1", 1)[1]);
	}
}
