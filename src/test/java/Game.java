import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts RollerBall in MicroEmulator's headless mode and plays it by the phone's keys. */
final class Game {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static RollerBallMidlet midlet;

	static RollerBallMidlet start() throws Exception {
		// Record stores are kept in memory; the screen is 320 by 240.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240", "RollerBallMidlet" });
		// Polls for up to 200 × 25 ms = 5 s. After that the cast fails or yields null.
		for( int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof RollerBallMidlet); i++ )
			Thread.sleep(25);
		return midlet = (RollerBallMidlet)MIDletBridge.getCurrentMIDlet();
	}

	/** Splash, title, PRESS '5', then 5: the main menu. */
	static void toMenu() throws Exception {
		start();
		// 5 is pressed only after state 0 has run 150 frames.
		waitFor("PRESS '5'", () -> state() == 0 && ((Integer)get("stateFrames")) >= 150);
		press('5');
		waitFor("main menu", () -> state() == 2);
	}

	/** Picks a main menu item, numbered as with a game in progress: 0 Continue, 1 New Game, 2 Options, 3 High Scores, 4 Help, 5 About. */
	static void menu(int item) throws Exception {
		// Without a game in progress there is no Continue, so every other item sits one index
		// lower.
		final int index = (Integer)get("menuItemCount") == 6 ? item : item - 1;
		// 8 steps down and wraps, so any index is reached.
		while( (Integer)get("menuSelection") != index )
			press('8');
		press('5');
	}

	static void newGame() throws Exception {
		menu(1);
		waitFor("level 1", () -> state() == 7 && (Integer)get("level") == 1);
	}

	/** Waits for the band that slides in on the pause and exit screens: their keys work once it is in. */
	static void waitForBand() throws Exception {
		// True from frame 13 on: 13 × 20 = 260 > 240.
		waitFor("the band", () -> (Integer)get("stateFrames") * 20 > 240);
	}

	/** Right soft pauses; Main Menu goes back to the menu and keeps the game. */
	static void pauseToMenu() throws Exception {
		press(RIGHT_SOFT);
		waitFor("pause", () -> state() == 8);
		waitForBand();
		press('8');
		press('5');
		waitFor("the menu", () -> state() == 2);
	}

	static byte[] record(String store, int id) throws Exception {
		final RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			// Record ids start at 1. The store is closed even if getRecord throws.
			return rs.getRecord(id);
		}
		finally {
			rs.closeRecordStore();
		}
	}

	/** A player's press: the key is down for a few frames of the game loop. */
	static void press(int key) throws Exception {
		// Held for 3 frames so the game loop sees the key down. The 2 frames after release keep a
		// following press distinct.
		hold(key, 3);
	}

	/** Holds a key down while the game loop runs the given number of frames, then lets it go. */
	static void hold(int key, int frames) throws Exception {
		midlet.gameCanvas.keyPressed(key);
		waitFrames(frames);
		midlet.gameCanvas.keyReleased(key);
		waitFrames(2);
	}

	static void waitFrames(int frames) throws Exception {
		// Counts changes of frameTime, one per frame of the game loop. There is no timeout.
		for( long last = (Long)get("frameTime"), now; frames > 0; Thread.sleep(1) ) {
			if( (now = (Long)get("frameTime")) != last ) {
				last = now;
				frames--;
			}
		}
	}

	/** Sets the aim, the input that 4 and 6 give, holds 5 for some frames, lets go and waits for the ball to rest; tells if seen held on the way. */
	static boolean shoot(int angle, int frames, Condition seen) throws Exception {
		set("aimAngle", (angle + 360) % 360);
		hold('5', frames);
		final boolean[] saw = { false };
		waitFor("the ball to rest", () -> {
			saw[0] |= seen != null && seen.holds();
			// Also stops once play ends, for example at level complete or time's up.
			return (Integer)get("shotState") == 1 || state() != 7;
		});
		return saw[0];
	}

	/** Shoots at (x, y) with about the power to get there; a block is shot at the middle of its nearest face. */
	static boolean shootAt(int x, int y, boolean block, Condition seen) throws Exception {
		final int dx = x - (Integer)get("ballX"), dy = y - (Integer)get("ballY");
		if( block ) {
			// Moves the target 14 px back toward the ball on the larger axis. With the ball left
			// of a block at x 100, the target becomes x 86.
			if( Math.abs(dx) >= Math.abs(dy) )
				x -= Integer.signum(dx) * 14;
			else
				y -= Integer.signum(dy) * 14;
		}
		int frames = 1;
		// Picks the fewest frames, from 1 to 8, whose REACH covers the distance. A distance of 100
		// takes 4 frames, since REACH[4] is 115. Anything beyond 230 takes 8.
		while( frames < 8 && REACH[frames] < Math.hypot(dx, dy) )
			frames++;
		// The angle uses the moved target; dx and dy, which set the power, use the original point.
		return shoot((int)Math.round(Math.toDegrees(Math.atan2(y - (Integer)get("ballY"), x - (Integer)get("ballX")))), frames, seen);
	}

	private static final int[] REACH = { 0, 15, 45, 75, 115, 165, 195, 230, 270 };

	/** Shoots at one object, as often as it takes, until it is taken; returns the points of the shot that took it. */
	static int take(String kind, int index) throws Exception {
		for( int shots = 0; shots < 20; shots++ ) {
			final int score = (Integer)get("score");
			shootAt(((int[])get(kind + "X"))[index], ((int[])get(kind + "Y"))[index], kind.equals("block"), null);
			// A negative state marks a taken object.
			if( ((byte[])get(kind + "State"))[index] < 0 )
				return (Integer)get("score") - score;
		}
		throw new AssertionError(kind + " " + index + " not taken");
	}

	/** Takes every collectable of the level in play, nearest first, until the level ends. */
	static void clearLevel() throws Exception {
		for( int shots = 0; state() == 7; ) {
			if( ++shots > 150 )
				throw new AssertionError("level " + get("level") + " not cleared, " + get("itemsLeft") + " items left");
			final int bx = (Integer)get("ballX"), by = (Integer)get("ballY");
			int tx = -1, ty = -1;
			boolean block = false;
			double best = Double.MAX_VALUE;
			// Mines, holes and fans are never aimed at.
			for( String kind : new String[] { "star", "block", "diamond", "singleDiamond" } ) {
				final byte[] st = (byte[])get(kind + "State");
				final int[] xs = (int[])get(kind + "X"), ys = (int[])get(kind + "Y");
				for( int i = 0, n = (Byte)get(kind + "Count"); i < n; i++ ) {
					if( st[i] >= 0 && Math.hypot(xs[i] - bx, ys[i] - by) < best ) {
						best = Math.hypot(xs[i] - bx, ys[i] - by);
						tx = xs[i];
						ty = ys[i];
						block = kind.equals("block");
					}
				}
			}
			// Nothing left, but the state has not yet left 7. This waits, and counts towards the
			// 150-shot limit.
			if( tx < 0 ) {
				Thread.sleep(50);
				continue;
			}
			shootAt(tx, ty, block, null);
		}
	}

	static int state() {
		return (Integer)get("gameState");
	}

	static Object get(String name) {
		try {
			// The name must match a RollerBallCanvas field exactly. Any failure becomes
			// IllegalStateException.
			final Field f = RollerBallCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(midlet.gameCanvas);
		}
		catch( Exception e ) {
			throw new IllegalStateException(e);
		}
	}

	static void set(String name, Object value) {
		try {
			final Field f = RollerBallCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(midlet.gameCanvas, value);
		}
		catch( Exception e ) {
			throw new IllegalStateException(e);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		// Gives up after 10 s, reporting the game state at that moment.
		for( long end = System.currentTimeMillis() + 10000; !c.holds(); Thread.sleep(10) ) {
			if( System.currentTimeMillis() > end )
				throw new AssertionError("timed out waiting for " + what + " (gameState " + state() + ")");
		}
	}
}
