/*
 * Exercises stage 0's start map on one shared game, in name order: weapon choice in the pause
 * menu, each weapon's shot and energy, the time stopper, an energy tank, item 2's platform, hiding
 * and the MIDlet life cycle, and the options menu. Game.arm cycles gameState[19] to a weapon, and
 * shot matches a weapon's shots by their sprite type range.
 */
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
		// With only weapon 0 and the tank entry open, down stays on 0 and right toggles between 0
		// and 1; with gameState[45] cleared, down reaches weapon 2.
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
		// Leaving with the right soft key drops the new choice, so weapon 0 stays armed.
		assertEquals(0, canvas.gameState[19]);
	}

	@Test
	public void b_eachWeaponFiresAndSpendsItsEnergy() throws Exception {
		// Each row holds a weapon and the first and last shot type it spawns; weapon 0 spends
		// nothing, so only the others wait for their energy to fall below 80.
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
				// Weapon 6's shot type 39 appears only after right is pressed.
				Game.pressUntil(-4, () -> shot(39, 39), 3000);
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
		Game.pressUntil(-5, () -> (Integer) Game.field("timeStop") != 0, 5000);
		// The walker's x must stay fixed while the time stopper's energy falls below 76.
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
		// Using the tank empties gameState[11] and refills the health from 6 to 20.
		Game.waitFor(() -> Game.sprites()[0][5] == 20 && canvas.gameState[2] == 1, 5000);
		Game.press(-7);
		Game.waitState(20, 2000);
	}

	/** Fires item 2 (weapon 11) until its platform is out, and returns it. */
	static short[] item2() throws Exception {
		Game.pressUntil(-5, () -> Game.find(66) != -1, 5000);
		return Game.sprites()[Game.find(66)];
	}

	/**
	 * A hero that lands on the left edge of item 2's platform rides it until it stops; a hero on
	 * the floor ahead of the next one stays where it stands while the platform passes.
	 */
	@Test
	public void e_item2sPlatformCarriesTheHeroThatLandsOnItsLeftEdgeAndPushesNoHeroBesideIt() throws Exception {
		Game.arm(11);
		Game.press(-4);
		Game.ammo()[11] = 20;
		final short[] platform = item2();
		short start = platform[3];
		// The hero is set at the platform's left edge in screen x, which is map x minus the
		// scroll, and jumps until it stands 16 above the platform's y.
		Game.sprites()[0][3] = (short) (start - canvas.gameState[52]);
		canvas.keyPressed(48);
		Game.waitFor(() -> Game.sprites()[0][4] == platform[4] - 16, 3000);
		canvas.keyReleased(48);
		// Type 63 marks the platform at rest; by then it must be more than 16 past its start, with
		// the hero still on it and within 2 of its x.
		Game.waitFor(() -> platform[0] == 63, 20000);
		Thread.sleep(300);
		assertTrue(platform[3] > start + 16);
		assertEquals(platform[4] - 16, Game.sprites()[0][4]);
		assertEquals(platform[3], Game.heroX(), 2);
		Game.walkTo(start - 20);
		Game.walkTo(start - 16);
		Game.arm(11);
		Game.ammo()[11] = 40;
		final short[] second = item2();
		// Standing 40 ahead of the second platform, the hero must keep its x while the platform
		// passes it.
		Game.walkTo(second[3] + 40);
		int x = Game.heroX();
		Game.waitFor(() -> second[0] == 63 || Game.heroX() != x, 15000);
		assertTrue(second[3] > x);
		assertEquals(x, Game.heroX());
	}

	@Test
	public void f_hidingPausesIntoTheMenuAndTheMidletLifeCycleDropsHeldKeys() throws Exception {
		Game.waitFor(() -> canvas.gameState[16] == 0, 30000);
		canvas.hideNotify();
		Game.waitFor(() -> canvas.gameState[0] == 80 && canvas.gameState[2] == 1, 3000);
		Game.press(-7);
		Game.waitState(20, 2000);
		canvas.keyPressed(-4);
		rock2 midlet = (rock2) MIDletBridge.getCurrentMIDlet();
		// pauseApp and startApp each clear heldKeys, dropping the right key held before pauseApp
		// and key 52 pressed between the two calls.
		midlet.pauseApp();
		assertEquals(0L, canvas.heldKeys);
		assertEquals(1, canvas.gameState[30]);
		canvas.keyPressed(52);
		midlet.startApp();
		assertEquals(0L, canvas.heldKeys);
		canvas.keyReleased(-4);
		canvas.keyReleased(52);
	}

	@Test
	public void g_theOptionsMenuTogglesTheSoundAndLeavesForTheStageSelectWhereShowingRestartsTheMusic() throws Exception {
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
		// currentTrack is set to -1 so that showNotify on the stage select is seen to start track
		// 28.
		Game.set("currentTrack", -1);
		canvas.showNotify();
		assertEquals(28, Game.field("currentTrack"));
	}
}
