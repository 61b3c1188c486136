import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The final stage (stage 8), opened once every stage is cleared, through to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalTest {
	static RockCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Game.toTitle();
		Game.newGame();
	}

	/**
	 * Beats the room's boss (rooms below 11 then drop four items), then walks right through the
	 * wall it opens into the next room.
	 */
	static void nextRoom(int boss, final int room) throws Exception {
		Game.beatBoss(boss);
		Game.waitState(20, 10000);
		if (canvas.gameState[5] < 11) {
			int drops = 0;
			for (short[] sprite : Game.sprites()) {
				drops += sprite[6] == 1 && sprite[0] >= 72 && sprite[0] <= 75 ? 1 : 0;
			}
			assertEquals(4, drops);
		}
		byte[] map = (byte[]) Game.field("mapData");
		assertEquals(0, ((byte[]) Game.field("tileKinds"))[map[10 * canvas.gameState[50] + 15] & 255]);
		canvas.keyPressed(-4);
		try {
			Game.waitFor(() -> canvas.gameState[5] == room, 15000);
		} finally {
			canvas.keyReleased(-4);
		}
		Game.waitState(95, 15000);
	}

	@Test
	public void a_theCentreOpensOnceEveryStageIsClearedAndItsRoomsLeadToTheLastBoss() throws Exception {
		canvas.gameState[45] = 0;
		Game.play(4);
		assertEquals(8, canvas.gameState[4]);
		Game.jumpFrom(104, 170);
		Game.jumpFrom(180, 250);
		Game.walkTo(470);
		Game.waitState(95, 15000);
		assertEquals(2, canvas.gameState[5]);
		nextRoom(120, 15);
		nextRoom(152, 16);
	}

	@Test
	public void b_theLastBossLeadsToTheEndingAndAKeyBackToTheTitle() throws Exception {
		Game.beatBoss(156);
		Game.waitState(200, 60000);
		Thread.sleep(1000);
		Game.press(-5);
		Game.waitState(5, 3000);
	}
}
