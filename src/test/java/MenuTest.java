/*
 * Drives the title menu of one game started with sound on: the sound answer, entry cycling,
 * settings, help and about, story and challenge starts, and the exit screens. The tests run in
 * name order on the shared canvas, and each returns to the title (state 5) for the next, until g
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The title menu and the screens it opens, in one game started with sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static RockCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		// Record 3 is written before toTitle so that the title's best score can be checked as
		// 1234; openRecordStore with false needs the store to exist already, which is why
		// Game.start runs first.
		store(3, 1234);
		canvas = Game.toTitle();
	}

	static void store(int id, int value) throws Exception {
		RecordStore store = RecordStore.openRecordStore("rec", false);
		byte[] b = Integer.toString(value).getBytes();
		store.setRecord(id, b, 0, b.length);
		store.closeRecordStore();
	}

	/** From the title, moves right to the entry and selects it. */
	static void choose(int entry) throws Exception {
		Game.waitFor(() -> canvas.gameState[0] == 5 && canvas.gameState[2] == 238, 5000);
		for (int i = 0; i < entry; i++) {
			Game.press(-4);
		}
		// This check holds only if the title cursor in gameState[25] starts at entry 0.
		assertEquals(entry, canvas.gameState[25]);
		Game.press(-5);
	}

	@Test
	public void a_startAnswersTheSoundQuestionAndLoadsTheTables() throws Exception {
		assertEquals(0, Game.record(1));
		assertEquals(0, canvas.gameState[26]);
		assertEquals(4092, Game.record(4));
		assertTrue(Game.field("spriteTemplates") != null && Game.field("sprites") != null);
	}

	@Test
	public void b_leftAndRightCycleTheEntriesAndTheBestScoreComesFromRecord3() throws Exception {
		assertEquals(1234, ((int[]) Game.field("scores"))[1]);
		Game.press(-4);
		assertEquals(1, canvas.gameState[25]);
		// From entry 1, two left presses wrap past 0 to 6, so the seven entries form a cycle.
		Game.press(-3);
		Game.press(-3);
		assertEquals(6, canvas.gameState[25]);
		Game.press(-4);
		assertEquals(0, canvas.gameState[25]);
	}

	@Test
	public void c_settingsToggleTheSoundAndStoreIt() throws Exception {
		choose(3);
		Game.waitState(520, 2000);
		Game.press(-5);
		// The flag flips to 1 and is written to record 1 at once, not on leaving the screen.
		assertEquals(1, canvas.gameState[26]);
		assertEquals(1, Game.record(1));
		Game.press(-6);
		assertEquals(0, canvas.gameState[26]);
		assertEquals(0, Game.record(1));
		Game.press(-7);
		Game.waitState(5, 2000);
	}

	@Test
	public void d_helpAndAboutOpenAndTheRightSoftKeyReturns() throws Exception {
		choose(5);
		Game.waitState(500, 2000);
		Game.press(-7);
		Game.waitState(5, 2000);
		choose(6);
		Game.waitState(510, 2000);
		Game.press(-7);
		Game.waitState(5, 2000);
	}

	@Test
	public void e_storyModeOffersNewGameContinueAndBack() throws Exception {
		choose(0);
		assertEquals(10, canvas.gameState[25]);
		// Story mode's own entries are numbered from 10; left from 10 wraps to 12, the way back to
		// title entry 0.
		Game.press(-3);
		assertEquals(12, canvas.gameState[25]);
		Game.press(-5);
		assertEquals(0, canvas.gameState[25]);
		Game.press(-5);
		Game.press(-5);
		Game.toStageSelect();
		assertEquals(4092, canvas.gameState[45]);
		Game.press(-7);
		// Progress 4088 (4092 with bit 2 cleared) and 3 in record 5 are stored so that Continue,
		// entry 11, is seen to load them into gameState[45] and gameState[11].
		store(4, 4088);
		store(5, 3);
		choose(0);
		Game.press(-4);
		assertEquals(11, canvas.gameState[25]);
		Game.press(-5);
		Game.toStageSelect();
		assertEquals(4088, canvas.gameState[45]);
		assertEquals(3, canvas.gameState[11]);
		Game.press(-7);
	}

	@Test
	public void f_challengeModeStartsANewGame() throws Exception {
		choose(1);
		Game.toStageSelect();
		assertEquals(1, canvas.gameState[25]);
		assertEquals(4092, canvas.gameState[45]);
		Game.press(-7);
		Game.waitState(5, 2000);
	}

	@Test
	public void g_theExitScreensHandTheAddressToThePlatformAndEndTheMidlet() throws Exception {
		final List<String> messages = new ArrayList<String>();
		Message.addListener((level, title, text, error) -> messages.add(title + text));
		MIDlet game = MIDletBridge.getCurrentMIDlet();
		Game.waitFor(() -> canvas.gameState[2] == 238, 5000);
		Game.press(-7);
		assertEquals(550, canvas.gameState[0]);
		Game.press(-6);
		assertEquals(5, canvas.gameState[0]);
		Game.press(-7);
		Game.press(-7);
		assertEquals(551, canvas.gameState[0]);
		Game.press(-6);
		// Selecting on the second exit screen ends the MIDlet, seen as a new current MIDlet, and
		// the address handed to the platform is caught through the Message listener.
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
		Game.waitFor(() -> messages.toString().contains("http://portal.example/go/games"), 2000);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
