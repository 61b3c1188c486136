import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu, its weapons and the options menu, in stage 0's start map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest {
	static RockCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Game.toTitle();
		Game.newGame();
		Game.play(0);
	}

	/** Any active sprite of a type within from..to. */
	static boolean shot(int from, int to) throws Exception {
		for (int type = from; type <= to; type++) {
			if (Game.find(type) != -1) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_thePauseMenuSkipsLockedWeaponsAndResumes() throws Exception {
		Game.pause();
		Game.press(-2);
		assertEquals(0, canvas.gameState[19]);
		Game.press(-4);
		assertEquals(1, canvas.gameState[19]);
		Game.press(-4);
		assertEquals(0, canvas.gameState[19]);
		canvas.gameState[45] = 0;
		Game.press(-2);
		assertEquals(2, canvas.gameState[19]);
		Game.press(-7);
		Game.waitState(20, 2000);
		assertEquals(0, canvas.gameState[19]);
	}

	@Test
	public void b_eachWeaponFiresAndSpendsItsEnergy() throws Exception {
		int[][] weapons = { { 0, 10, 10 }, { 2, 12, 17 }, { 3, 18, 25 }, { 4, 26, 29 }, { 5, 30, 35 },
				{ 6, 36, 36 }, { 7, 41, 48 }, { 9, 50, 55 }, { 11, 66, 66 }, { 10, 64, 65 } };
		for (final int[] w : weapons) {
			Game.arm(w[0]);
			Game.press(-5);
			Game.waitFor(() -> shot(w[1], w[2]), 2000);
			if (w[0] != 0) {
				Game.waitFor(() -> Game.ammo()[w[0]] < 80, 5000);
			}
			if (w[0] == 6) {
				Game.press(-4);
				assertTrue(shot(39, 39));
			}
			if (w[0] < 10) {
				Game.waitFor(() -> canvas.gameState[16] == 0, 10000);
			}
		}
	}

	@Test
	public void c_theTimeStopperFreezesEnemiesWhileItsEnergyRunsDown() throws Exception {
		Game.arm(8);
		final int walker = Game.find(90) != -1 ? Game.find(90) : Game.find(91);
		Game.press(-5);
		Game.waitFor(() -> (Integer) Game.field("cooldown") != 0, 2000);
		short x = Game.sprites()[walker][3];
		Game.waitFor(() -> Game.ammo()[8] < 76, 5000);
		assertEquals(x, Game.sprites()[walker][3]);
	}

	@Test
	public void d_anEnergyTankRefillsTheHealthBar() throws Exception {
		canvas.gameState[11] = 1;
		Game.sprites()[0][5] = 6;
		Game.pause();
		while (canvas.gameState[19] != 1) {
			Game.press(-4);
		}
		Game.press(-5);
		assertEquals(0, canvas.gameState[11]);
		Game.waitFor(() -> Game.sprites()[0][5] == 20 && canvas.gameState[2] == 1, 5000);
		Game.press(-7);
		Game.waitState(20, 2000);
	}

	@Test
	public void e_hidingPausesIntoTheMenuAndTheMidletLifeCycleDropsHeldKeys() throws Exception {
		Game.waitFor(() -> canvas.gameState[16] == 0, 30000);
		canvas.hideNotify();
		Game.waitFor(() -> canvas.gameState[0] == 80 && canvas.gameState[2] == 1, 3000);
		Game.press(-7);
		Game.waitState(20, 2000);
		canvas.keyPressed(-4);
		rock2 midlet = (rock2) MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		assertEquals(0L, canvas.elapsedTime);
		assertEquals(1, canvas.gameState[30]);
		canvas.keyPressed(52);
		midlet.startApp();
		assertEquals(0L, canvas.elapsedTime);
		canvas.keyReleased(-4);
		canvas.keyReleased(52);
	}

	@Test
	public void f_theOptionsMenuTogglesTheSoundAndLeavesForTheStageSelectWhereShowingRestartsTheMusic() throws Exception {
		Game.pause();
		Game.press(-6);
		Game.waitState(530, 2000);
		Game.press(-5);
		Game.press(-5);
		assertEquals(1, canvas.gameState[26]);
		assertEquals(1, Game.record(1));
		Game.press(-5);
		assertEquals(0, canvas.gameState[26]);
		Game.press(-7);
		Game.press(-1);
		Game.press(-5);
		Game.press(-5);
		Game.waitState(50, 2000);
		Game.set("currentTrack", -1);
		canvas.showNotify();
		assertEquals(28, Game.field("currentTrack"));
	}
}
