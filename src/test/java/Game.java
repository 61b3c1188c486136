import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real rock2 MIDlet once per test JVM in MicroEmulator's headless mode, as the host
 * does, and drives its canvas with key presses.
 */
final class Game {
	static RockCanvas canvas;

	static synchronized RockCanvas start() throws Exception {
		if (canvas == null) {
			Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory",
					"--appclassloader", "system", "--device", "org/microemu/device/resizable/device.xml",
					"--resizableDevice", "240", "320", "rock2" }));
			host.setDaemon(true);
			host.start();
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				if (MIDletBridge.getCurrentMIDlet() != null) {
					Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
					if (current instanceof RockCanvas) {
						canvas = (RockCanvas) current;
					}
				}
			}
		}
		return canvas;
	}

	/** Starts the game and answers the sound question with select, then waits for the title. */
	static RockCanvas toTitle() throws Exception {
		return toTitle(-5);
	}

	/** Starts the game, answers the sound question with the given key and waits for the title. */
	static RockCanvas toTitle(int answer) throws Exception {
		start();
		waitFor(() -> field("askingSound") == Boolean.TRUE && state() == 300, 5000);
		Thread.sleep(2100);
		press(answer);
		waitState(5, 10000);
		press(-5);
		waitFor(() -> canvas.gameState[2] == 238, 5000);
		return canvas;
	}

	/** From the title: story mode, new game, then the stage select once its grid is shown. */
	static void newGame() throws Exception {
		waitFor(() -> state() == 5 && canvas.gameState[2] == 238, 5000);
		press(-5);
		press(-5);
		toStageSelect();
	}

	static void toStageSelect() throws Exception {
		waitFor(() -> state() == 50 && canvas.gameState[2] == 17, 10000);
	}

	/** Picks the stage-select cell (0..8, row by row) and skips the boss intro into play. */
	static void play(int cell) throws Exception {
		int from = canvas.gameState[33];
		for (int row = from / 3; row != cell / 3; row += row < cell / 3 ? 1 : -1) {
			press(row < cell / 3 ? -2 : -1);
		}
		for (int column = from % 3; column != cell % 3; column += column < cell % 3 ? 1 : -1) {
			press(column < cell % 3 ? -4 : -3);
		}
		press(-5);
		intro();
		press(-5);
		landed();
	}

	/** Waits until the boss intro (state 60) has set itself up and reads keys. */
	static void intro() throws Exception {
		waitFor(() -> state() == 60 && canvas.gameState[2] == 1, 5000);
	}

	/** Waits until play runs (state 20) and the hero stands after its drop. */
	static void landed() throws Exception {
		waitFor(() -> state() == 20 && (Integer) field("readyTimer") == 0 && sprites()[0][4] == 144, 10000);
	}

	static int[] ammo() throws Exception {
		return (int[]) field("ammo");
	}

	static short[][] sprites() throws Exception {
		return (short[][]) field("sprites");
	}

	/** The hero's x on the map. */
	static int heroX() throws Exception {
		return sprites()[0][3] + canvas.gameState[52];
	}

	/** Holds left or right until the hero's map x reaches x. */
	static void walkTo(final int x) throws Exception {
		final int key = heroX() < x ? -4 : -3;
		canvas.keyPressed(key);
		try {
			waitFor(() -> key == -4 ? heroX() >= x : heroX() <= x, 15000);
		} finally {
			canvas.keyReleased(key);
		}
		Thread.sleep(150);
	}

	/** Opens the pause menu, which play allows once no shot is out and time runs. */
	static void pause() throws Exception {
		waitFor(() -> canvas.gameState[16] == 0 && (Integer) field("timeStop") == 0, 30000);
		press(-7);
		waitFor(() -> state() == 80 && canvas.gameState[2] == 1, 3000);
	}

	/** Picks the weapon in the pause menu and plays on with it. */
	static void arm(int weapon) throws Exception {
		pause();
		while (canvas.gameState[19] != weapon) {
			press(-4);
		}
		press(-5);
		waitState(20, 2000);
	}

	/** Runs from x and jumps to the right until the hero's map x is past the given one. */
	static void jumpFrom(int x, final int past) throws Exception {
		walkTo(x);
		canvas.keyPressed(-4);
		hold(48, 1000);
		waitFor(() -> heroX() > past, 5000);
		canvas.keyReleased(-4);
		waitFor(() -> sprites()[0][4] == 144 && (Integer) field("jumpState") == 0, 3000);
	}

	/** The boss sprite, whichever of its four types (from type on) it is in now. */
	static short[] boss(int type) throws Exception {
		int boss = -1;
		for (int t = type; t < type + 4 && boss == -1; t++) {
			boss = find(t);
		}
		return sprites()[boss];
	}

	/** Leaves the boss (whose four types start at type) one health and shoots until it falls. */
	static void beatBoss(int type) throws Exception {
		boss(type)[5] = 1;
		pressUntil(-5, () -> state() == 140, 20000);
	}

	/** Presses the key until the check holds, so that a press a late tick misses is given again. */
	static void pressUntil(int key, Check check, long millis) throws Exception {
		waitFor(() -> {
			press(key);
			return check.ok();
		}, millis);
	}

	/** Frees the items that kills drop at random, so that none can be picked up by chance. */
	static void clearDrops() throws Exception {
		for (short[] drop : sprites()) {
			drop[6] = drop[0] >= 72 && drop[0] <= 77 ? 0 : drop[6];
		}
	}

	/** The slot of the first active sprite of the type, or -1. */
	static int find(int type) throws Exception {
		short[][] s = sprites();
		for (int i = 1; i < s.length; i++) {
			if (s[i][6] == 1 && s[i][0] == type) {
				return i;
			}
		}
		return -1;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static int state() {
		return canvas.gameState[0];
	}

	static void waitState(final int state, long millis) throws Exception {
		try {
			waitFor(() -> state() == state, millis);
		} catch (AssertionError e) {
			throw new AssertionError("state " + state() + ", not " + state);
		}
	}

	/** One key press and its release, a frame (100 ms) or so apart, as a player gives them. */
	static void press(int key) throws Exception {
		hold(key, 150);
	}

	static void hold(int key, long millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	static Object field(String name) throws Exception {
		Field f = RockCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
	}

	static void set(String name, Object value) throws Exception {
		Field f = RockCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
	}

	static int record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("rec", false);
		try {
			return Integer.parseInt(new String(store.getRecord(id)));
		} finally {
			store.closeRecordStore();
		}
	}
}
