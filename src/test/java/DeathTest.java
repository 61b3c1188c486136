/*
 * Kills the hero in stage 0 in both modes and checks what follows. In story mode the game stops on
 * the continue screen. In challenge mode the hero respawns, gameState[3] counts lives down, and
 * the score is saved at game over. The tests share one running game through the static canvas and
 * run in name order, so b starts from the stage select that a leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dying in stage 0: the continue screen in story mode, and lives and game over in challenge mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
	static RockCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Game.toTitle();
	}

	/** Walks right, shooting the way clear, into the pit or the spikes ahead until the hero dies. */
	static void die() throws Exception {
		canvas.keyPressed(-4);
		try {
			// Holding right while pressing -5 shoots a path clear; the loop ends once the hero's
			// health, sprites()[0][5], reaches zero.
			Game.pressUntil(-5, () -> Game.sprites()[0][5] <= 0, 30000);
		} finally {
			canvas.keyReleased(-4);
		}
	}

	static void continueScreen() throws Exception {
		Game.waitState(210, 5000);
		Game.waitFor(() -> canvas.gameState[2] == 1, 2000);
	}

	@Test
	public void a_inStoryModeThePitAndTheSpikesKillAndTheContinueScreenOffersTheMapOrTheStageSelect()
			throws Exception {
		Game.newGame();
		Game.play(0);
		die();
		continueScreen();
		assertEquals(2, canvas.gameState[3]);
		Game.press(-5);
		Game.landed();
		assertEquals(32, Game.heroX());
		Game.jumpFrom(104, 170);
		die();
		continueScreen();
		Game.press(-2);
		assertEquals(1, canvas.gameState[33]);
		Game.press(-5);
		Game.toStageSelect();
	}

	@Test
	public void b_inChallengeModeTheHeroRespawnsUntilItsLivesRunOutIntoGameOverWhichStoresTheBestScore() throws Exception {
		Game.press(-7);
		Game.waitFor(() -> canvas.gameState[0] == 5 && canvas.gameState[2] == 238, 5000);
		Game.press(-4);
		Game.press(-5);
		Game.toStageSelect();
		Game.play(0);
		Game.waitFor(() -> {
			Game.press(-5);
			Thread.sleep(200);
			return ((int[]) Game.field("scores"))[0] == 200;
		}, 15000);
		Game.clearDrops();
		for (int lives = 1; lives >= 0; lives--) {
			// Zeroing the health kills the hero where it stands; after the respawn (state 70)
			// gameState[3] shows one life fewer, first 1 and then 0.
			Game.sprites()[0][5] = 0;
			Game.waitState(70, 10000);
			Game.landed();
			assertEquals(lives, canvas.gameState[3]);
		}
		Game.sprites()[0][5] = 0;
		continueScreen();
		assertEquals(-1, canvas.gameState[3]);
		Game.press(-5);
		Game.waitState(5, 2000);
		int score = ((int[]) Game.field("scores"))[0];
		assertTrue(score >= 200);
		assertEquals(score, Game.record(3));
	}
}
