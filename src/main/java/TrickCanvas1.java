import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrickCanvas1 extends FullCanvas implements Runnable {

	private final int CELLS = 3; //count of cells in the grid

	/**
	 * This is the free-heap threshold in bytes below which a collection is requested.
	 */
	private final long MIN_MEMORY = 300000;

	/**
	 * Points for snack numbers 0 to 8. Any other number scores 1 in setScore.
	 */
	private static final int CANDY_0 = 10;
	private static final int CANDY_1 = 20;
	private static final int CANDY_2 = 30;
	private static final int CANDY_3 = 40;
	private static final int CANDY_4 = 50;
	private static final int CANDY_5 = 60;
	private static final int CANDY_6 = 70;
	private static final int CANDY_7 = 80;
	private static final int CANDY_8 = 90;

	private int width; //working width
	private int height; //working height
	private int screenWidth;
	private int screenHeight;
	private int cellWidth; //width of each square of the grid
	private int cellHeight; //height of each square of the grid
	private int x; //number of column
	private int y; //number of row
	private int pX; //number of previous column
	private int pY; //number of previous row
	private int hole;

	private int pressed; //hold pressed keys
	private int moveRight; //pixels of X - axe (right-left) movement
	private int moveDown; //pixels of Y - axe (up-down) movement

	private Graphics g; //Graphics for the offscreen image

	private Image img; //offscreen image
	private Image smilyImg; //image of caught candy
	private Image upsetImg; //image of caught HallowinBall
	private Image backgroundImg; //image of background
	private Image currentImg; //image for current candy
	private Image smilyLittleImg;
	private Image crownImg;

	private Image candies[]; //array of candy images

	private Image back[]; //array of background images

	private Thread t = null; //the animation thread

	private Font smallFont; //font for the all labels
	private Font bigFont; //font for the score
	private Font mediumFont; //font

	private TrickOTreat midlet;

	private Alert resultAlert;
	private int alertCounter;
	private boolean alertShow;

	boolean easterEgg;
	int easterEggLevel;

	private boolean firstTime;
	private boolean newStage;
	private boolean newGame;
	private boolean goOn; //the running condition
	private boolean goWait; //the waiting (pause) condition
	private boolean afterNewStage;

	boolean caught; //flag for caught flying candies
	boolean hallowin;
	boolean million;

	boolean sound;

	private int numHallowinsToCatch; //count of caught HallowinBalls that costs a life

	private int currentFrame;
	private int currentImgNum;

	private int numHallowinsCaught;
	private int numCandiesCaught;
	private int missedCandies;
	private int maxCandiesMissed;

	TrickSnackEngine snackEngine; //object for candy generating

	private int level = 1;
	private int score;
	private int lives; //the count of lives
	private int stage;
	private int delay;

	private String resultStr; //the string for the resultAlert

	SoundsEngine soundEngine;

	public TrickCanvas1(TrickOTreat midlet) {

		this.midlet = midlet;

		firstTime = true;

		soundEngine = new SoundsEngine();

		//we get all the necessary images
		smilyImg = this.midlet.smilyImg;
		upsetImg = this.midlet.upsetImg;
		smilyLittleImg = this.midlet.smilyLittleImg;

		crownImg = this.midlet.crownImg;

		//populate the array of candy images
		candies = new Image[10];
		for (int i = 0; i < candies.length; i++) {
			candies[i] = this.midlet.candies[i];
		}

		//we get all the necessary images
		back = new Image[5];
		for (int i = 0; i < back.length; i++) {
			back[i] = this.midlet.backgroundImg[i];
		}

		//fonts for texts
		screenWidth = getWidth();
		screenHeight = getHeight();
		width = screenWidth;
		// 10 pixels are kept off the bottom, and the last row sits within them.
		height = this.getHeight() - 10;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
								 Font.SIZE_SMALL);
		bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
							   Font.SIZE_LARGE);
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
								  Font.SIZE_MEDIUM);

		//get an Image for double buffering
		img = Image.createImage(screenWidth, screenHeight);
		//obtain Graphics object for img
		g = img.getGraphics();

		moveRight = 5; //give this value to X-axe movement(pixels)
		moveDown = bigFont.getHeight(); //give this value to Y-axe movement

		//calculate the height and the width of each cell of the grid
		cellWidth = screenWidth / CELLS;
		// With a height of 198 and a small font 12 high, each cell is (198 - 12) / 3 = 62.
		cellHeight = (height - smallFont.getHeight()) / CELLS;

		sound = true;

	}

	/**
	 * Initialization of game parameters - start input
	 * @param level - the chosen level
	 */
	void init(int level) {
		this.level = level;
		snackEngine = new TrickSnackEngine(level);

		stage = 1; //stage always begins from one
		score = 0; //nothing to show at the first stage
		missedCandies = 0;
		numHallowinsCaught = 0;
		numCandiesCaught = 0;
		caught = false;
		million = false;
		delay = 300;

		backgroundImg = back[level - 1];

		switch (level) {
		case 1:
			numHallowinsToCatch = 5;
			maxCandiesMissed = 8;
			break;
		case 2:
			numHallowinsToCatch = 4;
			maxCandiesMissed = 10;
			break;
		case 3:
			numHallowinsToCatch = 3;
			maxCandiesMissed = 12;
			break;
		case 4:
			numHallowinsToCatch = 2;
			maxCandiesMissed = 14;
			break;
		case 5:
			numHallowinsToCatch = 1;
			maxCandiesMissed = 16;
			break;
		}

		newGame = true;

		// The first call starts the thread. Later calls only resume, and newGame makes
		// resumeAnimation reset score, stage and lives.
		if (firstTime) {
			startAnimation();
		}
		else {
			resumeAnimation();
		}
	}

	//start game animation
	void startAnimation() {

		if (Runtime.getRuntime().freeMemory() < MIN_MEMORY) {
			System.gc();
		}

		if (easterEgg && easterEggLevel == level) {
			// This score is two points short of the 1000000 win check, so one caught candy wins.
			score = 999998;
		}
		else {
			score = 0;
		}

		hole = -1; //set the hole to be obtained for the first time
		lives = 3; //start with three lives
		stage = 1; //start with the first stage
		numHallowinsCaught = 0;
		currentFrame = 0;

		firstTime = false;
		newGame = false;
		goOn = true; //run the game
		goWait = false;

		//start the animation thread
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	/* Animation loop
	 * set different coordinates for flying candy image on the board
	 * repaint Canvas
	 */
	public void run() {
		while (goOn) {
			if (Runtime.getRuntime().freeMemory() < MIN_MEMORY) {
				System.gc();
			}
			if (goWait) {
				try {
					synchronized (this) {
						if (goWait) { //unless resumed since the check above
							wait(); //block the animation loop (in this thread)
						}
					}
				}
				catch (Exception e) {}
			}

			//if the level is not over, keep running the animation

			caught = false;
			hallowin = false;

			//generate the candy
			snackEngine.step();

			//put snack in the right portition
			for (int i = 0; i < snackEngine.currentSnackes.length; i++) {

				// These are column centres. With a width of 176, columns 0, 1 and 2 get x = 29, 88
				// and 146.
				if (snackEngine.currentSnackes[i].pX == 0) {
					snackEngine.currentSnackes[i].x = screenWidth / CELLS / 2;
				}
				else if (snackEngine.currentSnackes[i].pX == 1) {
					snackEngine.currentSnackes[i].x = screenWidth / 2;
				}
				else if (snackEngine.currentSnackes[i].pX == 2) {
					snackEngine.currentSnackes[i].x = screenWidth / 2 + screenWidth / CELLS;
				}

				// y is the bottom edge of the image, because snacks are drawn with the BOTTOM
				// anchor. The rows lie below the top strip of moveDown used for score. With a
				// height of 208 and moveDown of 16, rows 0 and 1 get 72 and 134, and row 2 gets
				// height - 5.
				if (snackEngine.currentSnackes[i].pY == 0) {
					snackEngine.currentSnackes[i].y = (screenHeight - moveDown) / CELLS + moveDown - 8;
				}
				else if (snackEngine.currentSnackes[i].pY == 1) {
					snackEngine.currentSnackes[i].y = (screenHeight - moveDown) / CELLS * 2 + moveDown - 10;
				}
				else if (snackEngine.currentSnackes[i].pY == 2) {
					snackEngine.currentSnackes[i].y = (height - 5);
				}

			}

			// This is checked before the sleep. If the game has stopped, the loop still paints
			// once more before goOn ends it.
			checkIfGameIsOver();

			try {
				Thread.sleep(delay);
			}
			catch (InterruptedException err) {
				err.printStackTrace();
			}

			repaint(); //call paint (on screen)
			serviceRepaints(); //call paint now (not asynchronously);
		}
	}

	/* Canvas hidden */
	protected void hideNotify() {

		stopAllSounds();

		//if the level is running
		if (goOn && ! (goWait)) {
			// A running game is paused and the main form shown, so a return goes through the menu.
			pauseAnimation();

			//display the appropriate form
			midlet.currentDisplayable = midlet.mainForm;
			midlet.display.setCurrent(midlet.currentDisplayable);
			System.out.println("exiting hideNotify in if");
		}

		// This counts how often the canvas is hidden while an alert is up, which showNotify uses.
		if (alertShow) {
			alertCounter++;
		}
		System.out.println("exiting hideNotify  alertCounter=" + alertCounter);
	}

	/* Canvas displayed */
	protected void showNotify() {
		System.out.println("exiting showNotify");
		if (alertShow) {
			System.out.println("alertShow");
		}
		if (goWait) {
			System.out.println("goWait");
		}
		// This resumes only after the new-stage alert. checkIfGameIsOver pauses first, hiding the
		// canvas for the alert makes alertCounter 1, and returning to the canvas with an odd count
		// continues the stage.
		if (alertShow && goWait && alertCounter % 2 == 1) {
			System.out.println("in");
			goWait = false;
			alertShow = false;
			resumeAnimation();

		}
	}

	/*
	 * pause the animation and stop the sounds
	 */
	void pauseAnimation() {
		goWait = true;
		stopAllSounds();

	}

	/*
	 * resume the animation, or reset the values for a new game
	 */
	void resumeAnimation() {
		if (Runtime.getRuntime().freeMemory() < MIN_MEMORY) {
			System.gc();
		}
		goWait = false;
		alertShow = false;

		synchronized (this) {
			// This must be done under the same lock run() waits on, or it throws.
			notifyAll(); //lets continue the animation thread....
		}

		if (newGame) {
			newGame = false;
			score = 0;
			stage = 1;
			lives = 3;
			numHallowinsCaught = 0;

			pX = -1; //initial location
			pY = -1; //initial location

		}
	}

	/*
	 * stop running
	 */
	void stopAnimation() {

		firstTime = true;
		goOn = false;
		// The running thread ends its current pass, including one sleep and repaint, and then
		// leaves the loop.
		t = null;

		if (Runtime.getRuntime().freeMemory() < MIN_MEMORY) {
			System.gc();
		}
	}

	/** Stop all sounds */
	public void stopAllSounds() {
		for (int i = 0; i < soundEngine.sounds.length; i++) {
			if (soundEngine.sounds[i] != null && soundEngine.sounds[i].getState() == Sound.SOUND_PLAYING) {
				soundEngine.sounds[i].stop();
			}
		}
	}

	public void paint(Graphics graphics) {

		// Misses are counted here. A frame of 5 means the snack went uncaught, and an uncaught
		// snack 9 costs nothing. Each catch resets the count, so at level 1 the 9th miss in a row
		// costs a life.
		for (int i = 0; i < snackEngine.currentSnackes.length; i++) {
			if (snackEngine.currentSnackes[i].frame == 5 && snackEngine.currentSnackes[i].snackNumber != 9) {
				snackEngine.currentSnackes[i].frame++; //a missed candy counts once, however often it is painted
				missedCandies++;
				if (missedCandies > maxCandiesMissed) {
					lives--;
					missedCandies = 0;
					if (sound) {
						try {
							soundEngine.playMissedLifeSound();
						}
						catch (IllegalStateException ISE) {}
					}
				}
			}
		}

		if (! (million)) {
			//draw the background image

			if (backgroundImg == null) {
				//set white color in g
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			else {
				g.drawImage(backgroundImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = 0; i < snackEngine.currentSnackes.length; i++) {
				currentImg = candies[snackEngine.currentSnackes[i].snackNumber];
				//plase caught and max caught images
				if (snackEngine.currentSnackes[i].caught) {
					currentImg = smilyImg;
					g.drawImage(smilyImg, snackEngine.currentSnackes[i].x, snackEngine.currentSnackes[i].y, Graphics.BOTTOM | Graphics.HCENTER);
				}
				else if (snackEngine.currentSnackes[i].pump) {
					currentImg = upsetImg;
					g.drawImage(upsetImg, snackEngine.currentSnackes[i].x, snackEngine.currentSnackes[i].y, Graphics.BOTTOM | Graphics.HCENTER);
				}
				else if (currentImg != null) {
					g.drawImage(currentImg, snackEngine.currentSnackes[i].x, snackEngine.currentSnackes[i].y, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

			// show score and level here
			g.setColor(0xffff00);
			g.setFont(smallFont);
			g.drawString("stage:" + String.valueOf(stage), 2, bigFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("lives:" + String.valueOf(lives), screenWidth - 2, bigFont.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

			g.setFont(bigFont);
			g.drawString(String.valueOf(score), this.width / 2, (bigFont.getHeight()) + 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else { //if you won a million->

			// The win screen always uses the first background, whatever the level.
			backgroundImg = back[0];
			//paint the background image

			if (backgroundImg == null) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			else {
				g.drawImage(backgroundImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			//write congrates
			g.setColor(239, 231, 53);
			g.setFont(bigFont);
			g.drawString("You Win!!!", getWidth() / 2, getHeight() / 2 - crownImg.getHeight() / 2 - 2, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(crownImg, (getWidth()) / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			g.drawString("LEVEL " + level, getWidth() / 2, getHeight() / 2 + crownImg.getHeight() / 2 + 2, Graphics.TOP | Graphics.HCENTER);
		}

		//draw offscreen image on the screen
		graphics.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	//------------- catch a candy

	/* Handling keypresses */
	protected synchronized void keyPressed(int k) {
		// Keys are ignored while paused.
		if (goWait) {
			return;
		}
		pressed = -1;

		switch (k) {
		// Both these key codes pause and return to the main form.
		case -6:
			pressed = 0;
			break;
		case -7:
			pressed = 0;
			break;
		case KEY_NUM1:
			pressed = 1;
			break;
		case KEY_NUM2:
			pressed = 2;
			break;
		case KEY_NUM3:
			pressed = 3;
			break;
		case KEY_NUM4:
			pressed = 4;
			break;
		case KEY_NUM5:
			pressed = 5;
			break;
		case KEY_NUM6:
			pressed = 6;
			break;
		case KEY_NUM7:
			pressed = 7;
			break;
		case KEY_NUM8:
			pressed = 8;
			break;
		case KEY_NUM9:
			pressed = 9;
		}

		if (pressed > 0) {

			for (int i = 0; i < snackEngine.currentSnackes.length; i++) {

				// A snack can be caught only while its frame is below 5 and the key digit equals
				// its location.
				if (snackEngine.currentSnackes[i].frame < 5 && pressed == snackEngine.currentSnackes[i].location) {

					if (snackEngine.currentSnackes[i].snackNumber == 9 && ! (snackEngine.currentSnackes[i].pump)) {

						//catched a hallowin!
						snackEngine.currentSnackes[i].pump = true;

						numHallowinsCaught++;

						// Every numHallowinsToCatch-th Hallowin costs a life and restarts the
						// count. At level 3, the third catch costs the life.
						if (numHallowinsCaught != numHallowinsToCatch) {
							if (sound) {

								try {
									soundEngine.playCaughtHallowinSound();
								}
								catch (IllegalStateException ISE) {
								}
							}
						}
						else {
							lives--;
							numHallowinsCaught = 0;
							if (sound) {

								try {
									soundEngine.playMissedLifeSound();
								}
								catch (IllegalStateException ISE) {
								}
							}
						}
					}
					else if (! (snackEngine.currentSnackes[i].caught || snackEngine.currentSnackes[i].pump)) { //still not caugth

						snackEngine.currentSnackes[i].caught = true;
						// Clearing the flag on the next catch lets the stage check fire again at
						// the next multiple of 25. Without the flag, it would fire on every pass
						// while the count stays at 25.
						if (afterNewStage) {
							afterNewStage = false;
						}

						//plase the smilyimage!;)
						setScore(snackEngine.currentSnackes[i].snackNumber);
						numCandiesCaught++;
						missedCandies = 0;
						if (sound) {

							try {
								soundEngine.playCaughtSound();
							}
							catch (IllegalStateException ISE) {
							}
						}
					}
				}
			}
		}
		else if (pressed == 0) {

			pauseAnimation();
			midlet.currentDisplayable = midlet.mainForm;
			midlet.display.setCurrent(midlet.currentDisplayable);
		}

	}
	/**
	 * plase the score by the value
	 * @param value - the snack number of the caught candy
	 */
	private void setScore(int value) {
		//set the score according to value
		switch (value) {
		case 0:
			score += CANDY_0;
			break;
		case 1:
			score += CANDY_1;
			break;
		case 2:
			score += CANDY_2;
			break;
		case 3:
			score += CANDY_3;
			break;
		case 4:
			score += CANDY_4;
			break;
		case 5:
			score += CANDY_5;
			break;
		case 6:
			score += CANDY_6;
			break;
		case 7:
			score += CANDY_7;
			break;
		case 8:
			score += CANDY_8;
			break;
		default:
			score += 1;
		}
	}

	/*
	 * Check if current score is the high score
	 *
	 * @return true if current score is the high score
	 * @return false if current score is not the high score
	 */
	boolean isHighestScore() {

		RecordStore rs = null;

		//set boolean flag to false
		boolean highest = false;

		// The high score for each level is kept at index level-1. The record id equals the level,
		// and the store must already exist, because it is opened without creation. The in-memory
		// value changes even if the write fails.
		if (score > TrickOTreat.highScores[level - 1]) {

			TrickOTreat.highScores[level - 1] = score;
			highest = true;

			try {
				rs = RecordStore.openRecordStore("highScores", false);

				// Only the first 3 bytes of the calcScore result are stored.
				rs.setRecord(level, TrickOTreat.calcScore(score), 0, 3); //set new record by index

			}
			catch (RecordStoreException rse) {
				rse.printStackTrace();
			}
			finally {
				try {
					if (rs != null) {
						rs.closeRecordStore(); //close record store
					}
				}
				catch (RecordStoreException rse) {}
			}
		} //end if(score>highscore)

		return highest;
	}

	/*
	 * Check if the game is over, or if it's a million, or if next stage is near
	 */
	private void checkIfGameIsOver() {

		// Lives are checked before the score, so losing the last life on a winning pass ends as
		// game over.
		if (lives < 1) { //the level is over
			stopAnimation(); //terminate animation

			firstTime = true;

			//checks if current score is highest
			if (isHighestScore()) {
				if (sound) {
					try {
						soundEngine.playFanfareSound();
					}
					catch (IllegalStateException ISE) {
					}
				}

				resultStr = "Congratulations!\nBest result in level " + level + "!" +
							"\nYour score is " + score + "!" +
							"\nYou picked " + numCandiesCaught + " snacks!";

			}
			else {
				resultStr = "You picked " + numCandiesCaught + " snacks on level " + level + ".\nYour score is " + score + "!";
			}
			//set string to the alert
			resultAlert = new Alert("Game over", resultStr, smilyLittleImg, AlertType.INFO);
			resultAlert.setTimeout(Alert.FOREVER);
			alertCounter = 0;
			alertShow = true;

			//remove command from parent
			midlet.mainForm.removeCommand(midlet.continueCommand);
			// The game-over alert leads to the main form, and the continue command is removed
			// because no game is left to continue.
			midlet.display.setCurrent(resultAlert, midlet.mainForm);

		}
		else if (score >= 1000000) {

			if (sound) {
				try {
					soundEngine.playFanfareSound();
				}
				catch (IllegalStateException ISE) {
				}
			}
			stopAnimation();

			firstTime = true;

			isHighestScore();

			// Setting this flag makes paint draw the win screen instead of the board.
			million = true;

			midlet.mainForm.removeCommand(midlet.continueCommand);
			repaint(); //call paint (on screen)
			serviceRepaints(); //call paint now (not asynchronously);
		}

		else if (! (afterNewStage) && numCandiesCaught > 0 && numCandiesCaught % 25 == 0) {
			if (sound) {
				try {
					soundEngine.playNewLifeSound();
				}
				catch (IllegalStateException ISE) {
				}
			}
			// Pausing before the alert sets goWait, so hideNotify does not send the player to the
			// main form.
			pauseAnimation();

			afterNewStage = true;
			System.out.println("1");
			lives++;
			stage++;
			System.out.println("2");
			if (delay > 9) {
				delay -= 50;
			}

			resultStr = "Congratulations!\nYou picked " + numCandiesCaught + " snacks on level " + level + " !!!\nYour score is " + score + " and you move to the next stage with one more life!";
			System.out.println("3");
			resultAlert = new Alert("New stage", resultStr, smilyLittleImg, AlertType.INFO);
			resultAlert.setTimeout(Alert.FOREVER);
			alertCounter = 0;
			System.out.println("4");
			alertShow = true;
			System.out.println("5");
			// With no next displayable, dismissing the alert returns to this canvas, where
			// showNotify resumes the game.
			midlet.display.setCurrent(resultAlert);

			System.out.println("6");

		}

	} //end checkIfGameIsOver()

}
