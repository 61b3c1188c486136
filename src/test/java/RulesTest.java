/*
 * Checks the rules play rests on in stage 2, reached after clearing gameState[45] so that every
 * stage and weapon is open. It covers tiles drawn into the background image, the hero's frame,
 * shot order against sprite slots, items and their persistence over a continue, and boss damage.
 * The tests run in name order on one game; c places the static walker that d then shoots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules play rests on, in stage 2 with every weapon open: drawing, frames, items, damage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	static RockCanvas canvas;
	/** Stage 2's first walker, moved by c into a slot after the shots' slots. */
	static short[] walker;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Game.toTitle();
		Game.newGame();
		canvas.gameState[45] = 0;
		Game.play(2);
	}

	static int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		((Image) Game.field("background")).getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so black compares as 0 whatever the alpha.
		return rgb[0] & 0xFFFFFF;
	}

	static int frame() throws Exception {
		return ((short[][]) Game.field("spriteTemplates"))[Game.sprites()[0][0]][7];
	}

	@Test
	public void a_theVisibleTilesAreDrawnIntoTheBuffer() throws Exception {
		int floor = pixel(8, 152);
		assertNotEquals(0, floor);
		assertEquals(0, pixel(136, 152));
		assertEquals(0, pixel(100, 40));
	}

	@Test
	public void b_theHeroFrameFollowsFacingWalkingAndJumping() throws Exception {
		assertEquals(0, frame());
		canvas.keyPressed(-3);
		// Facing left gives frames 22..24 while walking, 21 standing and 25 jumping; facing right
		// gives 1..3 walking and 0 standing.
		Game.waitFor(() -> canvas.gameState[22] == 0 && frame() >= 22 && frame() <= 24, 2000);
		canvas.keyReleased(-3);
		Game.waitFor(() -> frame() == 21, 2000);
		canvas.keyPressed(48);
		Game.waitFor(() -> frame() == 25, 2000);
		canvas.keyReleased(48);
		Game.waitFor(() -> frame() == 21, 3000);
		canvas.keyPressed(-4);
		Game.waitFor(() -> frame() >= 1 && frame() <= 3, 2000);
		canvas.keyReleased(-4);
		Game.waitFor(() -> frame() == 0, 2000);
	}

	@Test
	public void c_aShotHitsAnEnemyInALaterSlotThanAShotFlyingBehindIt() throws Exception {
		short[][] s = Game.sprites();
		walker = s[canvas.gameState[10] + 9];
		int slot = Game.find(90);
		// The walker's 14 fields go into the later slot, the original is freed, and the copy
		// stands 96 to the right of the hero.
		System.arraycopy(s[slot], 0, walker, 0, 14);
		walker[3] = (short) (Game.heroX() + 96);
		s[slot][6] = 0;
		Game.pressUntil(-5, () -> Game.find(10) != -1, 3000);
		short[] first = s[Game.find(10)];
		// Fires until a second shot is out or the walker is hit; by then the first shot must be
		// inactive rather than flying on.
		Game.pressUntil(-5, () -> canvas.gameState[16] > 1 || walker[5] < 3, 3000);
		Game.waitFor(() -> walker[5] < 3, 5000);
		Thread.sleep(50);
		assertNotEquals("the first shot flew through", 1, first[6]);
	}

	@Test
	public void d_itemsHealFillTheWeaponAddATankAndALifeAndStayTakenAfterAContinue() throws Exception {
		Game.pressUntil(-5, () -> walker[0] != 90 && walker[0] != 91, 15000);
		Game.clearDrops();
		Game.arm(2);
		// Starting at health 10 and weapon 2 energy 40, each item is checked by its effect: +2
		// health at 60, +8 energy at 100, health to 20 after the pit, a tank at 262, energy to 80
		// past the ladder and a life at 384.
		Game.ammo()[2] = 40;
		Game.sprites()[0][5] = 10;
		Game.walkTo(60);
		assertEquals(12, Game.sprites()[0][5]);
		Game.walkTo(100);
		assertEquals(48, Game.ammo()[2]);
		Game.sprites()[0][5] = 15;
		Game.jumpFrom(104, 170);
		Game.walkTo(180);
		assertEquals(20, Game.sprites()[0][5]);
		Game.jumpFrom(180, 250);
		Game.walkTo(262);
		assertEquals(1, canvas.gameState[11]);
		Game.walkTo(304);
		Game.hold(-1, 2500);
		Game.walkTo(320);
		assertEquals(80, Game.ammo()[2]);
		Game.arm(9);
		Game.press(-5);
		byte[] map = (byte[]) Game.field("mapData");
		// Weapon 9's shot breaks the tile at row 7, column 23; after the continue it holds 226
		// again, while the taken items 80..85 stay gone.
		Game.waitFor(() -> (map[7 * canvas.gameState[50] + 23] & 255) != 226, 5000);
		Game.walkTo(384);
		assertEquals(3, canvas.gameState[3]);
		Game.sprites()[0][5] = 0;
		Game.waitState(210, 10000);
		Game.waitFor(() -> canvas.gameState[2] == 1, 2000);
		Game.press(-5);
		Game.landed();
		for (int item = 80; item <= 85; item++) {
			assertEquals(-1, Game.find(item));
		}
		assertEquals(226, map[7 * canvas.gameState[50] + 23] & 255);
	}

	/** Fires single shots until one hits the sprite, and returns the health it took. */
	static int hit(short[] target) throws Exception {
		// A miss leaves the health unchanged, so the loop fires again, up to 20 times.
		for (int tries = 0; tries < 20; tries++) {
			int health = target[5];
			Game.press(-5);
			Game.waitFor(() -> canvas.gameState[16] == 0, 10000);
			if (target[5] < health) {
				return health - target[5];
			}
		}
		throw new AssertionError("no hit");
	}

	@Test
	public void e_theBossTakesMoreFromItsWeaknessHurtsOnContactAndTheTimeStopperDrainsIt() throws Exception {
		Game.jumpFrom(104, 170);
		Game.jumpFrom(180, 250);
		Game.walkTo(470);
		Game.waitState(95, 15000);
		final short[] bossSprite = Game.boss(128);
		assertEquals(1, hit(bossSprite));
		assertEquals(19, canvas.gameState[34]);
		Game.arm(9);
		// Weapon 9 takes 4 from this boss where the default shot takes 1, and the bar in
		// gameState[34] drops with it.
		assertEquals(4, hit(bossSprite));
		Game.arm(8);
		Game.pressUntil(-5, () -> (Integer) Game.field("timeStop") != 0, 5000);
		Game.waitFor(() -> bossSprite[5] < 13, 20000);
		Game.waitFor(() -> (Integer) Game.field("timeStop") == 0, 30000);
		assertEquals(bossSprite[5], canvas.gameState[34]);
		Game.sprites()[0][5] = 20;
		Game.sprites()[0][3] = (short) (bossSprite[3] - canvas.gameState[52]);
		// Moved onto the boss, the hero drops from 20 to 16 on contact, and the later check shows
		// no further loss within a second.
		Game.waitFor(() -> Game.sprites()[0][5] == 16, 3000);
		Thread.sleep(1000);
		assertEquals(16, Game.sprites()[0][5]);
	}
}
