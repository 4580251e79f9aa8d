/*
 * Steps through all 15 levels by skipping and checks each level's loaded fields against rules
 * shared by all levels. These cover the world number, the time limit and a free start cell. They
 * also cover which object kinds appear from which level on, and that no two levels share the same
 * grid and star positions. System.err is captured during the run and must stay empty, so a load
 * that only logs an error still fails.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LevelsTest {
	@Test
	public void everyLevelLoadsItsOwnBoardAndObjects() throws Exception {
		Game.toMenu();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		final Set<String> seen = new HashSet<String>();
		try {
			Game.newGame();
			for( int level = 1; level <= 15; level++ ) {
				assertEquals(level, Game.get("level"));
				// There are five levels to a world: levels 1–5 give world 0, and 11–15 give world
				// 2.
				assertEquals("world of level " + level, (level - 1) / 5, Game.get("worldIndex"));
				assertEquals("time of level " + level, level >= 14 ? 180L : 120L, Game.get("timeLimit"));
				final byte[][] grid = (byte[][])Game.get("grid");
				// Cells are 20 pixels and the board starts at x 20, y 55. The ball at (120, 185)
				// therefore sits in row 6, column 5.
				assertEquals("start of level " + level + " on a free cell", 0, grid[((Integer)Game.get("ballY") - 55) / 20][((Integer)Game.get("ballX") - 20) / 20]);
				assertTrue("stars and blocks in level " + level, (Byte)Game.get("starCount") > 0 && (Byte)Game.get("blockCount") > 0);
				assertEquals("diamonds in level " + level, level >= 2, (Byte)Game.get("diamondCount") > 0);
				if( level >= 3 )
					assertTrue("single diamonds in level " + level, (Byte)Game.get("singleDiamondCount") > 0);
				if( level >= 4 )
					assertTrue("a hole in level " + level, ((int[])Game.get("holeX"))[0] >= 0);
				if( level >= 5 )
					assertTrue("mines and fans in level " + level, (Byte)Game.get("mineCount") > 0 && ((byte[])Game.get("fanState"))[0] >= 0);
				// The grid and the star x positions together form a level's signature, and Set.add
				// returns false on a repeat.
				assertTrue("level " + level + " like another", seen.add(Arrays.deepToString(grid) + Arrays.toString((int[])Game.get("starX"))));
				if( level < 15 )
					Game.press(Game.LEFT_SOFT);
			}
		}
		finally {
			// System.err is restored even if an assertion fails, so later tests are not left
			// writing to the buffer.
			System.setErr(stderr);
		}
		assertEquals("", err.toString());
	}
}
