// Drives the battle screen: its state, setup, teardown and state switching.
public final class BattleScreen {

	private GameCanvas canvas;
	private World world;
	private InputState inputState;
	private static short lastKeyA = -1;
	private static short lastKeyB = -1;
	private static short lastKeyC = -1;
	private static short lastKeyD = -1;
	public static byte battleMode = 0;
	public static byte turnOwner = 1;
	public static int turnCount = 0;
	public static byte speed = 1;
	public static int elapsed = 0;
	private static byte chainA = 0;
	private static byte chainB = 0;
	private static byte bounceMargin = 0;
	public static byte phase = 0;
	private static byte chainD = 0;
	private static short actionTimer = 0;
	private static Overlay activeSprite;
	public static boolean paused = false;
	private static short savedSpeed = 0;
	public static short delay = 0;
	public static short maxHealth = 100;
	public static byte pauseCounter = 0;
	public static byte[] keyStates = new byte[8];
	public static byte[] buffer = new byte[10];
	public static int baseY = 0;
	private static boolean shaking = false;
	public static boolean paused2 = false;
	public static boolean autoPlay = false;
	public static boolean countingDown = false;
	public static byte[] animFrames;
	public static byte attackStyle = 1;
	public static byte[] buffer2;
	public static byte level = 1;
	public static byte[] backTypes;
	public static byte backCount = 1;
	public static byte advanceProgress;
	public static short bonusCount = -1;
	public static short comboBonus = 0;
	public static short deltaZ = 0;
	public static short deaths = 0;
	public static int bonus = 0;
	public static byte classIndex = 0;
	public static byte difficultyLevel = 3;
	public static byte playerLevel;
	public static byte enemyLevel;
	public static int borderImage = -1;
	public static int hoverIndex = -1;
	public static int frameImage = -1;
	public static int cursorIndex = -1;
	public static int activeItem = -1;
	public static int arrowImage = -1;
	public static int focusIndex = -1;
	protected int state;
	private int nextState;
	private int returnState;
	private int idleState;
	private static short lastSelected;
	public static short hpScale;
	public static int initialOffset;
	private int activeCount;
	private int[] activeIds;
	private byte[] moveInput;
	private int cursorRow;
	private int cursorCol;
	private int pendingIndex;
	private int lastAction;
	private int panelX;
	private int panelWidth;
	private int panelHeight;
	private int alpha;
	private int[] itemIds;
	private int itemIndex;
	private int actorIndex;
	private short menuCost;
	private int hoverItem;
	private int menuX;
	private byte pickMode;
	private int flashTimer;
	private int flashOffset;
	private int letterboxX;
	private int letterboxY;
	private static byte attackMode;
	public static short comboCount;
	private byte targetSide;
	private int targetX;
	private int targetY;
	private int exitTimer;
	private String[] labels;
	private byte[] labelFlags;
	private String labelText;
	public static boolean textReady;
	private byte messageType;
	public static byte resultCode;
	private int messageTimer;
	private short damageShown;
	private int[] damageValues;
	private int shakeX;
	private int shakeY;
	private int[] columnWidths;
	private String[] rowText;
	private boolean dirty;
	private int imageIndex;
	private byte fadeStep = 0;
	private short[][] tileGrid;
	private short[][] overlayGrid;
	private int gridWidth;
	private int gridHeight;
	private int blinkIndex = -1;
	private int blinkRate = 100;
	private int[] blinkColors = {16711680, 16777215};

	public BattleScreen(GameCanvas canvas) {
		dirty = false;
		imageIndex = -1;
		this.canvas = canvas;
		world = new World();
		inputState = new InputState(this, DataTables.keyMap);
		// The CardQueue arrays are created here and nulled in dispose, so they exist only while a
		// screen does.
		CardQueue.active = null;
		CardQueue.ids = new int[1];
		CardQueue.counts = new int[1];
		CardQueue.slots = new int[10];
		CardQueue.flags = new int[1];
		CardQueue.states = new byte[1];
		CardQueue.pending = null;
		CardQueue.size = 0;
	}

	public final void reset() {
		returnState = -1;
		state = -1;
		nextState = 40;
		moveInput = new byte[4];
		// -1 marks a move input slot as empty.
		for (int i = 3; i >= 0; i--) {
			moveInput[i] = -1;
		}
		flashTimer = 0;
		flashOffset = 0;
		cursorRow = 0;
		cursorCol = 0;
		pendingIndex = 0;
		lastAction = 20;
		// Panel width leaves a lastAction margin each side: 176 - 2*20 = 136.
		panelWidth = 176 - (lastAction << 1);
		panelHeight = 50;
		letterboxX = 0;
		letterboxY = 0;
		activeIds = null;
		activeCount = 0;
		alpha = 0;
		attackMode = 0;
		labels = new String[5];
		labelFlags = new byte[5];
		labelText = null;
		textReady = false;
		itemIds = null;
		itemIndex = 0;
		actorIndex = 0;
		menuCost = 0;
		hoverItem = 0;
		menuX = 0;
		Math.min(44, 52);
		world.playerIndex = -1;
		world.scrollStart = 0;
		if (world.actors != null) {
			// Entries are nulled before the array is dropped.
			for (int i = world.actors.length - 1; i >= 0; i--) {
				world.actors[i] = null;
			}
		}
		world.actors = null;
		world.actorCount = 0;
		world.markers = null;
		world.targets = null;
		world.trails = null;
		world.stats = new int[5];
		CardTable.reset();
		activeSprite = new Overlay((short) -1);
		activeSprite.left = 150;
		activeSprite.top = 214;
		activeSprite.attach(world.layer);
		lastSelected = -1;
		GameCanvas.stateTimer = -4;
		idleState = 40;
		attackMode = 1;
	}

	public final void dispose() {
		// Each handle is set back to -1 after release, so -1 means no image is held.
		Images.release(borderImage);
		borderImage = -1;
		Images.release(hoverIndex);
		hoverIndex = -1;
		Images.release(frameImage);
		frameImage = -1;
		Images.release(cursorIndex);
		cursorIndex = -1;
		Images.release(activeItem);
		activeItem = -1;
		Images.release(arrowImage);
		arrowImage = -1;
		Images.release(focusIndex);
		focusIndex = -1;
		Images.releaseAll();
		CardQueue.active = null;
		CardQueue.ids = null;
		CardQueue.counts = null;
		CardQueue.slots = null;
		CardQueue.flags = null;
		CardQueue.states = null;
		CardQueue.pending = null;
		CardQueue.size = 0;
		if (world != null) {
			world.release();
			world = null;
		}
		if (inputState != null) {
			InputState.reset();
			inputState = null;
		}
	}

	public final void applyState() {
		// Runs only on a change. returnState keeps the state being left, set after the switch.
		if (nextState == state) {
			return;
		}
		// Clears move input and key state so keys held in the old state do not act in the new one.
		for (int i = 3; i >= 0; i--) {
			moveInput[i] = -1;
		}
		GameCanvas.keyState = 0;

		switch (nextState) {
			case 40:
				BattleScreen screen = this;
				GameCanvas.stateTimer = 2;
				screen.alpha = 0;
				BattleScreen.resultCode = 0;
				screen.exitTimer = 0;
				BattleScreen.actionTimer = 0;
				chainA = 0;
				chainB = 0;
				bounceMargin = 0;
				chainD = 0;
				lastKeyB = -1;
				lastKeyA = -1;
				for (int i = 0; i < BattleScreen.buffer.length; i++) {
					BattleScreen.buffer[i] = 0;
				}
				break;
			case 42:
				GameCanvas.stateTimer = 28;
				// The old sound is released and collected before the new one is made, so both are
				// never held at once. soundState becomes 2 only when load succeeds.
				if (GameCanvas.sound != null) {
					GameCanvas.sound.release();
					GameCanvas.sound = null;
				}
				System.gc();
				GameCanvas.sound = new SubScreen();
				if (GameCanvas.sound.load(1, 4)) {
					GameCanvas.soundState = 2;
				}
				break;
			case 45:
				screen = this;
				GameCanvas.textPanel.setFont(GameCanvas.font);
				GameCanvas.textPanel.setPosition(screen.panelWidth, screen.panelHeight);
				GameCanvas.textPanel.setColor(8184575);
				screen.canvas.scrollOffset = 0;
				screen.cursorCol = 0;
				GameCanvas.textPanel.setText(GameStrings.dialogues[GameCanvas.language][BattleRules.steps[screen.cursorRow][screen.cursorCol][1]]);
				CardQueue.active.frame = 0;
				CardQueue.active.timer = 0;
				break;
			case 46:
				screen = this;
				// Clears highlight on each visible actor from scrollStart on,
				// DataTables.visibleRows of them.
				for (int j = world.scrollStart; j < screen.world.scrollStart + DataTables.visibleRows; j++) {
					screen.world.actors[j].highlight = 0;
				}
				break;
			case 47:
				screen = this;
				canvas.scrollOffset = 0;
				GameCanvas.textPanel.setPosition(128, 66);
				GameCanvas.textPanel.setFont(GameCanvas.font);
				GameCanvas.textPanel.setText(screen.labelText);
				GameCanvas.textPanel.setColor(16777215);
				break;
			case 48:
				screen = this;
				itemIndex = 0;
				screen.menuX = 16;
				screen.rowText = new String[1];
				screen.columnWidths = new int[1];
				screen.columnWidths[0] = 64;
				// Menu height is (itemIds[0] + 1) rows: itemIds[0] = 4 with lineHeight 12 gives
				// 60.
				GameCanvas.listMenu.setup(screen.columnWidths[0], (screen.itemIds[0] + 1) * GameCanvas.lineHeight, GameCanvas.font, screen.columnWidths[0], GameCanvas.lineHeight, 0, screen.columnWidths);
				// For type 181 no dialogue row is added and the first item starts hovered.
				if (screen.world.actors[screen.actorIndex].typeId == 181) {
					screen.pickMode = 1;
					screen.hoverItem = screen.itemIds[screen.itemIndex + 1];
				} else {
					screen.pickMode = 0;
					screen.hoverItem = -1;
					screen.rowText[0] = GameStrings.dialogueLabel[GameCanvas.language];
					GameCanvas.listMenu.addRow(0, screen.rowText);
				}
				// itemIds[0] holds the bound; item entries start at index 1.
				for (int i = 1; i < screen.itemIds[0]; i++) {
					// Item ids index the name table offset by 40.
					screen.rowText[0] = GameStrings.emptyPairs[GameCanvas.language][screen.itemIds[i] - 40];
					// && binds before ||, so kind 3 is always marked finished and kind 2 only when
					// unlocked.
					if (CardTable.cards[screen.itemIds[i]].kind == 2 && CardTable.isUnlocked(screen.itemIds[i]) || CardTable.cards[screen.itemIds[i]].kind == 3) {
						String[] strings = screen.rowText;
						String text = strings[0];
						strings[0] = new StringBuffer(String.valueOf(text)).append("(").append(GameStrings.finishedLabel).append(")").toString();
					}
					GameCanvas.listMenu.addRow(0, screen.rowText);
				}
				break;
			case 50:
				screen = this;
				if (GameCanvas.sound != null) {
					GameCanvas.sound.release();
					GameCanvas.sound = null;
				}
				System.gc();
				GameCanvas.sound = new SubScreen();
				if (GameCanvas.sound.load(1, 3)) {
					GameCanvas.soundState = 2;
				}
				int i = 0;
				short amount;
				if (BattleScreen.bonusCount > 0) {
					// Integer division drops the remainder: bonusCount 25 gives 2*3 = 6.
					amount = (short) (BattleScreen.bonusCount / 10 * 3);
				} else if ((amount = (short) ((Math.abs(BattleScreen.bonusCount) * 10 - BattleScreen.comboBonus) / (Math.abs(BattleScreen.bonusCount) / 3) * 3)) < 0) {
					amount = 0;
				}
				short base = (short) (amount + 20);
				if (BattleScreen.classIndex == 5) {
					// For classIndex 5 the player's hp is replaced by savedSpeed before scoring,
					// so the rank uses that value. classIndex is cleared further down.
					screen.world.actors[screen.world.playerIndex].hp = BattleScreen.savedSpeed;
				}
				// Rank 0..5 from the bonus and the player's remaining health share
				short score;
				int rank;
				// Health share counts in tenths, times 4: hp 75 of 100 gives 7500/100 = 75, /10 =
				// 7, << 2 = 28. With base 29 the score is 57, rank 2.
				if ((score = (short) (base + (screen.world.actors[screen.world.playerIndex].hp * 100 / screen.world.actors[screen.world.playerIndex].maxHp / 10 << 2))) <= 30) {
					rank = 0;
				} else if (score <= 50) {
					rank = 1;
				} else if (score <= 70) {
					rank = 2;
				} else if (score <= 85) {
					rank = 3;
				} else if (score <= 95) {
					rank = 4;
				} else {
					rank = 5;
				}
				// Rank slot is chapterIndex*4 + stageIndex, so chapter 2 stage 1 writes slot 9.
				// Chapters stay apart only while stageIndex is 0..3.
				GameCanvas.slots[(screen.canvas.chapterIndex << 2) + screen.canvas.stageIndex] = (byte) rank;
				// Coins and gems are added here and in state 53, on both exit paths.
				GameCanvas.coins += BattleScreen.deltaZ;
				GameCanvas.gems += BattleScreen.deaths;
				// dispose sets world to null, so every read of world.actors must come before this
				// call.
				screen.dispose();
				if (BattleScreen.classIndex == 5) {
					BattleScreen.classIndex = 0;
				}
				// Loaded after dispose, so releaseAll inside it does not free this image.
				screen.imageIndex = Images.load("ui5");
				GameCanvas.effects.clear();
				// When progress already covers this stage, bonus is reset to 0.
				if (screen.canvas.progress >= (screen.canvas.chapterIndex << 2) + screen.canvas.stageIndex + 1) {
					BattleScreen.bonus = 0;
				}
				screen.canvas.resetCursor();
				break;
			case 51:
				capCounters();
				break;
			case 52:
				loadLayout();
				break;
			case 53:
				screen = this;
				GameCanvas.coins += BattleScreen.deltaZ;
				GameCanvas.gems += BattleScreen.deaths;
				// Stars only ever go up, to advanceProgress + 1.
				if (GameCanvas.stars < BattleScreen.advanceProgress + 1) {
					GameCanvas.stars = (byte) (BattleScreen.advanceProgress + 1);
				}
				screen.dispose();
				screen.canvas.resetCursor();
				break;
		}
		returnState = state;
		state = nextState;
	}

}
