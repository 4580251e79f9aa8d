/*
 * Plays level 1, and levels 2 and 3 where a test asks, through key presses and reflected field
 * reads. It checks board loading, aiming, bounces, level completion, the time-out retry, pause,
 * the level skip and the score reset. BeforeClass starts the MIDlet once, and Before brings play
 * back to the main menu before each New Game. Because of that, every test must end either in play
 * or in the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play from level 1: each test starts a New Game from the main menu. */
public class LevelTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.toMenu();
	}

	@Before
	public void newGame() throws Exception {
		// pauseToMenu waits for the pause state, so it only works from play.
		if( Game.state() != 2 )
			Game.pauseToMenu();
		Game.newGame();
	}

	@Test
	public void newGameLoadsLevelOne() {
		// The grid is indexed [row][column]. The start (120, 185) is row 6, column 5, so [6][8] is
		// three cells to its right, at x 180.
		assertEquals(1, ((byte[][])Game.get("grid"))[6][8]); // LEVEL1's wall right of the start
		assertEquals((byte)3, Game.get("starCount"));
		assertEquals((byte)2, Game.get("blockCount"));
		assertEquals(5, Game.get("itemsLeft"));
		assertEquals(120, Game.get("ballX"));
		assertEquals(185, Game.get("ballY"));
		assertEquals(0, Game.get("worldIndex"));
	}

	@Test
	public void aimTurnsAndTheShotBouncesOffTheEdgeAndAWall() throws Exception {
		final int angle = (Integer)Game.get("aimAngle");
		Game.hold('6', 4);
		final int turned = (Integer)Game.get("aimAngle");
		assertEquals("1+2+3+4 degrees: faster while held", (angle + 10) % 360, turned);
		Game.press('4');
		// A single press holds 4 for three frames, turning the aim by 1+2+3 degrees.
		assertEquals((turned + 360 - 6) % 360, Game.get("aimAngle"));
		// Turning does not charge the shot: power stays 0 until 5 is held.
		assertEquals(0, Game.get("shotPower"));

		// Left along row 6 to the board's edge at x 20 (ball radius 6)
		assertTrue("bounced off the edge", Game.shoot(180, 6, () -> (Integer)Game.get("startX") == 27));
		// shotState 1 is the resting state that shoot waits for.
		assertEquals(1, Game.get("shotState"));
		assertNotEquals(120, Game.get("ballX"));

		// A new game puts the ball back at x 120 for the second shot.
		Game.pauseToMenu();
		Game.newGame();
		// Right along row 6 to the wall cell at x 180
		assertTrue("bounced off the wall", Game.shoot(0, 6, () -> (Integer)Game.get("startX") == 172));
		assertEquals(1, Game.get("shotState"));
	}

	@Test
	public void takingTheLastItemCompletesTheLevel() throws Exception {
		// clearLevel stops once play ends, and state 10 is level complete.
		Game.clearLevel();
		assertEquals(10, Game.state());
		assertEquals(0, Game.get("itemsLeft"));
		Game.press(Game.LEFT_SOFT); // NEXT LEVEL
		assertEquals(7, Game.state());
		assertEquals(2, Game.get("level"));
		assertEquals((byte)2, Game.get("diamondCount"));
		assertEquals(157, Game.get("ballX"));

		Game.clearLevel();
		assertEquals(10, Game.state());
		// MENU from level complete leads to a menu that now offers Continue (six items), and
		// Continue starts the next level, 3.
		Game.press(Game.RIGHT_SOFT); // MENU
		assertEquals(2, Game.state());
		assertEquals(6, Game.get("menuItemCount"));
		Game.menu(0);
		assertEquals(7, Game.state());
		assertEquals(3, Game.get("level"));
		assertEquals((byte)1, Game.get("singleDiamondCount"));
	}

	@Test
	public void timesUpRetriesTheLevelWithItsFullTime() throws Exception {
		// The first star gives 10 points and leaves 4 of level 1's 5 items.
		assertEquals(10, Game.take("star", 0));
		assertEquals(4, Game.get("itemsLeft"));
		runOutOfTime(0);
		Game.press(Game.LEFT_SOFT); // YES
		assertRestarted();

		Game.take("star", 0);
		runOutOfTime(2); // a frame two seconds late jumps the clock past 0
		Game.press(Game.RIGHT_SOFT); // NO
		assertEquals(2, Game.state());
		Game.menu(0);
		assertRestarted();
	}

	private static void runOutOfTime(int late) throws Exception {
		// Moves startTime back so that 120 + late seconds have passed, counting elapsedTime. With
		// 5 seconds elapsed and late 0, it lands 115 seconds ago.
		Game.set("startTime", System.currentTimeMillis() - 1000 * (120 + late - (Long)Game.get("elapsedTime")));
		Game.waitFor("time's up", () -> Game.state() == 9);
		// timeRemaining must read 0 even when the clock has run past it.
		assertEquals(0L, Game.get("timeRemaining"));
	}

	private static void assertRestarted() throws Exception {
		// Two frames let the restarted level load before its fields are read.
		Game.waitFrames(2);
		assertEquals(7, Game.state());
		assertEquals(1, Game.get("level"));
		assertEquals(5, Game.get("itemsLeft"));
		// The check uses 119, not 120, to allow one tick before the read.
		assertTrue((Long)Game.get("timeRemaining") >= 119);
	}

	@Test
	public void pauseResumeKeepsTheTimeAndMainMenuKeepsTheGame() throws Exception {
		Game.take("star", 0);
		final long left = (Long)Game.get("timeRemaining");
		Game.press(Game.RIGHT_SOFT);
		assertEquals(8, Game.state());
		// If the clock ran during the pause, 2.5 seconds paused would cost at least two seconds.
		Thread.sleep(2500);
		Game.waitForBand();
		Game.press('5'); // Resume
		assertEquals(7, Game.state());
		// The left - 1 bound allows for one tick of play around the pause.
		assertTrue((Long)Game.get("timeRemaining") >= left - 1);

		Game.pauseToMenu();
		assertEquals(6, Game.get("menuItemCount"));
		Game.menu(0); // Continue
		assertEquals(7, Game.state());
		assertEquals(4, Game.get("itemsLeft"));
		assertTrue((Long)Game.get("timeRemaining") >= left - 1);
	}

	@Test
	public void leftSoftWhileAimingSkipsToTheNextLevel() throws Exception {
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, Game.state());
		assertEquals(2, Game.get("level"));
		assertEquals(1, ((byte[][])Game.get("grid"))[5][0]); // LEVEL2's wall
		assertEquals(157, Game.get("ballX"));
		assertEquals(209, Game.get("ballY"));
	}

	@Test
	public void newGameStartsFromNoScore() throws Exception {
		Game.take("star", 0);
		assertEquals(10, Game.get("score"));
		Game.pauseToMenu();
		Game.newGame();
		// New Game resets the score, while Main Menu and Continue keep it.
		assertEquals(0, Game.get("score"));
		Game.take("star", 0);
		assertEquals(10, Game.get("score"));
	}
}
