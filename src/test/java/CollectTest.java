/*
 * Plays level 5 and checks what each kind of object does to the score and to itemsLeft. Each of
 * the four collectables adds its points and lowers itemsLeft by one. A mine takes 100 points and
 * leaves the count alone. A hole takes 100 points and leaves the ball away from it. A fan restarts
 * the shot with a new aim and more power.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 5 (LEVEL4.txt, xandy4.txt) holds one or more of every kind of object. */
public class CollectTest {
	@Test
	public void eachKindGivesOrTakesItsPointsOrTurnsTheBall() throws Exception {
		Game.toMenu();
		Game.newGame();
		// Left soft while aiming skips one level, so four presses from level 1 reach level 5.
		for( int i = 0; i < 4; i++ )
			Game.press(Game.LEFT_SOFT);
		assertEquals(5, Game.get("level"));

		final int items = (Integer)Game.get("itemsLeft");
		assertEquals(100, Game.take("diamond", 0));
		assertEquals(10, Game.take("star", 0));
		assertEquals(50, Game.take("block", 0));
		assertEquals(80, Game.take("singleDiamond", 0));
		assertEquals(items - 4, Game.get("itemsLeft"));
		assertEquals(-100, Game.take("mine", 0));
		assertEquals(items - 4, Game.get("itemsLeft"));

		// A hole: -100, and the ball comes back to where it was
		final int hx = ((int[])Game.get("holeX"))[0], hy = ((int[])Game.get("holeY"))[0];
		for( int shots = 0; ; shots++ ) {
			assertTrue("the ball never fell in", shots < 20);
			final int score = (Integer)Game.get("score");
			// shootAt polls the condition while the ball rolls and returns true if it held at any
			// poll, so shots repeat until one falls in.
			if( Game.shootAt(hx, hy, false, () -> (Integer)Game.get("lastX") < 0) ) {
				assertEquals(score - 100, Game.get("score"));
				break;
			}
		}
		// The ball counts as away from the hole when either coordinate is 11 or more from the
		// hole's centre.
		assertTrue("back beside the hole", Math.abs((Integer)Game.get("ballX") - hx) >= 11 || Math.abs((Integer)Game.get("ballY") - hy) >= 11);

		// A fan starts the shot afresh (stateFrames 0) in a new direction, with more power
		final int fx = ((int[])Game.get("fanX"))[0], fy = ((int[])Game.get("fanY"))[0];
		// Holds the previous poll's stateFrames, aimAngle and shotPower. Starting frames at -1 and
		// power at 99 keeps the first poll from counting as a turn or a push.
		final int[] last = { -1, -1, 99 };
		final boolean[] pushed = { false };
		final Game.Condition turned = () -> {
			final int frames = (Integer)Game.get("stateFrames"), angle = (Integer)Game.get("aimAngle"), power = (Integer)Game.get("shotPower");
			// A fall in stateFrames with a changed aim marks the fan's restart. A fall with higher
			// power marks the push, which stays recorded in pushed across polls.
			final boolean fan = frames < last[0] && angle != last[1];
			pushed[0] |= frames < last[0] && power > last[2];
			last[0] = frames;
			last[1] = angle;
			last[2] = power;
			return fan;
		};
		for( int shots = 0; !Game.shootAt(fx, fy, false, turned); shots++ ) {
			assertTrue("the fan never turned the ball", shots < 20);
			// Resetting power before the next shot keeps the last shot's power from being compared
			// with the new one.
			last[2] = 99;
		}
		assertTrue("pushed", pushed[0]);
	}
}
