/*
 * Runs the game's front end: a loading thread, the intro cutscene, the scrolling story text and
 * the menu screens, plus the save data kept in RecordStores. The constructor starts a thread on
 * run(), which loads resources for its mode and then sets GameCanvas.instance.loadRequested. After
 * that the owner calls update() and paint() each frame. In menu mode (2), the static screenState
 * picks a sub-screen: setState builds its row list, handleInput reacts to GameCanvas.keyState, and
 * drawState draws it. Save slots are indexed in the store "all", each slot's hero data sits in its
 * own store, and one boolean flag sits in a third store; all menu text comes from getText.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Cursor and sub-screen fields such as screenState, menuIndex and itemCursor are static, so a
 * fresh GameScreen built for another mode starts where the previous one left off.
 */
public class GameScreen implements Runnable {
	/**
	 * 0 means no prompt box is shown. 1 means a box is on screen: promptActive false lets it grow
	 * and promptActive true makes it shrink. drawState sets this back to 0 once the shrink ends.
	 */
	public int confirmStep = 0;
	/**
	 * Its sign is flipped by toggleBlink every 100 ms, so the arrows beside the main-menu button
	 * jiggle by one pixel in opposite directions.
	 */
	private static int bounceOffset = -1;
	/**
	 * Each name is the RecordStore that saveGame and loadStore use for that slot's hero data, and
	 * the index matches slotUsed, slotLevel and slotLabels.
	 */
	public static final String[] saveNames = { "player0", "player1", "player2" };
	/**
	 * These three parallel arrays are persisted as one record in the store "all" by saveSlots and
	 * read back by loadSlots.
	 */
	public static boolean[] slotUsed = new boolean[3];
	public static byte[] slotLevel = new byte[3];
	/**
	 * Each label holds the formatDate text stamped when the slot was last saved.
	 */
	public static String[] slotLabels = new String[3];
	public static boolean blinkOn;
	private static long lastBlinkTime;
	/**
	 * setState(16) copies these from Unit.menuItems, with entry i holding the i-th bag skill's
	 * charges and id; the arrays are sized for nine entries.
	 */
	private int[] itemCounts = new int[9];
	private int[] itemIds = new int[9];
	/**
	 * textX and textScrollX are the x positions of two copies of the selected bag entry's
	 * description, which scroll in a loop; inputDelay holds the scroll still for a while after
	 * each cursor move.
	 */
	private int textX;
	private int textScrollX;
	private int inputDelay;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Chooses what run, update and paint do: 0 is the skippable cutscene, 1 loads a level, 2 is
	 * the menu, and 4 scrolls the story text.
	 */
	private byte mode = -1;
	/**
	 * Set from the level grid or from a loaded slot before a mode-1 load, and stored into a slot
	 * when saving.
	 */
	public static byte currentLevel = 0;
	public boolean isActive;
	public static byte defaultLives = 1;
	/**
	 * Set only when the typed digit sequence equals the fourth cheat code.
	 */
	public static boolean cheatUnlocked = false;
	/**
	 * Index of the row whose text updatePageLabel rewrites with the page title and page count.
	 */
	private static byte textRowIndex;
	/**
	 * Persisted alone in the store "iswudi" by saveFlag. The continue option reads it back, and
	 * while it is true the first shop option (state 20) ignores the select key.
	 */
	public static boolean flagSaved = false;
	/**
	 * Shop descriptions for state 20. Each one is wrapped on '\n', so its first line is a title.
	 * The array length also sets how far menuIndex wraps in the shop.
	 */
	private static String[] shopTexts = {
			"Vô địch\nBiến thành vô địch, lấy được Uy linh tiên X2, hồi phục 70% sinh mạng.",
			"Thiên lôi\nTăng 4 lần cơ hội sử dụng đại chiêu",
			"Túi đại lễ\nLựu đạn X10, Hoa sen châm X10, Khói mạc đạn X10, Thần lực cỏ X10, Thiên sư phù X2, Khí công đan X2. Trong túi phải có đủ không gian " };
	private static boolean showLeftArrow;
	private static boolean showRightArrow;
	/**
	 * lineHeight is the step for selectable rows and rowHeight the step for text rows and wrapped
	 * lines; setState and drawState add a 4-pixel gap to each.
	 */
	private static byte lineHeight = 18;
	private static byte rowHeight = 24;
	private byte topMargin = 20;
	/**
	 * Current menu sub-screen. setState sets it, and handleInput and drawState branch on it: 0
	 * level grid, 1 load slots, 2 sound panel with cheat entry, 3 help, 4 footer text, 5 quit, 6
	 * save slots, 10 main or pause menu, 16 bag, 20 shop, 21 network menu.
	 */
	public static byte screenState = 10;
	/**
	 * On the title menu this runs 0 to 5, and also 6 when moreGamesEnabled; in the shop it indexes
	 * shopTexts.
	 */
	public static byte menuIndex = 0;
	/**
	 * Index of the highlighted level icon in the level grid, from 0 to 6.
	 */
	private static byte gridCursor = 0;
	public static byte itemCursor = 0;
	/**
	 * The bag grid is three columns wide. pageCount is the number of grid rows (size / 3 + 1) and
	 * remainderItems fills the last row. For example, 5 skills give pageCount 2 and remainderItems
	 * 2.
	 */
	private static byte columns = 3;
	private static byte pageCount = 1;
	private static byte remainderItems = 0;
	private byte rowCount;
	private int lastVisibleRow;
	private int selectableCount;
	public int selectedIndex;
	private int scrollTop;
	/**
	 * Row kinds used by setState and drawState: 0 image, 1 and 2 selectable text, 3 plain or
	 * wrapped text, 4 separator line, 5 two-pixel gap. Every row array holds 20 entries.
	 */
	private byte[] rowTypes;
	private int scrollPos;
	private int focusY;
	private int animatedTextWidth = 50;
	private int selectedTextWidth;
	private String[] rowTexts;
	private String[][] rowWrapped;
	private Sprite2[] rowImages;
	/**
	 * Brightness from 0 to 255 for each selectable row. fadeRows moves it toward a target and
	 * drawState turns it into a colour.
	 */
	private int[] rowAlpha;
	private boolean needsRefresh;
	private static int menuRowCount;
	/**
	 * setState writes the outgoing state's selectedIndex and scrollTop at index state*2 and
	 * state*2+1, and its scrollPos at index state in savedScroll.
	 */
	private static byte[] savedCursor = new byte[38];
	private static int[] savedScroll = new int[19];
	/**
	 * Screen positions of the seven level icons drawn by drawSectionIcons; index i matches
	 * gridCursor i.
	 */
	private short[] gridX = { 100, 10, 140, 70, 150, 15, 155 };
	private short[] gridY = { 10, 80, 80, 160, 160, 240, 240 };
	public boolean inGame;
	private int linesPerPage;
	private int pageTotal;
	private int pageIndex;
	private String pageTitle;
	private boolean paging;
	private int wrapWidth;
	/**
	 * Moved only while screenState is 7: from 0, it cycles through 0, -4, -3, -2, -1 and back to
	 * 0.
	 */
	private int shakeX;
	private static int visibleRowCounter;
	private Image titleImage;
	public Image backgroundImage;
	private Image[] secIcons = new Image[7];
	private Image[] secIconsSelected = new Image[7];
	private Image dtImage;
	private static String[] langTexts;
	private static boolean langLoaded;
	public TileMap cutscene;
	private Image skipImage;
	private int animOffset;
	/**
	 * During cheat entry, a key state that exactly equals keyMasks[k] types the digit k.
	 */
	static final int[] keyMasks = { 2048, 1024, 2, 64, 8, 128, 16,
			256, 4, 512 };
	/**
	 * Digit sequences compared with the typed cheat input; only a match with the last entry has an
	 * effect.
	 */
	private static final String[] cheatCodes = { "7266739", "847466",
			"43276924", "24267" };
	private static StringBuffer cheatInput = new StringBuffer();
	/**
	 * Fields for the prompt-box animation. The box size is boxW / animDivisor * animStep, and
	 * promptWait counts frames that the full-size "no save" box stays up.
	 */
	private int promptWait = 0;
	private int dialogWidth = 0;
	private int dialogHeight;
	private boolean animDone = true;
	private boolean promptActive = false;
	private byte spareByte = 0;
	private byte animDivisor = 5;
	private byte animStep = 1;
	private int animCounter = 0;
	private static DataInputStream inputStream = null;

	/**
	 * Every mode copies the screen size from GameCanvas. Modes 0, 1, 2 and 4 also show the loading
	 * screen, run the collector twice around a 500 ms pause, and start a thread on run(). Other
	 * modes start nothing.
	 */
	public GameScreen(byte mode) {
		this.screenWidth = GameCanvas.screenWidth;
		this.screenHeight = GameCanvas.screenHeight;
		this.mode = mode;
		switch (this.mode) {
		case 0:
		case 1:
		case 2:
		case 4:
			GameCanvas.instance.prepareLoadingScreen();
			Runtime.getRuntime().gc();
			System.gc();
			try {
				Thread.sleep(500L);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Runtime.getRuntime().gc();
			System.gc();
			// This object serves as the loader's Runnable; for mode 1 it is not stored anywhere,
			// because run() itself installs the new LevelScene.
			new Thread(this).start();
		default:
		}
	}

	/**
	 * Reads the slot index from record 1 of "all". A missing store makes openRecordStore throw,
	 * and any record count other than one is treated the same way. In both cases the store is
	 * closed, deleted and recreated from the current in-memory arrays, which are all unused at
	 * startup.
	 */
	public static final void loadSlots() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("all", false);
			if (store == null) {
				throw new Exception();
			}
			if (store.getNumRecords() != 1) {
				throw new Exception();
			}
			deserializeSlots(store.getRecord(1));
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e2) {
			}
			try {
				RecordStore.deleteRecordStore("all");
			} catch (Exception e2) {
			}
			saveSlots();
			return;
		}
	}

	/**
	 * A store that does not hold exactly one record gets the data appended as a new record; a
	 * store with one record has record 1 replaced. Any failure closes the store and is dropped
	 * silently.
	 */
	public static final void saveSlots() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("all", true);
			if (store.getNumRecords() != 1) {
				byte[] bs = serializeSlots();
				store.addRecord(bs, 0, bs.length);
			} else {
				byte[] bs = serializeSlots();
				store.setRecord(1, bs, 0, bs.length);
			}
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e2) {
				return;
			}
			return;
		}
	}

	/**
	 * For each slot it writes a boolean, followed only for used slots by the level byte and the
	 * label, which writeUTF prefixes with a two-byte length. All three slots empty give three
	 * bytes.
	 */
	private static byte[] serializeSlots() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(stream);
		for (int i = 0; i < slotUsed.length; ++i) {
			data.writeBoolean(slotUsed[i]);
			if (slotUsed[i]) {
				data.writeByte(slotLevel[i]);
				data.writeUTF(slotLabels[i]);
			}
		}
		return stream.toByteArray();
	}

	/**
	 * Mirrors serializeSlots field for field. For an unused slot the old level and label stay in
	 * memory, untouched.
	 */
	private static void deserializeSlots(byte[] bs) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(bs);
		DataInputStream data = new DataInputStream(stream);
		for (int i = 0; i < slotUsed.length; ++i) {
			slotUsed[i] = data.readBoolean();
			if (slotUsed[i]) {
				slotLevel[i] = data.readByte();
				slotLabels[i] = data.readUTF();
			}
		}
	}

	/**
	 * Loads a slot's hero data through loadGame. Any failure, including a store that is missing or
	 * not holding exactly one record, is printed and otherwise ignored, so the statics keep their
	 * previous values.
	 */
	private static void loadStore(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			if (store == null) {
				throw new Exception();
			}
			if (store.getNumRecords() != 1) {
				throw new Exception();
			}
			loadGame(store.getRecord(1));
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Record layout: short health, byte lives, short rage, byte rank, int experience, byte
	 * skill count, then per skill a byte id and a short charge count. loadGame reads the same
	 * sequence, so both must change together. Example: a hero with 2 skills gives 11 header bytes
	 * plus 2 × 3 = 17 bytes.
	 */
	public static final void saveGame(String name) {
		RecordStore store = null;
		try {
			byte[] bs;
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(stream);
			data.writeShort(LevelScene.instance.hero.health);
			data.writeByte(LevelScene.instance.hero.lives);
			data.writeShort(LevelScene.instance.hero.rage);
			data.writeByte(LevelScene.instance.hero.rank);
			data.writeInt(LevelScene.instance.hero.points);
			// The skill count is written as one byte, and loadGame reads it back as a signed byte.
			int size = Unit.menuItems.size();
			data.writeByte(size);
			for (int i = 0; i < size; ++i) {
				Skill skill = (Skill) Unit.menuItems.elementAt(i);
				data.writeByte(skill.skillId);
				data.writeShort(skill.charges);
			}
			bs = stream.toByteArray();
			// An empty store gets the record added; otherwise record 1 is overwritten.
			if (store.getNumRecords() <= 0) {
				store.addRecord(bs, 0, bs.length);
			} else {
				store.setRecord(1, bs, 0, bs.length);
			}
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e2) {
				return;
			}
			return;
		}
	}

	/**
	 * Values go into the Sprite.saved* statics rather than onto a hero object. The saved skills
	 * replace those in Unit.menuItems, and the bag cursor goes back to the first, as mode 2 of
	 * run() does for the menu.
	 */
	private static void loadGame(byte[] bs) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(bs);
		DataInputStream data = new DataInputStream(stream);
		Sprite.savedHealth = data.readShort();
		Sprite.savedLives = data.readByte();
		Sprite.savedRage = data.readShort();
		Sprite.savedRank = data.readByte();
		Sprite.savedExperience = data.readInt();
		byte count = data.readByte();
		Unit.menuItems.removeAllElements();
		itemCursor = 0;
		for (int i = 0; i < count; ++i) {
			// The constructor gets the id and charges in the order saveGame wrote them.
			Skill skill = new Skill(data.readByte(), data.readShort());
			Unit.menuItems.addElement(skill);
		}
	}

	/**
	 * Packs the single boolean into a byte array and stores it through accessStore. Closing the
	 * array stream does not clear its bytes, so toByteArray still returns the boolean.
	 */
	public static void saveFlag() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(stream);
		try {
			data.writeBoolean(flagSaved);
			stream.close();
			data.close();
		} catch (Exception e1) {
		}
		accessStore(false, stream.toByteArray(), "iswudi");
	}

	/**
	 * In read mode it returns record 1, or null when the store is empty or on any error; opening
	 * with create=true means a read also creates an empty store. In write mode the store is
	 * deleted first, so a successful write normally lands in addRecord. setRecord runs only when
	 * the delete failed and the old record survived.
	 */
	private static byte[] accessStore(boolean read, byte[] bs, String name) {
		byte[] result = null;
		if (bs == null && !read) {
			return null;
		}
		if (!read) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e1) {
			}
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				if (!read) {
					store.addRecord(bs, 0, bs.length);
				}
			} else if (read) {
				result = store.getRecord(1);
			} else {
				store.setRecord(1, bs, 0, bs.length);
			}
			store.closeRecordStore();
		} catch (Exception e1) {
		}
		return result;
	}

	/**
	 * Builds a slot label of month, day and time. Calendar months start at 0, hence the +1. The
	 * time is taken from characters 11 to 16 of Date.toString, which is HH:mm in the standard
	 * layout. For example, 5 March at 14:07 gives "3 tháng 5 ngày 14:07".
	 */
	public static String formatDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.get(1);
		byte month = (byte) (calendar.get(2) + 1);
		byte day = (byte) calendar.get(5);
		String hourMinute = calendar.getTime().toString().substring(11, 16);
		return new StringBuffer().append(month).append(" tháng ")
				.append(day).append(" ngày ").append(hourMinute).toString();
	}

	public void run() {
		try {
			if (mode == 2) {
				// langLoaded makes the language file, help text and sound pools load only once per
				// run of the application, even though mode 2 is entered again each time the menu
				// returns.
				if (!langLoaded) {
					try {
						loadLanguage("/Menu/lang.dat");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Fills the help text's placeholders, such as %F and %M, with strings 9 to 16
					// from the language table.
					String help = Link.replaceAll(getText(1), "%F", getText(9));
					help = Link.replaceAll(help, "%M", getText(10));
					help = Link.replaceAll(help, "%J", getText(11));
					help = Link.replaceAll(help, "%B", getText(14));
					help = Link.replaceAll(help, "%L", getText(15));
					help = Link.replaceAll(help, "%D", getText(16));
					help = Link.replaceAll(help, "%Q", getText(12));
					help = Link.replaceAll(help, "%W", getText(13));
					GameCanvas.instance.helpText = help;

					// sfxVolume is held at 50 while the sound pools are built and then restored.
					// Each pool has soundSlotCount players for the same clip.
					int savedSfx = MusicPlayer.sfxVolume;
					MusicPlayer.sfxVolume = 50;
					Unit.stabSounds = new MusicPlayer[MusicPlayer.soundSlotCount];
					Unit.drawSounds = new MusicPlayer[MusicPlayer.soundSlotCount];
					Unit.wieldSounds = new MusicPlayer[MusicPlayer.soundSlotCount];
					Sprite.hitSounds = new MusicPlayer[MusicPlayer.soundSlotCount];
					for (int i = 0; i < MusicPlayer.soundSlotCount; ++i) {
						Unit.drawSounds[i] = new MusicPlayer("/Music/draw",
								MusicPlayer.wavMediaType, (byte) 1, false,
								(byte) 1);
						Unit.stabSounds[i] = new MusicPlayer("/Music/stab",
								MusicPlayer.wavMediaType, (byte) 1, false,
								(byte) 1);
						Unit.wieldSounds[i] = new MusicPlayer("/Music/wield",
								MusicPlayer.wavMediaType, (byte) 1, false,
								(byte) 1);
						Sprite.hitSounds[i] = new MusicPlayer("/Music/beat",
								MusicPlayer.wavMediaType, (byte) 1, false,
								(byte) 1);
					}
					MusicPlayer.sfxVolume = savedSfx;
					langLoaded = true;
				}
				// Every entry to the menu releases the level's animations and frame sets and
				// empties the bag before loading the menu art, so no level data stays in memory.
				Animation.clearAll();
				Sprite2.unloadFrames(Sprite2.commonFrameIds);
				Sprite2.unloadFrames(Sprite2.extraFrameIds);
				Sprite2.unloadFrames(Sprite2.pairFrameIds);
				Unit.menuItems.removeAllElements();
				itemCursor = 0;
				MusicPlayer.loadImages();
				try {
					this.titleImage = Image.createImage("/Menu/fm.png");
					this.backgroundImage = Image.createImage("/Menu/xzgk.png");
					Sprite2.loadSmallFrames();
					// The menu opens on state 10; setState also stores the cursor of whatever
					// state was current.
					setState((byte) 10, false);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				GameCanvas.instance.ingameMusic.play("/Music/menu", "midi",
						(byte) -1, true, (byte) 0);
			} else if (mode == 1) {
				// Marks every animation as not loaded and drops the menu frame sets before
				// LevelScene builds the level.
				for (int i = 0; i < Animation.animLoaded.length; ++i) {
					Animation.animLoaded[i] = false;
				}
				Sprite2.unloadFrames(Sprite2.smallFrameIds);
				Sprite2.unloadFrames(Sprite2.battleFrameIds);
				Sprite2.unloadFrames(Sprite2.pairFrameIds);
				MusicPlayer.releaseImages();
				GameCanvas.instance.menuScreen = new LevelScene();
				// The in-game track name ends in the value returned by
				// GraphicsHelper.randomBelow(3), giving one of several tracks per level start.
				GameCanvas.instance.ingameMusic.play(new StringBuffer().append(
						"/Music/ingame").append(GraphicsHelper.randomBelow(3))
						.toString(), "midi", (byte) -1, true, (byte) 0);
			} else if (mode == 0) {
				this.cutscene = new TileMap("chengzhen1-RLE");
				this.skipImage = Image.createImage("/Menu/jq.png");
				// The skip image starts one full width off the left edge, so update slides it in
				// from outside the screen.
				this.animOffset = -this.skipImage.getWidth();
			} else if (mode == 4) {
				this.titleImage = Image.createImage("/Menu/story5.png");
				this.backgroundImage = Image.createImage("/Menu/xzgk.png");
				// The story text is wrapped on '|' to fit 20 pixels inside the screen, and starts
				// at the bottom edge so that update can scroll it upward.
				this.rowTexts = GraphicsHelper.wrapText(getText(26),
						this.screenWidth - 20, GraphicsHelper.font, '|');
				this.animOffset = this.screenHeight;
			}
			// Tells GameCanvas the load is finished. An IOException from image or map loading
			// returns before this line, so the flag is not set.
			GameCanvas.instance.loadRequested = true;
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	}

	public void update() {
		switch (this.mode) {
		case 0: {
			// The skip image moves 2 px per frame and doubles as the cutscene timer. With a 240-px
			// screen and a 60-px image it starts at -60 and passes 240 after 151 frames, which
			// starts the mode-1 load; the cancel key bit 16384 starts it at once.
			this.animOffset += 2;
			this.cutscene.shakeFrames += 3;
			this.cutscene.update();
			if (this.animOffset > this.screenWidth
					|| (GameCanvas.keyState & 16384) != 0) {
				new GameScreen((byte) 1);
			}
			return;
		}
		case 2:
			handleInput();
			return;
		case 4: {
			// The story moves up one pixel per frame. Once the bottom of the text, animOffset plus
			// the line count times fontHeight, rises above the title image's height, the menu
			// takes over. For example, 10 lines of 16 px starting at 320 with a 100-px title end
			// after 381 frames.
			--this.animOffset;
			if (this.animOffset + this.rowTexts.length
					* GraphicsHelper.fontHeight < this.titleImage.getHeight()) {
				GameCanvas.instance.menuScreen = new GameScreen((byte) 2);
			}
			break;
		}
		default:
		}
	}

	/**
	 * Limits the blink and the bounce to one flip per 100 ms, however often it is called;
	 * handleInput calls it once per frame.
	 */
	public static void toggleBlink() {
		long now;
		if ((now = System.currentTimeMillis()) - lastBlinkTime > 100L) {
			lastBlinkTime = now;
			blinkOn = !blinkOn;
			bounceOffset = -bounceOffset;
		}
	}

	public final void handleInput() {
		// Bag description marquee. While textX is 0, the second copy is placed one text width plus
		// 20 px to the right. Both copies then step left together, so when textScrollX reaches 0
		// the second copy sits where the first began, and both reset. The width is estimated as
		// length times chineseCharWidth. Scrolling happens only for text wider than the screen and
		// only after inputDelay has counted down below zero.
		if (screenState == 16) {
			if (this.textScrollX == 0) {
				this.textX = 0;
			}
			if (this.textX == 0) {
				this.textScrollX = getText(109 + this.itemIds[itemCursor])
						.length() * GraphicsHelper.chineseCharWidth + 20;
			}
			if (getText(109 + this.itemIds[itemCursor]).length()
					* GraphicsHelper.chineseCharWidth > this.screenWidth
					&& this.inputDelay < 0) {
				--this.textX;
				--this.textScrollX;
			}
			if (this.inputDelay >= 0) {
				--this.inputDelay;
			}
		}
		if (screenState == 7) {
			this.shakeX -= 4;
			if (this.shakeX <= -5) {
				this.shakeX += 5;
			}
		}
		int keys = GameCanvas.keyState;
		// Cheat entry on the sound panel. A key state that equals keyMasks[k] appends digit k; any
		// other key clears the buffer.
		if (screenState == 2 && keys != 0) {
			int keyIndex = -1;
			for (int k = 0; k < keyMasks.length; ++k) {
				if (keys == keyMasks[k]) {
					keyIndex = k;
				}
			}
			if (keyIndex != -1) {
				cheatInput.append((char) (keyIndex + '0'));
				GameCanvas.keyState = 0;
				int found = 0;
				String typed = cheatInput.toString();
				// Only the length is tested here: the buffer is kept, whatever its digits, while
				// it is no longer than the longest code (eight digits), and a ninth digit discards
				// it. A full match with the fourth code sets cheatUnlocked.
				for (int c = 0; c < cheatCodes.length; ++c) {
					if (typed.length() <= cheatCodes[c].length()) {
						found = 1;
						if (typed.equals(cheatCodes[c])) {
							if (c != 0) {
								if (c != 1) {
									if (c != 2) {
										if (c == 3) {
											cheatUnlocked = true;
										}
									}
								}
							}
						}
					}
				}
				if (found == 0) {
					cheatInput = new StringBuffer();
				}
			} else {
				cheatInput = new StringBuffer();
			}
		}
		// Moves the list selection by one row, clamped to 0 to selectableCount-1. scrollTop
		// follows by a single step whenever the selection passes it.
		if ((keys & 4) != 0) {
			if (this.selectedIndex != this.selectableCount - 1) {
				++this.selectedIndex;
			}
			GameCanvas.keyState = 0;
			if (this.selectedIndex > this.scrollTop) {
				++this.scrollTop;
			}
		}
		if ((keys & 2) != 0) {
			if (this.selectedIndex != 0) {
				--this.selectedIndex;
			}
			GameCanvas.keyState = 0;
			if (this.selectedIndex < this.scrollTop) {
				--this.scrollTop;
			}
		}
		// scrollPos eases 8 px per frame toward the selected row's y, which drawState records as
		// focusY; state 17 jumps straight there.
		this.scrollPos = approachValue(this.scrollPos, this.focusY, 8);
		if (screenState == 17) {
			this.scrollPos = this.focusY;
		}
		this.animatedTextWidth = approachValue(this.animatedTextWidth,
				this.selectedTextWidth, 5);
		fadeRows(false);
		// Counts the selectable rows (types 1 and 2) in order and stops once the count reaches
		// selectedIndex, by pushing r to the loop's end.
		visibleRowCounter = -1;
		for (int r = 0; r < this.rowCount; ++r) {
			if (this.rowTypes[r] == 1 || this.rowTypes[r] == 2) {
				if (++visibleRowCounter == this.selectedIndex) {
					r = this.rowCount;
				}
			}
		}
		boolean prev = (keys & 8) != 0;
		int next = (keys & 16) != 0 ? 1 : 0;
		boolean up = (keys & 2) != 0;
		int down = (keys & 4) != 0 ? 1 : 0;
		// Any bit in 8320 counts as select; step is -1 for prev or up and +1 otherwise, for the
		// help pages' wrap-around.
		int select = (keys & 8320) != 0 ? 1 : 0;
		int cancel = (keys & 16384) != 0 ? 1 : 0;
		int menu = (keys & 4096) != 0 ? 1 : 0;
		int step = prev | up ? -1 : 1;
		if (select != 0) {
			switch (screenState) {
			case 0:
				// The level grid's cursor becomes the level, and a mode-1 loader starts at once.
				currentLevel = gridCursor;
				new GameScreen((byte) 1);
				break;
			case 1:
				// During play, the first select on a used slot opens the prompt and a second
				// select loads. From the title menu, a used slot loads at once. An empty slot does
				// nothing.
				if (this.confirmStep == 0 && slotUsed[this.selectedIndex]
						&& this.inGame) {
					this.confirmStep = 1;
					this.promptActive = false;
				} else if (slotUsed[this.selectedIndex]) {
					this.promptActive = true;
					loadStore(saveNames[this.selectedIndex]);
					currentLevel = slotLevel[this.selectedIndex];
					new GameScreen((byte) 1);
				}
				break;
			case 5:
				// From the pause menu this leaves the level; from the title menu it goes to the
				// network screen 21 when featureD is set, and otherwise exits.
				if (this.inGame) {
					LevelScene.instance.leaveLevel(false);
				} else if (GameCanvas.instance.featureD) {
					screenState = 21;
				} else {
					Main.exitApp();
				}
				break;
			case 6:
				// Overwriting a used slot needs a second press. Then the hero data goes into the
				// slot's store, and the slot is marked used, given the current level and a date
				// label, and the index is rewritten. promptActive true also starts shrinking a
				// prompt that is still open.
				if (this.confirmStep == 0 && slotUsed[this.selectedIndex]) {
					this.confirmStep = 1;
					this.promptActive = false;
				} else {
					this.promptActive = true;
					saveGame(saveNames[this.selectedIndex]);
					slotUsed[this.selectedIndex] = true;
					slotLevel[this.selectedIndex] = currentLevel;
					GameScreen.slotLabels[this.selectedIndex] = formatDate();
					saveSlots();
				}
				break;
			case 10:
				if (this.inGame) {
					// Pause-menu tabs: 0 calls toggleShop, 1 opens help (3), 2 opens the sound
					// panel (2), 3 opens the quit screen (5).
					switch (this.selectedIndex) {
					case 0:
						LevelScene.instance.toggleShop();
						break;
					case 1:
						setState((byte) 3, false);
						break;
					case 2:
						setState((byte) 2, false);
						break;
					case 3:
						setState((byte) 5, false);
					default:
						break;
					}
				} else if (menuIndex == 0) {
					// A new game needs one of featureC, level1Item.isAvailable() or featureA. If
					// one is true, the cutscene (mode 0) starts at level 0 and flagSaved is
					// cleared. Otherwise GameCanvas leaves the menu for level1Item.nextState.
					if (GameCanvas.instance.featureC
							|| GameCanvas.instance.level1Item.isAvailable()
							|| GameCanvas.instance.featureA) {
						currentLevel = 0;
						GameCanvas.instance.menuScreen = new GameScreen((byte) 0);
						flagSaved = false;
					} else {
						GameCanvas.instance.payStep = 0;
						GameCanvas.scrollOffset = 0;
						GameCanvas.instance.inMenu = true;
						GameCanvas.instance.state = GameCanvas.instance.level1Item.nextState;
					}
				} else if (menuIndex == 1) {
					if (GameCanvas.instance.featureC
							|| GameCanvas.instance.level1Item.isAvailable()
							|| GameCanvas.instance.featureA) {
						try {
							byte[] bs;
							// Reads flagSaved back from "iswudi"; a store with no record returns
							// null and leaves the flag unchanged.
							if ((bs = accessStore(true, null, "iswudi")) != null) {
								ByteArrayInputStream stream = new ByteArrayInputStream(
										bs);
								DataInputStream data;
								flagSaved = (data = new DataInputStream(
										stream)).readBoolean();
								stream.close();
								data.close();
							}
						} catch (Exception e1) {
						}
						// Continue always uses slot 0. When it is empty, the first press opens the
						// "no save" box and breaks with promptActive false so the box grows. Any
						// later path reaching the assignment below sets promptActive true, which
						// shrinks the box.
						if (slotUsed[0]) {
							this.promptActive = true;
							loadStore(saveNames[0]);
							currentLevel = slotLevel[0];
							new GameScreen((byte) 1);
						} else if (this.confirmStep == 0) {
							this.confirmStep = 1;
							this.promptActive = false;
							break;
						}
						this.promptActive = true;
					} else {
						GameCanvas.instance.payStep = 0;
						GameCanvas.scrollOffset = 0;
						GameCanvas.instance.inMenu = true;
						GameCanvas.instance.state = GameCanvas.instance.level1Item.nextState;
					}
				} else if (menuIndex == 6) {
					try {
						// Opens the title link through the platform and exits, whether or not the
						// request fails.
						Main.instance.platformRequest(GameCanvas.instance.title);
					} catch (Exception e1) {
					}
					Main.exitApp();
				} else {
					// Options 2 to 5 map directly to sub-screens of the same number: sound panel,
					// help, footer text and quit.
					setState(menuIndex, false);
				}
				break;
			case 16:
				// Equips the selected bag skill on the hero, then toggleMap closes the bag; an
				// empty bag leaves currentMenu unchanged.
				LevelScene.instance.hero.menuIndex = itemCursor;
				if (Unit.menuItems.size() > 0) {
					LevelScene.instance.hero.currentMenu = (Skill) Unit.menuItems
							.elementAt(itemCursor);
				}
				LevelScene.instance.toggleMap();
				break;
			case 20:
				MenuEntry entry;
				// The first shop option is refused while flagSaved is true. Otherwise the option's
				// count is reset and GameCanvas leaves for that item's nextState.
				if (menuIndex == 0 && flagSaved) {
					break;
				}
				(entry = GameCanvas.instance.shopItems[menuIndex]).count = 0;
				GameCanvas.instance.payStep = 0;
				GameCanvas.scrollOffset = 0;
				GameCanvas.instance.inMenu = true;
				GameCanvas.instance.state = GameCanvas.instance.shopItems[menuIndex].nextState;
				break;
			case 21:
				try {
					Main.instance.platformRequest(GameCanvas.instance.title);
				} catch (Exception e1) {
				}
				Main.exitApp();
			default:
			}
		} else if (!prev && next == 0 && !up && down == 0) {
			if (cancel != 0) {
				switch (screenState) {
				case 0:
				case 2:
				case 3:
				case 4:
				case 5:
					setState((byte) 10, false);
					break;
				case 1:
				case 6:
					// On the slot screens, cancel while a prompt is open only starts shrinking it;
					// a second cancel leaves for state 10.
					if (this.confirmStep == 1) {
						this.promptActive = true;
						break;
					}
					setState((byte) 10, false);
					break;
				case 10:
					if (this.inGame) {
						LevelScene.instance.toggleShop();
					}
					break;
				case 20:
					// Leaving the shop puts LevelScene back in the state it saved, clears the
					// pause image and flips inShop.
					screenState = 10;
					GameCanvas.pauseImage = null;
					LevelScene.instance.state = LevelScene.instance.savedState;
					LevelScene.instance.backgroundImage = null;
					LevelScene.instance.inShop = !LevelScene.instance.inShop;
					break;
				case 21:
					Main.exitApp();
					break;
				default:
					break;
				}
			} else if (menu != 0) {
				switch (screenState) {
				case 16:
					LevelScene.instance.toggleMap();
					break;
				default:
					break;
				}
			}
		} else {
			// Any direction key restarts the bag marquee from the left and holds it for 30 frames.
			this.textX = 0;
			this.inputDelay = 30;
			switch (screenState) {
			case 0:
				if (prev || up) {
					// The level cursor wraps over the seven icons, 0 to 6, in both directions.
					if (--gridCursor < 0) {
						gridCursor = 6;
					}
				} else if ((next != 0 || down != 0)
						&& ++gridCursor > 6) {
					gridCursor = 0;
				}
				break;
			case 2:
				if (prev || next != 0) {
					// Passes whether prev was pressed, so adjustVolume gets the direction.
					MusicPlayer.adjustVolume(prev);
				}
				break;
			case 3:
			case 4:
				// Adding pageTotal before the modulo keeps the result non-negative: with 3 pages,
				// going back from page 0 gives (0 + 3 - 1) % 3 = 2.
				this.pageIndex = (this.pageIndex + this.pageTotal + step)
						% this.pageTotal;
				updatePageLabel();
				break;
			case 10:
				if (!this.inGame) {
					// The title menu does not move while a prompt box is open. With
					// moreGamesEnabled, option 6 sits between 1 and 2, giving the cycle 0, 1, 6,
					// 2, 3, 4, 5; without it the cycle is 0 to 5.
					if (this.confirmStep == 0) {
						if (prev) {
							if (GameCanvas.instance.moreGamesEnabled) {
								if (menuIndex == 2) {
									menuIndex = 6;
								} else if (menuIndex == 6) {
									menuIndex = 1;
								} else if (--menuIndex < 0) {
									menuIndex = 5;
								}
							} else if (--menuIndex < 0) {
								menuIndex = 5;
							}
						} else if (next != 0) {
							if (GameCanvas.instance.moreGamesEnabled) {
								if (menuIndex == 1) {
									menuIndex = 6;
								} else if (menuIndex == 6) {
									menuIndex = 2;
								} else if (++menuIndex > 5) {
									menuIndex = 0;
								}
							} else if (++menuIndex > 5) {
								menuIndex = 0;
							}
						}
					}
				} else if (prev) {
					// The pause menu's four tabs wrap between 0 and 3.
					--this.selectedIndex;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 3;
					}
				} else if (next != 0) {
					++this.selectedIndex;
					if (this.selectedIndex > 3) {
						this.selectedIndex = 0;
					}
				}
				break;
			case 16:
				if (prev || up) {
					// The last bag index, (pageCount - 1) * columns + remainderItems - 1, always
					// equals size - 1; with 5 skills it is 1 * 3 + 2 - 1 = 4. An empty bag makes
					// it -1, so both directions clamp the cursor to 0.
					if (--itemCursor < 0) {
						itemCursor = (byte) ((pageCount - 1) * columns
								+ remainderItems - 1);
					}
					if (itemCursor < 0) {
						itemCursor = 0;
					}
				} else if ((next != 0 || down != 0)
						&& ++itemCursor > (pageCount - 1) * columns
								+ remainderItems - 1) {
					itemCursor = 0;
				}
				break;
			case 20:
				if (prev) {
					--menuIndex;
					// Each change of shop option sets GameCanvas.instance.scrollY back to 30
					// before drawScrollingLines shows the new description.
					GameCanvas.instance.scrollY = 30;
					if (menuIndex < 0) {
						menuIndex = (byte) (shopTexts.length - 1);
					}
				} else if (next != 0) {
					++menuIndex;
					GameCanvas.instance.scrollY = 30;
					if (menuIndex > shopTexts.length - 1) {
						menuIndex = 0;
					}
				}
				break;
			default:
			}
		}
		// Clearing the key state at the end means each press is handled on one frame only.
		GameCanvas.keyState = 0;
		toggleBlink();
	}

	/**
	 * Draws a w-by-h box from four corner sprites, in order top-left, top-right, bottom-left,
	 * bottom-right, joined by straight edge lines. innerW and innerH are what the corners leave
	 * over, so every corner is taken to be the size of frames[0].
	 */
	private static void drawFrame(Graphics graphics, Sprite2[] frames, int x,
			int y, int w, int h) {
		int innerW = w - (frames[0].width << 1);
		int innerH = h - (frames[0].height << 1);
		graphics.setColor(158, 52, 58);
		graphics.drawLine(
				x + frames[0].width,
				y + 1,
				x + frames[0].width + innerW,
				y + 1);
		graphics.drawLine(
				x + frames[0].width,
				y + innerH + (frames[0].height << 1) - 2,
				x + innerW + frames[0].width,
				y + innerH + (frames[0].height << 1) - 2);
		graphics.drawLine(
				x + 1,
				y + 3,
				x + 1,
				y + innerH + frames[0].height);
		graphics.drawLine(
				x + innerW + (frames[0].width << 1) - 2,
				y + 3,
				x + innerW + (frames[0].width << 1) - 2,
				y + innerH + frames[0].height);
		frames[0].draw(graphics, x, y, 0, 0);
		frames[1].draw(graphics, x + innerW + frames[0].width, y, 0, 0);
		frames[2].draw(graphics, x, y + innerH + frames[0].height, 0, 0);
		frames[3].draw(graphics, x + innerW + frames[0].width, y + innerH
				+ frames[0].height, 0, 0);
	}

	private boolean drawShrinkingBox(Graphics graphics, int cx, int cy,
			int unused, String text, Font font, int unused2) {
		// The box width is the pixel width of the first eight characters at most, and the text is
		// wrapped to that width. Its height is one font line plus one line per extra wrapped line.
		int border = Sprite2.spriteCache[7][0].width;
		int length;
		if ((length = text.length()) > 8) {
			length = 8;
		}
		int boxW = GraphicsHelper.font.charsWidth(text.toCharArray(), 0, length);
		String[] lines = GraphicsHelper.wrapText(text, boxW, font, '|');
		int boxH = GraphicsHelper.fontHeight + (lines.length - 1)
				* font.getHeight();
		int centerX = (cx - ((border << 1) + boxW) / 2) + boxW / 2;
		int centerY = 60 + boxH / 2;
		// Each call takes one step off animStep and rescales the box. If the growing box ended at
		// animStep 5 with boxW 100 and divisor 5, the width goes 80, 60, 40, 20, 0 over five
		// frames, and the call that reaches animStep 0 returns true.
		if (this.dialogWidth > 0) {
			++this.animCounter;
			if (this.animCounter > 0) {
				--this.animStep;
				this.dialogWidth = boxW / this.animDivisor * this.animStep;
				this.dialogHeight = boxH / this.animDivisor * this.animStep;
				this.animCounter = 0;
			}
		}
		graphics.setColor(7471634);
		graphics.fillRect(
				centerX - this.dialogWidth / 2,
				centerY - this.dialogHeight / 2 + 1,
				this.dialogWidth + (border << 1) - 1,
				this.dialogHeight + (border << 1) - 2);
		drawFrame(
				graphics,
				Sprite2.spriteCache[7], centerX - this.dialogWidth / 2, centerY
						- this.dialogHeight / 2, (border << 1) + this.dialogWidth,
				(border << 1) + this.dialogHeight);
		int left = centerX - this.dialogWidth / 2;
		int right = centerX - this.dialogWidth / 2 + (border << 1) + this.dialogWidth
				- 1;
		int top = centerY - this.dialogHeight / 2;
		int bottom = centerY - this.dialogHeight / 2 + (border << 1) + this.dialogHeight
				- 1;
		// These inner border lines keep the frame colour set by drawFrame. The shrinking box draws
		// no text.
		graphics.drawLine(left + 3, top, right - 6, top);
		graphics.drawLine(left + 3, bottom, right - 6, bottom);
		graphics.drawLine(left, top + 3, left, bottom - 6);
		graphics.drawLine(right, top + 3, right, bottom - 6);
		if (this.animStep == 0) {
			return true;
		}
		if (this.dialogWidth > 0) {
			return false;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		return true;
	}

	private boolean drawGrowingBox(Graphics graphics, int cx, int cy, int unused,
			String text, boolean grow, boolean unused2, Font font, int unused3) {
		int border = Sprite2.spriteCache[7][0].width;
		int length;
		if ((length = text.length()) > 8) {
			length = 8;
		}
		int boxW = GraphicsHelper.font.charsWidth(text.toCharArray(), 0, length);
		String[] lines = GraphicsHelper.wrapText(text, boxW, font, '|');
		int boxH = GraphicsHelper.fontHeight + (lines.length - 1)
				* font.getHeight();
		int boxX = cx - (boxW + (border << 1)) / 2;
		int centerX = boxX + boxW / 2;
		int centerY = 60 + boxH / 2;
		// Grows in steps of boxW / animDivisor per frame until one more step would reach boxW,
		// then snaps to full size. With boxW 100 and divisor 5 the widths are 20, 40, 60, 80, then
		// 100, leaving animStep at 5 for drawShrinkingBox.
		if (this.dialogWidth + boxW / this.animDivisor < boxW) {
			++this.animCounter;
			if (this.animCounter > 0) {
				this.dialogWidth = boxW / this.animDivisor * this.animStep;
				this.dialogHeight = boxH / this.animDivisor * this.animStep;
				++this.animStep;
				this.animCounter = 0;
			}
		} else {
			this.dialogWidth = boxW;
			this.dialogHeight = boxH;
		}
		graphics.setColor(7471634);
		graphics.fillRect(
				centerX - this.dialogWidth / 2 + 1,
				centerY - this.dialogHeight / 2 + 1,
				this.dialogWidth + (border << 1) - 1 - 1,
				this.dialogHeight + (border << 1) - 2);
		drawFrame(
				graphics,
				Sprite2.spriteCache[7],
				centerX - this.dialogWidth / 2,
				centerY - this.dialogHeight / 2,
				(border << 1) + this.dialogWidth,
				(border << 1) + this.dialogHeight);
		graphics.setColor(70, 26, 44);
		int left = centerX - this.dialogWidth / 2;
		int right = centerX - this.dialogWidth / 2 + (border << 1)
				+ this.dialogWidth
				- 1;
		int top = centerY - this.dialogHeight / 2;
		int bottom = centerY - this.dialogHeight / 2 + (border << 1)
				+ this.dialogHeight
				- 1;
		graphics.drawLine(left + 3, top, right - 6, top);
		graphics.drawLine(left + 3, bottom, right - 6, bottom);
		graphics.drawLine(left, top + 3, left, bottom - 6);
		graphics.drawLine(right, top + 3, right, bottom - 6);
		// The text is drawn only once the box is at full width; until then the call returns false.
		if (this.dialogWidth < boxW) {
			return false;
		}
		graphics.setColor(16186058);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Each wrapped line is centred over the box, one font height apart, starting just inside
		// the top border at y 60.
		for (int line = 0; line < lines.length; ++line) {
			graphics.setColor(-1);
			graphics.drawString(
					lines[line],
					boxX + (boxW + (border << 1)) / 2,
					border + 60 + line * font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		return true;
	}

	public void paint(Graphics graphics) {
		graphics.setFont(GraphicsHelper.font);
		graphics.setColor(0);
		// Every mode starts on a black screen, because paint clears the whole screen first.
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(-1);
		switch (this.mode) {
		case 0:
			if (this.cutscene != null) {
				this.cutscene.paint(graphics);
			}
			graphics.drawImage(this.skipImage, this.animOffset, 20, 0);
			graphics.setColor(-1);
			// The label sits in the bottom-right corner.
			graphics.drawString("Bỏ qua", GameCanvas.screenWidth, GameCanvas.screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT);
			return;
		case 2:
			drawState(graphics);
			return;
		case 4:
			graphics.drawImage(this.backgroundImage, this.screenWidth >> 1, 0,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(this.titleImage, this.screenWidth >> 1, 0,
					Graphics.TOP | Graphics.HCENTER);
			// Clipping below the title image makes the story lines vanish as they scroll up under
			// it.
			graphics.setClip(0, this.titleImage.getHeight() + 3, this.screenWidth,
					this.screenHeight);
			graphics.setColor(-1);
			graphics.setFont(GraphicsHelper.font);
			if (this.rowTexts != null) {
				for (int i = 0; i < this.rowTexts.length; ++i) {
					GraphicsHelper
							.drawOutlinedString(
									graphics,
									this.rowTexts[i],
									this.screenWidth >> 1,
									this.animOffset + i
											* GraphicsHelper.font.getHeight(),
									Graphics.TOP | Graphics.HCENTER, 0, -1);
				}
			}
			break;
		default:
		}
	}

	public final void setState(byte state, boolean flag) {
		// linesPerPage is what fits between the margins and two row steps. On a 320-px screen that
		// is (320 - 40 - 44) / 24 = 9.
		this.wrapWidth = this.screenWidth - 40;
		this.linesPerPage = (this.screenHeight - 2 * this.topMargin - 2
				* (lineHeight + 4))
				/ rowHeight;
		if (LevelScene.instance == this) {
			this.linesPerPage = this.linesPerPage;
		}
		this.needsRefresh = false;
		this.paging = false;
		// Before the row arrays are rebuilt, the outgoing sub-screen's selection, scroll row and
		// scroll position are stored by state number.
		if (GameScreen.screenState != -1) {
			savedCursor[GameScreen.screenState << 1] = (byte) this.selectedIndex;
			savedCursor[(GameScreen.screenState << 1) + 1] = (byte) this.scrollTop;
			savedScroll[GameScreen.screenState] = this.scrollPos;
		}
		setArrows(false, false);
		this.rowTypes = new byte[20];
		this.rowTexts = new String[20];
		this.rowImages = new Sprite2[20];
		this.rowAlpha = new int[20];
		this.rowWrapped = new String[20][];
		// rowCount starts at -1 because addTextRow and the other builders pre-increment it; the ++
		// after the switch turns the last index into a count.
		this.rowCount = -1;
		menuRowCount = 0;
		switch (state) {
		case 0:
			try {
				// Loads the normal and highlighted icon for each of the seven levels, plus the dt
				// image that drawSectionIcons puts beside each icon.
				for (int i = 0; i < 7; ++i) {
					this.secIcons[i] = Image.createImage(new StringBuffer()
							.append("/Menu/sec").append(i).append(".png").toString());
					this.secIconsSelected[i] = Image.createImage(new StringBuffer()
							.append("/Menu/sected").append(i).append(".png")
							.toString());
				}
				this.dtImage = Image.createImage("/Menu/dt.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			setArrows(true, true);
			break;
		case 1:
		case 6:
			menuRowCount = 3;
			this.selectableCount = menuRowCount;
			this.selectedIndex = 0;
			setArrows(true, true);
			break;
		case 2:
			setArrows(false, true);
			break;
		case 3:
			// During play, help uses a narrower 170-px wrap and 140 / 24 = 5 lines per page, with
			// five gap rows in front to push the text down.
			if (this.inGame) {
				this.wrapWidth = 170;
				this.linesPerPage = 140 / rowHeight;
				addSeparator(true);
				addSeparator(true);
				addSeparator(true);
				addSeparator(true);
				addSeparator(true);
			}
			addPagedText(GameCanvas.instance.helpText, 14, false);
			break;
		case 4:
			addPagedText(GameCanvas.instance.footer, 17, false);
			break;
		case 5:
			addTextRow("");
			addTextRow("");
			addTextRow("");
			addTextRow(getText(this.inGame ? 33 : 3));
			setArrows(true, true);
			break;
		case 10:
			menuIndex = 0;
			if (this.inGame) {
				menuRowCount = 4;
				this.selectableCount = menuRowCount;
				this.selectedIndex = 0;
				setArrows(true, true);
			}
			break;
		case 16:
			this.inputDelay = 30;
			if (Unit.menuItems != null) {
				// Sets the grid shape for drawItemGrid and the cursor wrap; for example 7 skills
				// give 3 rows with 1 left over.
				pageCount = (byte) (Unit.menuItems.size() / columns + 1);
				remainderItems = (byte) (Unit.menuItems.size() % columns);
			}
			int count = 0;
			if (Unit.menuItems.size() > 0) {
				count = Unit.menuItems.size();
			} else {
				// An empty bag still gets entry 0 set to id 0 and count 0, so the info bar and
				// grid have something to show.
				this.itemIds[0] = 0;
				this.itemCounts[0] = 0;
			}
			for (int i = 0; i < count; ++i) {
				Skill skill = (Skill) Unit.menuItems.elementAt(i);
				if (skill != null) {
					this.itemCounts[i] = skill.charges;
					this.itemIds[i] = skill.skillId;
				}
			}
			setArrows(false, false);
		default:
		}
		// Whatever the case above did, the new state always opens with the first row selected.
		this.selectedIndex = 0;
		GameScreen.screenState = state;
		++this.rowCount;
		this.lastVisibleRow = this.rowCount;
		this.selectableCount = 0;
		// Counts the selectable rows (all kinds except 0, 3, 4 and 5) and remembers where the
		// first one is; lastVisibleRow stays at rowCount when there are none.
		for (int i = 0; i < this.rowCount; ++i) {
			if (this.rowTypes[i] == 0) {
				if (this.rowImages[i] != null) {
				}
			} else if (this.rowTypes[i] == 3) {
				if (!this.paging) {
				}
			} else if (this.rowTypes[i] != 4 && this.rowTypes[i] != 5) {
				++this.selectableCount;
				if (this.selectedIndex + 1 == this.selectableCount) {
					this.lastVisibleRow = i;
				}
			}
		}
		GraphicsHelper.font.getSize();
		// The count from the loop is replaced by menuRowCount, so selectableCount is 3 for the
		// slot screens, 4 for the pause menu, and one for each page label that addPagedText added.
		this.selectableCount = menuRowCount;
		this.scrollTop = this.selectedIndex;
		fadeRows(true);
		// The start scroll position is the top margin plus the heights of all rows above the
		// selected one, using the same steps drawState uses.
		this.scrollPos = this.topMargin;
		for (int i = 0; i < this.lastVisibleRow; ++i) {
			if (this.rowTypes[i] == 0) {
				if (this.rowImages[i] != null) {
					this.scrollPos += this.rowImages[i].height + 4;
				}
			} else if (this.rowTypes[i] == 3) {
				this.scrollPos += rowHeight + 4;
			} else {
				this.scrollPos += lineHeight + 4;
			}
		}
		// fadeRows(true) has just set each target, but every row is then dimmed to 127 so the
		// selection fades in over the next frames.
		for (int i = 0; i < this.rowAlpha.length; ++i) {
			this.rowAlpha[i] = 127;
		}
	}

	/**
	 * The selected row aims at 255, and each row of distance removes 50, down to 0; two rows away
	 * the target is 155. Without instant the value moves 10 per call.
	 */
	private void fadeRows(boolean instant) {
		for (int i = 0; i < this.selectableCount; ++i) {
			int alpha = this.rowAlpha[i];
			int target;
			if (i == this.selectedIndex) {
				target = 255;
			} else {
				target = 255
						- GraphicsHelper.absolute(i - this.selectedIndex) * 50;
			}
			if (target < 0) {
				target = 0;
			}
			int value = approachValue(alpha, target, 10);
			if (instant) {
				value = target;
			}
			this.rowAlpha[i] = value;
		}
	}

	/**
	 * Moves value toward target by step without overshooting: approachValue(0, 25, 10) gives 10,
	 * then 20, then 25.
	 */
	private static int approachValue(int value, int target, int step) {
		if (value < target) {
			if ((value += step) > target) {
				value = target;
			}
		} else if (value > target) {
			if ((value -= step) < target) {
				value = target;
			}
		}
		return value;
	}

	public static final void setArrows(boolean left, boolean right) {
		GameScreen.showLeftArrow = left;
		GameScreen.showRightArrow = right;
	}

	/**
	 * When the text needs more than one page, the label row becomes a selectable type-2 row
	 * counted in menuRowCount; otherwise it is a plain text row. A separator follows, then one
	 * type-3 row that holds every wrapped line for drawState to slice by page. Both page counts
	 * round up: 20 lines at 9 per page give 3.
	 */
	private void addPagedText(String text, int titleIndex, boolean flag) {
		String title = getText(titleIndex);
		this.paging = true;
		String[] lines = GraphicsHelper.wrapText(text, this.wrapWidth,
				GraphicsHelper.font, '|');
		int pages = lines.length / this.linesPerPage;
		if (pages * this.linesPerPage < lines.length) {
			++pages;
		}
		if (pages > 1) {
			this.rowCount++;
			this.rowTypes[this.rowCount] = 1;
			this.rowTexts[this.rowCount] = "";
			++menuRowCount;
			textRowIndex = this.rowCount;
			this.rowTypes[textRowIndex] = 2;
		} else {
			textRowIndex = addTextRow("");
		}
		setArrows(false, true);
		addSeparator(false);
		this.pageIndex = 0;
		this.pageTotal = lines.length / this.linesPerPage;
		if (this.pageTotal * this.linesPerPage < lines.length) {
			++this.pageTotal;
		}
		this.rowCount++;
		this.rowTypes[this.rowCount] = 3;
		this.rowWrapped[this.rowCount] = lines;
		this.pageTitle = title;
		updatePageLabel();
	}

	/**
	 * With more than one page, the label is the title plus the page count, for example "T 2/3",
	 * with "<<  " and "  >>" around it during play; a single page shows the title alone.
	 */
	private void updatePageLabel() {
		if (this.pageTotal > 1) {
			if (this.inGame) {
				this.rowTexts[textRowIndex] = new StringBuffer()
						.append("<<  ").append(this.pageTitle).append(' ')
						.append(this.pageIndex + 1).append("/")
						.append(this.pageTotal).append("  >>").toString();
			} else {
				this.rowTexts[textRowIndex] = new StringBuffer()
						.append(this.pageTitle).append(' ')
						.append(this.pageIndex + 1).append("/")
						.append(this.pageTotal).toString();
			}
		} else {
			this.rowTexts[textRowIndex] = this.pageTitle;
		}
	}

	/**
	 * Returns the new row's index so that callers such as addPagedText can rewrite its text later.
	 */
	private byte addTextRow(String text) {
		++this.rowCount;
		this.rowTypes[this.rowCount] = 3;
		this.rowTexts[this.rowCount] = text;
		return this.rowCount;
	}

	private byte addSeparator(boolean big) {
		++this.rowCount;
		this.rowTypes[this.rowCount] = (big ? (byte) 5 : (byte) 4);
		return this.rowCount;
	}

	private void drawSectionIcons(Graphics graphics) {
		for (int i = 0; i < 7; ++i) {
			if (gridCursor == i) {
				graphics.drawImage(this.secIconsSelected[i], this.gridX[i],
						this.gridY[i], 0);
			} else {
				graphics.drawImage(this.secIcons[i], this.gridX[i],
						this.gridY[i], 0);
			}
			// The dt image sits 15 px to the left of each icon at the same height.
			graphics.drawImage(this.dtImage, this.gridX[i] - 15, this.gridY[i], 0);
		}
	}

	private void drawItemGrid(Graphics graphics) {
		Sprite2 cell = Sprite2.spriteCache[66][0];
		// The grid starts two cell sizes left of and above the screen centre.
		int startX = (this.screenWidth >> 1) - (cell.width << 1);
		int startY = (this.screenHeight >> 1) - (cell.height << 1);
		Skill skill = null;
		if (Unit.menuItems != null) {
			// A Skill is built only to carry the selected id; its charge of 1 plays no part in the
			// drawing.
			skill = new Skill((byte) this.itemIds[itemCursor], 1);
		}
		if (skill != null) {
			Sprite2 icon = Sprite2.spriteCache[66][skill.skillId];
			icon.draw(
					graphics,
					2,
					this.screenHeight - 2 * GraphicsHelper.fontHeight - 10,
					0, 0);
			// The name comes from string 34 + id and the description from 109 + id, so the
			// language table must hold entries for every skill id.
			GraphicsHelper.drawOutlinedString(graphics,
					getText(34 + skill.skillId), icon.width + 4,
					this.screenHeight - 2 * GraphicsHelper.fontHeight - 10,
					0, 0, -1);
			Sprite2 bar = Sprite2.spriteCache[80][2];
			bar.draw(
					graphics,
					2,
					this.screenHeight - 2 * GraphicsHelper.fontHeight
							- bar.height - 10, 0, 0);
			Sprite2.drawNumber(
					graphics,
					new StringBuffer().append("").append(itemCounts[itemCursor])
							.toString(),
					10,
					this.screenHeight - 2 * GraphicsHelper.fontHeight
							- bar.height - 10, 2,
					Sprite2.spriteCache[0]);
			GraphicsHelper.drawPixelBuffer(
					graphics,
					GraphicsHelper.shadowColor,
					0,
					this.screenHeight - GraphicsHelper.fontHeight - 10,
					this.screenWidth, GraphicsHelper.fontHeight);
			graphics.drawString(getText(109 + skill.skillId), this.textX,
					this.screenHeight - GraphicsHelper.fontHeight - 10, 0);
			// The second copy is drawn only when the text is wider than the screen, matching the
			// width test handleInput uses to scroll it.
			if (getText(109 + this.itemIds[itemCursor]).length()
					* GraphicsHelper.chineseCharWidth > this.screenWidth) {
				graphics.drawString(getText(109 + skill.skillId),
						this.textScrollX,
						this.screenHeight - GraphicsHelper.fontHeight - 10, 0);
			}
		}
		// Full rows place their three cells at c * (width + 10). In the last row a single item
		// takes the middle column and two items take the outer columns (c << 1). With 5 skills,
		// row 0 shows items 0 to 2 and row 1 shows items 3 and 4 at columns 0 and 2.
		for (int r = 0; r < pageCount; ++r) {
			if (r == pageCount - 1) {
				// An empty bag draws one placeholder cell in the middle column, with its highlight
				// and a count of 0.
				if (pageCount == 1 && remainderItems == 0) {
					Sprite2 c0 = Sprite2.spriteCache[66][0];
					c0.draw(graphics,
							startX + (c0.width + 10), startY + r
									* (c0.height + 10), 0, 0);
					// The cursor cell gets two nested rectangles on every other blink phase, so
					// the highlight flashes.
					if (blinkOn) {
						graphics.setColor(16724787);
						graphics.drawRect(startX + (c0.width + 10), startY + r
								* (c0.height + 10), c0.width - 1, c0.height - 1);
						graphics.drawRect(startX + (c0.width + 10) + 1, startY
								+ r * (c0.height + 10), c0.width - 3, c0.height - 1);
					}
					// Sprite 80[1] is a badge drawn 7 px above each cell, with the cell's count
					// written on it.
					Sprite2.spriteCache[80][1].draw(graphics, startX
							+ (c0.width + 10) + 2, startY + r * (c0.height + 10)
							- 7, 0, 0);
					Sprite2.drawNumber(graphics, "0", startX + (c0.width + 10)
							+ 10, startY + r * (c0.height + 10) - 7, 1,
							Sprite2.spriteCache[0]);
				}
				for (int c = 0; c < remainderItems; ++c) {
					Sprite2 cc;
					switch (remainderItems) {
					case 1:
						cc = Sprite2.spriteCache[66][this.itemIds[r * columns + c]];
						cc.draw(
										graphics,
										startX + (cc.width + 10),
										startY + r * (cc.height + 10),
										0, 0);
						if (itemCursor == r * columns + c && blinkOn) {
							graphics.setColor(16724787);
							graphics.drawRect(startX + (cc.width + 10), startY + r
									* (cc.height + 10), cc.width - 1, cc.height - 1);
							graphics.drawRect(startX + (cc.width + 10) + 1, startY
									+ r * (cc.height + 10), cc.width - 3, cc.height - 1);
						}
						Sprite2.spriteCache[80][1].draw(graphics, startX
								+ (cc.width + 10) + 2, startY + r * (cc.height + 10)
								- 7, 0, 0);
						Sprite2.drawNumber(graphics,
								new StringBuffer().append("")
										.append(this.itemCounts[r * columns + c])
										.toString(),
								startX + (cc.width + 10) + 10,
								startY + r * (cc.height + 10) - 7, 1,
								Sprite2.spriteCache[0]);
						break;
					case 2:
						cc = Sprite2.spriteCache[66][this.itemIds[r * columns + c]];
						cc.draw(
										graphics,
										startX + (c << 1)
												* (cc.width + 10),
										startY + r * (cc.height + 10),
										0, 0);
						if (itemCursor == r * columns + c && blinkOn) {
							graphics.setColor(16724787);
							graphics.drawRect(startX + (c << 1)
									* (cc.width + 10), startY + r
									* (cc.height + 10), cc.width - 1, cc.height - 1);
							graphics.drawRect(startX + (c << 1)
									* (cc.width + 10) + 1, startY + r
									* (cc.height + 10), cc.width - 3, cc.height - 1);
						}
						Sprite2.spriteCache[80][1].draw(graphics, startX + (c << 1)
								* (cc.width + 10) + 2, startY + r
								* (cc.height + 10) - 7, 0, 0);
						Sprite2.drawNumber(graphics,
								new StringBuffer().append("")
										.append(this.itemCounts[r * columns + c])
										.toString(),
								startX + (c << 1) * (cc.width + 10) + 10,
								startY + r * (cc.height + 10) - 7, 1,
								Sprite2.spriteCache[0]);
					default:
					}
				}
			} else {
				for (int c = 0; c < columns; ++c) {
					Sprite2 cc = Sprite2.spriteCache[66][this.itemIds[r * columns + c]];
					cc.draw(
							graphics,
							startX + c * (cc.width + 10),
							startY + r * (cc.height + 10), 0, 0);
					if (itemCursor == r * columns + c && blinkOn) {
						graphics.setColor(16724787);
						graphics.drawRect(startX + c * (cc.width + 10), startY + r
								* (cc.height + 10), cc.width - 1, cc.height - 1);
						graphics.drawRect(startX + c * (cc.width + 10) + 1, startY
								+ r * (cc.height + 10), cc.width - 3, cc.height - 1);
					}
					Sprite2.spriteCache[80][1].draw(graphics,
							startX + c * (cc.width + 10) + 2, startY + r
									* (cc.height + 10) - 7, 0, 0);
					Sprite2.drawNumber(
							graphics,
							new StringBuffer().append("")
									.append(this.itemCounts[r * columns + c]).toString(),
							startX + c * (cc.width + 10) + 10, startY + r
									* (cc.height + 10) - 7, 1, Sprite2.spriteCache[0]);
				}
			}
		}
	}

	public final void drawState(Graphics graphics) {
		// firstText marks the first plain text row, which gets a drop shadow. lastShown starts
		// equal to scrollTop, so only the row at scrollTop is drawn among the selectable rows.
		int firstText = 1;
		int lastShown = this.scrollTop;
		int rowIndex = 0;
		graphics.setFont(GraphicsHelper.font);
		int arrowShown = 0;
		Image bg = this.backgroundImage;
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (bg != null) {
			graphics.drawImage(bg, 0, 0, 0);
		}
		switch (screenState) {
		case 0:
			drawSectionIcons(graphics);
			break;
		case 1:
		case 6:
			// The load screen's prompt title is empty; the save screen asks the overwrite
			// question.
			String title = screenState == 1 ? ""
					: "Xác nhận lưu đè ?";
			Sprite2 header = Sprite2.spriteCache[83][0];
			header.draw(graphics,
					(this.screenWidth >> 1) - header.width, 15, 0, 0);
			Sprite2.spriteCache[83][2].draw(graphics, this.screenWidth >> 1,
					15, 0, 0);
			// Draws three slot boxes 60 px apart from y 60, with the corners at x 37 and 182 and
			// the edges drawn as lines between them. The selected slot uses the highlight colour.
			for (int slot = 0; slot < 3; ++slot) {
				Sprite2[] frame = Sprite2.spriteCache[7];
				graphics.setColor(158, 52, 58);
				graphics.drawLine(
						37 + frame[0].width, 60 + slot * 60 + 1,
						182, 60 + slot * 60 + 1);
				graphics.drawLine(
						37 + frame[0].width, 60 + slot * 60 + 41
								+ frame[0].height - 2, 182, 60 + slot * 60 + 41
								+ frame[0].height - 2);
				graphics.drawLine(
						38, 60 + slot * 60 + 3,
						38, 60 + slot * 60 + 41);
				graphics.drawLine(
						182 + frame[0].width - 2, 60 + slot * 60
								+ 3, 182 + frame[0].width - 2, 60 + slot * 60
								+ 41);
				frame[0].draw(graphics, 37, 60 + slot * 60, 0, 0);
				frame[1].draw(graphics, 182, 60 + slot * 60, 0, 0);
				frame[2].draw(graphics, 37, 60 + slot * 60 + 41, 0, 0);
				frame[3].draw(
						graphics,
						182,
						60 + slot * 60 + 41,
						0, 0);
				graphics.setColor(12880491);
				if (this.selectedIndex == slot) {
					graphics.setColor(16771143);
				}
				// A used slot shows its date label above its name line; an empty one shows only
				// the name line, string 32 plus the slot number.
				if (slotUsed[slot]) {
					graphics.drawString(
							slotLabels[slot],
							this.screenWidth >> 1,
							60 + slot * 60,
							Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(
							new StringBuffer().append(getText(32)).append(slot)
									.toString(),
							this.screenWidth >> 1,
							60 + slot * 60 + 3 + GraphicsHelper.fontHeight,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(
							new StringBuffer().append(getText(32)).append(slot)
									.toString(),
							this.screenWidth >> 1,
							60 + slot * 60 + 3,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			// A prompt grows until full and stays open. Once promptActive is set, it shrinks, and
			// at the end of the shrink every animation field and the prompt state go back to their
			// start.
			if (this.confirmStep == 1) {
				if (this.promptActive) {
					this.animDone = drawShrinkingBox(
							graphics,
							this.screenWidth / 2,
							60, 8,
							title,
							GraphicsHelper.font,
							17);
					if (this.animDone) {
						this.animCounter = 0;
						this.animStep = 1;
						this.dialogWidth = 0;
						this.dialogHeight = 0;
						this.promptActive = false;
						this.confirmStep = 0;
					}
					break;
				}
				this.animDone = drawGrowingBox(
						graphics, this.screenWidth / 2,
						60, 8,
						title,
						false,
						false,
						GraphicsHelper.font,
						17);
			}
			break;
		case 2:
			MusicPlayer.drawPanel(graphics, this.backgroundImage);
			break;
		case 10:
			if (this.inGame) {
				header = Sprite2.spriteCache[83][0];
				header.draw(graphics,
						(this.screenWidth >> 1) - header.width, 15, 0, 0);
				Sprite2.spriteCache[83][1].draw(graphics,
						this.screenWidth >> 1, 15, 0, 0);

				Sprite2 tab = Sprite2.spriteCache[81][0];
				int tabX = (this.screenWidth >> 1) - 2 * tab.width - 15;
				// Draws the four pause tabs. The selected tab gets the wider sprite 85, and each
				// tab stacks two sprites from set 81, with 81[5] as the shared partner and tab 3
				// paired with 81[4].
				for (int tabIndex = 0; tabIndex < 4; ++tabIndex) {
					if (tabIndex != this.selectedIndex) {
						Sprite2 sel = Sprite2.spriteCache[84][0];
						sel.draw(graphics, tabX - 3 + tabIndex
								* (sel.width + 15 - 6), 50, 0, 0);
					} else {
						Sprite2 sel = Sprite2.spriteCache[85][0];
						sel.draw(
								graphics,
								tabX - 8 + tabIndex * (sel.width + 15 - 16), 50, 0, 0);
					}
					Sprite2 tab3 = Sprite2.spriteCache[81][tabIndex];
					if (tabIndex == 3) {
						tab3.draw(
								graphics,
								tabX + tabIndex * (tab3.width + 15), 60, 0, 0);
						Sprite2 tab4 = Sprite2.spriteCache[81][tabIndex + 1];
						tab4.draw(graphics,
									tabX + tabIndex * (tab4.width + 15), 60
											+ tab4.height, 0, 0);
					} else if (tabIndex == 0) {
						tab3.draw(
								graphics,
								tabX + tabIndex * (tab3.width + 15), 60, 0, 0);
						Sprite2 tab4 = Sprite2.spriteCache[81][5];
						tab4.draw(graphics,
									tabX + tabIndex * (tab4.width + 15), 60
											+ tab4.height, 0, 0);
					} else {
						tab3.draw(
								graphics,
								tabX + tabIndex * (tab3.width + 15), 60
										+ tab3.height, 0, 0);
						Sprite2 tab4 = Sprite2.spriteCache[81][5];
						tab4.draw(graphics,
									tabX + tabIndex * (tab4.width + 15), 60, 0, 0);
					}
				}
				break;
			}
			graphics.drawImage(this.titleImage, 0, 0, 0);
			Sprite2 item = Sprite2.spriteCache[47][menuIndex];
			int btnY = this.screenHeight - 38;
			int itemW = item.width;
			// Options 0, 1 and 5 put their button left of centre with sprite 47[6] on the right;
			// options 2 to 4 swap the sides. Option 6 shows the banner, or a text fallback when no
			// banner image is loaded.
			switch (menuIndex) {
			case 0:
			case 1:
			case 5: {
				item.draw(graphics, (this.screenWidth >> 1) - item.width,
						btnY, 0, 0);
				Sprite2.spriteCache[47][6].draw(graphics,
						(this.screenWidth >> 1), btnY, 0, 0);
				break;
			}
			case 2:
			case 3:
			case 4: {
				item.draw(graphics, this.screenWidth >> 1, btnY, 0, 0);
				Sprite2 other = Sprite2.spriteCache[47][6];
				other.draw(graphics,
						(this.screenWidth >> 1) - other.width, btnY, 0, 0);
				break;
			}
			case 6:
				if (GameCanvas.bannerImage != null) {
					graphics.drawImage(
							GameCanvas.bannerImage, this.screenWidth >> 1,
							btnY, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.setColor(16711680);
					graphics.drawString("Trò chơi khác", this.screenWidth >> 1,
							btnY, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			default:
				break;
			}
			// Both arrows sit just outside the button's width and move in opposite directions with
			// bounceOffset.
			Sprite2 arrowL = Sprite2.spriteCache[82][1];
			arrowL.draw(graphics,
					(this.screenWidth >> 1) - itemW - arrowL.width
							- bounceOffset, btnY, 0, 0);
			Sprite2.spriteCache[82][0].draw(graphics,
					(this.screenWidth >> 1) + itemW + bounceOffset, btnY, 0, 0);
			String noSave = "Không có lưu trữ";
			if (this.confirmStep == 1) {
				if (this.promptActive) {
					this.animDone = drawShrinkingBox(
							graphics,
							this.screenWidth / 2,
							60, 8,
							noSave,
							GraphicsHelper.font,
							17);
					if (this.animDone) {
						this.animCounter = 0;
						this.animStep = 1;
						this.dialogWidth = 0;
						this.dialogHeight = 0;
						this.promptActive = false;
						this.promptWait = 0;
						this.confirmStep = 0;
					}
					break;
				}
				this.animDone = drawGrowingBox(
						graphics, this.screenWidth / 2,
						60, 8,
						noSave,
						false, false,
						GraphicsHelper.font,
						17);
				// Once fully grown, the "no save" box stays for 11 more frames and then starts
				// shrinking without any key.
				if (this.animDone) {
					++this.promptWait;
					if (this.promptWait > 10) {
						this.promptActive = true;
					}
				}
			}
			break;
		case 16:
			drawItemGrid(graphics);
			break;
		case 20:
			// The pause image is centred horizontally at y 111, and the highlight frame is drawn
			// one pixel outside the chosen option.
			int bannerX = GameCanvas.screenWidth - GameCanvas.pauseImage.getWidth() >> 1;
			graphics.setColor(0);
			graphics.fillRect(
					0,
					0,
					GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			graphics.drawImage(this.backgroundImage, 0, 0, 0);
			graphics.drawImage(GameCanvas.pauseImage, bannerX, 111, 0);
			graphics.setColor(16187136);
			// Options are 69 px apart, one per shopTexts entry.
			graphics.drawRect(bannerX - 1 + menuIndex * 69, 110, 61, 61);
			// The description is wrapped on '\n' to 70 px inside the screen width and drawn in a
			// 75-px-high area at y 215.
			GameCanvas.instance.drawScrollingLines(graphics, 25, 215,
					GameCanvas.screenWidth - 50, 75,
					GraphicsHelper.wrapText(shopTexts[menuIndex],
							GameCanvas.screenWidth - 50 - 20,
							GraphicsHelper.font, '\n'));
			break;
		case 21:
			graphics.setColor(0);
			graphics.fillRect(
					0,
					0,
					GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			graphics.setColor(-1);
			GameCanvas.drawNetworkMenu(
					graphics,
					GameCanvas.screenWidth,
					GameCanvas.screenHeight,
					GraphicsHelper.wrapText(GameCanvas.instance.subtitle,
							GameCanvas.screenWidth - 20, GraphicsHelper.font,
							'\n'));
			// The network screen returns early, so no row list and no corner arrows are drawn over
			// it.
			return;
		default:
			break;
		}
		// Draws the rows built by setState from top to bottom, moving y by each row's height plus
		// the 4-px gap added at the bottom of the loop.
		int y = 15;
		for (int r = 0; r < this.rowCount; ++r) {
			switch (this.rowTypes[r]) {
			case 0:
				if (this.rowImages[r] != null) {
					this.rowImages[r].draw(graphics, this.screenWidth
							- this.rowImages[r].width >> 1, y - 20, 0, 0);
				}
				if (this.rowImages[r] != null) {
					y += this.rowImages[r].height;
				}
				y += 4;
				break;
			case 3:
				graphics.setColor(15654382);
				if (this.rowWrapped[r] != null) {
					int from = 0;
					int to = this.rowWrapped[r].length;
					if (this.paging) {
						to = (from = this.pageIndex * this.linesPerPage)
								+ this.linesPerPage;
						if (to > this.rowWrapped[r].length) {
							to = this.rowWrapped[r].length;
						}
					}
					for (int line = from; line < to; ++line) {
						graphics.drawString(
								this.rowWrapped[r][line],
								this.screenWidth >> 1,
								y - 1,
								Graphics.TOP | Graphics.HCENTER);
						y += rowHeight;
					}
				} else if (this.rowTexts[r] != null) {
					graphics.setFont(GraphicsHelper.font);
					// The first plain text row is drawn first in a dark colour, one pixel left and
					// one pixel down from where the main copy goes, giving a shadow.
					if (firstText != 0) {
						firstText = 0;
						graphics.setColor(-11903629);
						graphics.setFont(GraphicsHelper.font);
						graphics.drawString(
								this.rowTexts[r],
								(this.screenWidth >> 1) - 1,
								y + 1 - 1, Graphics.TOP | Graphics.HCENTER);
						graphics.setColor(-5459259);
					}
					graphics.drawString(
							this.rowTexts[r],
							this.screenWidth >> 1,
							y - 1,
							Graphics.TOP | Graphics.HCENTER);
					y += rowHeight;
				}
				y += 4;
				break;
			case 4:
				// The separator is 100/255 of the screen width, centred: about 94 px on a 240-px
				// screen.
				int barW = this.screenWidth * 100 / 255;
				int barX = this.screenWidth - barW >> 1;
				int barY = y + 2;
				graphics.setColor(-1);
				graphics.drawLine(barX, barY, barX + barW, barY);
				y += 4;
				break;
			case 5:
				y += 2;
				break;
			default:
				// Records the selected row's y and text width; handleInput eases scrollPos and
				// animatedTextWidth toward them.
				if (rowIndex == this.selectedIndex) {
					this.focusY = y;
					this.selectedTextWidth = GraphicsHelper.font.stringWidth(
							this.rowTexts[r]);
				}
				if (rowIndex >= this.scrollTop && rowIndex <= lastShown) {
					int alpha;
					// Below full brightness, the colour becomes (alpha - 37, alpha - 48, alpha),
					// clamped at 0; alpha 127 gives (90, 79, 127). At 255 the row is drawn white.
					if ((alpha = this.rowAlpha[rowIndex]) != 255) {
						int red;
						if ((red = alpha - 37) < 0) {
							red = 0;
						}
						int green;
						if ((green = alpha - 48) < 0) {
							green = 0;
						}
						graphics.setColor(red, green, alpha);
					} else {
						graphics.setColor(alpha, alpha, alpha);
					}
					graphics.drawString(
							this.rowTexts[r],
							this.screenWidth >> 1,
							y - 1,
							Graphics.TOP | Graphics.HCENTER);
					y += lineHeight;
					// A selectable row directly followed by a text row moves the next row 8 px up.
					if (r != this.rowCount - 1
							&& this.rowTypes[r + 1] == 3) {
						y -= 8;
					}
				} else {
					y -= 4;
					if (rowIndex < this.scrollTop && arrowShown == 0) {
						arrowShown = 1;
						((Sprite2) null).draw(graphics, this.screenWidth
								- ((Sprite2) null).width >> 1, y
								- ((Sprite2) null).height - 3, 0, 0);
					}
					if (rowIndex > lastShown) {
						arrowShown = 1;
						((Sprite2) null).draw(
								graphics,
								this.screenWidth - ((Sprite2) null).width >> 1, y + 3, 0, 0);
					}
				}
				++rowIndex;
				break;
			}
			y += 4;
		}
		// The corner arrows follow the flags last given to setArrows; setState sets them per
		// sub-screen.
		if (showLeftArrow) {
			Sprite2 arrow = Sprite2.spriteCache[14][0];
			arrow.draw(graphics, 0,
					this.screenHeight - arrow.height, 0, 0);
		}
		if (showRightArrow) {
			Sprite2 arrow = Sprite2.spriteCache[14][1];
			arrow.draw(graphics, this.screenWidth
						- arrow.width,
					this.screenHeight - arrow.height, 0, 0);
		}
	}

	/**
	 * The resource holds an int count followed by that many UTF strings, which replace the whole
	 * table. The return value is the number of strings read.
	 */
	public static int loadLanguage(String name) throws IOException {
		langTexts = null;
		InputStream resourceAsStream = "".getClass().getResourceAsStream(name);
		DataInputStream stream = new DataInputStream(resourceAsStream);
		langTexts = new String[stream.readInt()];
		for (int i = 0; i < langTexts.length; ++i) {
			langTexts[i] = stream.readUTF();
		}
		stream.close();
		return langTexts.length;
	}

	public static String getText(int index) {
		if (index < 0) {
			// A byte index above 127 arrives negative and is mapped back, so (byte) 200, which is
			// -56, reads entry 200. An index past the table's end returns "No text: " followed by
			// the index instead of throwing.
			index += 256;
		}
		if (index < langTexts.length) {
			return langTexts[index];
		}
		return new StringBuffer().append("No text: ").append(index).toString();
	}

	public static void noOp() {
	}
}
