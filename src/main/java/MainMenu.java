/*
 * Runs the game's main menu and every screen reached from it: the option toggles, the six-entry
 * score table, scrolling text pages, name entry and the closing credits. All state lives in static
 * fields that the constructor fills, so the constructor must run before runMainMenu, and
 * releaseResources afterwards. The score table is stored as one record in a RecordStore and is
 * read back at construction. Each sub-screen runs its own frame-timed loop built from waitFrame,
 * getKeyStates, shouldDraw and end on the shared FrameTimer. Most then call waitForKeys and
 * restart the timer, so the menu loop resumes with fresh input and timing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenu {

	/**
	 * Shared canvas taken from MP.main in the constructor; every drawing and key read goes through
	 * it and its graphics.
	 */
	public static GameScreen gameCanvas;
	public static Graphics graphics;

	public static Image menuBackground;
	public static Image ballImage;
	public static Image arrowImage;
	public static Image menuBackground2;
	public static Image menuBackground3;

	/**
	 * The arrow image holds two arrows stacked vertically. showText clips to the top half for the
	 * upper arrow and to the bottom half for the lower arrow, so this value is both the clip
	 * height and the shift.
	 */
	public static int arrowHalfHeight;
	/**
	 * The vertical span of the scrollbar in showText. For example, a 20 px arrow gives a half
	 * height of 10, so listBottom is 260 and scrollRange is 260 - 50 - 10 = 200 px of thumb
	 * travel.
	 */
	public static int listTop;
	public static int listBottom;
	public static int scrollRange;
	/**
	 * First StringTable entry offered as a menu row: 0 when a saved game can continue, otherwise
	 * 1, which drops entry 0 from the list.
	 */
	public static int startIndex;
	/**
	 * Row under the cursor. The value 255 is set only by the quit confirmation and makes
	 * runMainMenu return 6.
	 */
	public static int selectedIndex;
	public static int itemCount;
	public static int centerX;

	/**
	 * Action code for each row, shared with the MenuTables.actions row for startIndex. runMainMenu
	 * treats 0 and 1 as starting a game (1 after name entry), 2 as scores, 3 as options, and 4 and
	 * 5 as text pages.
	 */
	public static int[] itemActions;
	public static int[] itemY;
	public static String[] itemLabels;

	public static FrameTimer frameTimer;
	/**
	 * These three arrays run in parallel, index 0 holding the best entry. insertHighScore keeps
	 * the scores in descending order, and each text entry is the decimal form of its score.
	 */
	public static String[] highScoreNames;
	public static String[] highScoreTexts;
	public static int[] highScores;

	// rank of the freshly inserted high score, -1 if none
	public static int lastResult = -1;

	/**
	 * Sixteen sprite sheets, each split into an 8 by 8 grid of cells of size cellWidth by
	 * cellHeight.
	 */
	public static Image[] ballFrames;

	/**
	 * Two animated balls, index 0 left of the selected row and index 1 right of it. The offsets
	 * stay in 0..31, and dividing by 4 picks a sheet column or row from 0 to 7.
	 */
	public static int[] animIndexA;
	public static int[] animIndexB;
	public static int[] offsetX;
	public static int[] offsetY;
	public static int[] frameIndex;
	/**
	 * Left x of each ball's cell, set by drawMenu from the width of the selected label.
	 */
	public static int[] clipX;

	public static int cellWidth;
	public static int cellHeight;
	/**
	 * Vertical gap that centers one cell within a menu line of GameScreen.menuLineHeight.
	 */
	public static int rowOffset;

	/**
	 * Set by enterName when the cancel bit ended entry, so that runMainMenu can tell a cancel from
	 * a confirm.
	 */
	public static boolean nameCancelled;

	/**
	 * The order of steps matters. menuBackground must load before drawSplash uses it, the
	 * animation arrays must exist before randomizeFrames writes them, ballFrames[0] must load
	 * before the cell size is taken, and the score arrays must be allocated before loadHighScores
	 * fills them.
	 */
	public MainMenu() {
		gameCanvas = MP.main;
		graphics = gameCanvas.graphics;
		// Half of the 240 px screen width that every draw call here clips to. Text and balls are
		// placed around this value.
		centerX = 120;
		menuBackground = MainCanvas.loadImage("/menubg.png");
		menuBackground3 = MainCanvas.loadImage("/menubg3.png");
		if (MP.midlet.introShown) {
			gameCanvas.drawSplash(menuBackground,
					"\u0417\u0410\u0413\u0420\u0423\u0417\u041A\u0410");
		}
		ballImage = MainCanvas.loadImage("/sc_ball.png");
		arrowImage = MainCanvas.loadImage("/sc_arrow.png");
		arrowHalfHeight = arrowImage.getHeight() / 2;
		listTop = 50;
		// Keeps a half-arrow gap above y 270 so that the lower arrow fits inside the scrollbar
		// area.
		listBottom = 270 - arrowHalfHeight;
		scrollRange = listBottom - listTop - arrowHalfHeight;
		frameIndex = new int[2];
		clipX = new int[2];
		animIndexA = new int[2];
		animIndexB = new int[2];
		offsetX = new int[2];
		offsetY = new int[2];
		// Each ball gets its own random starting step and offset. As a result, the two usually
		// animate out of phase.
		for (int i = 0; i < 2; ++i) {
			animIndexA[i] = gameCanvas.nextRandom(MenuTables.stepsA.length);
			offsetX[i] = gameCanvas.nextRandom(8);
			animIndexB[i] = gameCanvas.nextRandom(MenuTables.stepsB.length);
			offsetY[i] = gameCanvas.nextRandom(8);
		}
		ballFrames = new Image[16];
		for (int i = 0; i < 16; ++i) {
			ballFrames[i] = MainCanvas.loadImage("/b" + i + ".png");
		}
		// The cell size comes from the first sheet alone, so all sixteen sheets are taken to share
		// its dimensions.
		cellWidth = ballFrames[0].getWidth() / 8;
		cellHeight = ballFrames[0].getHeight() / 8;
		randomizeFrames();
		rowOffset = (GameScreen.menuLineHeight - cellHeight) / 2;
		frameTimer = new FrameTimer(20);
		highScoreNames = new String[6];
		highScoreTexts = new String[6];
		highScores = new int[6];
		loadHighScores();
	}

	/**
	 * Only the fields listed here are cleared. Any menu method that reads one of them would throw
	 * NullPointerException until the constructor runs again.
	 */
	public static final void releaseResources() {
		gameCanvas = null;
		graphics = null;
		menuBackground = null;
		menuBackground2 = null;
		menuBackground3 = null;
		ballImage = null;
		arrowImage = null;
		highScoreNames = null;
		highScoreTexts = null;
		highScores = null;
		frameIndex = null;
		clipX = null;
		animIndexA = null;
		animIndexB = null;
		offsetX = null;
		offsetY = null;
		for (int i = 0; i < ballFrames.length; ++i) {
			ballFrames[i] = null;
		}
		ballFrames = null;
		System.gc();
	}

	/**
	 * Called once per menu frame. Each step index cycles through its table, and the step is then
	 * added to the offset. The offset is wrapped back into 0..31, so 30 plus a step of 5 becomes
	 * 3, and 2 plus a step of -5 becomes 29.
	 */
	private static void updateAnimations() {
		for (int i = 0; i < 2; ++i) {
			++animIndexA[i];
			if (animIndexA[i] >= MenuTables.stepsA.length) {
				animIndexA[i] = 0;
			}
			++animIndexB[i];
			if (animIndexB[i] >= MenuTables.stepsB.length) {
				animIndexB[i] = 0;
			}
			offsetX[i] += MenuTables.stepsA[animIndexA[i]];
			// A single subtraction or addition keeps the offset in range only while every table
			// step lies between -32 and 32.
			if (offsetX[i] > 31) {
				offsetX[i] -= 32;
			}
			if (offsetX[i] < 0) {
				offsetX[i] += 32;
			}
			offsetY[i] += MenuTables.stepsB[animIndexB[i]];
			if (offsetY[i] > 31) {
				offsetY[i] -= 32;
			}
			if (offsetY[i] < 0) {
				offsetY[i] += 32;
			}
		}
	}

	/**
	 * Both balls always show the same sheet, chosen at random. drawMenu calls this again on every
	 * up or down move, so the look changes with the selection.
	 */
	private static void randomizeFrames() {
		frameIndex[1] = frameIndex[0] = MenuTables.startFrames[gameCanvas
				.nextRandom(MenuTables.startFrames.length)];
	}

	/**
	 * If the store is empty, or if opening or reading it throws, fallback stays true and all six
	 * entries are replaced. A read that fails partway therefore never leaves a mix of stored and
	 * default rows.
	 */
	private static void loadHighScores() {
		RecordStore store = null;
		boolean fallback = true;
		try {
			store = RecordStore.openRecordStore("MPOOL.HiScores", true);
			if (store.getNumRecords() > 0) {
				// Only record 1 is read. saveHighScores recreates the store each time, so its
				// single record gets that id.
				byte[] records = store.getRecord(1);
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(records));
				for (int i = 0; i < 6; ++i) {
					highScoreNames[i] = input.readUTF();
					highScores[i] = input.readInt();
					highScoreTexts[i] = Integer.toString(highScores[i]);
				}
				fallback = false;
			}
		} catch (Exception ex) {
		}
		if (fallback) {
			// Default table: a placeholder name with ranks 1 to 6, and scores 6 down to 1, already
			// in descending order.
			for (int i = 0; i < 6; ++i) {
				highScoreNames[i] = "\u0418\u0413\u0420\u041E\u041A "
						+ Integer.toString(i + 1);
				highScores[i] = 6 - i;
				highScoreTexts[i] = Integer.toString(highScores[i]);
			}
		}
		// Closing is kept in its own try so that a close failure cannot undo the values already
		// set.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the six entries as name and score pairs, in the same order loadHighScores reads them.
	 * Every exception is swallowed. If the delete succeeds but the write fails, the next load
	 * finds no records and falls back to the defaults.
	 */
	private static void saveHighScores() {
		RecordStore store = null;
		try {
			try {
				// Deleting first means addRecord creates the store's only record, so it can again
				// be read back as record 1.
				RecordStore.deleteRecordStore("MPOOL.HiScores");
			} catch (Exception ex) {
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			for (int i = 0; i < 6; ++i) {
				output.writeUTF(highScoreNames[i]);
				output.writeInt(highScores[i]);
			}
			output.flush();
			store = RecordStore.openRecordStore("MPOOL.HiScores", true);
			byte[] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	// shows /logo1.png, /logo2.png, ... until an image is missing
	private static void showLogo() {
		// The loop stops on the first exception of any kind, whether a missing image or an
		// interrupted sleep. Logos already shown stay shown for their full 3000 ms each.
		boolean keepRunning = true;
		int index = 1;
		do {
			try {
				System.gc();
				Image logo = Image.createImage("/logo" + index + ".png");
				System.gc();
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuBackground, 0, 0, 0);
				// Centers the logo on the 240 by 320 screen. For example, a 200 by 100 logo is
				// drawn at (20, 110).
				graphics.drawImage(logo, (240 - logo.getWidth())
						/ 2, (320 - logo.getHeight()) / 2, 0);
				gameCanvas.flushGraphics();
				System.gc();
				++index;
				Thread.sleep(3000L);
			} catch (Exception ex) {
				keepRunning = false;
			}
		} while (keepRunning);
	}

	/**
	 * One row for each StringTable entry from startIndex on, placed 18 px apart from the start y
	 * for that index. For example, six entries with startIndex 1 give five rows. itemActions
	 * refers to the table's row array itself, so its length should cover itemCount.
	 */
	private static void buildMenuItems() {
		itemCount = StringTable.entries.length - startIndex;
		itemLabels = new String[itemCount];
		itemActions = MenuTables.actions[startIndex];
		itemY = new int[itemCount];
		int row = 0;
		int y = MenuTables.startY[startIndex];
		for (int i = startIndex; i < StringTable.entries.length; ++i) {
			itemLabels[row] = StringTable.entries[i];
			itemY[row] = y;
			y += 18;
			++row;
		}
	}

	/**
	 * Waits, ticking, until the canvas clears hidden, and only then starts the menu track.
	 * Starting it earlier would overlap the stop.
	 */
	private static void playMenuMusic() {
		GameScreen.soundPlayer.stopAll();
		do {
			MainCanvas.pauseBriefly();
		} while (gameCanvas.hidden);
		GameScreen.soundPlayer.play("/menu." + "mid");
		GameScreen.soundPlayer.playEffect(0, 1, MP.sound);
	}

	/**
	 * Draws every label, then the two ball cells beside the selected one, then the two soft-key
	 * captions.
	 */
	private static void drawMenu() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(menuBackground2, 0, 0, 0);
		int ballY = 0;
		for (int i = 0; i < itemCount; ++i) {
			gameCanvas.drawText(itemLabels[i], centerX, itemY[i], 1, graphics,
					i == selectedIndex, true);
			if (i == selectedIndex) {
				// Half the measured label width, widened by 20 %. For example, an 80 px label
				// gives 40, then 48, so the left ball's right edge ends 48 px left of center and
				// the right ball starts 48 px right of it.
				int width = GameScreen.measureText(
						itemLabels[i],
						GameScreen.menuFontImage,
						"\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F",
						GameScreen.menuGlyphWidths, 3) / 2 * 120 / 100;
				clipX[0] = centerX - width - cellWidth;
				clipX[1] = centerX + width;
				ballY = itemY[i] + rowOffset;
			}
		}
		for (int i = 0; i < 2; ++i) {
			// The clip shows a single cell. Shifting the whole sheet left and up by the chosen
			// column and row puts that cell in the clip: offsetX 13 gives column 3, so the sheet
			// is drawn at clipX - 3 * cellWidth.
			graphics.setClip(clipX[i], ballY, cellWidth, cellHeight);
			graphics.drawImage(ballFrames[frameIndex[i]], clipX[i] - offsetX[i]
					/ 4 * cellWidth, ballY - offsetY[i] / 4 * cellHeight, 0);
		}
		gameCanvas.drawAligned(graphics,
				"\u0412\u042B\u0411\u041E\u0420", true, 320);
		gameCanvas.drawAligned(graphics,
				"\u0412\u042B\u0425\u041E\u0414", false, 320);
		gameCanvas.flushGraphics();
	}

	/**
	 * Edits a local copy of the three settings and writes them back to MP only on exit. Sound is
	 * the exception: it is applied at once, so the feedback effect uses the new value.
	 */
	private static void showOptions() {
		boolean exit = false;
		int selected = 0;
		int[] options = new int[3];
		String[][] optionLabels = {
				{
						"\u0420\u0415\u041F\u041B\u0418\u041A\u0418: \u041D\u0415\u0422",
						"\u0420\u0415\u041F\u041B\u0418\u041A\u0418: \u0414\u0410" },
				{
						"\u0423\u041F\u0420\u0410\u0412\u041B\u0415\u041D\u0418\u0415: \u041F\u0420\u041E\u0421\u0422\u041E\u0415",
						"\u0423\u041F\u0420\u0410\u0412\u041B\u0415\u041D\u0418\u0415: \u0422\u041E\u0427\u041D\u041E\u0415" },
				{
						"\u0417\u0412\u0423\u041A: \u041D\u0415\u0422",
						"\u0417\u0412\u0423\u041A: \u0414\u0410" } };
		options[0] = MP.replic;
		options[1] = MP.aimtype;
		options[2] = MP.sound;
		gameCanvas.waitForKeys(false);
		// Centers five small lines, since the three labels sit two lines apart. With a 12 px line
		// this gives (320 - 60) / 2 = 130, and the labels land at 130, 154 and 178.
		int labelY = (320 - GameScreen.smallLineHeight * 5) / 2;
		int keyStates = 0;
		int prevKeyStates = 0;
		frameTimer.start();
		do {
			frameTimer.waitFrame();
			// Keys act only when the whole key mask changes, so holding a key moves or toggles
			// once, not once per frame.
			if ((keyStates = gameCanvas.getKeyStates()) != prevKeyStates) {
				if ((keyStates & 2) != 0 && selected > 0) {
					--selected;
				}
				if ((keyStates & 64) != 0 && selected < 2) {
					++selected;
				}
				// The mask combines bits 4, 32, 256 and 8192; any of them flips the selected
				// option.
				if ((keyStates & 8484) != 0) {
					// This flip assumes each stored setting is 0 or 1. A 0 becomes 1 and a 1
					// becomes 0.
					options[selected] = 1 - options[selected];
					if (selected == 2) {
						MP.sound = (byte) options[selected];
						GameScreen.soundPlayer.playEffect(0, 1, MP.sound);
					}
				}
				if ((keyStates & 16384) != 0) {
					exit = true;
				}
				prevKeyStates = keyStates;
			}
			if (frameTimer.shouldDraw()) {
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuBackground3, 0, 0, 0);
				gameCanvas.drawText(StringTable.entries[3], centerX, 13, 1,
						graphics, false, true);
				for (int i = 0; i < 3; ++i) {
					gameCanvas.drawText(optionLabels[i][options[i]], centerX,
							labelY + i * (GameScreen.smallLineHeight * 2), 0,
							graphics, i == selected, true);
				}
				gameCanvas.drawAligned(graphics,
						"\u0412\u042B\u0411\u041E\u0420", true, 320);
				gameCanvas.drawAligned(graphics,
						"\u041C\u0415\u041D\u042E", false, 320);
				gameCanvas.flushGraphics();
			}
			frameTimer.end();
		} while (!exit);
		MP.replic = (byte) options[0];
		MP.aimtype = (byte) options[1];
		MP.sound = (byte) options[2];
		// Settings are saved only here, after the loop, and the timer restarts so that the
		// caller's loop does not see a stale frame.
		GameScreen.saveSettings();
		gameCanvas.waitForKeys(false);
		frameTimer.start();
	}

	/**
	 * Not edge-triggered: the exit bits are checked on every frame. Exiting through bit 16384
	 * clears GameScreen.pendingScore to -1, which stops runMainMenu from returning to a game. When
	 * a score is pending, bits 256 and 8192 also exit and keep it.
	 */
	private static void showHighScores() {
		boolean exit = false;
		int contentTop = 13 + GameScreen.menuLineHeight;
		// The six rows take 6 * 18 = 108 px and are centered in the space below the title.
		int nameY = contentTop + (320 - contentTop - 108) / 2;
		int blinkCounter = 0;
		gameCanvas.waitForKeys(false);
		frameTimer.start();
		do {
			frameTimer.waitFrame();
			int keyStates = gameCanvas.getKeyStates();
			if ((keyStates & 16384) != 0) {
				exit = true;
				GameScreen.pendingScore = -1;
			}
			if (GameScreen.pendingScore > -1 && (keyStates & 8448) != 0) {
				exit = true;
			}
			// The counter runs from 0 to 9, so blinkCounter / 5 % 2 is 0 for five frames and 1 for
			// five. The new row is highlighted half of the time.
			blinkCounter = (blinkCounter + 1) % 10;
			if (frameTimer.shouldDraw()) {
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuBackground3, 0, 0, 0);
				gameCanvas.drawText(StringTable.entries[2], centerX,
						13, 1, graphics, false, true);
				// the freshly inserted row blinks
				for (int i = 0; i < 6; ++i) {
					gameCanvas.drawText(highScoreNames[i], 22,
							nameY + i * 18, 0, graphics,
							i == lastResult && blinkCounter / 5 % 2 == 0, false);
					// The score is right-aligned so that its right edge sits at x 218.
					int width = GameScreen.measureText(
							highScoreTexts[i],
							GameScreen.smallFontImage,
							"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F^",
							GameScreen.smallGlyphWidths, 3);
					gameCanvas.drawText(highScoreTexts[i], 218 - width,
							nameY + i * 18, 0,
							graphics, i == lastResult && blinkCounter / 5 % 2 == 0, false);
				}
				if (GameScreen.pendingScore > -1) {
					gameCanvas.drawAligned(graphics,
							"\u0418\u0413\u0420\u0410\u0422\u042C", true, 320);
				}
				gameCanvas.drawAligned(graphics,
						"\u041C\u0415\u041D\u042E", false, 320);
				gameCanvas.flushGraphics();
			}
			frameTimer.end();
		} while (!exit);
		// Reset so that a later visit from the menu does not blink a stale row.
		lastResult = -1;
		gameCanvas.waitForKeys(false);
		frameTimer.start();
	}

	/**
	 * Returns the rank from 0 to 5 that the current GameProgress.score reached, or -1. A score
	 * equal to the lowest entry is not inserted, and on a tie with a higher row the new entry
	 * stays below it, because the swap needs a strict less-than.
	 */
	private static int insertHighScore() {
		int position = -1;
		if (highScores[5] < GameProgress.score) {
			String name = GameScreen.playerName.length() > 0 ? GameScreen.playerName
					: "\u0418\u0413\u0420\u041E\u041A";
			highScores[5] = GameProgress.score;
			highScoreTexts[5] = Integer.toString(GameProgress.score);
			highScoreNames[5] = name;
			position = 5;
			// exchange sort, descending; position follows the new entry
			for (int i = 0; i < 5; ++i) {
				for (int j = i + 1; j < 6; ++j) {
					if (highScores[i] < highScores[j]) {
						if (position == i) {
							position = j;
						} else if (position == j) {
							position = i;
						}
						String temp = highScoreNames[i];
						highScoreNames[i] = highScoreNames[j];
						highScoreNames[j] = temp;
						temp = highScoreTexts[i];
						highScoreTexts[i] = highScoreTexts[j];
						highScoreTexts[j] = temp;
						int tempScore = highScores[i];
						highScores[i] = highScores[j];
						highScores[j] = tempScore;
					}
				}
			}
			saveHighScores();
			// Clearing the score means a second call before the next game cannot insert the same
			// result twice.
			GameProgress.score = 0;
		}
		return position;
	}

	/**
	 * Shows wrapped text under a title with a scrollbar. The text scrolls one line per frame while
	 * a scroll bit is held, and exits on bit 256 or 16384.
	 */
	private static void showText(String title, String body, boolean includeVersion) {
		boolean exit = false;
		int scroll = 0;
		String header = "\u041C\u0423\u041B\u042C\u0422~\u0411\u0418\u041B\u042C\u042F\u0420\u0414~~\u0412\u0415\u0420\u0421\u0418\u042F "
				+ MP.midlet.getAppProperty("MIDlet-Version");
		// The header is joined to the body with the same '~' separators that the body strings use.
		String text = includeVersion ? header + "~~" + body : body;
		String[] lines = gameCanvas.wrapText(text, 196);
		int contentTop = 13 + GameScreen.menuLineHeight + 2
				+ GameScreen.smallLineHeight;
		// Lines that fit between the content top and a 22 px bottom margin.
		int visibleLines = (320 - contentTop - 22)
				/ GameScreen.smallLineHeight;
		int totalLines;
		// Short text is centered vertically by moving contentTop down. With 12 px lines and three
		// lines, for example, it moves by (320 - contentTop - 36) / 2.
		if ((totalLines = lines.length) < visibleLines) {
			int verticalOffset = (320 - contentTop
					- totalLines * GameScreen.smallLineHeight) / 2;
			contentTop += verticalOffset;
		}
		gameCanvas.waitForKeys(false);
		frameTimer.start();
		do {
			frameTimer.waitFrame();
			int keyStates = gameCanvas.getKeyStates();
			if ((keyStates & 2) != 0 && scroll > 0) {
				--scroll;
			}
			if ((keyStates & 64) != 0 && scroll + visibleLines < totalLines) {
				++scroll;
			}
			if ((keyStates & 16640) != 0) {
				exit = true;
			}
			if (frameTimer.shouldDraw()) {
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuBackground3, 0, 0, 0);
				gameCanvas.drawText(title, centerX, 13, 1, graphics,
						false, true);
				int lineIndex = 0;
				int displayCount;
				// Draws the visible window starting at the scroll line. scroll + visibleLines
				// never passes totalLines, so the index stays in range.
				for (displayCount = totalLines < visibleLines ? totalLines
						: visibleLines; lineIndex < displayCount; ++lineIndex) {
					gameCanvas.drawText(lines[lineIndex + scroll], centerX,
							contentTop + lineIndex * GameScreen.smallLineHeight, 0,
							graphics, false, true);
				}
				if (totalLines > visibleLines) {
					// The thumb moves in proportion to the scroll, from listTop + arrowHalfHeight
					// at the top to scrollRange further down at the end. With a range of 200,
					// scroll 5 of 10 gives 50 + 10 + 100 = 160. The division is reached only when
					// totalLines exceeds visibleLines, so the divisor is positive.
					int thumbY = listTop + arrowHalfHeight
							+ scrollRange
							* scroll
							/ (totalLines - visibleLines);
					int clipWidth = arrowImage.getWidth();
					if (scroll > 0) {
						// The upper arrow appears only when there is text above the window, and
						// the lower arrow only when there is text below it.
						graphics.setClip(229, listTop, clipWidth,
								arrowHalfHeight);
						graphics.drawImage(arrowImage, 229, listTop, 0);
					}
					if (scroll + visibleLines < totalLines) {
						graphics.setClip(229, listBottom,
								clipWidth, arrowHalfHeight);
						graphics.drawImage(arrowImage, 229, listBottom
								- arrowHalfHeight, 0);
					}
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(ballImage, 229, thumbY
							- ballImage.getHeight() / 2, 0);
				}
				gameCanvas.drawAligned(graphics,
						"\u041C\u0415\u041D\u042E", false, 320);
				gameCanvas.flushGraphics();
			}
			frameTimer.end();
		} while (!exit);
		gameCanvas.waitForKeys(false);
		frameTimer.start();
	}

	/**
	 * Name entry on a grid of characters. At most six letters are kept, and the trimmed text is
	 * returned; nameCancelled tells whether the result should be used.
	 */
	private static String enterName(String initial) {
		nameCancelled = false;
		char[] letters = new char[6];
		for (int i = 0; i < 6; ++i) {
			letters[i] = i < initial.length() ? initial.charAt(i) : ' ';
		}
		// '^' acts as backspace
		String charset = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F0123456789^";
		int charsetSize = charset.length();
		int cols = 6;
		// Rows are rounded up, so a charset of 40 characters gives 7 rows and a partial last row.
		int rows = charsetSize / cols;
		if (charsetSize % cols > 0) {
			++rows;
		}
		int rowSpacing = (208 - GameScreen.smallLineHeight) / rows;
		int cursor = 0;
		int letterCount = initial.length();
		int blinkCounter = 0;
		boolean exit = false;
		gameCanvas.waitForKeys(false);
		do {
			String display = String.valueOf(letters, 0, letters.length).trim();
			// Text is drawn centered on centerX, so adding half its width places the blinking
			// cursor just after the last letter.
			int cursorX = centerX
					+ 1
					+ GameScreen.measureText(
							display,
							GameScreen.smallFontImage,
							"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F^",
							GameScreen.smallGlyphWidths, 3) / 2;
			int keyStates;
			// Redraws until some key is down and then reacts once. The waitForKeys call at the
			// end of the outer loop makes the next press arrive as fresh input.
			do {
				blinkCounter = (blinkCounter + 1) % 10;
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuBackground, 0, 0, 0);
				gameCanvas.drawText(
						"\u0412\u0410\u0428\u0415 \u0418\u041C\u042F",
						centerX, 13, 1, graphics, true, true);
				gameCanvas.drawText(display, centerX, 42, 0,
						graphics, false, true);
				// The cursor is shown only while another letter fits, and only on alternate
				// five-frame periods.
				if (blinkCounter / 5 % 2 == 0 && letterCount < 6) {
					gameCanvas.drawText("_", cursorX, 42, 0, graphics, false,
							false);
				}
				for (int i = 0; i < charsetSize; ++i) {
					int charX = 26 + i % cols * 37;
					int charY = 67 + i / cols * rowSpacing;
					if (i == cursor) {
						// The highlight box is 4 px wider than the glyph's width in the small font
						// table. This needs every charset character to appear in that table's
						// string.
						int highlightWidth = 4
								+ GameScreen.smallGlyphWidths["ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F^"
										.indexOf(charset.charAt(i))];
						int rectX = 1 + charX - highlightWidth / 2;
						int rectY = charY - 2;
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(16711422);
						// The four lines each stop one pixel short of the corners, which gives the
						// box cut corners. The box is smallLineHeight + 4 px tall.
						graphics.drawLine(rectX + 1, rectY, rectX
								+ highlightWidth - 2, rectY);
						graphics.drawLine(rectX + 1, rectY
								+ GameScreen.smallLineHeight + 3, rectX
								+ highlightWidth - 2, rectY
								+ GameScreen.smallLineHeight + 3);
						graphics.drawLine(rectX, rectY + 1, rectX, rectY
								+ GameScreen.smallLineHeight + 2);
						graphics.drawLine(rectX + highlightWidth - 1, rectY + 1,
								rectX + highlightWidth - 1, rectY
										+ GameScreen.smallLineHeight + 2);
					}
					gameCanvas.drawText(charset.substring(i, i + 1), charX,
							charY, 0, graphics, i == cursor, true);
				}
				if (letterCount > 0) {
					gameCanvas.drawAligned(graphics,
							"\u0414\u0410\u041B\u0415\u0415", true, 320);
				}
				gameCanvas.drawAligned(graphics,
						"\u041C\u0415\u041D\u042E", false, 320);
				gameCanvas.flushGraphics();
				keyStates = gameCanvas.getKeyStates();
				MainCanvas.pauseBriefly();
			} while (keyStates == 0);
			// The cursor moves by one with bits 32 and 4, and by a full row with bits 2 and 64.
			// Every move is bounded, so it never leaves the charset.
			if ((keyStates & 32) != 0 && cursor < charsetSize - 1) {
				++cursor;
			}
			if ((keyStates & 4) != 0 && cursor > 0) {
				--cursor;
			}
			if ((keyStates & 2) != 0 && cursor - cols > -1) {
				cursor -= cols;
			}
			if ((keyStates & 64) != 0 && cursor + cols < charsetSize) {
				cursor += cols;
			}
			if ((keyStates & 256) != 0) {
				// Code 94 is '^', which erases the last letter. Any other character is appended
				// while fewer than six letters are present.
				if (charset.charAt(cursor) == 94) {
					if (letterCount > 0) {
						--letterCount;
						letters[letterCount] = ' ';
					}
				} else if (letterCount < 6) {
					letters[letterCount] = charset.charAt(cursor);
					++letterCount;
				}
			}
			// Confirming needs at least one letter. Cancel is always accepted and leaves the
			// previous name for the caller to keep.
			if ((keyStates & 8192) != 0 && letterCount > 0) {
				exit = true;
			}
			if ((keyStates & 16384) != 0) {
				nameCancelled = true;
				exit = true;
			}
			gameCanvas.waitForKeys(false);
		} while (!exit);
		return String.valueOf(letters, 0, letters.length).trim();
	}

	/**
	 * Plays the ending in three phases. The headline blinks for 80 frames, then the whole text
	 * scrolls up 1 px per frame until its last line is centered, and then it holds for 120 frames
	 * before exiting. Bits 256 and 8192 end it at any time. Unlike the other screens it does not
	 * restart the timer; runMainMenu does that before its loop.
	 */
	private static void showCredits() {
		Image backdrop = MainCanvas.loadImage("/theend.png");
		int imageY = (320 - backdrop.getHeight()) / 2;
		int lowerY = 320 - imageY;
		// Only the opening part of the text is wrapped here, to count its lines so that the
		// headline starts vertically centered.
		int headlineLines = gameCanvas
				.wrapText(
						"\u041F\u041E\u0417\u0414\u0420\u0410\u0412\u041B\u042F\u0415\u041C!~\u0412\u042B \u041F\u041E\u0411\u0415\u0414\u0418\u041B\u0418 \u0412\u0421\u0415\u0425!",
						192).length;
		String[] credits = gameCanvas
				.wrapText(
						"\u041F\u041E\u0417\u0414\u0420\u0410\u0412\u041B\u042F\u0415\u041C!~\u0412\u042B \u041F\u041E\u0411\u0415\u0414\u0418\u041B\u0418 \u0412\u0421\u0415\u0425!~~~~~~~~~~\u0412 \u0420\u041E\u041B\u042F\u0425:~~\u041A\u0410\u0420\u041B\u0421\u041E\u041D~\u041F\u041E\u0427\u0422\u0410\u041B\u042C\u041E\u041D \u041F\u0415\u0427\u041A\u0418\u041D~\u041A\u041E\u0422 \u0411\u0423\u0411\u041B\u042C\u0413\u0423\u041C~\u041F\u041E\u041F\u0423\u0413\u0410\u0419 \u041A\u0415\u0428\u0410~\u0412\u0418\u041D\u041D\u0418 \u041F\u0423\u0425~\u0412\u041E\u0412\u041A\u0410 \u0421 \u0422\u0420\u0418\u0414\u0415\u0421\u042F\u0422\u041E\u0413\u041E \u0426\u0410\u0420\u0421\u0422\u0412\u0410~\u041F\u042F\u0422\u0410\u0427\u041E\u041A~~EXAMPLE MEDIA~(\u0421) 2007~~\u041F\u0420\u041E\u0414\u042E\u0421\u0421\u0415\u0420:~\u041F\u0415\u0422\u0420\u041E\u0412 \u041E\u041B\u0415\u0413~~\u0422\u0415\u0425\u041D\u0418\u0427\u0415\u0421\u041A\u0410\u042F \u041F\u041E\u0414\u0414\u0415\u0420\u0416\u041A\u0410:~\u0413\u041B\u0415\u0411 \u0421\u041C\u0418\u0420\u041D\u041E\u0412~~SAMPLE WORKS \u2013 DEMOSOFT~(\u0421) 2007~~\u0418\u0413\u0420\u041E\u0412\u041E\u0419 \u0414\u0418\u0417\u0410\u0419\u041D:~\u041E\u0420\u041B\u041E\u0412 \u041F\u0410\u0412\u0415\u041B~\u0417\u0410\u0419\u0426\u0415\u0412 \u041D\u0418\u041A\u0418\u0422\u0410~~\u041F\u0420\u041E\u0413\u0420\u0410\u041C\u041C\u0418\u0421\u0422:~\u041B\u0415\u0411\u0415\u0414\u0415\u0412 \u0414\u0415\u041D\u0418\u0421~~\u0425\u0423\u0414\u041E\u0416\u041D\u0418\u041A:~\u041A\u041E\u0417\u041B\u041E\u0412\u0410 \u041E\u041B\u042C\u0413\u0410~~\u041C\u0423\u0417\u042B\u041A\u0410:~\u0422\u0418\u0425\u041E\u041D\u041E\u0412 \u042E\u0420\u0418\u0419~~~~~~~~\u041A\u041E\u041D\u0415\u0426",
						192);
		int creditsCount = credits.length;
		int startTop = (320 - headlineLines
				* GameScreen.smallLineHeight)
				/ 2;
		// The scroll stops when the last line's top reaches the screen's centered line position.
		int endTop = (320 - GameScreen.smallLineHeight) / 2
				- (creditsCount - 1) * GameScreen.smallLineHeight;
		boolean blinkState = false;
		int phase = 80;
		int wait = 0;
		gameCanvas.waitForKeys(false);
		frameTimer.start();
		boolean exit = false;
		do {
			frameTimer.waitFrame();
			int keyStates = gameCanvas.getKeyStates();
			if ((keyStates & 8448) != 0) {
				exit = true;
			}
			// blink the headline, scroll the credits up, then hold
			if (wait > 0) {
				if (--wait < 1) {
					exit = true;
				}
			} else if (phase > 0) {
				--phase;
				blinkState = phase / 5 % 2 == 0;
			} else {
				blinkState = false;
				if (startTop > endTop) {
					--startTop;
				} else {
					wait = 120;
				}
			}
			if (frameTimer.shouldDraw() && !exit) {
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(backdrop, 0, imageY, 0);
				int drawY = startTop;
				for (int i = 0; i < creditsCount; ++i) {
					// Only lines that touch the image band are drawn. The black bars drawn
					// afterwards cover any part that overlaps the areas above and below the image.
					if (drawY > imageY - GameScreen.smallLineHeight
							&& drawY < lowerY) {
						gameCanvas.drawText(credits[i], centerX, drawY, 0,
								graphics, blinkState, true);
					}
					drawY += GameScreen.smallLineHeight;
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, imageY);
				// lowerY is 320 - imageY, so both bars are imageY tall and the band is centered.
				graphics.fillRect(0, lowerY, 240, imageY);
				gameCanvas.flushGraphics();
			}
			frameTimer.end();
		} while (!exit);
		System.gc();
		gameCanvas.waitForKeys(false);
	}

	/**
	 * Returns the chosen action code, 6 for quit, or 0 straight away when a pending score from the
	 * scores screen means play continues. The sound prompt and the logos run only on the first
	 * visit, and credits run only when flagged. A finished game's score is inserted before the
	 * menu is built.
	 */
	public static final int runMainMenu() {
		if (!MP.midlet.introShown) {
			MP.sound = (byte) (GameScreen.showDialog(
					"\u0412\u041A\u041B\u042E\u0427\u0418\u0422\u042C \u0417\u0412\u0423\u041A?",
					menuBackground) ? 1 : 0);
		}
		if (GameScreen.creditsPending) {
			GameScreen.soundPlayer.play("/menu." + "mid");
			GameScreen.soundPlayer.playEffect(0, 1, MP.sound);
			showCredits();
			GameScreen.creditsPending = false;
		}
		// Must be set before buildMenuItems, which sizes the list from it.
		startIndex = GameProgress.canContinue(true) ? 0 : 1;
		if (!MP.midlet.introShown) {
			showLogo();
			MP.midlet.introShown = true;
		}
		menuBackground2 = MainCanvas.loadImage("/menubg2.png");
		// A new entry in the table opens the scores screen with that row blinking before the menu
		// appears.
		lastResult = insertHighScore();
		buildMenuItems();
		selectedIndex = 0;
		boolean exit = false;
		int prevKeyStates = 0;
		if (lastResult > -1) {
			GameScreen.soundPlayer.play("/zavershenie_partii." + "mid");
			GameScreen.soundPlayer.playEffect(0, 1, MP.sound);
			showHighScores();
			lastResult = -1;
		}
		// The scores screen leaves pendingScore above -1 only when it was exited without bit
		// 16384, and in that case the menu is skipped.
		if (GameScreen.pendingScore > -1) {
			GameScreen.soundPlayer.stop();
			gameCanvas.drawSplash(menuBackground,
					"\u0417\u0410\u0413\u0420\u0423\u0417\u041A\u0410");
			return 0;
		}
		GameScreen.soundPlayer.play("/menu." + "mid");
		GameScreen.soundPlayer.playEffect(0, 1, MP.sound);
		frameTimer.start();
		do {
			frameTimer.waitFrame();
			int keyStates = gameCanvas.getKeyStates();
			// Keys are handled on a change of mask, or on every frame while either held flag on
			// the canvas is set.
			boolean inputChanged = prevKeyStates != keyStates
					|| gameCanvas.leftHeld || gameCanvas.rightHeld;
			if (inputChanged) {
				if ((keyStates & 2) != 0) {
					randomizeFrames();
					// The selection wraps around: up from row 0 goes to the last row, and down
					// from the last row goes to row 0.
					if (--selectedIndex < 0) {
						selectedIndex += itemCount;
					}
				}
				if ((keyStates & 64) != 0) {
					randomizeFrames();
					if (++selectedIndex >= itemCount) {
						selectedIndex -= itemCount;
					}
				}
				if ((keyStates & 8448) != 0) {
					if (itemActions[selectedIndex] == 1
							|| itemActions[selectedIndex] == 0) {
						// The confirmation appears only for action 1 while a game can continue. If
						// it is declined, this branch does nothing and the menu stays open.
						if (itemActions[selectedIndex] != 0
								&& GameProgress.canContinue(true)
								&& !GameScreen
										.showDialog(
												"\u0422\u0415\u041A\u0423\u0429\u0410\u042F \u0418\u0413\u0420\u0410 \u0411\u0423\u0414\u0415\u0422 \u041F\u041E\u0422\u0415\u0420\u042F\u041D\u0410. \u041D\u0410\u0427\u0410\u0422\u042C \u041D\u041E\u0412\u0423\u042E \u0418\u0413\u0420\u0423?",
												menuBackground)) {
						} else {
							GameScreen.soundPlayer.stop();
							if (itemActions[selectedIndex] == 1) {
								// A cancelled name entry keeps the menu open and restarts its
								// music, which was stopped just before.
								String name = enterName(GameScreen.playerName);
								if (!nameCancelled) {
									GameScreen.playerName = name;
									GameScreen.saveSettings();
									exit = true;
								} else {
									GameScreen.soundPlayer
											.play("/menu." + "mid");
									GameScreen.soundPlayer.playEffect(0, 1, MP.sound);
								}
							} else {
								exit = true;
							}
						}
					} else if (itemActions[selectedIndex] == 2) {
						showHighScores();
					} else if (itemActions[selectedIndex] == 3) {
						showOptions();
					} else if (itemActions[selectedIndex] == 5) {
						showText(
								StringTable.entries[5],
								"\u0418\u0417\u0414\u0410\u0422\u0415\u041B\u042C~EXAMPLE MEDIA.~~ALL RIGHTS RESERVED.~~\u0422\u0415\u0425\u041D\u0418\u0427\u0415\u0421\u041A\u0410\u042F \u041F\u041E\u0414\u0414\u0415\u0420\u0416\u041A\u0410~HELP@SUPPORT.EXAMPLE~~\u041F\u0420\u041E\u0414\u042E\u0421\u0415\u0420~\u041F\u0415\u0422\u0420\u041E\u0412 \u041E\u041B\u0415\u0413~~QA~\u0421\u041C\u0418\u0420\u041D\u041E\u0412 \u0413\u041B\u0415\u0411~~\u0420\u0410\u0417\u0420\u0410\u0411\u041E\u0422\u0427\u0418\u041A~DEMOSOFT~(\u0421)2007~ALL RIGHTS RESERVED.~WWW.DEMOSOFT.EXAMPLE~~\u0414\u0418\u0417\u0410\u0419\u041D~\u041E\u0420\u041B\u041E\u0412 \u041F\u0410\u0412\u0415\u041B~\u0417\u0410\u0419\u0426\u0415\u0412 \u041D\u0418\u041A\u0418\u0422\u0410~~\u0425\u0423\u0414\u041E\u0416\u041D\u0418\u041A~\u041A\u041E\u0417\u041B\u041E\u0412\u0410 \u041E\u041B\u042C\u0413\u0410~~\u041F\u0420\u041E\u0413\u0420\u0410\u041C\u041C\u0418\u0421\u0422~\u041B\u0415\u0411\u0415\u0414\u0415\u0412 \u0414\u0415\u041D\u0418\u0421~~\u041C\u0423\u0417\u042B\u041A\u0410~\u0422\u0418\u0425\u041E\u041D\u041E\u0412 \u042E\u0420\u0418\u0419",
								true);
					} else if (itemActions[selectedIndex] == 4) {
						showText(
								StringTable.entries[4],
								"\u0423\u041F\u0420\u0410\u0412\u041B\u0415\u041D\u0418\u0415:~~4,6-\u041F\u041E\u0412\u041E\u0420\u041E\u0422 \u041A\u0418\u042F~5 - \u0423\u0414\u0410\u0420~\u041F\u0420\u0410\u0412\u042B\u0419 \u0421\u041E\u0424\u0422\u041A\u0415\u0419-\u041C\u0415\u041D\u042E \u041F\u0410\u0423\u0417\u042B~~ \u041F\u0420\u0410\u0412\u0418\u041B\u0410:~~\u0418\u0413\u0420\u0410 \u0412\u0415\u0414\u0415\u0422\u0421\u042F \u0414\u041E \u0414\u0412\u0423\u0425 \u0412\u042B\u0418\u0413\u0420\u0410\u041D\u041D\u042B\u0425 \u0418\u041B\u0418 \u041F\u0420\u041E\u0418\u0413\u0420\u0410\u041D\u041D\u042B\u0425 \u041F\u0410\u0420\u0422\u0418\u0419.~~\u0412 \u0421\u041B\u0423\u0427\u0410\u0415 \u041F\u041E\u0411\u0415\u0414\u042B, \u0418\u0413\u0420\u041E\u041A\u0423 \u041F\u0420\u0415\u0414\u041E\u0421\u0422\u0410\u0412\u041B\u042F\u0415\u0422\u0421\u042F \u0412\u041E\u0417\u041C\u041E\u0416\u041D\u041E\u0421\u0422\u042C \u0421\u042B\u0413\u0420\u0410\u0422\u042C \u0421 \u041D\u041E\u0412\u042B\u041C \u041C\u0423\u041B\u042C\u0422\u041F\u0415\u0420\u0421\u041E\u041D\u0410\u0416\u0415\u041C.~~\u0418\u0413\u0420\u041E\u041A \u041F\u0415\u0420\u0412\u042B\u041C \u0414\u041E\u041B\u0416\u0415\u041D \u0417\u0410\u0411\u0418\u0422\u042C \u0427\u0415\u0420\u041D\u042B\u0419 \u0428\u0410\u0420. \u0414\u041B\u042F \u042D\u0422\u041E\u0413\u041E \u0415\u041C\u0423 \u0421\u041B\u0415\u0414\u0423\u0415\u0422 \u0421\u041D\u0410\u0427\u0410\u041B\u0410 \u0417\u0410\u0411\u0418\u0422\u042C \u0412\u0421\u0415 \u0428\u0410\u0420\u042B \u0421\u0412\u041E\u0415\u0419 \u0413\u0420\u0423\u041F\u041F\u042B.~~\u041E\u0414\u0418\u041D \u0418\u0417 \u0418\u0413\u0420\u041E\u041A\u041E\u0412 \u0414\u041E\u041B\u0416\u0415\u041D \u0417\u0410\u0411\u0418\u0422\u042C \u0428\u0410\u0420\u042B \u0413\u0420\u0423\u041F\u041F\u042B \u0421\u041F\u041B\u041E\u0428\u041D\u041E\u0413\u041E \u0426\u0412\u0415\u0422\u0410, \u0410 \u0414\u0420\u0423\u0413\u041E\u0419 - \u041F\u041E\u041B\u041E\u0421\u0410\u0422\u042B\u0415.~~\u0418\u0413\u0420\u041E\u041A, \u041A\u041E\u0422\u041E\u0420\u042B\u0419 \u0417\u0410\u0411\u042C\u0415\u0422 \u0428\u0410\u0420\u042B \u041A\u0410\u041A\u041E\u0419-\u041B\u0418\u0411\u041E \u0413\u0420\u0423\u041F\u041F\u042B, \u0410 \u0417\u0410\u0422\u0415\u041C \u041F\u0420\u0410\u0412\u0418\u041B\u042C\u041D\u042B\u041C \u0423\u0414\u0410\u0420\u041E\u041C \u0417\u0410\u0411\u042C\u0415\u0422 \u0427\u0415\u0420\u041D\u042B\u0419 \u0428\u0410\u0420, \u041F\u041E\u0411\u0415\u0416\u0414\u0410\u0415\u0422 \u0412 \u041F\u0410\u0420\u0422\u0418\u0418.~~\u0418\u0413\u0420\u0410 \u041D\u0410\u0427\u0418\u041D\u0410\u0415\u0422\u0421\u042F \u0421 \u0423\u0421\u0422\u0410\u041D\u041E\u0412\u041A\u0418 \u0411\u0418\u0422\u041A\u0410 (\u0411\u0415\u041B\u042B\u0419 \u0428\u0410\u0420) \u0412 \u041D\u0418\u0416\u041D\u0415\u0419 \u0427\u0410\u0421\u0422\u0418 \u0421\u0422\u041E\u041B\u0410. \u0417\u0410\u0422\u0415\u041C \u041F\u0420\u041E\u0418\u0421\u0425\u041E\u0414\u0418\u0422 \u0420\u0410\u0417\u0411\u0418\u0422\u0418\u0415 \u041F\u0418\u0420\u0410\u041C\u0418\u0414\u042B \u0428\u0410\u0420\u041E\u0412.~~\u0413\u0420\u0423\u041F\u041F\u0410 \u0428\u0410\u0420\u041E\u0412, \u041A\u041E\u0422\u041E\u0420\u042B\u0415 \u0414\u041E\u041B\u0416\u0415\u041D \u0417\u0410\u0411\u0418\u0412\u0410\u0422\u042C \u0418\u0413\u0420\u041E\u041A, \u041E\u041F\u0420\u0415\u0414\u0415\u041B\u042F\u0415\u0422\u0421\u042F \u0420\u0410\u0421\u0426\u0412\u0415\u0422\u041A\u041E\u0419 \u041F\u0415\u0420\u0412\u041E\u0413\u041E \u0417\u0410\u0411\u0418\u0422\u041E\u0413\u041E \u0428\u0410\u0420\u0410.~~\u041F\u0420\u0418 \u0412\u042B\u041F\u041E\u041B\u041D\u0415\u041D\u0418\u0418 \u041B\u042E\u0411\u041E\u0413\u041E \u0423\u0414\u0410\u0420\u0410 \u0411\u0418\u0422\u041E\u041A \u0414\u041E\u041B\u0416\u0415\u041D \u0412\u041D\u0410\u0427\u0410\u041B\u0415 \u041A\u041E\u0421\u041D\u0423\u0422\u042C\u0421\u042F \u0428\u0410\u0420\u0410 \u0421\u0412\u041E\u0415\u0419 \u0413\u0420\u0423\u041F\u041F\u042B (\u041B\u0415\u0413\u0410\u041B\u042C\u041D\u041E\u0413\u041E \u0428\u0410\u0420\u0410), \u0410 \u0417\u0410\u0422\u0415\u041C \u0412 \u041B\u0423\u0417\u0423 \u0414\u041E\u041B\u0416\u0415\u041D \u0423\u041F\u0410\u0421\u0422\u042C \u041A\u0410\u041A\u041E\u0419-\u041B\u0418\u0411\u041E \u041F\u0420\u0418\u0426\u0415\u041B\u042C\u041D\u042B\u0419 \u0428\u0410\u0420.~~\u0412 \u0421\u041B\u0423\u0427\u0410\u0415, \u0415\u0421\u041B\u0418 \u0418\u0413\u0420\u041E\u041A \u041F\u0420\u041E\u041C\u0410\u0425\u041D\u0423\u041B\u0421\u042F \u041F\u041E \u0428\u0410\u0420\u0423, \u041F\u0415\u0420\u0412\u042B\u041C \u0423\u0414\u0410\u0420\u0418\u041B \u0428\u0410\u0420 \u0427\u0423\u0416\u041E\u0419 \u0413\u0420\u0423\u041F\u041F\u042B, \u0417\u0410\u0411\u0418\u041B \u0411\u0415\u041B\u042B\u0419 \u0418\u041B\u0418 \u0427\u0423\u0416\u041E\u0419 \u0428\u0410\u0420, \u0422\u041E \u0425\u041E\u0414 \u041F\u0415\u0420\u0415\u0425\u041E\u0414\u0418\u0422 \u041A \u041E\u041F\u041F\u041E\u041D\u0415\u041D\u0422\u0423.~~\u0412 \u0421\u041B\u0423\u0427\u0410\u0415, \u0415\u0421\u041B\u0418 \u0411\u0415\u041B\u042B\u0419 \u0428\u0410\u0420 \u0417\u0410\u0411\u0418\u0422, \u0422\u041E \u0425\u041E\u0414 \u041F\u0415\u0420\u0415\u0425\u041E\u0414\u0418\u0422 \u041A \u0421\u041E\u041F\u0415\u0420\u041D\u0418\u041A\u0423 \u0418 \u0411\u0415\u041B\u042B\u0419 \u0428\u0410\u0420 \u0423\u0421\u0422\u0410\u041D\u0410\u0412\u041B\u0418\u0412\u0410\u0415\u0422\u0421\u042F \u041D\u0410 \u0421\u0422\u041E\u041B\u0415 \u0412 \u041B\u042E\u0411\u041E\u041C \u041C\u0415\u0421\u0422\u0415 \u041D\u0418\u0416\u0415 \u041B\u0418\u041D\u0418\u0418.~~\u0415\u0421\u041B\u0418 \u0427\u0415\u0420\u041D\u042B\u0419 \u0428\u0410\u0420 \u0411\u042B\u041B \u0417\u0410\u0411\u0418\u0422 \u041E\u0414\u041D\u0418\u041C \u0418\u0417 \u0418\u0413\u0420\u0410\u042E\u0429\u0418\u0425 \u041F\u0420\u0415\u0416\u0414\u0415\u0412\u0420\u0415\u041C\u0415\u041D\u041D\u041E, \u0422\u041E \u041F\u0410\u0420\u0422\u0418\u042F \u0421\u0427\u0418\u0422\u0410\u0415\u0422\u0421\u042F \u0410\u0412\u0422\u041E\u041C\u0410\u0422\u0418\u0427\u0415\u0421\u041A\u0418 \u0412\u042B\u0418\u0413\u0420\u0410\u041D\u041D\u041E\u0419 \u0415\u0413\u041E \u041E\u041F\u041F\u041E\u041D\u0415\u041D\u0422\u041E\u041C.~~\u0417\u0410 \u041A\u0410\u0416\u0414\u042B\u0415 \u0423\u0414\u0410\u0427\u041D\u042B\u0415 \u0418 \u041D\u0415\u0423\u0414\u0410\u0427\u041D\u042B\u0415 \u0423\u0414\u0410\u0420\u042B \u0418\u0413\u0420\u041E\u041A \u041F\u041E\u041B\u0423\u0427\u0410\u0415\u0422 \u041E\u0427\u041A\u0418.~~\u0420\u0415\u0417\u0423\u041B\u042C\u0422\u0410\u0422\u042B \u0418\u0413\u0420 \u0421\u041E\u0425\u0420\u0410\u041D\u042F\u042E\u0422\u0421\u042F \u0412 \u0422\u0410\u0411\u041B\u0418\u0426\u0415 \u0420\u0415\u041A\u041E\u0420\u0414\u041E\u0412.~",
								false);
					}
				}
				if ((keyStates & 16384) != 0
						&& GameScreen
								.showDialog(
										"\u0412\u042B\u0419\u0422\u0418 \u0418\u0417 \u0418\u0413\u0420\u042B?",
										menuBackground)) {
					exit = true;
					// This marker is distinct from any row index and is checked after the loop in
					// place of an action.
					selectedIndex = 255;
				}
				prevKeyStates = keyStates;
			}
			updateAnimations();
			// While the canvas is hidden, playMenuMusic blocks until it is shown again and then
			// restarts the track.
			if (gameCanvas.hidden) {
				playMenuMusic();
			}
			if (frameTimer.shouldDraw() && !exit) {
				drawMenu();
			}
			frameTimer.end();
		} while (!exit);
		GameScreen.soundPlayer.stop();
		// The loading splash is drawn only when a game is about to start, not for quit.
		if (selectedIndex != 255
				&& (itemActions[selectedIndex] == 1 || itemActions[selectedIndex] == 0)) {
			gameCanvas.drawSplash(menuBackground,
					"\u0417\u0410\u0413\u0420\u0423\u0417\u041A\u0410");
		}
		return selectedIndex == 255 ? 6 : itemActions[selectedIndex];
	}
}
