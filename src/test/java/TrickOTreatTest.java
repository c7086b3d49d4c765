/*
 * Drives the game's MIDlet end to end under MicroEmulator's headless runner. Each test starts it
 * in startMidlet, moves through the splash, the main form's commands and the canvas keys, then
 * checks the result three ways: reading TrickCanvas1's private fields by reflection, painting the
 * canvas into an image, and reading the sound states. The helpers share the midlet and game fields
 * set before each test. Most of them poll with waitFor and then settle, so that any screen change
 * the MIDlet asked for has been carried out before the next step. pick plants a snack in slot 0 of
 * the engine's board and presses that cell's key, and the play tests build on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * The jobs of the game, each through the MIDlet as MicroEmulator starts it: its commands through
 * commandAction and the keys through keyPressed, as the phone hands them on.
 */
public class TrickOTreatTest {

	/**
	 * Indexes into game.soundEngine.sounds, read through sound(int): the tunes the tests expect
	 * for a caught candy, a picked pumpkin, a lost life and the fanfare.
	 */
	private static final int CAUGHT = 3, PUMPKIN = 1, MISSED_LIFE = 0, FANFARE = 4;

	private TrickOTreat midlet;
	private TrickCanvas1 game;

	@Before
	public void startMidlet() throws Exception {
		// The JAD supplies the application properties, such as the description the main form
		// shows.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/TrickOTreat.jad", "TrickOTreat"});
		midlet = (TrickOTreat) MIDletBridge.getCurrentMIDlet();
		// The splash may not exist yet when main returns, so the field is polled before its screen
		// is waited for.
		waitFor(() -> midlet.splashCanvas != null);
		waitUntilShown(midlet.splashCanvas);
		// Read once, so every later new game in a test is checked through this same canvas.
		game = midlet.trickCanvas;
	}

	@After
	public void stopMidlet() {
		// exit clears display, as exitBeforeAnyGameEndsTheMidlet checks, so a test that already
		// exited is not exited twice.
		if (midlet.display != null) {
			midlet.exit();
		}
	}

	@Test
	public void startShowsSplashThenMainFormWithNameDescriptionCandiesAndCommands() throws Exception {
		// Timed from when the splash is shown, so the gap is a lower bound on how long it stays.
		long shown = System.currentTimeMillis();
		waitUntilShown(midlet.mainForm);
		assertTrue(System.currentTimeMillis() - shown > 2000);

		assertEquals("Trick or Treat", midlet.mainForm.getTitle());
		assertEquals(midlet.getAppProperty("MIDlet-Description"), ((StringItem) midlet.mainForm.get(0)).getText());
		// Candy i's picture sits at 2 + 2i and its points line at 3 + 2i, worth (i + 1) * 10. For
		// example, the ninth candy takes items 18 and 19 with 90 points, so the form ends at 20
		// items.
		for (int i = 0; i < 9; i++) {
			assertSame(midlet.candies[i], ((ImageItem) midlet.mainForm.get(2 + 2 * i)).getImage());
			assertEquals("   " + (i + 1) * 10 + " points\n", ((StringItem) midlet.mainForm.get(3 + 2 * i)).getText());
		}
		assertEquals(20, midlet.mainForm.size());
		assertTrue(commands(midlet.mainForm).containsAll(Arrays.asList(midlet.newGameCommand, midlet.levelCommand,
				midlet.highScoresCommand, midlet.helpCommand, midlet.aboutCommand, midlet.soundOffCommand, midlet.exitCommand)));
	}

	@Test
	public void playPicksSnacksForPointsShowsFacesAndEndsInGameOver() throws Exception {
		newGame();
		// Snack number 2 is worth (2 + 1) * 10 = 30 points; snack 9 is the pumpkin, which sets
		// pump and adds nothing.
		TrickSnack candy = pick(5, 2);
		assertTrue(candy.caught);
		assertEquals(30, intField("score"));
		TrickSnack pumpkin = pick(7, 9);
		assertTrue(pumpkin.pump);
		assertEquals(30, intField("score"));

		// Paused so the animation thread cannot redraw or replace the board while drawnAt paints
		// each face.
		pause();
		assertEquals(pixelOf(midlet.smilyImg), drawnAt(candy));
		assertEquals(pixelOf(midlet.upsetImg), drawnAt(pumpkin));
		resume();
		Alert over = loseAllLives();
		assertEquals("Game over", over.getTitle());
		// Only the candy counts as picked; the pumpkin does not.
		assertTrue(over.getString(), over.getString().contains("picked 1 snacks"));
		assertTrue(over.getString(), over.getString().contains("score is 30"));
	}

	@Test
	public void aPickedSnackIsNotPickedAgain() throws Exception {
		newGame();
		pick(4, 0);
		// A second press on the same cell finds the snack already caught and leaves the score at
		// 10 from snack 0.
		game.keyPressed(Canvas.KEY_NUM4);
		assertEquals(10, intField("score"));
		pick(4, 9);
		// Pressing again on the pumpkin's cell does not raise the caught count past the one candy.
		game.keyPressed(Canvas.KEY_NUM4);
		assertEquals(1, intField("numHallowinsCaught"));
	}

	@Test
	public void theLevelsNumberOfPumpkinsCostsALifeWithItsSound() throws Exception {
		newGame();
		// Level 1 gives numHallowinsToCatch = 6 - 1 = 5: the first four pumpkins only play their
		// sound, and the fifth costs a life and plays the life-lost sound.
		for (int i = 1; i < 5; i++) {
			pick(1, 9);
			assertEquals(Sound.SOUND_PLAYING, sound(PUMPKIN));
		}
		assertEquals(3, intField("lives"));
		pick(1, 9);
		assertEquals(2, intField("lives"));
		assertEquals(Sound.SOUND_PLAYING, sound(MISSED_LIFE));
	}

	@Test
	public void missingMoreSnacksThanTheLevelAllowsCostsALife() throws Exception {
		newGame();
		pause();
		// Level 1 allows 6 + 2 * 1 = 8 missed candies, so lives stay at 3 through eight misses and
		// the ninth costs one. The avoided pumpkins add nothing to the count.
		for (int i = 0; i < 9; i++) {
			assertEquals(3, intField("lives"));
			for (int snackNumber : new int[] {1, 9}) { // a missed candy, then an avoided pumpkin
				TrickSnack missed = new TrickSnack(3, snackNumber);
				// Frame 5 is the last frame, as the engine test shows. A snack painted there that
				// was never caught or picked counts as missed.
				missed.frame = 5;
				game.snackEngine.currentSnackes[0] = missed;
				// If the repeat paint counted too, eight rounds would make sixteen misses and the
				// life would go early.
				painted();
				painted(); // painted again in the same frame
			}
		}
		assertEquals(2, intField("lives"));
	}

	@Test
	public void every25SnacksANewStageWithOneMoreLifeAndAFasterGame() throws Exception {
		newGame();
		// Twenty-five caught snacks reach stage 2, which adds one life to the three and sets the
		// delay to 250.
		for (int i = 0; i < 25; i++) {
			pick(2, 1);
		}
		Alert stage = waitForAlert();
		assertEquals("New stage", stage.getTitle());
		assertEquals(2, intField("stage"));
		assertEquals(4, intField("lives"));
		assertEquals(250, intField("delay"));

		// After the alert, the canvas must return and goWait must clear before a pick can land.
		dismiss(stage);
		waitUntilShown(game);
		waitFor(() -> !(Boolean) field("goWait"));
		TrickSnack next = pick(2, 1);
		assertTrue(next.caught);
	}

	@Test
	public void theChosenLevelSetsTheNextGamesSnackCountAndRules() throws Exception {
		dismissSplash();
		// For level n, the next game has n snacks on the board, numHallowinsToCatch 6 - n and
		// maxCandiesMissed 6 + 2n. Level 3, for example, gives 3, 3 and 12.
		for (int level = 1; level <= 5; level++) {
			fromMenu(midlet.levelCommand);
			waitUntilShown(midlet.levelList);
			// Selecting the entry and then sending SELECT_COMMAND is how a phone reports choosing
			// a list item.
			midlet.levelList.setSelectedIndex(level - 1, true);
			midlet.commandAction(List.SELECT_COMMAND, midlet.levelList);
			startGame();
			assertEquals(level, game.snackEngine.currentSnackes.length);
			assertEquals(6 - level, intField("numHallowinsToCatch"));
			assertEquals(6 + 2 * level, intField("maxCandiesMissed"));
			// The left soft key returns to the main form before the next level is chosen.
			game.keyPressed(-6);
		}
	}

	@Test
	public void aSoftKeyOrHidingPausesAndContinueResumesTheSameGame() throws Exception {
		newGame();
		pick(6, 3);
		// Both soft keys, -6 and -7, must pause.
		for (int softKey : new int[] {-6, -7}) {
			game.keyPressed(softKey);
			waitUntilShown(midlet.mainForm);
			assertTrue((Boolean) field("goWait"));
			assertTrue(commands(midlet.mainForm).contains(midlet.continueCommand));

			resume();
			waitUntilShown(game);
			assertFalse((Boolean) field("goWait"));
			// The 40 points from snack 3 survive both pauses, so continue resumes the game rather
			// than starting a new one.
			assertEquals(40, intField("score"));
		}
		// Showing another screen hides the canvas, and the game treats that as a pause.
		midlet.display.setCurrent(midlet.helpForm);
		waitUntilShown(midlet.mainForm);
		assertTrue((Boolean) field("goWait"));
	}

	@Test
	public void aBeatenBestScoreIsCongratulatedSavedAndListed() throws Exception {
		newGame();
		// Snack 4 gives 50 points, beating level 1's best of zero once the game ends.
		pick(8, 4);
		Alert best = loseAllLives();
		assertTrue(best.getString().startsWith("Congratulations!\nBest result in level 1!"));
		assertEquals(Sound.SOUND_PLAYING, sound(FANFARE));
		assertEquals(50, TrickOTreat.highScores[0]);
		dismiss(best);

		// A second game of pumpkins only scores 0 and earns no congratulations.
		startGame();
		Alert notBest = loseAllLives();
		assertFalse(notBest.getString().contains("Congratulations"));
		dismiss(notBest);

		// Clearing the score in memory before reloading shows that the 50 comes from the record
		// store.
		TrickOTreat.highScores[0] = 0;
		midlet.loadHighScore(); // as the next run starts
		assertEquals(50, TrickOTreat.highScores[0]);

		fromMenu(midlet.highScoresCommand);
		Alert list = waitForAlert();
		assertEquals("High scores", list.getTitle());
		assertEquals("level 1 : 50 points\nlevel 2 : 0 points\nlevel 3 : 0 points\nlevel 4 : 0 points\nlevel 5 : 0 points",
				list.getString());
	}

	@Test
	public void highScoreRecordsHoldEachLevelsScore() throws Exception {
		dismissSplash();
		RecordStore rs = RecordStore.openRecordStore("highScores", false);
		// Record ids start at 1, so record 2 holds level 2 and record 5 level 5. Both values
		// exceed 16 bits, so all three bytes from calcScore are needed.
		rs.setRecord(2, TrickOTreat.calcScore(123456), 0, 3);
		rs.setRecord(5, TrickOTreat.calcScore(1000028), 0, 3);
		rs.closeRecordStore();
		midlet.loadHighScore();
		assertArrayEquals(new int[] {0, 123456, 0, 0, 1000028}, TrickOTreat.highScores);
	}

	@Test
	public void aStoreWithoutFiveRecordsStartsAgainAtZero() throws Exception {
		dismissSplash();
		RecordStore rs = RecordStore.openRecordStore("highScores", false);
		// A store holding one record is not accepted: every score resets to zero and five records
		// are written back.
		rs.addRecord(TrickOTreat.calcScore(500), 0, 3);
		rs.closeRecordStore();
		midlet.loadHighScore();
		assertArrayEquals(new int[5], TrickOTreat.highScores);

		rs = RecordStore.openRecordStore("highScores", false);
		assertEquals(5, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception {
		dismissSplash();
		fromMenu(midlet.helpCommand);
		waitUntilShown(midlet.helpForm);
		assertTrue(((StringItem) midlet.helpForm.get(0)).getText().startsWith("Try to pick as many snacks"));
		// Back returns from help to the main form, and below from about as well.
		midlet.commandAction(midlet.backCommand, midlet.helpForm);
		waitUntilShown(midlet.mainForm);

		fromMenu(midlet.aboutCommand);
		waitUntilShown(midlet.aboutForm);
		String about = ((StringItem) midlet.aboutForm.get(0)).getText();
		assertTrue(about, about.startsWith("Trick or Treat, version 1.0.0\n"));
		assertTrue(about, about.contains("Developed by Acme Mobile, Ltd. http://www.acmemobile.example/trickortreat\n"));
		midlet.commandAction(midlet.backCommand, midlet.aboutForm);
		waitUntilShown(midlet.mainForm);
	}

	@Test
	public void soundOffSwapsTheCommandsAndSilencesTheGame() throws Exception {
		newGame();
		// Snack 6 is caught, so the caught sound plays while sound is on.
		pick(9, 6);
		assertEquals(Sound.SOUND_PLAYING, sound(CAUGHT));
		game.keyPressed(-6);

		fromMenu(midlet.soundOffCommand);
		Vector<?> menu = commands(midlet.mainForm);
		assertTrue(menu.contains(midlet.soundOnCommand));
		assertFalse(menu.contains(midlet.soundOffCommand));
		resume();
		// With sound off, neither a candy nor a pumpkin leaves any sound playing.
		pick(9, 6);
		pick(9, 9);
		for (int i = 0; i < game.soundEngine.sounds.length; i++) {
			assertFalse(sound(i) == Sound.SOUND_PLAYING);
		}

		game.keyPressed(-6);
		fromMenu(midlet.soundOnCommand);
		assertTrue(commands(midlet.mainForm).contains(midlet.soundOffCommand));
		resume();
		pick(9, 6);
		assertEquals(Sound.SOUND_PLAYING, sound(CAUGHT));
	}

	@Test
	public void exitBeforeAnyGameEndsTheMidlet() throws Exception {
		dismissSplash();
		midlet.commandAction(midlet.exitCommand, midlet.mainForm);
		// Exit clears display and removes the MIDlet's context.
		assertNull(midlet.display);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void exitAfterAGameSavesTheBestScore() throws Exception {
		newGame();
		// Snack 7 gives 80 points, and exiting mid-game still writes them to record 1, which holds
		// level 1.
		pick(3, 7);
		game.keyPressed(-6);
		midlet.commandAction(midlet.exitCommand, midlet.mainForm);
		assertNull(MIDletBridge.getMIDletContext(midlet));
		RecordStore rs = RecordStore.openRecordStore("highScores", false);
		assertArrayEquals(TrickOTreat.calcScore(80), rs.getRecord(1));
		rs.closeRecordStore();
	}

	@Test
	public void digitsAddingUpToTenOnTheSplashLeadToTheWin() throws Exception {
		// 4 + 6 = 10 unlocks a game starting at 999998, so one 20-point candy passes a million.
		midlet.splashCanvas.keyPressed(Canvas.KEY_NUM4);
		midlet.splashCanvas.keyPressed(Canvas.KEY_NUM6);
		waitUntilShown(midlet.mainForm);
		midlet.commandAction(midlet.newGameCommand, midlet.mainForm);
		assertEquals(999998, intField("score"));

		pick(5, 1);
		waitFor(() -> game.million);
		assertEquals(Sound.SOUND_PLAYING, sound(FANFARE));
		// The crown is drawn at the screen's centre once million is set.
		assertEquals(pixelOf(midlet.crownImg), pixel(painted(), game.getWidth() / 2, game.getHeight() / 2));

		game.keyPressed(-6);
		waitUntilShown(midlet.mainForm);
		startGame();
		// A new game after the win plays normally again.
		assertTrue(pick(5, 1).caught);
	}

	// ------------- helpers

	private void dismissSplash() throws Exception {
		// The pound key leaves the splash without any digit sum.
		midlet.splashCanvas.keyPressed(Canvas.KEY_POUND);
		waitUntilShown(midlet.mainForm);
	}

	private void newGame() throws Exception {
		dismissSplash();
		startGame();
	}

	private void startGame() throws Exception {
		midlet.commandAction(midlet.newGameCommand, midlet.mainForm);
		waitUntilShown(game);
	}

	/** A command chosen in the main form's menu: the phone puts the form back, then hands on the command. */
	private void fromMenu(Command command) throws Exception {
		waitUntilShown(midlet.mainForm);
		// Goes through the emulator's display access, as the phone would.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().setCurrent(midlet.mainForm);
		midlet.commandAction(command, midlet.mainForm);
	}

	private void resume() throws Exception {
		midlet.commandAction(midlet.continueCommand, midlet.mainForm);
		waitUntilShown(game);
	}

	/** A soft key, then waits until the animation thread waits in the game's loop, so the board stays as the test sets it. */
	private void pause() throws Exception {
		game.keyPressed(-6);
		// t is the game's animation thread.
		Thread animation = (Thread) field("t");
		// Frames in Object are the wait call itself. The first frame beyond them must be in
		// TrickCanvas1 while the thread is WAITING, so the thread is parked in the game's own
		// loop.
		waitFor(() -> {
			for (StackTraceElement frame : animation.getStackTrace()) {
				if (!frame.getClassName().equals("java.lang.Object")) {
					return animation.getState() == Thread.State.WAITING && frame.getClassName().equals("TrickCanvas1");
				}
			}
			return false;
		});
	}

	/** Puts the snack in a cell of the board and presses that cell's key, again if the game replaced it first. */
	private TrickSnack pick(int cell, int snackNumber) {
		TrickSnack snack;
		int tries = 0;
		do {
			snack = new TrickSnack(cell, snackNumber);
			game.snackEngine.currentSnackes[0] = snack;
			// The digit key codes run consecutively from KEY_NUM0, so adding the cell gives that
			// cell's key.
			game.keyPressed(Canvas.KEY_NUM0 + cell);
		} while (!snack.caught && !snack.pump && ++tries < 10);
		return snack;
	}

	private Alert loseAllLives() throws Exception {
		while (intField("lives") > 0) {
			// Pumpkin picks cost lives without adding to the score.
			pick(1, 9);
		}
		return waitForAlert();
	}

	/** The alert's OK, as a person presses it. */
	private void dismiss(Alert alert) throws Exception {
		// Sent through the display access so the alert's own dismissal shows the next screen.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor(() -> midlet.display.getCurrent() != alert);
	}

	private Alert waitForAlert() throws Exception {
		waitFor(() -> midlet.display.getCurrent() instanceof Alert);
		settle();
		return (Alert) midlet.display.getCurrent();
	}

	private void waitUntilShown(Displayable shown) throws Exception {
		waitFor(() -> midlet.display.getCurrent() == shown);
		settle();
	}

	/** Waits until the phone has done all that it was asked to, hiding the screens it left too. */
	private void settle() throws Exception {
		boolean[] done = {false};
		// The runnable is queued on the display's event thread, so once it has run, the calls
		// queued before it have been handled.
		midlet.display.callSerially(() -> done[0] = true);
		waitFor(() -> done[0]);
	}

	private int drawnAt(TrickSnack snack) {
		game.snackEngine.currentSnackes[0] = snack;
		// The test expects the face's top-left pixel at (60, 95), five pixels above the snack's y.
		snack.x = 60;
		snack.y = 100;
		return pixel(painted(), 60, 95);
	}

	/** The game's screen as its paint draws it. */
	private Image painted() {
		Image screen = Image.createImage(game.getWidth(), game.getHeight());
		game.paint(screen.getGraphics());
		return screen;
	}

	private static int pixelOf(Image image) {
		return pixel(image, 0, 0);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private int sound(int i) {
		return game.soundEngine.sounds[i].getState();
	}

	private int intField(String name) {
		return (Integer) field(name);
	}

	private Object field(String name) {
		try {
			// getDeclaredField sees only fields declared in TrickCanvas1 itself.
			Field f = TrickCanvas1.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become test failures.
			throw new AssertionError(e);
		}
	}

	private static Vector<?> commands(Displayable d) throws Exception {
		// getCommands is not public, so it is opened by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(d);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about five seconds, then one final check that fails with
		// "timed out".
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
