/*
 * Plays one game with sound off through stage 0 in name order, each test starting where the one
 * before stopped. It covers the stage select grid, the boss intro, walking, jumping and climbing,
 * the scroll into the boss room, and the boss kill that saves progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, started with sound off, through stage 0: select, intro, play, boss and weapon get. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static RockCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Game.toTitle(-7);
	}

	@Test
	public void a_theRightSoftKeyTurnsTheSoundOffAndStoresIt() throws Exception {
		assertEquals(1, Game.record(1));
		assertEquals(1, canvas.gameState[26]);
	}

	@Test
	public void b_stageSelectMovesOnItsGridKeepsTheCentreLockedAndGoesBack() throws Exception {
		Game.newGame();
		// The cursor starts on the centre cell, 4 of the 0..8 grid, and selecting it leaves
		// gameState[2] at 17, so the locked centre does not start.
		assertEquals(4, canvas.gameState[33]);
		Game.press(-5);
		assertEquals(17, canvas.gameState[2]);
		Game.press(-1);
		Game.press(-1);
		assertEquals(1, canvas.gameState[33]);
		Game.press(-3);
		Game.press(-3);
		assertEquals(0, canvas.gameState[33]);
		// From 0, down gives 3 and rights give 4 and 5, then the third right stays on 5: the
		// cursor stops at the last column.
		Game.press(-2);
		Game.press(-4);
		Game.press(-4);
		Game.press(-4);
		assertEquals(5, canvas.gameState[33]);
		Game.press(-7);
		Game.waitState(5, 2000);
		Game.newGame();
	}

	@Test
	public void c_theBossIntroShowsTheStageBossAndAKeySkipsIntoPlay() throws Exception {
		Game.press(-1);
		Game.press(-3);
		Game.press(-5);
		Game.intro();
		assertEquals(0, canvas.gameState[4]);
		Game.press(-5);
		Game.waitState(70, 2000);
		Game.landed();
		assertEquals(1, canvas.gameState[5]);
		assertEquals(20, Game.sprites()[0][5]);
	}

	@Test
	public void d_theHeroWalksScrollsTheMapAndJumpsOverThePitAndTheSpikes() throws Exception {
		Game.jumpFrom(104, 170);
		assertTrue(canvas.gameState[52] > 0);
		Game.jumpFrom(180, 250);
		assertEquals(20, Game.sprites()[0][5]);
	}


	@Test
	public void e_theHeroClimbsTheLadderAndStandsOnItsTop() throws Exception {
		Game.walkTo(304);
		Game.hold(-1, 2500);
		// A y of 80 is the ladder's top and 144 the floor; the repeated check shows the hero stays
		// on top after the key is released.
		assertEquals(80, Game.sprites()[0][4]);
		Thread.sleep(500);
		assertEquals(80, Game.sprites()[0][4]);
		Game.hold(-2, 2500);
		assertEquals(144, Game.sprites()[0][4]);
	}

	@Test
	public void f_theRightExitScrollsIntoTheBossRoomWhereTheDoorClosesAndTheBarFills() throws Exception {
		Game.walkTo(470);
		Game.waitFor(() -> canvas.gameState[0] == 150, 5000);
		Game.waitState(90, 10000);
		assertEquals(2, canvas.gameState[5]);
		Game.waitState(95, 10000);
		assertEquals(20, canvas.gameState[34]);
		byte[] map = (byte[]) Game.field("mapData");
		// Row 10, column 1 of the map, with rows gameState[50] tiles wide, must hold tile 208 once
		// the door has closed.
		assertEquals(208, map[10 * canvas.gameState[50] + 1] & 255);
	}

	@Test
	public void g_beatingTheBossClearsTheStageShowsTheWeaponAndSavesProgress() throws Exception {
		Game.beatBoss(120);
		Game.waitState(100, 20000);
		Game.waitState(50, 20000);
		// 4092 & ~4 is 4088: clearing stage 0 clears bit 2 of the mask in gameState[45], and the
		// same value is saved to record 4.
		assertEquals(4092 & ~4, canvas.gameState[45]);
		assertEquals(4092 & ~4, Game.record(4));
	}
}
