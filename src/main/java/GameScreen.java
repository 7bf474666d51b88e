/*
 * Loads two bitmap fonts and the saved settings when constructed, then runs the top-level loop
 * from the main menu to an optional level menu and a GameProgress session until exitRequested is
 * set. Each font is a sprite sheet with a normal row above a highlighted row, plus a resource
 * holding one width byte per glyph; drawing clips to each glyph's cell. Settings are persisted
 * under "MPOOL.Settings" in a fixed order that loadSettings and saveSettings must share.
 * showDialog and wrapText reuse the small font metrics, so loadResources must run before either.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MainCanvas implements Runnable {

   public static boolean ready = false;

	public static AssetLoader soundPlayer;

	/**
	 * public: Level index to start directly when set, otherwise -1.
	 */
	public static int pendingLevel = -1;

	/**
	 * public: Ends the main loop in <code>run()</code> when set.
	 */
	public static boolean exitRequested;

	/**
	 * Seven save slots; persisted together with slotScore, pairwise by index.
	 */
	public static boolean[] slotUsed;

	public static int[] slotScore;

	public static String playerName;

	/**
	 * public: The score of a won match whose next match waits in the saved game, otherwise -1.
	 */
	public static int pendingScore = -1;

	/**
	 * public: Set when all seven opponents are beaten; the menu then shows the credits once.
	 */
	public static boolean creditsPending;





	public static Image smallFontImage;

	/**
	 * public: Array index is stored glyph reference, array value is glyph width.
	 */
	public static int[] smallGlyphWidths;

	/**
	 * public: Array index is stored glyph reference, array value is glyph x offset in the sprite sheet.
	 */
	public static int[] smallGlyphOffsets;

	/**
	 * public: Glyph row height, half the sprite sheet height.
	 */
	public static int smallLineHeight;

	public static Image menuFontImage;

	/**
	 * public: Array index is stored glyph reference, array value is glyph width.
	 */
	public static int[] menuGlyphWidths;

	/**
	 * public: Array index is stored glyph reference, array value is glyph x offset in the sprite sheet.
	 */
	public static int[] menuGlyphOffsets;

	/**
	 * public: Glyph row height, half the sprite sheet height.
	 */
	public static int menuLineHeight;


	/**
	 * Graphics are initialised before any font image or settings are loaded.
	 */
	public GameScreen() {
		initGraphics();
		loadResources();
	}

	private void loadResources() {

		// The slot arrays must exist before loadSettings writes into them.
		GameScreen.exitRequested = false;
		GameScreen.slotUsed = new boolean[7];
		GameScreen.slotScore = new int[7];
		// Make sure this is -1 on default
		pendingLevel = -1;

		for (int i = 0; i < 7; ++i) {
			GameScreen.slotUsed[0] = false;
			GameScreen.slotScore[0] = 0;
		}

		// Defaults here are overwritten by loadSettings when a stored record exists.
		GameScreen.playerName = "ИГРОК";

		MP.replic = 1;
		MP.aimtype = 0;

		// Retrieve save state
		loadSettings();

		smallFontImage = MainCanvas.loadImage("/small_font.png");
		// Each sheet holds two glyph rows, so a line is half the image height.
		smallLineHeight = smallFontImage.getHeight() / 2;
		InputStream smallFontStream = this.getClass().getResourceAsStream("/f2");
		smallGlyphWidths = new int[AnimTables.smallGlyphCount];
		smallGlyphOffsets = new int[AnimTables.smallGlyphCount];
		int smallOffset = 0;

		try {
			// Offsets are running sums of widths; widths 5, 4, 6 give offsets 0, 5, 9.
			for (int i = 0; i < AnimTables.smallGlyphCount; ++i) {
				smallGlyphWidths[i] = smallFontStream.read();
				smallGlyphOffsets[i] = smallOffset;
				smallOffset += smallGlyphWidths[i];
			}
			// On a read failure the remaining entries stay zero.
			smallFontStream.close();
		} catch (Exception ex) {
		}

		System.gc();
		menuFontImage = MainCanvas.loadImage("/menu_font.png");
		menuLineHeight = menuFontImage.getHeight() / 2;
		// The same stream variable is reused for the menu font widths.
		smallFontStream = this.getClass().getResourceAsStream("/f1");
		menuGlyphWidths = new int[AnimTables.menuGlyphCount];
		menuGlyphOffsets = new int[AnimTables.menuGlyphCount];
		int menuOffset = 0;

		try {
			for (int i = 0; i < AnimTables.menuGlyphCount; ++i) {
				menuGlyphWidths[i] = smallFontStream.read();
				menuGlyphOffsets[i] = menuOffset;
				menuOffset += menuGlyphWidths[i];
			}
			smallFontStream.close();
		} catch (Exception ex2) {
		}
		System.gc();
		soundPlayer = new AssetLoader();
		soundPlayer.start();
		System.gc();
	}

	/**
	 * Settings are saved first because saveSettings reads slotUsed and slotScore, which are nulled
	 * right after.
	 */
	private void releaseResources() {
		saveSettings();
		GameScreen.slotUsed = null;
		GameScreen.slotScore = null;
		smallFontImage = null;
		smallGlyphWidths = null;
		smallGlyphOffsets = null;
		menuFontImage = null;
		menuGlyphWidths = null;
		menuGlyphOffsets = null;
		soundPlayer.stopLoading();
		soundPlayer = null;
      
		System.gc();
	}

	// Read store menu setup
	private static void loadSettings() {
		// Fields are read in exactly the order saveSettings writes them; a failure partway keeps
		// the values already read and the defaults for the rest.
		if(SettingsStore.exists("MPOOL.Settings")) {
			DataInputStream dataInputStream = new DataInputStream(SettingsStore.openInput("MPOOL.Settings"));

			try {
				MP.replic = dataInputStream.readByte();
				MP.aimtype = dataInputStream.readByte();

				// Loads in data for each save slot
				for (int i = 0; i < 7; ++i) {
					GameScreen.slotUsed[i] = dataInputStream.readBoolean();
					GameScreen.slotScore[i] = dataInputStream.readInt();
				}

				GameScreen.playerName = dataInputStream.readUTF();
			} catch (Exception ex) {
			}
		}
	}


	// Save menu setup
	public static void saveSettings() {
		// The record is built in memory and only handed to SettingsStore.save if every write
		// succeeds; any exception skips saving silently.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

		try {
			dataOutputStream.writeByte(MP.replic);
			dataOutputStream.writeByte(MP.aimtype);

			// Writes data for each save slot
			for (int i = 0; i < 7; ++i) {
				dataOutputStream.writeBoolean(GameScreen.slotUsed[i]);
				dataOutputStream.writeInt(GameScreen.slotScore[i]);
			}

			dataOutputStream.writeUTF(GameScreen.playerName);
			dataOutputStream.flush();
			SettingsStore.save("MPOOL.Settings", byteArrayOutputStream);
		} catch (Exception exception) {
		}
	}

	/**
	 * Blocks until the player confirms, then returns true for the first option. Text wraps to 192
	 * pixels, or to 80 percent of the image width (an image 200 wide gives 160).
	 */
	public static final boolean showDialog(String text, Image image) {
		GameScreen screen = MP.main;
		int maxWidth = 192;
		if (image != null) {
			maxWidth = image.getWidth() * 80 / 100;
		}

		String[] lines = screen.wrapText(text, maxWidth);
		// Reserves two extra rows, one blank and one for the options; with 3 lines and height 10
		// this gives (320 - 50) / 2 = 135.
		int top = (320 - (lines.length + 2) * smallLineHeight) / 2;

      screen.waitForKeys(false);
		
		int confirmed = 0;
		int lastKeys = 0;
		int selected = 0;

		do {
			int keys = screen.getKeyStates();
			
			// Acting only on a change of key state makes a held key toggle or confirm just once.
			if (lastKeys != keys) {
				// On arrow selected
				if ((keys & 36) != 0) {
					// Any bit in mask 36 flips the selection between 0 and 1.
					selected = 1 - selected;
				}

				// On enter selected
				if ((keys & 8448) != 0) {
					confirmed = 1;
				}

				lastKeys = keys;
			}

			screen.graphics.setClip(0, 0, 240, 320);
         
			if (image != null) {
				screen.graphics.drawImage(image, (240 - image.getWidth()) / 2, (320 - image.getHeight()) / 2, 0);
			}

			int lineY = top;

			for (int i = 0; i < lines.length; ++i) {
				screen.drawText(lines[i], 120, lineY, 0, screen.graphics, false, true);
				lineY += smallLineHeight;
			}

			lineY += smallLineHeight;
			screen.drawText("ДА", 80, lineY, 0, screen.graphics, selected == 0, true);
			screen.drawText("НЕТ", 160, lineY, 0, screen.graphics, selected == 1, true);
			screen.flushGraphics();
			MainCanvas.pauseBriefly();
		} while (confirmed == 0);

		System.gc();
      screen.waitForKeys(false);
		return selected == 0;
	}

	/**
	 * Sums glyph widths; small-font glyphs overlap by one pixel, chosen by comparing the font
	 * image by identity. Characters not in charMap, such as a space, add defaultWidth. Two small
	 * glyphs of widths 6 and 5 measure 5 + 4 = 9.
	 */
	public static int measureText(String text, Image font, String charMap, int[] widths, int defaultWidth) {
		int length = text.length();
		int total = 0;
		int stride = font == smallFontImage ? 1 : 0;

		for (int i = 0; i < length; ++i) {
			int index;
			if ((index = charMap.indexOf(text.charAt(i))) > -1) {
				total += widths[index] - stride;
			} else {
				total += defaultWidth;
			}
		}

		return total;
	}

	// Draw text
	public final void drawText(String text, int x, int y, int fontID, Graphics g, boolean highlighted, boolean center) {
		int length = text.length();
		int[] widths;
		int[] offsets;
		String characterMap;
		Image fontImage;
		int fontSize;
		int yOffset;
		
		// fontID 0 selects the small font; any other value selects the menu font, whose map covers
		// fewer characters, so all others just advance 3 pixels.
		if (fontID == 0) {
			widths = smallGlyphWidths;
			offsets = smallGlyphOffsets;
			characterMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^";
			fontImage = smallFontImage;
			fontSize = smallLineHeight;
			// highlighted selects the lower half of the two-row sheet.
			yOffset = smallLineHeight * (highlighted ? 1 : 0);
		} 
		else {
			widths = menuGlyphWidths;
			offsets = menuGlyphOffsets;
			characterMap = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
			fontImage = menuFontImage;
			fontSize = menuLineHeight;
			yOffset = menuLineHeight * (highlighted ? 1 : 0);
		}
        
		int totalLength = measureText(text, fontImage, characterMap, widths, 3);
		if (center) {
			// Shifting left by half the measured width centres the text on x.
			x -= totalLength / 2;
		}

		int stride = fontID == 0 ? 1 : 0;

		for (int i = 0; i < length; ++i) {
			int character;
			if ((character = characterMap.indexOf(text.charAt(i))) > -1) {
				// The whole sheet is drawn shifted so the glyph lands at x, and the clip hides all
				// other glyphs; yOffset picks the row.
				g.setClip(x, y, widths[character], fontSize);
				g.drawImage(fontImage, x - offsets[character], y - yOffset, 0);
				x += widths[character] - stride;
			} else {
				x += 3;
			}
		}
	}

	// Draw text based on provided alignment
	public final void drawAligned(Graphics g, String text, boolean alignLeft, int y) {
      // Left-aligned text starts at x 2; otherwise it ends at 238. The text is drawn one line
      // height above y.
      int x = alignLeft ? 2 : 238 - measureText(text, smallFontImage, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^", smallGlyphWidths, 3);
		drawText(text, x, y - smallLineHeight, 0, g, false, false);
	} 

	/**
	 * First splits the text into words at spaces and '~', keeping '~' as a marker, then packs the
	 * words into lines narrower than maxWidth.
	 */
	public final String[] wrapText(String text, int maxWidth) {
		Vector words = new Vector();
		int textLen = text.length();
		StringBuffer current = new StringBuffer();

		char c;
		for (int i = 0; i < textLen; ++i) {
			if ((c = text.charAt(i)) != ' ' && c != '~') {
				current.append(c);
			} else {
				StringBuffer upperWord;
				StringBuffer lowerWord;
				int width;
				if (current.length() > 0) {
					upperWord = new StringBuffer();
					lowerWord = new StringBuffer();
					width = 0;

					// calculate each word width
					for (int j = 0; j < current.length(); ++j) {
						int glyphWidth = 3;

						try {
							// An unknown character makes indexOf return -1, so the array access
							// throws and glyphWidth stays 3.
							glyphWidth = smallGlyphWidths["ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^".indexOf(current.charAt(j))] - 1;
						} catch (Exception ex) {
						}

						// A word is cut only once: with maxWidth 20 and adjusted widths of 6, the
						// running sums are 6, 12, 18, 24, so three characters go up and the rest
						// go down, however wide.
						if ((width += glyphWidth) < maxWidth) {
							upperWord.append(current.charAt(j));
						} else {
							lowerWord.append(current.charAt(j));
						}

					}

					words.addElement(upperWord);
					if (lowerWord.length() > 0) {
						words.addElement(lowerWord);
					}

					current = new StringBuffer();

				}

				// The marker is added after the word it ends, keeping the order.
				if (c == '~') {
					words.addElement(new StringBuffer("~"));
				}
			}
		}

      // Same split for the last word
		if (current.length() > 0) {
			StringBuffer upperWord = new StringBuffer();
			StringBuffer lowerWord = new StringBuffer();
			int width = 0;

			// calculate each word width
			for (int i = 0; i < current.length(); ++i) {
				int glyphWidth = 3;

				try {
					glyphWidth = smallGlyphWidths["ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^".indexOf(current.charAt(i))] - 1;
				} catch (Exception ex) {
				}

				if ((width += glyphWidth) < maxWidth) {
					upperWord.append(current.charAt(i));
				} else {
					lowerWord.append(current.charAt(i));
				}
			}

			words.addElement(upperWord);
			if (lowerWord.length() > 0) {
				words.addElement(lowerWord);
			}
		}

		Vector lines = new Vector();
		String merged = "";

		for (int i = 0; i < words.size(); ++i) {
			String word;
			// '~' forces a line break; an empty line becomes " " so that a blank row is still
			// emitted.
			if ((word = ((StringBuffer) words.elementAt(i)).toString()).compareTo("~") == 0) {
				if (merged.length() < 1) {
					merged = " ";
				}

				lines.addElement(merged);
				merged = new String();
				continue;
			}

			// The candidate is measured without the joining space before deciding to start a new
			// line.
			if (GameScreen.measureText(merged + word, smallFontImage, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^", smallGlyphWidths, 3) >= maxWidth) {
				lines.addElement(merged);
				merged = new String();
			}

			if (merged.length() > 0) {
				merged += " ";
			}

			merged += word;
		}

		if (merged.length() > 0) {
			lines.addElement(merged);
		}

		String[] result = new String[lines.size()];

		for (int i = 0; i < lines.size(); ++i) {
			result[i] = (String) lines.elementAt(i);
		}

		words.removeAllElements();
		lines.removeAllElements();
		System.gc();
		return result;
	}

	/**
	 * Draws a full-screen image with the message centred in the menu font, then flushes at once.
	 */
	public final void drawSplash(Image splash, String message) {
		this.graphics.setClip(0, 0, 240, 320);
		this.graphics.drawImage(splash, 0, 0, 0);
		this.drawText(message, 120, (320 - menuLineHeight) / 2, 1, this.graphics, false, true);
		flushGraphics();
	}

	public final void run() {
		try {
			int mainMenuOption;
			do {
				// Set up the main menu
				new MainMenu();
				// Returns user's selected option
				mainMenuOption = MainMenu.runMainMenu();
				
				// Free up Main Menu to save memory
				MainMenu.releaseResources();

				// Option 6 only ends the loop after this pass finishes.
				if (mainMenuOption == 6) {
					GameScreen.exitRequested = true;
				}
				
				// Options 0 and 1, or a pending level, start a game; option 1 first runs the level
				// menu, whose result overrides pendingLevel.
				if (mainMenuOption == 1 || mainMenuOption == 0 || pendingLevel > -1) {
					int level = 0;

					if (pendingLevel > -1) {
						level = pendingLevel;
					}

					if (mainMenuOption == 1) {
						new MenuScreen();
						// Returns 'Level' selected
						level = MenuScreen.runMenu(MenuScreen.maxIndex);
						MenuScreen.release();
						System.gc();
					}

					// A level of -1 from the level menu starts no game.
					if(level != -1) {
						new GameProgress(level);
						GameProgress.setMode(mainMenuOption);
						GameProgress.start();
					}
				}

				System.gc();
			} while (!exitRequested);

			// Reached only when the loop ends normally; an exception skips releasing resources and
			// destroying the app.
			this.releaseResources();
			MP.midlet.destroyApp(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
