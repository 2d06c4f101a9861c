/*
 * Runs one battle as a state machine over codes 40 to 53. applyState does the entry work when
 * nextState differs from state, updateFrame advances the current state, the key handlers turn keys
 * into moves, attacks and menu choices, and paintScreen draws the current state. Units, nodes and
 * effects live in World; each update, collectVisible builds the sorted activeIds list that the AI,
 * movement, resolveInteractions, separateSprites, evaluateAttack and resolveAttack all walk. Unit
 * events pass through conditionMet, findUnitIndex and handleEvent. Many fields are static and
 * shared with GameCanvas, CardQueue, CardTable and InputState, and dispose nulls world, so nothing
 * may touch world.units after it.
 */
import javax.microedition.lcdui.Graphics;

// Drives the battle screen: its state, setup, teardown and state switching.
public final class BattleScreen {

    /**
     * Owning canvas; it supplies progress, chapter and stage indices, scrollOffset and panel
     * drawing for the result, map and dialogue states.
     */
    private GameCanvas canvas;
    /**
     * Created in the constructor and set to null by dispose, so world.units may only be read
     * before dispose runs in states 44, 50 and 53.
     */
    private World world;
    private InputState inputState;
    /**
     * -1 hides the enemy bar (enemyBarUnit) and leaves no damage trail (the two sums).
     */
    private static short enemyBarUnit = -1;
    /**
     * Frames left before the enemy health bar hides. Each hit or heal on an enemy sets it to 30,
     * and state 41 counts it down, clearing enemyBarUnit when it reaches 0.
     */
    private static short enemyBarTimer = -1;
    /**
     * Damage dealt to enemyBarUnit that drawBar still shows as a trailing segment. A hit on the
     * same unit adds to it, a hit on another unit replaces it, and each drawBar call wears it down
     * by maxValue / 25.
     */
    private static short enemyDamageSum = -1;
    /**
     * Damage the player took that still shows as a trail on the player bar. resolveAttack adds the
     * hp actually lost, and drawBar wears it down by maxHp / 25 on each paint.
     */
    private static short heroDamageSum = -1;
    /**
     * Reset to 0 when a result screen moves on to the next stage of the same chapter.
     */
    public static byte summon = 0;
    /**
     * heroLevel and heroExperience are raised by capCounters, and each level needs 1000 times the
     * current level. The stats screen shows a value of 80 + 20 * heroLevel beside it.
     */
    public static byte heroLevel = 1;
    public static int heroExperience = 0;
    /**
     * Levelled by capCounters at 1600 times the current level. The stats screen derives its slot
     * count and percentage values from it.
     */
    public static byte skillLevel = 1;
    public static int skillExperience = 0;
    /**
     * Extra movement per step for the player while a speed pickup lasts. It is half the player's
     * speed at pickup time and is cleared when boostTimer runs out.
     */
    private static byte speedBoost = 0;
    public static byte critChance = 0; // 主角暴击率（百分比）
    /**
     * Set by a kind-41 pickup to half the player's power and added to the base of every normal
     * player attack. It is cleared when boostTimer reaches 0.
     */
    private static byte attackBoost = 0; // 主角攻击加成
    /**
     * Set by a kind-42 pickup to half the player's defense. It is added to defense only when the
     * player is the target of a normal attack, not of a skill.
     */
    private static byte defenseBoost = 0; // 主角防御加成
    private static byte chainD = 0;
    /**
     * Frames left on the current stat pickup. Each pickup of kind 41 to 43 sets it to 3000,
     * updateAll counts it down once per call, and the icon is painted only while it is positive.
     */
    private static short boostTimer = 0;
    /**
     * HUD icon at 150, 214 that shows the kind of the last stat pickup. reset recreates it with
     * kind -1.
     */
    private static Overlay boostIcon;
    /**
     * Becomes true on the first switch into class 5 and stays true, so later switches restore
     * savedHp instead of starting at full hp.
     */
    public static boolean sixthHeroUsed = false;
    /**
     * Swapped with the player's hp on every switch into or out of class 5, so each form keeps its
     * own hp. For class 5, state-50 scoring also reads it.
     */
    private static short savedHp = 0;
    public static short meter = 0; // 命中或受击时累积的计量值
    /**
     * Cap for meter. Every gain is clamped to it, and the key-7 special costs 50 of it.
     */
    public static short meterMax = 100;
    /**
     * Index into cellStates for the map cell being played. The map view highlights it, and several
     * checks read cellStates at this index.
     */
    public static byte currentCell = 0;
    /**
     * Progress counters, one per map cell. A value above 9 marks a finished cell: event -3 adds 10
     * once, updateRules then clears enemies there, and drawBattle paints it in the finished color.
     * A grade-3 kill adds 1 to every entry.
     */
    public static byte[] cellStates = new byte[8];
    /**
     * poolCounts[0] and poolCounts[1] hold how many units of each spawn pool are still due in the current
     * phase.
     */
    public static byte[] poolCounts = new byte[10];
    /**
     * Top edge of the band where new and respawned units are placed. spawnWave adds a roll of up
     * to 100 and respawnSprites a roll of up to 70.
     */
    public static int spawnY = 0;
    /**
     * True once the current wave has nothing left to spawn or fight. It gates map changes through
     * event -3, shows the blinking GO text and reveals units of kind 161.
     */
    private static boolean waveCleared = false;
    public static boolean hero3ImagesUsed = false;
    public static boolean hero5ImagesUsed = false;
    /**
     * Endless mode. Waves come from spawnWave by phase, the map key is ignored, and the end goes
     * to result state 53 instead of 44.
     */
    public static boolean challengeMode = false;
    /**
     * Unit kinds that spawnWave picks from: firstKinds for poolCounts[0], secondKinds for
     * poolCounts[1], and thirdKinds for the extra unit every tenth phase. Each count field is the
     * roll bound used to index its array.
     */
    public static byte[] firstKinds;
    public static byte firstKindCount = 1;
    public static byte[] secondKinds;
    public static byte secondKindCount = 1;
    public static byte[] thirdKinds;
    public static byte thirdKindCount = 1;
    /**
     * Wave number in challenge mode. It sets wave sizes in spawnWave and the music track on load,
     * and rises by one each time checkWaveCleared finds the wave done.
     */
    public static byte phase;
    /**
     * Time limit, counted down in state 41 every 20 frames. -1 turns it off, and on the result
     * screen its remaining value feeds the score.
     */
    public static short countdown = -1;
    /**
     * Battle time shown on the result screen. It rises by one every 20 frames in state 41 and
     * stays below 10000.
     */
    public static short elapsedSeconds = 0;
    /**
     * kills counts defeated units of kind 6 to 35, and eliteKills counts those among them of kind
     * 26 and above or grade above 1. Both are added to GameCanvas coins and gems when the battle
     * ends.
     */
    public static short kills = 0;
    public static short eliteKills = 0;
    /**
     * Sum of scoreValue over defeated units. capCounters adds it to both experience counters, and
     * state 50 zeroes it when this stage was already cleared before.
     */
    public static int experienceEarned = 0;
    /**
     * Current hero class, 0 to 5. It indexes DataTables.classSprites and decides which image sets
     * switchHero loads.
     */
    public static byte classIndex = 0;
    /**
     * comboLevel counts the current normal-attack chain from 1 up to maxComboLevel. It scales the
     * player's normal damage by 95 + 5 * comboLevel percent, and at the top level it makes box-51
     * hits precise.
     */
    public static byte maxComboLevel = 3;
    public static byte comboLevel;
    public static byte comboCount;
    /**
     * Image handles from Images, where -1 means none is loaded. dispose releases each and puts it
     * back to -1, and paintGame draws from them without checks.
     */
    public static int borderImage = -1;
    public static int hudDigitsImage = -1;
    public static int damageDigitsImage = -1;
    public static int barTileImage = -1;
    public static int barIconImage = -1;
    public static int elementImage = -1;
    public static int shadowImage = -1;
    public static boolean renderActive;
    /**
     * state is the active screen code, and nextState is the requested one that applyState applies.
     * returnState is the state before the last change, used to go back after dialogue and help.
     */
    protected int state;
    private int nextState;
    private int returnState;
    /**
     * State that loading and timed transitions hand over to. The last loading step sets it to 41
     * for free play, or to 46 when InputState is holding.
     */
    private int idleState;
    private static short lastMapId;
    public static short mapId;
    /**
     * Entry marker id for the next map, set together with mapId by event -3.
     */
    public static int entryPoint;
    private int activeCount;
    /**
     * Indices of the units near the camera, rebuilt by collectVisible and sorted for drawing. The
     * update, collision and paint loops all walk it from the end.
     */
    private int[] activeIds;
    /**
     * Pressed directions in order, newest at index 0, with -1 in empty slots. Key presses push to
     * the front and releases remove the matching entry. State 41 moves the player by index 0
     * alone.
     */
    private byte[] moveInput;
    /**
     * dialogueRow selects a script in BattleRules.dialogueScripts and dialogueEntry the current
     * line in it. Each line holds a speaker index at [0] and a text index at [1].
     */
    private int dialogueRow;
    private int dialogueEntry = 0;
    /**
     * InputState index to clear when the dialogue closes. It is -1 when the dialogue came from
     * talking, so nothing is cleared.
     */
    private int pendingIndex;
    private int panelMargin;
    private int dialogueTop;
    private int panelWidth;
    private int panelHeight;
    /**
     * Loading progress in state 40. Step 0 starts the load, then one step runs per frame up to
     * introSteps + 5, and the loading bar shows it against that total.
     */
    private int loadStep;
    /**
     * Menu data from BattleRules.checkItems. itemIds[0] is the number of menu rows, and the later
     * entries are item ids, used directly in CardTable and minus 40 for names.
     */
    private int[] itemIds;
    private int itemIndex;
    /**
     * Unit whose event opened the item menu; its kind decides the menu mode.
     */
    private int actorIndex;
    /**
     * Id of the unit being talked to, used with lastMapId to find the dialogue script.
     */
    private short talkTargetId;
    /**
     * Item id under the menu cursor, or -1 when the cursor is on the talk row or the closing row.
     */
    private int hoverItem;
    private int menuX;
    /**
     * In mode 0, row 0 is the talk entry and the rows from 1 are items. In mode 1 (actor kind
     * 181), the rows are items only and the last index closes the menu.
     */
    private byte menuMode;
    /**
     * shakeTimer counts down the screen shake. While it is positive, shakeOffset swings between +2
     * and -2 on alternate frames, and paintGame shifts the map and units by it.
     */
    private int shakeTimer = 0;
    private int shakeOffset = 0;
    /**
     * Black borders in pixels for maps smaller than the 176-pixel-wide view. letterboxY is at
     * least 32, which leaves room for the HUD bars.
     */
    private int letterboxX = 0;
    private int letterboxY = 0;
    /**
     * Bit flags. Bit 0 or bit 1 lets the player attack, and bit 1 also stops respawns and enables
     * the enemiesCleared check.
     */
    static byte attackMode;
    public static short heroKind = 0;
    /**
     * fadeMode 1 or 2, with fadeColor and fadeStep, drives the full-screen fade in state 46.
     * fadeStep moves one step toward 0 every frame.
     */
    private byte fadeMode;
    private int fadeColor;
    private int fadeStep;
    /**
     * Frames until InputState is sent to script 0. While it is positive, respawns are held.
     */
    private int exitTimer;
    /**
     * Five on-screen notices and their frame timers. A timer of 0 marks a free slot, and
     * drawMessages counts the timers down while sliding the text in and out.
     */
    private String[] messages;
    private byte[] messageTimers;
    /**
     * Text shown by help state 47, set by event -10.
     */
    private String helpText;
    /**
     * Set by the action and attack keys in state 41 and cleared at the end of each game update, so
     * a press lasts one frame. conditionMet requires it for conditions with bit 4.
     */
    public static boolean actionPressed;
    /**
     * Frames to pause play after checkEnemiesCleared finds the field clear while input is busy.
     * checkEnemiesCleared decrements it while it is positive.
     */
    private byte busyFrames;
    /**
     * Set to 1 once no category-2 unit is in a nonzero state, and reset by the state-40 setup.
     * Condition -1 in conditionMet is met only while it is 1.
     */
    public static byte enemiesCleared;
    private int comboIndex;

    // ---- 战斗系统状态 ----
    private short computedDamage; // 伤害值

    private int[] moveBox; // 移动时使用的碰撞框
    /**
     * Per-axis step sizes of the last stepTowardPosition call, kept as fields across its stages.
     */
    private int stepX;
    private int stepY;
    /**
     * A single column width and row text buffer, reused for each row added to the item menu.
     */
    private int[] columnWidths;
    private String[] rowText;
    /**
     * Set when a combo step starts. The next state-41 game update nudges the player 3 px and
     * clears it.
     */
    private boolean nudgePending = false;
    /**
     * Image handle for the result screen bars. It is loaded in state 50 and released when the
     * result is confirmed.
     */
    private int resultImage = -1;
    /**
     * Level-up popup. capCounters sets -1, -2 or -3, and the first confirm press flips it positive
     * so that paintScreen shows it; 1 adds the hero line and 2 the skill line.
     */
    private byte popupType = 0;
    /**
     * Rectangles of the map view for the current stage: mapCells gives x, y, width and height per
     * cell, and mapPaths gives the connecting bars. cellsMinX and cellsMinY hold the smallest cell
     * corner.
     */
    private short mapCells[][];
    private short mapPaths[][];
    private int cellsMinX;
    private int cellsMinY;
    /**
     * Full-screen flash. flashFrame is -1 when off and otherwise the frame index, flashLength caps
     * its length, and flashColors are the two colors the pattern picks from. While it runs in free
     * play, unit AI and collisions pause.
     */
    private int flashFrame = -1;
    private int flashLength = 100;
    private int flashColors[] = {0xFF << 16 , 0xFF << 16 | 0xFF << 8 | 0xFF};

	/**
	 * Creates World and InputState and gives CardQueue fresh one-element arrays and a ten-slot
	 * items array. CardQueue.active stays null, so the first load binds it to the player and fills
	 * the player's hp.
	 */
	public BattleScreen(GameCanvas canvas) {
		nudgePending = false;
		resultImage = -1;
		this.canvas = canvas;
		world = new World();
		inputState = new InputState(this, DataTables.scriptStarts);
		CardQueue.active = null;
		CardQueue.ids = new int[1];
		CardQueue.counts = new int[1];
		CardQueue.items = new int[10];
		CardQueue.flags = new int[1];
		CardQueue.states = new byte[1];
		CardQueue.pending = null;
		CardQueue.size = 0;
	}

	/**
	 * Returns per-battle fields to their start values and empties World. state -1 with nextState
	 * 40 makes the next applyState run the state-40 setup, which replaces the stateTimer set here
	 * with 2.
	 */
	public final void reset() {
		returnState = -1;
		state = -1;
		nextState = 40;
		moveInput = new byte[4];
		// Empties the direction queue; -1 is the empty marker used throughout.
		for (int i = 3; i >= 0; i--) {
			moveInput[i] = -1;
		}
		shakeTimer = 0;
		shakeOffset = 0;
		dialogueRow = 0;
		dialogueEntry = 0;
		pendingIndex = 0;
		panelMargin = 20;
		// Panel width leaves a panelMargin margin each side: 176 - 2*20 = 136.
		panelWidth = 176 - (panelMargin << 1);
		panelHeight = 50;
		letterboxX = 0;
		letterboxY = 0;
		activeIds = null;
		activeCount = 0;
		loadStep = 0;
		attackMode = 0;
		messages = new String[5];
		messageTimers = new byte[5];
		helpText = null;
		actionPressed = false;
		itemIds = null;
		itemIndex = 0;
		actorIndex = 0;
		talkTargetId = 0;
		hoverItem = 0;
		menuX = 0;
		// playerIndex stays -1 until the load sets it, and every later player access depends on
		// that.
		world.playerIndex = -1;
		world.highlightStart = 0;
		// Each unit is nulled before the array is dropped, so no slot keeps a reference.
		if (world.units != null) {
			for (int i = world.units.length - 1; i >= 0; i--) {
				world.units[i] = null;
			}
		}
		world.units = null;
		world.unitCount = 0;
		world.nodes = null;
		world.depthHints = null;
		world.effects = null;
		world.cursorIndices = new int[5];
		CardTable.reset();
		// A new icon of kind -1 bound to the world's sprite set. Pickups later change its kind,
		// and it is painted only while boostTimer is positive.
		boostIcon = new Overlay((short) -1);
		boostIcon.x = 150;
		boostIcon.y = 214;
		boostIcon.bind(world.spriteSet);
		lastMapId = -1;
		GameCanvas.stateTimer = -4;
		// Replaced by 41 or 46 on the last loading step.
		idleState = 40;
		attackMode = 1;
	}

	/**
	 * Releases the HUD images, drops CardQueue storage, releases World and resets InputState.
	 * Afterwards world and inputState are null, so only code that never touches units may run.
	 * World and InputState are released only when still non-null.
	 */
	public final void dispose() {
		Images.release(borderImage);
		borderImage = -1;
		Images.release(hudDigitsImage);
		hudDigitsImage = -1;
		Images.release(damageDigitsImage);
		damageDigitsImage = -1;
		Images.release(barTileImage);
		barTileImage = -1;
		Images.release(barIconImage);
		barIconImage = -1;
		Images.release(elementImage);
		elementImage = -1;
		Images.release(shadowImage);
		shadowImage = -1;
		// Images.clear runs after the handles are released, so an image loaded after dispose, such
		// as resultImage, is not affected.
		Images.clear();
		CardQueue.active = null;
		CardQueue.ids = null;
		CardQueue.counts = null;
		CardQueue.items = null;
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

	/**
	 * Runs the entry work of nextState once, then makes it the current state and keeps the old one
	 * in returnState. When nothing has changed it returns at once, so it can be called every
	 * frame.
	 */
	public final void applyState() {
		if (nextState == state) {
			return;
		}
		// Queued directions and key state from the previous state are dropped, so a held key does
		// not carry over.
		for (int i = 3; i >= 0; i--) {
			moveInput[i] = -1;
		}
		GameCanvas.keyState = 0;

		switch (nextState) {
			case 40:
				// Two frames of waiting before loading begins, since state 40 counts this down to
				// 0 first.
				GameCanvas.stateTimer = 2;
				this.loadStep = 0;
				BattleScreen.enemiesCleared = 0;
				this.exitTimer = 0;
				BattleScreen.boostTimer = 0;
				attackBoost = 0;
				defenseBoost = 0;
				speedBoost = 0;
				chainD = 0;
				enemyBarTimer = -1;
				enemyBarUnit = -1;
				// Spawn pools are emptied so that checkWaveCleared starts from zero; spawnWave
				// refills them in challenge mode.
				for (int i = 0; i < BattleScreen.poolCounts.length; i++) {
					BattleScreen.poolCounts[i] = 0;
				}
				break;
			case 42:
				// State 42 counts this down and moves on when it reaches 1, so about 27 frames
				// pass on the new track first.
				GameCanvas.stateTimer = 28;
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
				GameCanvas.textPanel.setFont(GameCanvas.font);
				GameCanvas.textPanel.setSize(this.panelWidth, this.panelHeight);
				GameCanvas.textPanel.setColor(8184575);
				this.canvas.scrollOffset = 0;
				this.dialogueEntry = 0;
				// Element [1] of a script line indexes the dialogue text; element [0], the
				// speaker, is read by paintScreen.
				GameCanvas.textPanel.setText(Texts.dialogues[GameCanvas.language][BattleRules.dialogueScripts[this.dialogueRow][this.dialogueEntry][1]]);
				// Needs CardQueue.active, which the load binds to the player unit.
				CardQueue.active.frame = 0;
				CardQueue.active.timer = 0;
				break;
			case 46:
				// Clears highlight on each visible actor from highlightStart on,
				// DataTables.highlightCount of them.
				for (int j = world.highlightStart; j < this.world.highlightStart + DataTables.highlightCount; j++) {
					this.world.units[j].highlight = 0;
				}
				break;
			case 47:
				canvas.scrollOffset = 0;
				GameCanvas.textPanel.setSize(128, 66);
				GameCanvas.textPanel.setFont(GameCanvas.font);
				GameCanvas.textPanel.setText(this.helpText);
				GameCanvas.textPanel.setColor(16777215);
				break;
			case 48:
				itemIndex = 0;
				this.menuX = 16;
				this.rowText = new String[1];
				this.columnWidths = new int[1];
				this.columnWidths[0] = 64;
				// The list is sized to itemIds[0] + 1 line heights with one 64-pixel column.
				GameCanvas.listMenu.setup(this.columnWidths[0], (this.itemIds[0] + 1) * GameCanvas.lineHeight, GameCanvas.font, this.columnWidths[0], GameCanvas.lineHeight, 0, this.columnWidths);
				// An actor of kind 181 opens an item-only list with the first item already
				// hovered. Any other actor gets a talk row first.
				if (this.world.units[this.actorIndex].kind == 181) {
					this.menuMode = 1;
					this.hoverItem = this.itemIds[this.itemIndex + 1];
				} else {
					this.menuMode = 0;
					this.hoverItem = -1;
					this.rowText[0] = Texts.dialogueLabel[GameCanvas.language];
					GameCanvas.listMenu.addRow(0, this.rowText);
				}
				// Adds rows for the ids in itemIds[1] to itemIds[itemIds[0] - 1]. Names are found
				// at item id minus 40, and finished items get a suffix.
				for (int i = 1; i < this.itemIds[0]; i++) {
					this.rowText[0] = Texts.itemNames[GameCanvas.language][this.itemIds[i] - 40];
					// An item counts as finished when its card kind is 2 and it is unlocked, or
					// when its kind is 3.
					if (CardTable.entries[this.itemIds[i]].kind == 2 && CardTable.isUnlocked(this.itemIds[i]) || CardTable.entries[this.itemIds[i]].kind == 3) {
						this.rowText[0] = this.rowText[0] + "(" + Texts.finishedLabel[GameCanvas.language] + ")";
					}
					GameCanvas.listMenu.addRow(0, this.rowText);
				}
				break;
			case 50:
				if (GameCanvas.sound != null) {
					GameCanvas.sound.release();
					GameCanvas.sound = null;
				}
				System.gc();
				GameCanvas.sound = new SubScreen();
				if (GameCanvas.sound.load(1, 3)) {
					GameCanvas.soundState = 2;
				}
				short amount;
				// The time bonus depends on the countdown. A running or expired limit gives 3
				// points for each full 10 left.
				if (BattleScreen.countdown >= 0) {
					// Integer division drops the remainder: countdown 25 gives 2*3 = 6, a countdown
					// run out (0) gives 0.
					amount = (short) (BattleScreen.countdown / 10 * 3);
				} else if ((amount = (short) ((Math.abs(BattleScreen.countdown) * 10 - BattleScreen.elapsedSeconds) / (Math.abs(BattleScreen.countdown) / 3) * 3)) < 0) {
					amount = 0;
				}
				// base is the bonus plus 20, so a battle with no bonus starts at 20.
				short base = (short) (amount + 20);
				if (BattleScreen.classIndex == 5) {
					// For classIndex 5 the player's hp is replaced by savedHp before scoring,
					// so the rank uses that value. classIndex is cleared further down.
					this.world.units[this.world.playerIndex].hp = BattleScreen.savedHp;
				}
				// Rank 0..5 from the bonus and the player's remaining health share
				short score;
				int rank;
				// Health adds four points per full 10% left. Hp 75 of 100 gives 75 / 10 = 7, times
				// 4 = 28, and with base 26 the score is 54, which is rank 2.
				if ((score = (short) (base + (this.world.units[this.world.playerIndex].hp * 100 / this.world.units[this.world.playerIndex].maxHp / 10 << 2))) <= 30) {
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
				// Four stages per chapter: the rank is stored at chapterIndex * 4 + stageIndex,
				// the same index the progress check below uses.
				GameCanvas.slots[(this.canvas.chapterIndex << 2) + this.canvas.stageIndex] = (byte) rank;
				// Kills become coins and elite kills become gems.
				GameCanvas.coins += BattleScreen.kills;
				GameCanvas.gems += BattleScreen.eliteKills;
				// dispose sets world to null, so every read of world.units must come before this
				// call.
				this.dispose();
				if (BattleScreen.classIndex == 5) {
					BattleScreen.classIndex = 0;
				}
				// Loaded after dispose, so the clear inside it does not free this image.
				this.resultImage = Images.load("ui5");
				GameCanvas.imageBank.clear();
				// When progress already covers this stage, experienceEarned is reset to 0.
				if (this.canvas.progress >= (this.canvas.chapterIndex << 2) + this.canvas.stageIndex + 1) {
					BattleScreen.experienceEarned = 0;
				}
				this.canvas.resetCursor();
				break;
			case 51:
				// Adds this battle's experience to both counters and sets the level-up popup for
				// the stats screen.
				capCounters();
				break;
			case 52:
				// Loads the stage map layout and mission text for state 52.
				loadLayout();
				break;
			case 53:
				// Challenge-mode end: rewards as in state 50, plus the best wave reached.
				GameCanvas.coins += BattleScreen.kills;
				GameCanvas.gems += BattleScreen.eliteKills;
				// Stars only ever go up, to phase + 1.
				if (GameCanvas.stars < BattleScreen.phase + 1) {
					GameCanvas.stars = (byte) (BattleScreen.phase + 1);
				}
				// dispose runs after the last reads of battle data; the state-53 screen only uses
				// static counters.
				this.dispose();
				this.canvas.resetCursor();
				break;
		}
		// returnState is taken before state changes, so it names the state being left.
		returnState = state;
		state = nextState;
	}

    /**
     * Advances the battle by one frame. fadeStep and the shared stateTimer always move one step
     * toward zero, and each state reads the timer's sign differently.
     */
    public final void updateFrame() {
        // fadeStep eases toward 0 by one each frame. paintScreen 46 shows a solid fadeColor screen
        // only when it is 0 in fadeMode 2.
        if (this.fadeStep > 0) {
            this.fadeStep--;
        } else if (this.fadeStep < 0) {
            this.fadeStep++;
        }

        switch (this.state) {
            case 40: {
                GameCanvas.updateSound((byte) 1);
                // A positive timer is a pre-load wait. A negative timer is a post-load delay that
                // hands over to idleState at -1. At zero, one loading step runs.
                if (GameCanvas.stateTimer > 0) {
                    GameCanvas.stateTimer--;
                } else if (GameCanvas.stateTimer < 0) {
                    GameCanvas.stateTimer++;
                    if (GameCanvas.stateTimer == -1) {
                        this.nextState = this.idleState;
                    }
                } else {
                    // Shake and fade are reset on every loading frame.
                    this.shakeTimer = 0;
                    this.shakeOffset = 0;
                    this.fadeMode = 1;
                    this.fadeColor = 0;
                    this.fadeStep = 0;
                    // Loading runs in steps, one per frame
                    if (this.loadStep == 0) {
                        InputState.clear();
                        hero3ImagesUsed = false;
                        hero5ImagesUsed = false;
                        // mapId selects attackMode: -2 gives 2, -1 gives 0 and also resets combo
                        // and busy counters, and any other value gives 1.
                        switch (mapId) {
                            case -2:
                                attackMode = 2;
                                heroKind = DataTables.classSprites[classIndex];
                                break;

                            case -1:
                                attackMode = 0;
                                heroKind = DataTables.classSprites[classIndex];
                                this.comboIndex = 0;
                                this.busyFrames = 0;
                                break;
                            default:
                                attackMode = 1;
                                heroKind = DataTables.classSprites[classIndex];
                                break;
                        }
                        world.showMessage(String.valueOf(mapId));
                        // Tracks 1 and 2 alternate with the parity of phase: phase 0 plays track 1
                        // and phase 1 plays track 2.
                        int track = 1 + phase % 2;
                        // A sound object that already holds this track is kept; otherwise it is
                        // released and recreated. load is called in both cases.
                        if (GameCanvas.sound != null && GameCanvas.sound.trackIndex != track) {
                            GameCanvas.sound.release();
                            GameCanvas.sound = null;
                            System.gc();
                            GameCanvas.sound = new SubScreen();
                        } else if (GameCanvas.sound == null) {
                            System.gc();
                            GameCanvas.sound = new SubScreen();
                        }
                        if (GameCanvas.sound.load(1, track)) {
                            GameCanvas.soundState = 2;
                        }
                        // world.load builds the map for mapId, and its later steps run one per
                        // frame below.
                        this.world.load(mapId, false);
                        waveCleared = false;
                        this.loadStep++;
                    } else if (this.loadStep <= this.world.introSteps + 1) {
                        this.world.loadStep(this.loadStep - 1);
                        this.loadStep++;
                    } else if (this.loadStep == this.world.introSteps + 2) {
                        // One id slot is allocated per unit, plus DataTables.bulletSlots.
                        this.activeIds = new int[this.world.unitCount + DataTables.bulletSlots];
                        // Only the first load of the battle binds CardQueue.active and fills the
                        // player's hp. Later map changes keep the hp the player had.
                        if (CardQueue.active == null) {
                            CardQueue.active = this.world.units[this.world.playerIndex];
                            this.world.units[this.world.playerIndex].hp = this.world.units[this.world.playerIndex].maxHp;
                            CardQueue.order[0] = CardQueue.defaultOrder[0];
                        }
                        // The player always ends up on team 0.
                        this.world.units[this.world.playerIndex].team = 0;
                        this.loadStep++;
                    } else if (this.loadStep == this.world.introSteps + 3) {
                        this.world.camera.build();
                        // Center the map when it is smaller than the view
                        if ((this.world.mapWidth << this.world.widthShift) < 176) {
                            // Example: an 8-tile map with widthShift 4 is 128 pixels wide, so
                            // letterboxX = (176 - 128) / 2 = 24 on each side.
                            this.letterboxX = (176 - (this.world.mapWidth << this.world.widthShift)) >> 1;
                        } else {
                            this.letterboxX = 0;
                        }
                        if ((this.world.mapHeight << this.world.heightShift) < this.world.camera.height) {
                            // The 32-pixel top band always stays, and the spare height of a short
                            // map is split between top and bottom.
                            this.letterboxY = 32 + ((this.world.camera.height - (this.world.mapHeight << this.world.heightShift)) >> 1);
                        } else {
                            this.letterboxY = 32;
                        }
                        this.loadStep++;
                    } else if (this.loadStep == this.world.introSteps + 4) {
                        // The first visible list, the target relations and, in challenge mode, the
                        // first wave are set up before play starts, so the first frame already has
                        // units to draw.
                        collectVisible();
                        updateTargetStates();
                        if (challengeMode) {
                            spawnWave();
                        }
                        // updateRules must run after the map's units exist, because it clears
                        // finished cells and refills the meter on map 0.
                        updateRules();
                        this.loadStep++;
                    } else if (this.loadStep == this.world.introSteps + 5) {
                        if (InputState.isHeld()) {
                            this.idleState = 46;
                        } else {
                            this.idleState = 41;
                        }
                        if (this.fadeMode == 2) {
                            this.fadeStep = 0;
                            this.nextState = this.idleState;
                        } else {
                            // A timer of -2 delays the hand-off by one frame. On the next frame it
                            // counts up to -1, and the negative branch above then sets nextState
                            // to idleState. This last step does not advance loadStep, because the
                            // timer branch takes over from then on.
                            GameCanvas.stateTimer = -2;
                        }
                        lastMapId = mapId;
                    }
                }
                break;
            }
            case 41: {
                GameCanvas.updateSound((byte) 1);
                // In free play, a positive timer counts down and hands over to idleState when it
                // reaches 1, and a negative timer just counts up. Game logic runs only at 0.
                if (GameCanvas.stateTimer > 0) {
                    GameCanvas.stateTimer--;
                    if (GameCanvas.stateTimer == 1) {
                        this.nextState = this.idleState;
                    }
                } else if (GameCanvas.stateTimer < 0) {
                    GameCanvas.stateTimer++;
                } else {
                    if (this.shakeTimer > 0) {
                        this.shakeTimer--;
                        if (this.shakeTimer > 0) {
                            // An even frameCount gives +2 and an odd one gives -2, so the view
                            // jitters by 4 pixels until the timer runs out.
                            this.shakeOffset = 2 - ((GameCanvas.frameCount & 1) << 2);
                        } else {
                            this.shakeOffset = 0;
                        }
                    }
                    // enemyBarUnit is cleared only on the frame enemyBarTimer reaches 0. A timer of
                    // 0 or less leaves it untouched.
                    if ((enemyBarTimer > 0) && (--enemyBarTimer == 0)) {
                        enemyBarUnit = -1;
                    }
                    if (GameCanvas.frameCount % 20 == 0) {
                        // The cap keeps elapsedSeconds within short range. It rises by one every 20
                        // frames.
                        if (elapsedSeconds < 10000) {
                            elapsedSeconds = (short) (elapsedSeconds + 1);
                        }
                        // countdown counts down every 20 frames, and on reaching 0 the active
                        // unit's hp is zeroed and its state set to 11. Values of 0 or below are
                        // never decremented, so -1 leaves it off.
                        if (countdown > 0 && --countdown == 0) {
                            this.world.units[this.world.playerIndex].hp = 0;
                            this.setUnitState(this.world.playerIndex, (byte) 11);
                        }
                    }
                    // Runs before input handling, so busyFrames is already updated for the check
                    // below.
                    checkEnemiesCleared();
                    // Input, the visible list and the per-unit updates come first, so the player
                    // movement below reads this frame's activeIds.
                    InputState.update();
                    collectVisible();
                    updateAll();
                    if (this.nudgePending) {
                        // This is a one-shot nudge of 3 pixels along x. If getSide() is 1 the
                        // target is x - 3, and if it is 0 the target is x + 3. The flag is cleared
                        // so the nudge is not repeated.
                        this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x - ((this.world.units[this.world.playerIndex].getSide() << 1) - 1) * 3, this.world.units[this.world.playerIndex].y, 3, false);
                        this.nudgePending = false;
                    }
                    // While busyFrames is positive, player control, the meter, unit AI, respawns,
                    // collisions and the camera all pause.
                    if (this.busyFrames <= 0) {
                        // The player back in its class form and in state 0 ends the battle through
                        // state 42.
                        if (this.world.units[this.world.playerIndex].kind == DataTables.classSprites[classIndex] && this.world.units[this.world.playerIndex].state == 0) {
                            this.nextState = 42;
                        } else {
                            // meter rises by one every 15 frames and is clamped to meterMax.
                            if (GameCanvas.frameCount % 15 == 0 && ++meter > meterMax) {
                                meter = meterMax;
                            }
                            // With no direction held, a moving player returns to standing state 2.
                            if (this.moveInput[0] == -1) {
                                if (this.world.units[this.world.playerIndex].state == 3) {
                                    this.setUnitState(this.world.playerIndex, (byte) 2);
                                }
                            } else {
                                // walking is read before the state changes, so only a standing
                                // player is switched into moving state 3 here.
                                boolean walking = this.world.units[this.world.playerIndex].state == 2;
                                // While moving, a unit stopped at a tile corner is slid onto the open side
                                if (this.moveInput[0] == 0) {
                                    if (walking) {
                                        if (this.world.units[this.world.playerIndex].direction != 0) {
                                            this.world.units[this.world.playerIndex].direction = 0;
                                        }
                                        this.setUnitState(this.world.playerIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.playerIndex].state == 3) {
                                        // Direction 0 aims one speed plus speedBoost toward
                                        // smaller y.
                                        this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y - this.world.units[this.world.playerIndex].speed - speedBoost, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                        // When the player did not move, the tiles just past both
                                        // corners of the row ahead are checked, with tile values 1
                                        // and 8 counting as blocked. If only one side is open, the
                                        // player is slid sideways by the part of a tile that lines
                                        // it up with the opening. The tileWidth - 1 mask gives the
                                        // remainder only when tileWidth is a power of two.
                                        if (this.world.units[this.world.playerIndex].y == this.world.units[this.world.playerIndex].prevY) {
                                            int y = this.world.units[this.world.playerIndex].bounds[1] - this.world.tileHeight;
                                            int tile = this.world.tileAt(this.world.units[this.world.playerIndex].bounds[0] - 1, y);
                                            boolean aOpen = tile != 1 && tile != 8;
                                            tile = this.world.tileAt(this.world.units[this.world.playerIndex].bounds[0] + this.world.units[this.world.playerIndex].bounds[2], y);
                                            boolean bOpen = tile != 1 && tile != 8;
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x - ((this.world.units[this.world.playerIndex].bounds[0] + this.world.units[this.world.playerIndex].bounds[2]) & (this.world.tileWidth - 1)), this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                } else {
                                                    // Example with tileWidth 16 and bounds[0] 37: 37 &
                                                    // 15 = 5, so the target is x + 11, which moves the
                                                    // left edge to 48, the next tile boundary.
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x + this.world.tileWidth - (this.world.units[this.world.playerIndex].bounds[0] & (this.world.tileWidth - 1)), this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                }
                                            }
                                        }
                                    }
                                } else if (this.moveInput[0] == 2) {
                                    if (walking) {
                                        if (this.world.units[this.world.playerIndex].direction != 2) {
                                            this.world.units[this.world.playerIndex].direction = 2;
                                        }
                                        this.setUnitState(this.world.playerIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.playerIndex].state == 3) {
                                        // Direction 2 mirrors direction 0 toward larger y and
                                        // tests the row below the box.
                                        this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y + this.world.units[this.world.playerIndex].speed + speedBoost, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                        if (this.world.units[this.world.playerIndex].y == this.world.units[this.world.playerIndex].prevY) {
                                            int y = this.world.units[this.world.playerIndex].bounds[1] + this.world.units[this.world.playerIndex].bounds[3] + this.world.tileHeight - 1;
                                            int tile = this.world.tileAt(this.world.units[this.world.playerIndex].bounds[0] - 1, y);
                                            boolean aOpen = tile != 1 && tile != 8;
                                            tile = this.world.tileAt(this.world.units[this.world.playerIndex].bounds[0] + this.world.units[this.world.playerIndex].bounds[2], y);
                                            boolean bOpen = tile != 1 && tile != 8;
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x - ((this.world.units[this.world.playerIndex].bounds[0] + this.world.units[this.world.playerIndex].bounds[2]) & (this.world.tileWidth - 1)), this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                } else {
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x + this.world.tileWidth - (this.world.units[this.world.playerIndex].bounds[0] & (this.world.tileWidth - 1)), this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                }
                                            }
                                        }
                                    }
                                } else if (this.moveInput[0] == 1) {
                                    if (walking) {
                                        if (this.world.units[this.world.playerIndex].direction != 1) {
                                            this.world.units[this.world.playerIndex].direction = 1;
                                        }
                                        this.setUnitState(this.world.playerIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.playerIndex].state == 3) {
                                        // Directions 1 and 3 move along x and, when stuck, slide
                                        // along y by the same rule using tileHeight.
                                        this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x + this.world.units[this.world.playerIndex].speed + speedBoost, this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                        if (this.world.units[this.world.playerIndex].x == this.world.units[this.world.playerIndex].prevX) {
                                            int x = this.world.units[this.world.playerIndex].bounds[0] + this.world.units[this.world.playerIndex].bounds[2] + this.world.tileWidth - 1;
                                            int tile = this.world.tileAt(x, this.world.units[this.world.playerIndex].bounds[1] - 1);
                                            boolean aOpen = tile != 1 && tile != 8;
                                            tile = this.world.tileAt(x, this.world.units[this.world.playerIndex].bounds[1] + this.world.units[this.world.playerIndex].bounds[3]);
                                            boolean bOpen = tile != 1 && tile != 8;
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y - ((this.world.units[this.world.playerIndex].bounds[1] + this.world.units[this.world.playerIndex].bounds[3]) & (this.world.tileHeight - 1)), this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                } else {
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y + this.world.tileHeight - (this.world.units[this.world.playerIndex].bounds[1] & (this.world.tileHeight - 1)), this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                }
                                            }
                                        }
                                    }
                                } else if (this.moveInput[0] == 3) {
                                    if (walking) {
                                        if (this.world.units[this.world.playerIndex].direction != 3) {
                                            this.world.units[this.world.playerIndex].direction = 3;
                                        }
                                        this.setUnitState(this.world.playerIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.playerIndex].state == 3) {
                                        this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x - this.world.units[this.world.playerIndex].speed - speedBoost, this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                        if (this.world.units[this.world.playerIndex].x == this.world.units[this.world.playerIndex].prevX) {
                                            int x = this.world.units[this.world.playerIndex].bounds[0] - this.world.tileWidth;
                                            int tile = this.world.tileAt(x, this.world.units[this.world.playerIndex].bounds[1] - 1);
                                            boolean aOpen = tile != 1 && tile != 8;
                                            tile = this.world.tileAt(x, this.world.units[this.world.playerIndex].bounds[1] + this.world.units[this.world.playerIndex].bounds[3]);
                                            boolean bOpen = tile != 1 && tile != 8;
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y - ((this.world.units[this.world.playerIndex].bounds[1] + this.world.units[this.world.playerIndex].bounds[3]) & (this.world.tileHeight - 1)), this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                } else {
                                                    this.stepTowardPosition(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y + this.world.tileHeight - (this.world.units[this.world.playerIndex].bounds[1] & (this.world.tileHeight - 1)), this.world.units[this.world.playerIndex].speed + speedBoost, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Enemies and collisions pause while flashFrame is set. Effects and the
                        // map keep running.
                        if (this.flashFrame < 0) {
                            updateSprites();
                        }
                        // Respawns and the exit timer still run during a flash.
                        respawnSprites();
                        tickExitTimer();
                        if (this.flashFrame < 0) {
                            resolveInteractions();
                        }
                        // The camera follows only after all moves and pushes of this frame.
                        this.world.camera.update();
                        // actionPressed lasts a single game update.
                        actionPressed = false;
                    }
                }
                break;
            }

            case 42: {
                GameCanvas.updateSound((byte) 1);
                if (GameCanvas.stateTimer > 0) {
                    GameCanvas.stateTimer--;
                    // When the timer reaches 1, a challenge battle goes to 53. Otherwise it goes
                    // to 44 after reloading images.
                    if (GameCanvas.stateTimer == 1) {
                        if (challengeMode) {
                            this.nextState = 53;
                        } else {
                            this.nextState = 44;
                            Images.reload();
                        }
                    }
                }
                break;
            }
            case 44: {
                // Progress 0 selects menu entry 1 and any other progress selects entry 0, for the
                // screen that GameCanvas state -6 shows.
                if (canvas.progress == 0) {
                    this.canvas.selection = 1;
                } else {
                    this.canvas.selection = 0;
                }

                // dispose nulls world, so nothing after it in this state may touch units; the
                // state code below 40 is then handed over at the end of updateFrame.
                dispose();
                GameCanvas.inGame = false;
                GameCanvas.nextState = -6;
                break;
            }
            case 45: {
                GameCanvas.updateSound((byte) 1);
                // A page past the end of the current text moves to the next script line, or, after
                // the last line, closes the dialogue through confirmMenu.
                if (this.canvas.scrollOffset >= GameCanvas.textPanel.pageCount()) {
                    if (this.dialogueEntry < (BattleRules.dialogueScripts[this.dialogueRow].length - 1)) {
                        this.dialogueEntry++;
                        this.canvas.scrollOffset = 0;
                        GameCanvas.textPanel.setText(Texts.dialogues[GameCanvas.language][BattleRules.dialogueScripts[this.dialogueRow][this.dialogueEntry][1]]);
                    } else {
                        confirmMenu();
                    }
                }
                break;
            }
            case 46: {
                updateTick();
                break;
            }
            case 47: {
                GameCanvas.updateSound((byte) 1);
                if (this.canvas.scrollOffset >= GameCanvas.textPanel.pageCount()) {
                    // Help returns to scripted mode 46 if it was opened from there, and to free
                    // play otherwise.
                    if (this.returnState == 46) {
                        this.nextState = 46;
                    } else {
                        this.nextState = 41;
                    }
                }
                // Units keep animating behind the help and menu panels, but AI and collisions do
                // not run.
                updateAll();
                break;
            }

            case 48: {
                GameCanvas.updateSound((byte) 1);
                updateAll();
                break;
            }
            case 50: {
                GameCanvas.updateSound((byte) 1);
                break;
            }
            default:
                break;
        }
        // States below 40 belong to the canvas
        if (this.nextState < 40) {
            GameCanvas.nextState = this.nextState;
            // nextState is put back to state so that applyState sees no change.
            this.nextState = this.state;
        }
    }

    /**
     * Handles a key code in the current state. Directions are 2, 4, 6 and 8, 5 and 10 confirm, 11
     * backs out of menus, and 1, 3, 7 and 9 have uses that depend on the state.
     */
    public final void onKeyPressed(int key) {
        switch (state) {
            case 48:
                // Keys are ignored while a transition timer is running.
                if (GameCanvas.stateTimer == 0) {
                    switch (key) {

                        case 8:
                            // Down wraps with modulo itemIds[0]: with 4 rows, index 3 goes to 0.
                            itemIndex = (itemIndex + 1) % itemIds[0];
                            // In mode 0, index 0 is the talk row and index i hovers itemIds[i]. In
                            // mode 1, index i hovers itemIds[i + 1] and the last index hovers
                            // nothing.
                            if (menuMode == 0) {
                                if (itemIndex > 0) {
                                    hoverItem = itemIds[itemIndex];
                                } else {
                                    hoverItem = -1;
                                }
                            } else if (menuMode == 1) {
                                if (itemIndex == (itemIds[0] - 1)) {
                                    hoverItem = -1;
                                } else {
                                    hoverItem = itemIds[itemIndex + 1];
                                }
                            }
                            break;

                        case 2:
                            // Adding itemIds[0] - 1 before the modulo steps up without going
                            // negative: with 4 rows, index 0 goes to 3.
                            itemIndex = (itemIndex + (itemIds[0] - 1)) % itemIds[0];
                            if (menuMode == 0) {
                                if (itemIndex > 0) {
                                    hoverItem = itemIds[itemIndex];
                                } else {
                                    hoverItem = -1;
                                }
                            } else if (menuMode == 1) {
                                if (itemIndex == (itemIds[0] - 1)) {
                                    hoverItem = -1;
                                } else {
                                    hoverItem = itemIds[itemIndex + 1];
                                }
                            }
                            break;
                        case 11:
                            nextState = 41;
                            break;
                        case 5:
                        case 10:
                            // The talk row opens the dialogue for this map and target;
                            // pendingIndex -1 stops confirmMenu from clearing any InputState
                            // entry.
                            if (menuMode == 0 && itemIndex == 0) {
                                dialogueRow = BattleRules.findItem(lastMapId, talkTargetId);
                                pendingIndex = -1;
                                nextState = 45;
                                break;
                            } else {
                                // In mode 1 the last index closes the menu.
                                if (menuMode == 1 && itemIndex == (itemIds[0] - 1)) {
                                    nextState = 41;
                                    break;
                                }
                                if (hoverItem < 102 && CardTable.entries[hoverItem].kind != 1) {
                                }
                            }
                            break;
                    }
                }
                break;
            case 41:
                // Keys are dropped while a state change is pending, during busyFrames, or while a
                // timer runs.
                if (nextState != state || busyFrames != 0 || GameCanvas.stateTimer != 0) {

                } else {
                    switch (key) {

                        case 1:
                        case 3:
                            // Keys 1 and 3 only mark an action for this frame, which touch events
                            // and talk checks read.
                            actionPressed = true;
                            break;
                        case 5:
                            // Attacks need attack bit 0 or 1 and a living player.
                            if (((attackMode & 0x1) == 1 || (attackMode & 0x2) == 2)
                                && world.units[world.playerIndex].hp > 0) {
                                if (world.units[world.playerIndex].state == 2
                                    || world.units[world.playerIndex].state == 3) {
                                    // From standing or moving, this starts a new chain at
                                    // comboLevel 1 with the attack animation.
                                    setUnitState(world.playerIndex, (byte) 4);
                                    world.units[world.playerIndex].frame = -1;
                                    comboLevel = 1;
                                    comboCount = 0;

                                } else if (world.units[world.playerIndex].state == 4
                                    && comboLevel < maxComboLevel && comboCount > 0) {
                                    // During an attack, a press after comboCount has risen above 0
                                    // lifts comboLevel and plays animation 5 + side + 2 *
                                    // (comboLevel - 1), so level 2 uses 7 or 8 and level 3 uses 9
                                    // or 10. setState is called directly, so state is not
                                    // reassigned.
                                    comboCount = 0;
                                    comboLevel++;
                                    world.units[world.playerIndex].setState(
                                                                5 + world.units[world.playerIndex].getSide()
                                                                + ((comboLevel - 1) << 1));
                                    world.units[world.playerIndex].frame = -1;
                                    // The player is moved 3 px on the next free-play update.
                                    nudgePending = true;

                                }
                            }
                            actionPressed = true;
                            break;

                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            // Directions are accepted in states 2, 3, 4, 5, 7, 8, 9 and 10.
                            if (world.units[world.playerIndex].state == 2
                                || world.units[world.playerIndex].state == 3
                                || world.units[world.playerIndex].state == 4
                                || world.units[world.playerIndex].state == 7
                                || world.units[world.playerIndex].state == 8
                                || world.units[world.playerIndex].state == 9
                                || world.units[world.playerIndex].state == 5
                                || world.units[world.playerIndex].state == 10) {
                                // Older entries shift back, the oldest is dropped, and the new
                                // direction goes to the front.
                                for (int i1 = 3; i1 > 0; i1--) {
                                    moveInput[i1] = moveInput[i1 - 1];
                                }

                                if (key == 2) {
                                    // Key 2 is direction 0, key 4 is 3, key 6 is 1 and key 8 is 2.
                                    moveInput[0] = 0;
                                } else if (key == 4) {
                                    moveInput[0] = 3;
                                } else if (key == 6) {
                                    moveInput[0] = 1;
                                } else if (key == 8) {
                                    moveInput[0] = 2;
                                }
                                // Removes any older copy of the new direction, so each direction
                                // appears once.
                                dedupeQueue();
                            }
                            break;

                        case 7:
                            // Costs 50 points of the meter, and the press is only accepted if at least
                            // that much is stored.
                            if (((attackMode & 0x1) == 1 || (attackMode & 0x2) == 2)
                                && world.units[world.playerIndex].hp > 0
                                && (world.units[world.playerIndex].state == 2
                                    || world.units[world.playerIndex].state == 3)
                                && meter >= 250 / 5) {
                                // Class 5 does not get the 30-frame timer.
                                if (classIndex != 5) {
                                    world.units[world.playerIndex].timer = 30;
                                }
                                meter -= 250 / 5;
                                comboLevel = 0;
                                // The special runs in state 9 with a 6-frame flash in color 0.
                                setUnitState(world.playerIndex, (byte) 9);
                                world.units[world.playerIndex].frame = -1;
                                // A flashLength of 6 keeps the half-rate skip in updateTick (which
                                // needs more than 20) from applying.
                                flashFrame = 0;
                                flashLength = 6;
                                flashColors[0] = 0;
                                flashColors[1] = 0;
                            }
                            actionPressed = true;
                            break;

                        case 9:
                            // Key 9 opens the map view in state 52, except in challenge mode.
                            if (challengeMode) {
                                break;
                            }
                            if (world.units[world.playerIndex].hp > 0) {
                                // Queued moves are cleared so the player is standing when play
                                // resumes.
                                nextState = 52;
                                for (int j1 = 0; j1 < moveInput.length; j1++) {
                                    moveInput[j1] = -1;
                                }

                            }
                            break;
                        case 10:
                            if (world.units[world.playerIndex].hp > 0) {
                                for (int j1 = 0; j1 < moveInput.length; j1++) {
                                    moveInput[j1] = -1;
                                }

                                // Key 10 hands control straight to GameCanvas state -6.
                                GameCanvas.nextState = -6;
                            }
                            break;
                    }
                }
                break;
            case 45:
                switch (key) {
                    case 5:
                        // Key 5 shows the next page; key 10 skips to the end through confirmMenu.
                        canvas.scrollOffset++;
                        break;
                    case 10:
                        confirmMenu();
                        break;
                    default:

                        break;
                }
                break;
            case 50:
                switch (key) {
                    case 5:
                    case 10:
                        // The result screen leads to the experience screen.
                        nextState = 51;
                        break;
                }
                break;
            case 51:
                switch (key) {
                    case 5:
                    case 10:
                        // The first press after a negative popupType only flips its sign and does
                        // nothing else.
                        if (popupType < 0) {
                            popupType = (byte) Math.abs(popupType);
                            break;
                        }
                        // Progress only rises, to the stage just finished plus one.
                        if (canvas.progress < (canvas.chapterIndex << 2) + canvas.stageIndex + 1) {
                            canvas.progress = (byte) ((canvas.chapterIndex << 2) + canvas.stageIndex
                                                      + 1);
                        }
                        // Stages 0 to 2 go back to stage select. After stage 3 the next chapter
                        // opens, and after chapter 4 the game ends in state 43.
                        if (canvas.stageIndex < 3) {
                            summon = 0;
                            GameCanvas.nextState = -13;
                            if (canvas
                                .chapterIndex == (canvas.progress / 4)) {
                                canvas.stageIndex = (byte) (canvas.progress % 4);
                            } else {
                                canvas.stageIndex = 0;
                            }
                            GameCanvas.inGame = false;
                        } else {
                            if (canvas.chapterIndex < 4) {
                                GameCanvas.nextState = -14;
                                GameCanvas.inGame = false;
                                canvas.chapterIndex++;
                                canvas.stageIndex = 0;
                            } else {
                                nextState = 43;
                            }
                        }
                        // The result image is released and the save is written to records 2 and 3
                        // before the menu music starts.
                        Images.release(resultImage);
                        resultImage = -1;
                        Images.flush();
                        GameCanvas.recordStore.write(2, canvas.buildSaveData());
                        GameCanvas.recordStore.write(3, GameCanvas.slots);
                        if (GameCanvas.sound.load(1, 0)) {
                            GameCanvas.soundState = 2;

                        }
                        break;
                }
                break;
            case 52:
                switch (key) {
                    default:
                        break;

                    case 9:
                    case 11:
                        // Back or the map key returns to play.
                        nextState = 41;
                        break;
                }
                break;
            case 47:
                switch (key) {
                    default:
                        break;
                    case 11:
                        // Back jumps past the last page so the next update closes the help.
                        canvas.scrollOffset = GameCanvas.textPanel.pageCount();
                        break;
                    case 10:
                    case 5:
                        canvas.scrollOffset++;
                        break;
                }
                break;
            case 43:
                switch (key) {

                    case 5:
                    case 10:
                    case 11:
                        if (canvas.progress == 0) {
                            canvas.selection = 1;
                        } else {
                            canvas.selection = 0;
                        }
                        GameCanvas.inGame = false;
                        // The end screen returns to GameCanvas state -6.
                        GameCanvas.nextState = -6;
                        break;

                    default:
                        break;
                }
                break;
            case 53:
                switch (key) {
                    default:
                        break;

                    case 5:
                    case 10:
                        // Confirm saves and then goes through state 44, which disposes and leaves.
                        nextState = 44;
                        GameCanvas.recordStore.write(2, canvas.buildSaveData());
                        break;
                }
                break;
        }
        // States below 40 belong to the canvas; hand them over and stay in the current one.
        if (nextState < 40) {
            GameCanvas.nextState = nextState;
            nextState = state;
        }
    }

    /**
     * Removes a released direction from moveInput and closes the gap, so the player falls back to
     * the next direction still held.
     */
    public final void onKeyReleased(int key) {
        int direction = -1;
        if (state == 41) {

            switch (key) {
                case 2:
                    direction = 0;
                    break;
                case 4:
                    direction = 3;
                    break;
                case 6:
                    direction = 1;
                    break;
                case 8:
                    direction = 2;
            }

            if (direction != -1) {
                int j = 0;
                // Finds the slot holding the released direction; if no slot holds it, j ends at 4.
                for (; j < 4; j++) {
                    if (moveInput[j] == direction) {
                        break;
                    }
                }

                for (; j < 3;) {
                    // The index on the left is taken before ++j runs, so each entry moves one slot
                    // forward.
                    moveInput[j] = moveInput[++j];
                }

                // The last slot is always emptied, including when the direction was not found.
                moveInput[3] = -1;
            }
        }
    }

    /**
     * Paints the battle only while nextState is 41, and leaves out the notices during busyFrames.
     */
    public final void renderScreen(Graphics g) {
        if (nextState != 41) {
            return;
        }
        paintGame(g);

        if (busyFrames > 0) {
            return;
        }

        if (nextState == 41) {
            drawMessages(g);
        }
    }

    /**
     * Removes older duplicates of moveInput[0]: [1, 0, 1, -1] becomes [1, 0, -1, -1].
     */
    private void dedupeQueue() {
        for (int i = 3; i > 0; i--) {
            if (moveInput[i] == moveInput[0]) {
                for (int j = i; j < 3; j++) {
                    moveInput[j] = moveInput[j + 1];
                }

                moveInput[3] = -1;
            }
        }

    }

    /**
     * Swaps the player to another class. It unloads the old class images, loads the new ones into
     * the image bank, adjusts stats when entering or leaving class 5, then reloads the unit and
     * applies its stats. The same class returns at once.
     */
    final void switchHero(int oldClass, int newClass) {

        if (oldClass == newClass) {
            return;
        }
        switch (oldClass) {
            case 0:
                Images.unload(Images.find("hero1_1", -1));
                Images.unload(Images.find("hero1_2", -1));
                break;
            case 1:
                Images.unload(Images.find("hero2_1", -1));
                break;
            case 2:
                Images.unload(Images.find("hero4_1", -1));
                Images.unload(Images.find("hero4_2", -1));
                break;
            case 3:
                // These images stay loaded while hero3ImagesUsed or hero5ImagesUsed is set.
                if (!hero3ImagesUsed) {
                    Images.unload(Images.find("hero3_1", -1));
                }
                break;
            case 4:
                if (!hero5ImagesUsed) {
                    Images.unload(Images.find("hero5_1", -1));
                    Images.unload(Images.find("hero5_2", -1));
                }
                break;
            case 5:
                Images.unload(Images.find("hero6_1", -1));
                Images.unload(Images.find("hero6_2", -1));
                // Hero 5 keeps a second hp value in savedHp. Leaving it stores the current hp
                // and restores the value from before.
                short restoredHp = savedHp;
                savedHp = (short) world.units[world.playerIndex].hp;
                // Leaving class 5 halves maxHp and power and takes back the 3 extra speed, undoing
                // the changes made on entry.
                world.units[world.playerIndex].maxHp = world.units[world.playerIndex].maxHp / 2;
                world.units[world.playerIndex].power = (short) (world.units[world.playerIndex].power
                                                       / 2);
                world.units[world.playerIndex].hp = restoredHp;
                world.units[world.playerIndex].speed -= 3;
                break;
        }
        // Flush frees the unloaded images before the bank is refilled.
        Images.flush();
        GameCanvas.imageBank.clear();
        short restoredHp;

        switch (newClass) {
            case 0:
                GameCanvas.imageBank.add(Images.find("hero1_1", -1));
                GameCanvas.imageBank.add(Images.find("hero1_2", -1));
                break;
            case 1:
                GameCanvas.imageBank.add(Images.find("hero2_1", -1));
                break;
            case 2:
                GameCanvas.imageBank.add(Images.find("hero4_1", -1));
                GameCanvas.imageBank.add(Images.find("hero4_2", -1));
                break;
            case 3:
                GameCanvas.imageBank.add(Images.find("hero3_1", -1));
                break;
            case 4:
                GameCanvas.imageBank.add(Images.find("hero5_1", -1));
                GameCanvas.imageBank.add(Images.find("hero5_2", -1));
                break;
            case 5:
                GameCanvas.imageBank.add(Images.find("hero6_1", -1));
                GameCanvas.imageBank.add(Images.find("hero6_2", -1));
                // The first entry (sixthHeroUsed still false) starts at full doubled hp. Later entries
                // restore the hp saved when the player last left.
                restoredHp = savedHp;
                savedHp = (short) world.units[world.playerIndex].hp;
                // Class 5 doubles maxHp and power and adds 3 speed, so maxHp 100 becomes 200.
                world.units[world.playerIndex].maxHp = world.units[world.playerIndex].maxHp << 1;
                world.units[world.playerIndex].power = (short) (world.units[world.playerIndex].power << 1);
                if (sixthHeroUsed) {
                    world.units[world.playerIndex].hp = restoredHp;
                } else {
                    world.units[world.playerIndex].hp = world.units[world.playerIndex].maxHp;
                }
                world.units[world.playerIndex].speed += 3;
                sixthHeroUsed = true;
                break;
        }
        // The unit's kind and stats are set last, and classIndex is updated only after applyStats.
        world.units[world.playerIndex].kind = DataTables.classSprites[newClass];
        world.units[world.playerIndex].reload();
        BattleRules.applyStats(world.units[world.playerIndex]);
        setUnitState(world.playerIndex, (byte) 2);
        classIndex = (byte) newClass;
    }

    /**
     * Closes the dialogue or menu and chooses where to go. After free play or scripted mode it
     * returns there and clears the InputState entry that opened it. After the item menu it returns
     * to free play and takes used items out of the queue.
     */
    private void confirmMenu() {
        if (returnState == 46 || returnState == 41) {

            // Only indices 0 to 19 are cleared; -1 means there is nothing to clear.
            if (pendingIndex > -1 && pendingIndex < 20) {
                InputState.clear(pendingIndex);
            }
            nextState = returnState;
        } else if (returnState == 48) {
            if (itemIndex == 0) {
                nextState = 41;

            } else if (CardTable.entries[hoverItem].kind == 1) {
                if (Texts.itemTexts[GameCanvas.language][hoverItem - 40] == "") {
                    nextState = 41;
                    removeFromQueue(hoverItem);
                } else {
                    nextState = 41;
                }

            } else if (CardTable.entries[hoverItem].kind == 3) {
                nextState = 41;
                removeFromQueue(hoverItem);
            }
        }
    }

    /**
     * Frame update for scripted mode 46. Like free play it handles timers, shake and unit updates,
     * but the player has no direct control, and units act on their own and walk their node paths.
     */
    private void updateTick() {
        GameCanvas.updateSound((byte) 1);

        if (GameCanvas.stateTimer > 0) {
            // The timer hands over when it reaches 1, and the rest of the update is skipped while
            // it runs.
            if (--GameCanvas.stateTimer == 1) {
                nextState = idleState;
            }

            return;
        } else if (GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            return;
        }
        // While the flash effect runs, only every other frame is updated.
        if (flashFrame > -1 && flashLength > 20 && GameCanvas.frameCount % 2 == 0) {
            return;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
            if (shakeTimer > 0) {
                shakeOffset = 2 - ((GameCanvas.frameCount & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        InputState.update();
        collectVisible();
        updateAll();
        for (int i = activeCount - 1; i >= 0; i--) {
            int unit = activeIds[i];
            // Units in state 0 are skipped.
            if (world.units[unit].state == 0) {
                continue;
            }
            // A state-6 unit at phase 2 or above, or of kind 26 and above, leaves a kind-46 drop
            // once its hitFlag is 1, then goes back to phase 1.
            if (world.units[unit].state == 6) {
                if (world.units[unit].phase >= 2
                    || world.units[unit].kind >= 26) {
                    if (world.units[unit].hitFlag != 1) {
                        continue;
                    }
                    spawnBullet(unit,
                                (short) 46,
                                world.units[unit].x,
                                world.units[unit].y,
                                (byte) 0,
                                0);
                    world.units[unit].phase = 1;
                }
                continue;
            }
            if (world.units[unit].kind == 46
                || world.units[unit].kind == 47) {
                // Kinds 46 and 47 fly to the player at 8 px a step and switch off when they arrive
                // or stop.
                if (!stepTowardPosition(unit,
                                        world.units[world.playerIndex].x,
                                        world.units[world.playerIndex].y,
                                        8,
                                        false)) {
                    world.units[unit].state = 0;
                }
            }
            updateSpriteAction(unit);
        }

        // Second pass: units moving along nodes step toward their current node at their own speed.
        for (int i = activeCount - 1; i >= 0; i--) {
            int unit = activeIds[i];
            if (world.units[unit].state == 3
                && world.units[unit].nodeIndex > -1) {
                // stepTowardPosition returns false both on arrival and when blocked. Either way
                // the node's event is tried and the unit moves on to the node's next link.
                if (!stepTowardPosition(unit,
                                        world.nodes[world.units[unit].nodeIndex].x,
                                        world.nodes[world.units[unit].nodeIndex].y,
                                        world.units[unit].speed,
                                        true)) {
                    // Value 1 is the same value used for touch events, so node conditions use the
                    // same low bits.
                    if (conditionMet(world.nodes[world.units[unit].nodeIndex].condition,
                                      1)) {

                        handleEvent(world.nodes[world.units[unit].nodeIndex],
                                    findUnitIndex(world.nodes[world.units[unit].nodeIndex], unit,
                                                  -1),
                                    -1);
                    }

                    world.units[unit].nodeIndex = world.nodes[world.units[unit].nodeIndex].next;
                }
            }
        }
    }

    /**
     * Adds experienceEarned to both counters. While a counter reaches its level's cap (heroExperience 1000 per
     * heroLevel, skillExperience 1600 per skillLevel), the cap is taken off it and that level goes up by
     * one. popupType turns -1 (heroLevel rose), -2 (skillLevel rose) or -3 (both: header alone).
     */
    private void capCounters() {
        heroExperience += experienceEarned;
        skillExperience += experienceEarned;
        // Example: heroLevel 2 with 2500 points loses 2000 and reaches level 3 with 500 left,
        // which is below 3000.
        while (heroExperience >= heroLevel * 1000) {
            heroExperience -= heroLevel++ * 1000;
            popupType = -1;
        }
        while (skillExperience >= skillLevel * 1600) {
            skillExperience -= skillLevel++ * 1600;
            // popupType % 2 is 0 for 0 or -2 and -1 for -1 or -3. A skill rise alone therefore
            // gives -2, and one after a hero rise gives -3.
            popupType = (byte) (popupType % 2 == 0 ? -2 : -3);
        }

    }

    /**
     * Loads the stage's map rectangles and mission text for the map view in state 52, and finds
     * the smallest cell corner.
     */
    private void loadLayout() {
        // Layouts are stored per stage at chapterIndex * 4 + stageIndex.
        mapCells = DataTables.buttonLayouts[(canvas.chapterIndex << 2) + canvas.stageIndex];
        mapPaths = DataTables.gridLayouts[(canvas.chapterIndex << 2) + canvas.stageIndex];
        // 1000 serves as the starting value for the minimum search. It remains the result if the
        // layout has no cells.
        cellsMinX = 1000;
        cellsMinY = 1000;
        for (int i = 0; i < mapCells.length; i++) {
            if (cellsMinX > mapCells[i][0]) {
                cellsMinX = mapCells[i][0];
            }
            if (cellsMinY > mapCells[i][1]) {
                cellsMinY = mapCells[i][1];
            }
        }
        GameCanvas.textPanel.setSize(136, 60);
        GameCanvas.textPanel.setFont(GameCanvas.font);
        GameCanvas.textPanel
        .setText(Texts.missionDescriptions[GameCanvas.language][(canvas.chapterIndex << 2)
                            + canvas.stageIndex]);
        GameCanvas.textPanel.setColor(8184575);
        canvas.scrollOffset = 0;
        // Multi-page text starts 60 px below the panel top so that drawBattle can scroll it up
        // into view.
        if (GameCanvas.textPanel.pageCount() > 1) {
            canvas.scrollOffset = -60;
        }
        canvas.resetCursor();
        canvas.sprites[0].y = 24;
    }

    /**
     * Paints the map view: each cell as a black-framed rectangle, the paths, a three-color legend,
     * and the mission text, which scrolls when it has more than one page.
     */
    private void drawBattle(Graphics g) {
        canvas.drawPanel(g, 0, 0, 176, 220, 3618);//draw the general panel

        canvas.drawSelectedItem(g, Texts.mapLabel[GameCanvas.language]);

        //fill the battlefield
        for (int i = 0; i < this.mapCells.length; i++) {
            g.setColor(0);
            // Cells and paths are drawn 30 px lower to leave room for the title. The black
            // rectangle shows as a 2 px frame around the colored fill.
            g.fillRect(this.mapCells[i][0], this.mapCells[i][1] + 30, this.mapCells[i][2], this.mapCells[i][3]);
            // The current cell, finished cells (state above 9) and all other cells get the three
            // colors that the legend explains, in that order.
            if (currentCell == i) {
                g.setColor(9305974);
            } else if (cellStates[i] > 9) {
                g.setColor(16766548);
            } else {
                g.setColor(7949098);
            }
            g.fillRect(this.mapCells[i][0] + 2, this.mapCells[i][1] + 2 + 30, this.mapCells[i][2] - 4, this.mapCells[i][3] - 4);
        }
        for (int i = 0; i < this.mapPaths.length; i++) {
            // Paths use the finished-cell color.
            g.setColor(16766548);
            g.fillRect(this.mapPaths[i][0], this.mapPaths[i][1] + 30, this.mapPaths[i][2], this.mapPaths[i][3]);
        }
        //ve chu thich
        int[] illColor = {9305974,16766548,7949098};
        int legendX = 12;
        for (int i = 0; i <  3; i++) {
            
            g.setColor(illColor[i]);
            g.fillRect(legendX, 200, 10, 10);

            g.setColor(16777215);
            // Subtracting half the font height centres the text on the 10 px swatch, whose middle
            // is y 205.
            g.drawString(Texts.missionStatusLabels[GameCanvas.language][i], legendX + 12, 205 - (GameCanvas.menuFont.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            // The next entry starts after the 10 px swatch, a 2 px gap, the label and 5 px. A 30
            // px label at 12 moves legendX to 59.
            legendX += 12 + (+ GameCanvas.menuFont.stringWidth(Texts.missionStatusLabels[GameCanvas.language][i]) + 5);
        }
        
        //khung hoi thoai
        canvas.drawPanel(g, 0, 134, 176, 86, 3618);
        
        // The text is clipped to the panel, so scrolling lines vanish at its edges.
        g.setClip(20, 144, 136, 80);
        if (GameCanvas.textPanel.pageCount() > 1) {
            // scroll multi-line text upwards, wrapping around at the end
            canvas.scrollOffset += 2;
            // Once the text has scrolled its own height plus 10 px, it starts again 60 px below.
            if (canvas.scrollOffset > GameCanvas.textPanel.contentHeight() + 10) {
                canvas.scrollOffset = -60;
            }
            GameCanvas.textPanel.draw(g, 20, 144 - canvas.scrollOffset);
        } else {
            // Single-line text stays still and scrollOffset is not advanced.
            GameCanvas.textPanel.draw(g, 20, 144);
        }
        GameCanvas.drawBorders(g);
        GameCanvas.drawSideCaps(g, 10, 166, 214, (byte) 2);
    }

    /**
     * Applies map-level rules after a load. A finished cell loses its enemies and counts as
     * cleared, the hero 3 and hero 5 image sets stay in the bank while flagged, and map 0 always
     * counts as cleared.
     */
    private void updateRules() {

        if (this.cellStates[currentCell] > 9) {
            for (int i = 0; i < this.world.units.length; i++) {
                // Kinds 6 to 35 and kind 54 are switched off on finished cells.
                if (this.world.units[i] != null && this.world.units[i].state != 0 && ((this.world.units[i].kind <= 35 && this.world.units[i].kind >= 6) || this.world.units[i].kind == 54)) {
                    this.world.units[i].state = 0;
                }
            }
            waveCleared = true;
        }
        if (hero3ImagesUsed) {
            GameCanvas.imageBank.add(Images.find("hero3_1", -1));
        }
        if (hero5ImagesUsed) {
            GameCanvas.imageBank.add(Images.find("hero5_1", -1));
            GameCanvas.imageBank.add(Images.find("hero5_2", -1));
        }
        if (mapId == 0) {
            // Values below 10 are exactly the cells not handled by the reset above, so those alone
            // restore a full meter.
            if (this.cellStates[currentCell] < 10) {
                meter = meterMax;
            }
            waveCleared = true;
        }
    }

    /**
     * Sets a unit's state and its animation. Most actions use a base animation index plus
     * getSide(), so each animation has two variants one apart. Action 11 on a unit of kind above
     * 35 is turned into action 6.
     */
    private void setUnitState(int index, byte action) {
        // Units of category 10 only take the state; they get no animation change and keep their
        // guarded flag.
        if (this.world.units[index].category == 10) {
            this.world.units[index].state = action;
            return;
        }
        this.world.units[index].guarded = false;
        // Actions 0 and 1 share animation 0. Actions 5, 7, 8, 9 and 11 also drop the movement
        // target by setting targetX to -1.
        if (action == 0) {
            this.world.units[index].setState(0);
        } else if (action == 1) {
            this.world.units[index].setState(0);
        } else if (action == 2) {
            this.world.units[index].setState(1 + this.world.units[index].getSide());
        } else if (action == 3) {
            this.world.units[index].setState(3 + this.world.units[index].getSide());
        } else if (action == 4) {
            this.world.units[index].setState(5 + this.world.units[index].getSide());
        } else if (action == 7) {
            this.world.units[index].targetX = -1;
            this.world.units[index].setState(21 + this.world.units[index].getSide());
        } else if (action == 8) {
            this.world.units[index].targetX = -1;
            this.world.units[index].setState(23 + this.world.units[index].getSide());
        } else if (action == 9) {
            this.world.units[index].targetX = -1;
            this.world.units[index].setState(25 + this.world.units[index].getSide());
        } else if (action == 5) {
            this.world.units[index].targetX = -1;
            if (this.world.units[index].kind <= 35) {
                // A unit of kind up to 35 other than the player is turned toward the player:
                // direction 3 when it stands right of the player and 1 otherwise. pauseTicks is
                // reset.
                if (index != this.world.playerIndex) {
                    if (this.world.units[index].x > this.world.units[this.world.playerIndex].x) {
                        this.world.units[index].direction = 3;
                        this.world.units[index].aimDir = 3;
                    } else {
                        this.world.units[index].direction = 1;
                        this.world.units[index].aimDir = 1;
                    }
                }
                this.world.units[index].pauseTicks = 0;
            }
            this.world.units[index].setState(17 + this.world.units[index].getSide());
        } else if (action == 6) {
            this.world.units[index].setState(19 + this.world.units[index].getSide());
        } else if (action == 11) {
            this.world.units[index].targetX = -1;
            if (this.world.units[index].kind <= 35) {
                if (index != this.world.playerIndex) {
                    if (this.world.units[index].x > this.world.units[this.world.playerIndex].x) {
                        this.world.units[index].direction = 3;
                        this.world.units[index].aimDir = 3;
                    } else {
                        this.world.units[index].direction = 1;
                        this.world.units[index].aimDir = 1;
                    }
                }
                this.world.units[index].setState(35 + this.world.units[index].getSide());
            } else {
                this.world.units[index].setState(19 + this.world.units[index].getSide());
                action = 6;
            }
        } else if (action == 12) {
            this.world.units[index].setState(37 + this.world.units[index].getSide());
        }
        this.world.units[index].state = action;
    }

    /**
     * AI step for a non-player unit of kind 6 to 35. It first tries a special, then a normal
     * attack when the player is in front and in range, and otherwise walks toward its target,
     * choosing a new one on arrival. specialReady enables specials, aliveRange is how far above
     * the unit a normal attack reaches, and hasTarget is passed on to chooseTarget.
     */
    private void updateUnit(int index, boolean specialReady, int aliveRange, int aliveRange2, boolean hasTarget) {
        // cooldown falls by one per update and never goes below 0.
        this.world.units[index].cooldown--;
        if (this.world.units[index].cooldown < 0) {
            this.world.units[index].cooldown = 0;
        }
        
        //if the computer unit is far from player hero
        if (Math.abs(this.world.units[index].x - this.world.units[this.world.playerIndex].x) > 176) {
            return;
        }

        // Only standing or moving units make decisions.
        if (this.world.units[index].state == 3 || this.world.units[index].state == 2) {
            boolean didSpecial = false;
            // A new attack needs attackDelay back at 0 and the player not in state 10.
            if (this.world.units[index].attackDelay == 0 && this.world.units[this.world.playerIndex].state != 10) {
                // Specials are tried only on every tenth frame.
                if (GameCanvas.frameCount % 10 == 0 && specialReady) {
                    switch (this.world.units[index].kind) {
                        case 18:
                        case 23:
                            // Side 0 checks windows at larger x, and side 1 checks the mirrored
                            // windows at smaller x. Each window passes only with a roll below the
                            // unit's chance, and a later passing check overrides the state set by
                            // an earlier one.
                            if (this.world.units[index].getSide() == 0) {
                                if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 20
                                        && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 20
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x + 64
                                        && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 210
                                        && Hud.roll(100) < this.world.units[index].action7Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 7);
                                }
                                if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 8
                                        && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 4
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x
                                        && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 90
                                        && Hud.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            } else {
                                if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 20
                                        && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 20
                                        && this.world.units[this.world.playerIndex].x < this.world.units[index].x - 64
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 210
                                        && Hud.roll(100) < this.world.units[index].action7Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 7);
                                }
                                if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 8
                                        && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 4
                                        && this.world.units[this.world.playerIndex].x < this.world.units[index].x
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 90
                                        && Hud.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            }
                            break;
                        case 20:
                        case 25:
                            // Kinds 20 and 25 need the player at nearly the same height: action 7
                            // within 36 px either side, action 8 between 48 and 150 px in front.
                            if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 8
                                    && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 4) {
                                if (this.world.units[index].getSide() == 0) {
                                    if (this.world.units[this.world.playerIndex].x > this.world.units[index].x - 36
                                            && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 36
                                            && Hud.roll(100) < this.world.units[index].action7Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 7);
                                    }
                                    if (this.world.units[this.world.playerIndex].x > this.world.units[index].x + 48
                                            && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 150
                                            && Hud.roll(100) < this.world.units[index].action8Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 8);
                                    }
                                } else {
                                    if (this.world.units[this.world.playerIndex].x < this.world.units[index].x + 36
                                            && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 36
                                            && Hud.roll(100) < this.world.units[index].action7Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 7);
                                    }
                                    if (this.world.units[this.world.playerIndex].x < this.world.units[index].x - 48
                                            && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 150
                                            && Hud.roll(100) < this.world.units[index].action8Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 8);
                                    }
                                }
                            }
                            break;
                        case 30:
                            if (this.world.units[index].getSide() == 0) {
                                if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 15
                                        && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 15
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x + 40
                                        && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 200
                                        && Hud.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            } else if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 15
                                    && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 15
                                    && this.world.units[this.world.playerIndex].x < this.world.units[index].x - 40
                                    && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 200
                                    && Hud.roll(100) < this.world.units[index].action8Chance) {
                                didSpecial = true;
                                setUnitState(index, (byte) 8);
                            }
                            break;
                        case 31:
                            if (this.world.units[index].getSide() == 0) {
                                if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 20
                                        && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 20
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x
                                        && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 200
                                        && Hud.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            } else if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 20
                                    && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 20
                                    && this.world.units[this.world.playerIndex].x < this.world.units[index].x
                                    && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 200
                                    && Hud.roll(100) < this.world.units[index].action8Chance) {
                                didSpecial = true;
                                setUnitState(index, (byte) 8);
                            }
                            break;
                        case 32:
                            if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 20
                                    && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 20) {
                                if (this.world.units[index].getSide() == 0) {
                                    if (this.world.units[this.world.playerIndex].x > this.world.units[index].x
                                            && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 56
                                            && Hud.roll(100) < this.world.units[index].action7Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 7);
                                    }
                                } else if (this.world.units[this.world.playerIndex].x < this.world.units[index].x
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 56
                                        && Hud.roll(100) < this.world.units[index].action7Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 7);
                                }
                            }
                            break;
                        case 33:
                        // Kinds 33 and 34 use action 9 for a player 70 to 240 px in front at
                        // nearly the same height.
                        case 34:
                            if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - 8
                                    && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 4) {
                                if (this.world.units[index].getSide() == 0) {
                                    if (this.world.units[this.world.playerIndex].x > this.world.units[index].x + 70
                                            && this.world.units[this.world.playerIndex].x < this.world.units[index].x + 240
                                            && Hud.roll(100) < this.world.units[index].action9Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 9);
                                    }
                                } else if (this.world.units[this.world.playerIndex].x < this.world.units[index].x - 70
                                        && this.world.units[this.world.playerIndex].x > this.world.units[index].x - 240
                                        && Hud.roll(100) < this.world.units[index].action9Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 9);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // A special drops the walking target.
                    if (didSpecial) {
                        this.world.units[index].targetX = -1;
                    }
                }
                // Normal attack: the player must be between aliveRange above and 4 below the unit,
                // and within attackRange in front.
                if (this.world.units[this.world.playerIndex].y > this.world.units[index].y - aliveRange 
                        && this.world.units[this.world.playerIndex].y < this.world.units[index].y + 4) {
                    if (!didSpecial && this.world.units[index].getSide() == 0 
                            && this.world.units[this.world.playerIndex].x > this.world.units[index].x 
                            && this.world.units[this.world.playerIndex].x < this.world.units[index].x + this.world.units[index].attackRange) {
                        setUnitState(index, (byte) 4);
                        didSpecial = true;
                    } else if (!didSpecial && this.world.units[index].getSide() == 1 
                            && this.world.units[this.world.playerIndex].x < this.world.units[index].x 
                            && this.world.units[this.world.playerIndex].x > this.world.units[index].x - this.world.units[index].attackRange) {
                        setUnitState(index, (byte) 4);
                        didSpecial = true;
                    }
                }
                // Any attack blocks the next one for 30 frames. Half the time the unit then picks
                // a point 40 px up or down to move to.
                if (didSpecial) {
                    this.world.units[index].attackDelay = 30;
                }
                if (didSpecial && Hud.roll(100) < 50) {
                    if (Hud.roll(100) < 50) {
                        this.world.units[index].targetX = this.world.units[index].x;
                        this.world.units[index].targetY = this.world.units[index].y - 40;
                    } else {
                        this.world.units[index].targetX = this.world.units[index].x;
                        this.world.units[index].targetY = this.world.units[index].y + 40;
                    }
                }
            }

            //if the computer unit is not attacking
            if (!didSpecial && this.world.units[index].cooldown == 0) {
                //if the computer unit is out of the map
                if (this.world.units[index].x < this.world.units[index].getBox(50)[3] / 2) {
                    setUnitState(index, (byte) 3);
                    this.world.units[index].x += this.world.units[index].speed;
                    return;
                } else if (this.world.units[index].x > this.world.mapWidth * this.world.tileWidth + this.world.units[index].getBox(50)[3] / 2) {
                    setUnitState(index, (byte) 3);
                    this.world.units[index].x -= this.world.units[index].speed;
                    return;
                }

                //choose a target
                if (this.world.units[index].targetX == -1) {
                    // targetX -1 means there is no target yet.
                    chooseTarget(index, hasTarget);
                }

                //if the computer unit is moving towards the opposite side, turn back
                if (this.world.units[index].getSide() == 0 && this.world.units[index].x > this.world.units[this.world.playerIndex].x) {
                    this.world.units[index].direction = 3;
                } else if (this.world.units[index].getSide() == 1 && this.world.units[index].x < this.world.units[this.world.playerIndex].x) {
                    this.world.units[index].direction = 1;
                }
                // On arrival, or when blocked, the unit stands and waits recoverTime updates, but
                // it may choose again at once. With retreatChance 20 and a distance under 100, the
                // chance is 20 + 40 = 60.
                if (!stepTowardPosition(index, this.world.units[index].targetX, this.world.units[index].targetY, this.world.units[index].speed, true)) {
                    setUnitState(index, (byte) 2);
                    this.world.units[index].cooldown = this.world.units[index].recoverTime;
                    int distance = Math.abs(this.world.units[index].x - this.world.units[this.world.playerIndex].x) + Math.abs(this.world.units[index].y - this.world.units[this.world.playerIndex].y);
                    if (Hud.roll(100) < this.world.units[index].retreatChance + (distance < 100 ? (100 - this.world.units[index].retreatChance) / 2 : 0)) {
                        chooseTarget(index, hasTarget);
                        this.world.units[index].cooldown = 0;
                    }
                }
            } else if (this.world.units[index].state == 2) {
                if (this.world.units[index].getSide() == 0 && this.world.units[index].x > this.world.units[this.world.playerIndex].x) {
                    this.world.units[index].direction = 3;
                    // setUnitState is called again with the same state so setState is re-run with
                    // the current getSide() after facing changes.
                    setUnitState(index, (byte) 2);
                } else if (this.world.units[index].getSide() == 1 && this.world.units[index].x < this.world.units[this.world.playerIndex].x) {
                    this.world.units[index].direction = 1;
                    setUnitState(index, (byte) 2);
                }
            }
        }
    }

    /**
     * Picks where a unit walks next. Next to the player it goes 30 px to one side at the player's
     * height. Otherwise it steps 40 px closer along x or closes in along y, with random up or down
     * steps as the fallback.
     */
    private void chooseTarget(int index, boolean allowSwap) {
        // Aligned means the unit's box overlaps a 40 x 50 area centred on the player.
        boolean aligned = Hud.intersect(world.units[index].getBox(50),
                new int[]{world.units[world.playerIndex].x - 20, world.units[world.playerIndex].y - 25, 40, 50}) == 1;
        if (aligned) {
            if (Hud.roll(2) == 0) {
                world.units[index].targetX = world.units[world.playerIndex].x - 30;
            } else {
                world.units[index].targetX = world.units[world.playerIndex].x + 30;
            }
            world.units[index].targetY = world.units[world.playerIndex].y;
        } else {
            int dx = Math.abs(world.units[index].x - world.units[world.playerIndex].x);
            int dy = Math.abs(world.units[index].y - world.units[world.playerIndex].y);
            // The farther apart horizontally (relative to vertically), the likelier a horizontal step
            int chance = 50 + (dx - (dy << 1)) / 10;
            // Example: dx 200 and dy 30 give 50 + 140 / 10 = 64. A large dy can push the chance to
            // 0 or below.
            if (Hud.roll(100) < chance) {
                if (world.units[index].x > world.units[world.playerIndex].x) {
                    world.units[index].targetX = world.units[index].x - 40;
                    world.units[index].targetY = world.units[index].y;
                } else {
                    world.units[index].targetX = world.units[index].x + 40;
                    world.units[index].targetY = world.units[index].y;
                }
            } else if (allowSwap || Hud.roll(100) < 35) {
                if (world.units[index].y > world.units[world.playerIndex].y) {
                    world.units[index].targetX = world.units[index].x;
                    world.units[index].targetY = world.units[index].y - (dy < 40 ? 20 : 40);
                } else {
                    world.units[index].targetX = world.units[index].x;
                    world.units[index].targetY = world.units[index].y + (dy < 40 ? 20 : 40);
                }
            } else if (Hud.roll(100) < 50) {
                world.units[index].targetX = world.units[index].x;
                world.units[index].targetY = world.units[index].y + 40;
            } else {
                world.units[index].targetX = world.units[index].x;
                world.units[index].targetY = world.units[index].y - 40;
            }
        }
    }

    /**
     * Counts busyFrames down. When none remain and attackMode bit 1 is set, it marks the field
     * clear once no category-2 unit is left in a nonzero state.
     */
    private void checkEnemiesCleared() {
        if (busyFrames > 0) {
            --busyFrames;
            return;
        }
        if ((attackMode & 2) == 2 && enemiesCleared == 0) {
            boolean allBoss = true;
            // allBoss stays true when no category-2 unit is in a nonzero state, including when there
            // are no category-2 units at all.
            for (int i = world.unitCount - 1; i >= 0; --i) {
                if (world.units[i].category == 2 && world.units[i].state != 0) {
                    allBoss = false;
                    break;
                }
            }
            if (allBoss) {
                // Input that is not idle delays the next check by 14 calls and clears comboIndex.
                if (!InputState.isIdle()) {
                    busyFrames = 14;
                    comboIndex = 0;
                }
                // Setting enemiesCleared stops this check from passing again until enemiesCleared returns to 0.
                enemiesCleared = 1;
            }
        }
    }

    /**
     * Sets the wave sizes for the current phase and puts the first batch on screen, entering from
     * either side.
     */
    private void spawnWave() {
        // Integer math does the multiply before the divide. At phase 3, total = 10, poolCounts[1] = 3
        // and poolCounts[0] = 7. The min() keeps poolCounts[1] from exceeding total, so poolCounts[0] never
        // goes negative.
        int total = 6 + 4 * phase / 3;
        poolCounts[1] = (byte) Math.min(1 + 2 * phase / 3, total);
        poolCounts[0] = (byte) (total - poolCounts[1]);
        int spawn;
        // The batch size grows by one every five phases, from 4 up to the cap of 10 at phase 30.
        spawn = 4 + phase / 5;
        if (spawn > 10) {
            spawn = 10;
        }
        // The first batch is split in proportion to the two pools. At phase 3 spawn = 4, so 4 * 3
        // / 10 = 1 comes from secondKinds and 3 come from firstKinds.
        int spawnLeft = spawn * poolCounts[1] / total;
        int spawnRight = spawn - spawnLeft;
        // A pool with units due gets at least one in the first batch. At phase 0 the total of 6
        // splits into 1 and 5; spawnLeft = 4 * 1 / 6 = 0 becomes 1 while spawnRight stays 4, so
        // five units come at once and one stays in poolCounts[0].
        if (spawnLeft == 0 && poolCounts[1] > 0) spawnLeft = 1;
        if (spawnRight == 0 && poolCounts[0] > 0) spawnRight = 1;
        // One extra unit every tenth phase
        int backSpawnCount = phase > 1 ? ((phase - 1) % 10 == 0 ? 1 : 0) : 0;
        // From here on, poolCounts[1] and poolCounts[0] hold only the units still to come after this
        // batch.
        poolCounts[1] -= spawnLeft;
        poolCounts[0] -= spawnRight;
        int side;
        int r;
        for (int i = 0; i < spawnRight; i++) {
            side = Hud.roll(100);
            // firstKindCount, secondKindCount and thirdKindCount are the bounds used to pick entries of
            // firstKinds, secondKinds and thirdKinds.
            r = Hud.roll(firstKindCount);
            // side < 50 enters 40 pixels left of camera.x moving with facing 1. Otherwise the
            // unit enters 40 pixels past camera.x + 176 with facing 3.
            spawnBullet(-1, firstKinds[r], side < 50 ? world.camera.x - 40 : world.camera.x + (11 << 4) + 40, spawnY + Hud.roll(100), (byte) 0, side < 50 ? 1 : 3);
        }
        for (int i = 0; i < spawnLeft; i++) {
            side = Hud.roll(100);
            r = Hud.roll(secondKindCount);
            spawnBullet(-1, secondKinds[r], side < 50 ? world.camera.x - 40 : world.camera.x + (11 << 4) + 40, spawnY + Hud.roll(100), (byte) 0, side < 50 ? 1 : 3);
        }
        for (int i = 0; i < backSpawnCount; i++) {
            side = Hud.roll(100);
            r = Hud.roll(thirdKindCount);
            spawnBullet(-1, thirdKinds[r], side < 50 ? world.camera.x - 40 : world.camera.x + (11 << 4) + 40, spawnY + Hud.roll(100), (byte) 0, side < 50 ? 1 : 3);
        }
    }

    /**
     * Brings defeated units back once their respawnTimer runs out, unless the exit timer is
     * running or attackMode bit 1 is set. Units in category 6 or 7 never respawn.
     */
    private void respawnSprites() {
        if (exitTimer <= 0) {
            for (int i = activeCount - 1; i >= 0; --i) {
                if ((attackMode & 2) != 2 && world.units[activeIds[i]].category != 6 && world.units[activeIds[i]].category != 7 && world.units[activeIds[i]].respawnTimer > 0 && --world.units[activeIds[i]].respawnTimer == 0) {
                    // The unit respawns at spawnY plus a roll of up to 70, with full hp, just off
                    // one screen edge and facing inward, in the state given by its behavior.
                    world.units[activeIds[i]].y = spawnY + Hud.roll(70);
                    world.units[activeIds[i]].hp = world.units[activeIds[i]].maxHp;
                    if (Hud.roll(100) < 50) {
                        world.units[activeIds[i]].x = world.camera.x - 40;
                        world.units[activeIds[i]].direction = 1;
                    } else {
                        world.units[activeIds[i]].x = world.camera.x + (11 << 4) + 40;
                        world.units[activeIds[i]].direction = 3;
                    }
                    setUnitState(activeIds[i], world.units[activeIds[i]].behavior);
                }
            }
        }
    }

    /**
     * Runs one update for every active non-player unit: movers of kinds 71 to 83, AI by kind band,
     * and chasing drops, followed by each unit's skill action. The player only gets its skill
     * action.
     */
    private void updateSprites() {
        for (int i = activeCount - 1, id; i >= 0; --i) {
            if ((id = activeIds[i]) != world.playerIndex) {
                // When flashFrame is non-negative, every non-player unit is frozen for this
                // update.
                if (world.units[id].state != 0 && flashFrame < 0) {
                    if (world.units[id].state == 6) {
                        // A unit of kind 6 to 35 in state 6 with hitFlag 1 leaves a kind-46 drop
                        // and goes back to phase 1.
                        if (world.units[id].kind >= 6 && world.units[id].kind <= 35 && world.units[id].hitFlag == 1) {
                            spawnBullet(id, (short) 46, world.units[id].x, world.units[id].y, (byte) 0, 0);
                            world.units[id].phase = 1;
                        }
                    } else {
                        // Kinds 71..83 except 81 move the unit one step in its facing direction
                        // or toward its anchor. Facing 0 moves toward smaller y and 3 toward
                        // smaller x. A step that fails sets the unit to state 0.
                        if (world.units[id].kind >= 71 && world.units[id].kind <= 83 && world.units[id].kind != 81) {
                            boolean stepped;
                            // Without a node, the unit travels straight in its facing direction by
                            // speed + 1; with one, it heads for that node.
                            if (world.units[id].nodeIndex == -1) {
                                switch (this.world.units[id].direction) {
                                case 0:
                                    stepped = this.stepTowardPosition(id, this.world.units[id].x, this.world.units[id].y - this.world.units[id].speed - 1, this.world.units[id].speed, true);
                                    break;
                                case 1:
                                    stepped = this.stepTowardPosition(id, this.world.units[id].x + this.world.units[id].speed + 1, this.world.units[id].y, this.world.units[id].speed, true);
                                    break;
                                case 2:
                                    stepped = this.stepTowardPosition(id, this.world.units[id].x, this.world.units[id].y + this.world.units[id].speed + 1, this.world.units[id].speed, true);
                                    break;
                                case 3:
                                    stepped = this.stepTowardPosition(id, this.world.units[id].x - this.world.units[id].speed - 1, this.world.units[id].y, this.world.units[id].speed, true);
                                    break;
                                default:
                                    stepped = false;
                                    break;
                                }
                            } else {
                                stepped = this.stepTowardPosition(id, this.world.nodes[this.world.units[id].nodeIndex].x, this.world.nodes[this.world.units[id].nodeIndex].y, this.world.units[id].speed, true);
                            }
                            if (!stepped) {
                                world.units[id].state = 0;
                            }
                        } else if (world.units[id].kind >= 6 && world.units[id].kind <= 15) {
                            // Kinds 6 to 15 get no specials, 16 to 25 may use them, and 26 to 35
                            // also use a 4 px attack band and always close vertical gaps.
                            updateUnit(id, false, 6, 4, false);
                        } else if (world.units[id].kind >= 16 && world.units[id].kind <= 25) {
                            updateUnit(id, true, 6, 4, false);
                        } else if (world.units[id].kind >= 26 && world.units[id].kind <= 35) {
                            updateUnit(id, true, 4, 4, true);
                        } else if (world.units[id].kind == 46 || world.units[id].kind == 47) {
                            // Kinds 46 and 47 chase the player at up to 8 per step.
                            stepTowardPosition(id, world.units[world.playerIndex].x, world.units[world.playerIndex].y, 8, false);
                        }
                        updateSpriteAction(id);
                    }
                }
            } else {
                updateSpriteAction(id);
            }
        }
    }

    // Codes in 7000..8400 encode a projectile type (code / 100) fired at a fixed interval
    private void updateSpriteAction(int unit) {
        // Runs the per-frame effect of skill states 7, 8 and 9, each with its own code, frame
        // window, interval and power fields. A code outside the projectile range makes the skill a
        // move instead: positive power lunges by power per frame in the window, and negative power
        // jumps next to the player.
        if (world.units[unit].state == 7) {
            if (world.units[unit].shotCode >= 7000 && world.units[unit].shotCode <= 8400) {
                // A code in 7000..8400 fires projectile type code / 100 (7300 gives 73) whenever
                // frame lies in [shotMin, shotMax] and sits a whole number of intervals past
                // shotMin. With min 10 and interval 5 it fires at 10, 15, 20 and so on.
                // shotInterval must not be zero, since Java integer modulo by zero throws.
                if (world.units[unit].frame >= world.units[unit].shotMin && world.units[unit].frame <= world.units[unit].shotMax && (world.units[unit].frame - world.units[unit].shotMin) % world.units[unit].shotInterval == 0) {
                    spawnBullet(unit, (short) (world.units[unit].shotCode / 100), world.units[unit].x, world.units[unit].y, world.units[unit].shotPower, (world.units[unit].getSide() << 1) + 1);
                }
            } else {
                if (world.units[unit].shotPower > 0) {
                    if (world.units[unit].frame >= world.units[unit].shotMin && world.units[unit].frame <= world.units[unit].shotMax) {
                        // Lunge: side 0 moves toward smaller x and side 1 toward larger x, by
                        // power on each frame of the window.
                        stepTowardPosition(unit, world.units[unit].x - ((world.units[unit].getSide() << 1) - 1) * world.units[unit].shotPower, world.units[unit].y, world.units[unit].shotPower, false);
                    }
                } else if (world.units[unit].shotPower < 0) {
                    if (world.units[unit].frame >= world.units[unit].shotMin && world.units[unit].frame <= world.units[unit].shotMax) {
                        // The target point is 20 px beside the player on the unit's side, player x
                        // + 20 for side 0 and player x - 20 for side 1, reached with a step of up
                        // to 500. The unit is then turned to face the player.
                        stepTowardPosition(unit, world.units[world.playerIndex].x - ((world.units[unit].getSide() << 1) - 1) * 20, world.units[world.playerIndex].y, 500, false);
                        if (world.units[unit].getSide() == 0) {
                            world.units[unit].direction = 3;
                        } else {
                            world.units[unit].direction = 1;
                        }
                    }
                }
            }
        } else if (world.units[unit].state == 8) {
            if (world.units[unit].altCode >= 7000 && world.units[unit].altCode <= 8400) {
                if (world.units[unit].frame >= world.units[unit].altMin && world.units[unit].frame <= world.units[unit].altMax && (world.units[unit].frame - world.units[unit].altMin) % world.units[unit].altInterval == 0) {
                    spawnBullet(unit, (short) (world.units[unit].altCode / 100), world.units[unit].x, world.units[unit].y, world.units[unit].altPower, (world.units[unit].getSide() << 1) + 1);
                }
            } else {
                if (world.units[unit].altPower > 0) {
                    if (world.units[unit].frame >= world.units[unit].altMin && world.units[unit].frame <= world.units[unit].altMax) {
                        stepTowardPosition(unit, world.units[unit].x - ((world.units[unit].getSide() << 1) - 1) * world.units[unit].altPower, world.units[unit].y, world.units[unit].altPower, false);
                    }
                } else if (world.units[unit].altPower < 0) {
                    if (world.units[unit].frame >= world.units[unit].altMin && world.units[unit].frame <= world.units[unit].altMax) {
                        stepTowardPosition(unit, world.units[world.playerIndex].x - ((world.units[unit].getSide() << 1) - 1) * 20, world.units[world.playerIndex].y, 500, false);
                        if (world.units[unit].getSide() == 0) {
                            world.units[unit].direction = 3;
                        } else {
                            world.units[unit].direction = 1;
                        }
                    }
                }
            }
        } else if (world.units[unit].state == 9) {
            if (world.units[unit].chargeCode >= 7000 && world.units[unit].chargeCode <= 8400) {
                if (world.units[unit].frame >= world.units[unit].chargeMin && world.units[unit].frame <= world.units[unit].chargeMax && (world.units[unit].frame - world.units[unit].chargeMin) % world.units[unit].chargeInterval == 0) {
                    spawnBullet(unit, (short) (world.units[unit].chargeCode / 100), world.units[unit].x, world.units[unit].y, world.units[unit].chargePower, (world.units[unit].getSide() << 1) + 1);
                }
            } else {
                if (world.units[unit].chargeCode < 0) {
                    // A negative code heals the unit, capped at its maximum
                    if (world.units[unit].frame >= world.units[unit].chargeMin && world.units[unit].frame <= world.units[unit].chargeMax) {
                        // A chargeCode of -5 adds 15 hp on each frame of the window, and the bar
                        // is shown for this unit with no trail.
                        world.units[unit].hp -= world.units[unit].chargeCode * 3;
                        enemyBarUnit = (short) unit;
                        enemyDamageSum = 0;
                        enemyBarTimer = 30;
                        if (world.units[unit].hp > world.units[unit].maxHp) {
                            world.units[unit].hp = world.units[unit].maxHp;
                        }
                    }
                } else if (world.units[unit].chargePower > 0) {
                    if (world.units[unit].frame >= world.units[unit].chargeMin && world.units[unit].frame <= world.units[unit].chargeMax) {
                        stepTowardPosition(unit, world.units[unit].x - ((world.units[unit].getSide() << 1) - 1) * world.units[unit].chargePower, world.units[unit].y, world.units[unit].chargePower, false);
                    }
                } else if (world.units[unit].chargePower < 0) {
                    if (world.units[unit].frame >= world.units[unit].chargeMin && world.units[unit].frame <= world.units[unit].chargeMax) {
                        stepTowardPosition(unit, world.units[world.playerIndex].x - ((world.units[unit].getSide() << 1) - 1) * 20, world.units[world.playerIndex].y, 500, false);
                        if (world.units[unit].getSide() == 0) {
                            world.units[unit].direction = 3;
                        } else {
                            world.units[unit].direction = 1;
                        }
                    }
                }
            }
        }
    }

    private void resolveInteractions() {
        // Each unordered pair is visited once (j < i), and units in state 0 or 6 take no part. The
        // row is chosen by the category of the unit later in activeIds.
        for (int i = activeCount - 1, id; i >= 0; i--) {
            id = activeIds[i];
            if (world.units[id].state != 0 && world.units[id].state != 6) {
                for (int j = i - 1, otherId; j >= 0; --j) {
                    otherId = activeIds[j];
                    if (world.units[otherId].state != 0 && world.units[otherId].state != 6) {
                        byte categoryA = world.units[id].category;
                        byte categoryB = world.units[otherId].category;
                        // 1: the first unit pushes the second, -1: the other way round, 0: no contact
                        int interaction = 0;
                        switch (categoryA) {
                        case 0:
                            switch (categoryB) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 10:
                                // For same-category pairs the later unit in activeIds pushes the
                                // earlier one.
                                interaction = 1;
                                break;
                            }
                            break;
                        case 1:
                            switch (categoryB) {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 7:
                                interaction = 1;
                                break;
                            case 0:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 2:
                            switch (categoryB) {
                            case 2:
                            case 5:
                            case 6:
                                interaction = 1;
                                break;
                            case 0:
                            case 1:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 3:
                            switch (categoryB) {
                            case 5:
                                interaction = 1;
                                break;
                            case 0:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 4:
                            switch (categoryB) {
                            case 0:
                            case 1:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 5:
                            switch (categoryB) {
                            case 6:
                            case 7:
                                interaction = 1;
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 6:
                            switch (categoryB) {
                            case 2:
                            case 5:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 7:
                            switch (categoryB) {
                            case 0:
                            case 1:
                            case 5:
                                interaction = -1;
                                break;
                            }
                            break;
                        // Category 10 reacts only to category 0.
                        case 10:
                            switch (categoryB) {
                            case 0:
                                interaction = -1;
                                break;
                            }
                            break;
                        }
                        if (interaction != 0) {
                            if (interaction > 0) {
                                separateSprites(id, otherId);
                            }
                            if (interaction < 0) {
                                separateSprites(otherId, id);
                            }
                        }
                    }
                }
                // Event phases of the later unit: 4 means contact was seen in this update and
                // drops back to 2. Phase 5, set when contact ended, re-arms the event to 1 and
                // fires a condition-7 event, so those fire on leaving.
                switch (world.units[id].event.phase) {
                case 5:
                    world.units[id].event.phase = 1;
                    if (world.units[id].event.condition == 7) {
                        handleEvent(world.units[id].event, findUnitIndex(world.units[id].event, -1, id), id);
                    }
                    break;
                case 4:
                    world.units[id].event.phase = 2;
                    break;
                }
            }
        }
    }

    /**
     * Handles contact of idx1 with idx2. A category 6 or 7 idx2 deals its hit to idx1 unless
     * idx1's state or hurtTimer shields it. Otherwise overlapping boxes are pushed apart according
     * to this update's movement, the player collects pickups, touch and reach events fire, and an
     * attacking unit of the other team is checked for a hit.
     */
    private void separateSprites(int idx1, int idx2) {
        int moveX1, moveY1, moveX2, moveY2;
        int inReach;
        int touchDistance;

        if (world.units[idx2].category == 6 || world.units[idx2].category == 7) {
            // An idx2 in state 0 or 1 deals nothing.
            if (world.units[idx2].state <= 1) return;
            if (world.units[idx1].hurtTimer > 0) return; // don't do anything under invulnerability frames
            // check for certain skills
            if (world.units[idx1].state == 6 ||
                    world.units[idx1].state == 10 ||
                    world.units[idx1].state == 12 ||
                    world.units[idx1].state == 11) {

            } else if (world.units[idx1].state == 7 && world.units[idx1].frame >= world.units[idx1].skill1HitStart && world.units[idx1].frame <= world.units[idx1].skill1HitEnd &&
                    (world.units[idx2].kind < 76 || world.units[idx2].kind > 80 || world.units[idx2].kind == 79)) {

            } else if (world.units[idx1].state == 8 && world.units[idx1].frame >= world.units[idx1].skill2HitStart && world.units[idx1].frame <= world.units[idx1].skill2HitEnd &&
                    (world.units[idx2].kind < 76 || world.units[idx2].kind > 80 || world.units[idx2].kind == 79)) {

            } else if (world.units[idx1].state == 9 && world.units[idx1].frame >= world.units[idx1].skill3HitStart && world.units[idx1].frame <= world.units[idx1].skill3HitEnd &&
                    (world.units[idx2].kind < 76 || world.units[idx2].kind > 80 || world.units[idx2].kind == 79)) {

            } else {
                // Reached unless idx1 is in state 6, 10, 11 or 12, or is in the hit-frame window
                // of state 7, 8 or 9 against a kind outside 76–80 (79 counts as outside).
                // Here idx2's boxes act on idx1. Box 52 is checked first and ignores attackDelay.
                if (Hud.intersect(world.units[idx1].getBox(50), world.units[idx2].getBox(52)) > 0) {
                    resolveAttack(idx2, idx1, true);
                } else if (Hud.intersect(world.units[idx1].getBox(50), world.units[idx2].getBox(51)) > 0) {
                    if (world.units[idx2].attackDelay == 0) {
                        resolveAttack(idx2, idx1, false);
                        // Blocks further box-51 hits from idx2 until attackDelay is 0 again. Box
                        // 52 hits are not gated by it.
                        world.units[idx2].attackDelay = 20;
                    }
                }
                return;
            }


            // A player shielded by a skill only gets a 3-frame hurtTimer from the touch.
            if (idx1 == world.playerIndex && world.units[idx1].hurtTimer < 1 && (world.units[idx1].state == 7 || world.units[idx1].state == 8 || world.units[idx1].state == 9)) {
                if (Hud.intersect(world.units[idx1].getBox(50), world.units[idx2].getBox(52)) > 0) {
                    world.units[idx1].hurtTimer = 3;
                    return;
                } else if (Hud.intersect(world.units[idx1].getBox(50), world.units[idx2].getBox(51)) > 0) {
                    world.units[idx1].hurtTimer = 3;
                }
            }
            return;
        }

        // Pushes apply between sprites of different teams that both have nonzero moveFlags, except
        // idx1 on team 0 against idx2 on team 1. They also always apply between the player and the
        // listed kinds.
        if (Hud.intersect(world.units[idx1].getBox(50), world.units[idx2].getBox(50)) > 0) {
            // separate overlapping sprites, or let the player touch certain objects
            if (((world.units[idx1].team != 0 || world.units[idx2].team != 1) &&
                    world.units[idx1].team != world.units[idx2].team &&
                    world.units[idx1].moveFlags != 0 && world.units[idx2].moveFlags != 0) ||
                    (idx1 == world.playerIndex && (world.units[idx2].kind >= 51 && world.units[idx2].kind <= 63 ||
                            world.units[idx2].kind == 87 || world.units[idx2].kind == 88 || world.units[idx2].kind == 102 || world.units[idx2].kind == 103 ||
                            world.units[idx2].kind == 107 || world.units[idx2].kind == 116 || world.units[idx2].kind == 117 || world.units[idx2].kind == 118 ||
                            world.units[idx2].kind == 118))) {
                // moveX is each unit's movement in this update. Moving the same way, the leading
                // unit, if its moveFlags allow, puts the trailing one against it. Head-on, both
                // stop at the contact point. When one stands still, the mover is stopped at the
                // other's edge if it was clear at its previous position.
                moveX1 = world.units[idx1].x - world.units[idx1].prevX;
                moveX2 = world.units[idx2].x - world.units[idx2].prevX;
                if (moveX1 > 0) {
                    if (moveX2 > 0) {
                        if (world.units[idx1].prevX > world.units[idx2].prevX) {
                            if ((world.units[idx1].moveFlags & 0x3) == 0x3) {
                                // touchDistance is the x distance at which the boxes just touch: idx2's
                                // right edge minus its x, plus idx1's x minus its left edge.
                                // Setting idx2.x = idx1.x - touchDistance puts idx2's right edge on idx1's
                                // left edge.
                                touchDistance = world.units[idx2].bounds[0] + world.units[idx2].bounds[2] - world.units[idx2].x;
                                touchDistance += world.units[idx1].x - world.units[idx1].bounds[0];
                                world.units[idx2].x = world.units[idx1].x - touchDistance;
                            }
                        } else if (world.units[idx1].prevX < world.units[idx2].prevX) {
                            if ((world.units[idx2].moveFlags & 0x3) == 0x3) {
                                touchDistance = world.units[idx1].bounds[0] + world.units[idx1].bounds[2] - world.units[idx1].x;
                                touchDistance += world.units[idx2].x - world.units[idx2].bounds[0];
                                world.units[idx1].x = world.units[idx2].x - touchDistance;
                            }
                        }
                    } else if (moveX2 < 0) {
                        touchDistance = world.units[idx1].bounds[0] + world.units[idx1].bounds[2] - world.units[idx1].x;
                        touchDistance += world.units[idx2].x - world.units[idx2].bounds[0];
                        // Head-on meeting: the gap divided by the closing speed is the part of
                        // this frame before the two touch, so both stop where they first meet.
                        // E.g. prevX 0 and 30, touchDistance 20, moves +10 and -10: idx1.x = 0 + 10*10/20 =
                        // 5, idx2.x = 25. The divisor is never 0 here because moveX1 > 0 and moveX2 <
                        // 0. Integer division truncates toward zero.
                        world.units[idx1].x = world.units[idx1].prevX + (moveX1 * (world.units[idx2].prevX - world.units[idx1].prevX - touchDistance)) / (moveX1 - moveX2);
                        world.units[idx2].x = world.units[idx1].x + touchDistance;
                    } else if ((world.units[idx2].moveFlags & 0x3) == 0x3) {
                        touchDistance = world.units[idx1].bounds[0] + world.units[idx1].bounds[2] - world.units[idx1].x;
                        touchDistance += world.units[idx2].x - world.units[idx2].bounds[0];
                        if (!(world.units[idx1].prevX + touchDistance > world.units[idx2].prevX)) {
                            world.units[idx1].x = world.units[idx2].x - touchDistance;
                        }
                    }
                } else if (moveX1 < 0) {
                    if (moveX2 > 0) {
                        touchDistance = world.units[idx2].bounds[0] + world.units[idx2].bounds[2] - world.units[idx2].x;
                        touchDistance += world.units[idx1].x - world.units[idx1].bounds[0];
                        // Mirror of the head-on case, with idx1 moving left and idx2 moving right.
                        // moveX2 - moveX1 is positive, so the division is defined.
                        world.units[idx1].x = world.units[idx1].prevX + (moveX1 * (world.units[idx1].prevX - world.units[idx2].prevX - touchDistance)) / (moveX2 - moveX1);
                        world.units[idx2].x = world.units[idx1].x - touchDistance;
                    } else if (moveX2 < 0) {
                        if (world.units[idx1].prevX > world.units[idx2].prevX) {
                            if ((world.units[idx2].moveFlags & 1) == 1) {
                                touchDistance = world.units[idx2].bounds[0] + world.units[idx2].bounds[2] - world.units[idx2].x;
                                touchDistance += world.units[idx1].x - world.units[idx1].bounds[0];
                                world.units[idx1].x = world.units[idx2].x + touchDistance;
                            }
                        } else if (world.units[idx1].prevX < world.units[idx2].prevX) {
                            if ((world.units[idx1].moveFlags & 1) == 1) {
                                touchDistance = world.units[idx1].bounds[0] + world.units[idx1].bounds[2] - world.units[idx1].x;
                                touchDistance += world.units[idx2].x - world.units[idx2].bounds[0];
                                world.units[idx2].x = world.units[idx1].x + touchDistance;
                            }
                        }
                    } else if ((world.units[idx2].moveFlags & 1) == 1) {
                        touchDistance = world.units[idx2].bounds[0] + world.units[idx2].bounds[2] - world.units[idx2].x;
                        touchDistance += world.units[idx1].x - world.units[idx1].bounds[0];
                        if (!(world.units[idx1].prevX - touchDistance < world.units[idx2].prevX)) {
                            world.units[idx1].x = world.units[idx2].x + touchDistance;
                        }
                    }
                } else if (moveX2 > 0) {
                    if ((world.units[idx1].moveFlags & 0x3) == 0x3) {
                        touchDistance = world.units[idx2].bounds[0] + world.units[idx2].bounds[2] - world.units[idx2].x;
                        touchDistance += world.units[idx1].x - world.units[idx1].bounds[0];
                        if (!(world.units[idx2].prevX + touchDistance > world.units[idx1].prevX)) {
                            world.units[idx2].x = world.units[idx1].x - touchDistance;
                        }
                    }
                } else if (moveX2 < 0) {
                    if ((world.units[idx1].moveFlags & 0x1) == 0x1) {
                        touchDistance = world.units[idx1].bounds[0] + world.units[idx1].bounds[2] - world.units[idx1].x;
                        touchDistance += world.units[idx2].x - world.units[idx2].bounds[0];
                        if (!(world.units[idx2].prevX - touchDistance < world.units[idx1].prevX)) {
                            world.units[idx2].x = world.units[idx1].x + touchDistance;
                        }
                    }
                }

                // Along y the same cases are handled with vertical extents.
                moveY1 = world.units[idx1].y - world.units[idx1].prevY;
                moveY2 = world.units[idx2].y - world.units[idx2].prevY;
                if (moveY1 > 0) {
                    if (moveY2 > 0) {
                        if (world.units[idx1].prevY > world.units[idx2].prevY) {
                            if ((world.units[idx1].moveFlags & 0x0) == 0x0) {
                                // Vertical touchDistance is idx1's extent above its y plus idx2's extent
                                // below its y. Setting idx2.y = idx1.y - touchDistance puts idx2's bottom
                                // on idx1's top.
                                touchDistance = world.units[idx1].y - world.units[idx1].bounds[1];
                                touchDistance += world.units[idx2].bounds[3] - (world.units[idx2].y - world.units[idx2].bounds[1]);
                                world.units[idx2].y = world.units[idx1].y - touchDistance;
                            }
                        } else if (world.units[idx1].prevY < world.units[idx2].prevY) {
                            if ((world.units[idx2].moveFlags & 0x0) == 0x0) {
                                touchDistance = world.units[idx2].y - world.units[idx2].bounds[1];
                                touchDistance += world.units[idx1].bounds[3] - (world.units[idx1].y - world.units[idx1].bounds[1]);
                                world.units[idx1].y = world.units[idx2].y - touchDistance;
                            }
                        }
                    } else if (moveY2 < 0) {
                        touchDistance = world.units[idx2].y - world.units[idx2].bounds[1];
                        touchDistance += world.units[idx1].bounds[3] - (world.units[idx1].y - world.units[idx1].bounds[1]);
                        world.units[idx1].y = world.units[idx1].prevY + (moveY1 * (world.units[idx2].prevY - world.units[idx1].prevY - touchDistance)) / (moveY1 - moveY2);
                        world.units[idx2].y = world.units[idx1].y + touchDistance;
                    } else if ((world.units[idx2].moveFlags & 0x0) == 0x0) {
                        touchDistance = world.units[idx2].y - world.units[idx2].bounds[1];
                        touchDistance += world.units[idx1].bounds[3] - (world.units[idx1].y - world.units[idx1].bounds[1]);
                        if (!(world.units[idx1].prevY + touchDistance > world.units[idx2].prevY)) {
                            world.units[idx1].y = world.units[idx2].y - touchDistance;
                        }
                    }
                } else if (moveY1 < 0) {
                    if (moveY2 > 0) {
                        touchDistance = world.units[idx1].y - world.units[idx1].bounds[1];
                        touchDistance += world.units[idx2].bounds[3] - (world.units[idx2].y - world.units[idx2].bounds[1]);
                        world.units[idx1].y = world.units[idx1].prevY + (moveY1 * (world.units[idx1].prevY - world.units[idx2].prevY - touchDistance)) / (moveY2 - moveY1);
                        world.units[idx2].y = world.units[idx1].y - touchDistance;
                    } else if (moveY2 < 0) {
                        if (world.units[idx1].prevY > world.units[idx2].prevY) {
                            if ((world.units[idx2].moveFlags & 0x2) == 0x2) {
                                touchDistance = world.units[idx1].y - world.units[idx1].bounds[1];
                                touchDistance += world.units[idx2].bounds[3] - (world.units[idx2].y - world.units[idx2].bounds[1]);
                                world.units[idx1].y = world.units[idx2].y + touchDistance;
                            }
                        } else if (world.units[idx1].prevY < world.units[idx2].prevY) {
                            if ((world.units[idx1].moveFlags & 0x2) == 0x2) {
                                touchDistance = world.units[idx2].y - world.units[idx2].bounds[1];
                                touchDistance += world.units[idx1].bounds[3] - (world.units[idx1].y - world.units[idx1].bounds[1]);
                                world.units[idx2].y = world.units[idx1].y + touchDistance;
                            }
                        }
                    } else if ((world.units[idx2].moveFlags & 0x2) == 0x2) {
                        touchDistance = world.units[idx1].y - world.units[idx1].bounds[1];
                        touchDistance += world.units[idx2].bounds[3] - (world.units[idx2].y - world.units[idx2].bounds[1]);
                        if (!(world.units[idx1].prevY - touchDistance < world.units[idx2].prevY)) {
                            world.units[idx1].y = world.units[idx2].y + touchDistance;
                        }
                    }
                } else if (moveY2 > 0) {
                    if ((world.units[idx1].moveFlags & 0x0) == 0x0) {
                        touchDistance = world.units[idx1].y - world.units[idx1].bounds[1];
                        touchDistance += world.units[idx2].bounds[3] - (world.units[idx2].y - world.units[idx2].bounds[1]);
                        if (!(world.units[idx2].prevY + touchDistance > world.units[idx1].prevY)) {
                            world.units[idx2].y = world.units[idx1].y - touchDistance;
                        }
                    }
                } else if (moveY2 < 0) {
                    if ((world.units[idx1].moveFlags & 0x2) == 0x2) {
                        touchDistance = world.units[idx2].y - world.units[idx2].bounds[1];
                        touchDistance += world.units[idx1].bounds[3] - (world.units[idx1].y - world.units[idx1].bounds[1]);
                        if (!(world.units[idx2].prevY - touchDistance < world.units[idx1].prevY)) {
                            world.units[idx2].y = world.units[idx1].y + touchDistance;
                        }
                    }
                }
            }
            // pickup items
            if (idx1 == world.playerIndex) {
                pickup:
                if (world.units[idx2].kind >= 41 && world.units[idx2].kind <= 47) {
                    // set upgrade
                    if (world.units[idx2].kind <= 43) {
                        // Kinds 41 to 43 switch the HUD icon to the pickup's kind.
                        boostIcon.setKind(world.units[idx2].kind);
                        boostIcon.state = 1;
                        boostIcon.setState(1);
                    }
                    // delete upgrade
                    world.units[idx2].state = 0;

                    // show the upgrade name in the first free popup slot
                    if (world.units[idx2].kind <= 45) {
                        // Kind 41..45 maps to name index 0..4. If all 10 popup slots are busy,
                        // no name is shown, but the pickup still applies.
                        String name = Texts.upgradeNames[GameCanvas.language][world.units[idx2].kind - 41];
                        byte style = FloatingText.KIND_TEXT;
                        for (int slot = 0; slot < 10; slot++) {
                            if (world.effects[slot].type == 0) {
                                world.effects[slot].show(idx2, name, style);
                                break;
                            }
                        }
                    }
                    // 41–45 skip the shared gain. 46 gets it once, and 47 gets it twice: at phase
                    // 10 each gain is 3 + 10/5 = 5, so 10 in all before the clamp.
                    switch (world.units[idx2].kind) {
                        case 41:
                            // The boost is half the player's stat, truncated (attack 7 gives 3).
                            // boostTimer restarts at 3000 for any of 41–43.
                            attackBoost = (byte) (world.units[world.playerIndex].power / 2);
                            boostTimer = 3000;
                            break pickup;
                        case 42:
                            defenseBoost = (byte) (world.units[world.playerIndex].defense / 2);
                            boostTimer = 3000;
                            break pickup;
                        case 43:
                            speedBoost = (byte) (world.units[world.playerIndex].speed / 2);
                            boostTimer = 3000;
                            break pickup;
                        case 44:
                            meter = meterMax;
                            break pickup;
                        case 45:
                            world.units[world.playerIndex].hp = world.units[world.playerIndex].maxHp;
                            break pickup;
                        case 46:
                            break;
                        case 47:
                            world.units[world.playerIndex].hp += 3 + phase / 5;
                            break;
                        default:
                            break pickup;
                    }

                    // use default health increase
                    world.units[world.playerIndex].hp += 3 + phase / 5;
                    // Health gains are clamped to maxHp.
                    if (world.units[world.playerIndex].hp > world.units[world.playerIndex].maxHp) {
                        world.units[world.playerIndex].hp = world.units[world.playerIndex].maxHp;
                    }
                }
            }

            // trigger the touched sprite's skill
            if (world.units[idx2].event.type != -1) {
                // A ready event fires on touch. Condition bit 4 lets a spent event in phase 2 fire
                // again, which conditionMet then allows only with actionPressed.
                if (world.units[idx2].event.phase == 1 ||
                        (world.units[idx2].event.phase == 2 && (world.units[idx2].event.condition & 0x4) == 0x4)) {
                    // Condition 7 does not fire on touch; marking phase 2 lets it fire when
                    // contact ends.
                    if (world.units[idx2].event.condition == 7) {
                        world.units[idx2].event.phase = 2;
                    } else
                        tryEvent(idx1, idx2);
                }
            }

            // Contact in this update moves phase 2 or 5 to 4.
            if (world.units[idx2].event.phase == 2 || world.units[idx2].event.phase == 5) {
                world.units[idx2].event.phase = 4;
            }
        } else {
            // for spike traps
            if (world.units[idx1].category == 0 && world.units[idx2].category == 3) {
                // check if trap and sprite collides
                inReach = 0;
                // Each direction looks for idx2 on one side, up to 8 units past idx2's box, with
                // overlap on the other axis: 0 looks at smaller y, 1 at larger x, 2 at larger y, 3
                // at smaller x. Any other value leaves inReach at 0.
                switch (world.units[idx1].direction) {
                    case 0:
                        if (world.units[idx1].bounds[0] + world.units[idx1].bounds[2] > world.units[idx2].bounds[0] && world.units[idx1].bounds[0] < world.units[idx2].bounds[0] + world.units[idx2].bounds[2] &&
                                world.units[idx1].y > world.units[idx2].y && world.units[idx1].bounds[1] < world.units[idx2].bounds[1] + world.units[idx2].bounds[3] + 8)
                        {
                            inReach = 1;
                        }
                        break;
                    case 1:
                        if (world.units[idx1].bounds[1] + world.units[idx1].bounds[3] > world.units[idx2].bounds[1] && world.units[idx1].bounds[1] < world.units[idx2].bounds[1] + world.units[idx2].bounds[3] &&
                                world.units[idx1].x < world.units[idx2].x && world.units[idx1].bounds[0] + world.units[idx1].bounds[2] > world.units[idx2].bounds[0] - 8)
                        {
                            inReach = 1;
                        }
                        break;
                    case 2:
                        if (world.units[idx1].bounds[0] + world.units[idx1].bounds[2] > world.units[idx2].bounds[0] && world.units[idx1].bounds[0] < world.units[idx2].bounds[0] + world.units[idx2].bounds[2] &&
                                world.units[idx1].y < world.units[idx2].y && world.units[idx1].bounds[1] + world.units[idx1].bounds[3] > world.units[idx2].bounds[1] - 8)
                        {
                            inReach = 1;
                        }
                        break;
                    case 3:
                        if (world.units[idx1].bounds[1] + world.units[idx1].bounds[3] > world.units[idx2].bounds[1] && world.units[idx1].bounds[1] < world.units[idx2].bounds[1] + world.units[idx2].bounds[3] &&
                                world.units[idx1].x > world.units[idx2].x && world.units[idx1].bounds[0] < world.units[idx2].bounds[0] + world.units[idx2].bounds[2] + 8)
                        {
                            inReach = 1;
                        }
                        break;
                }

                if (inReach != 0) {
                    if (world.units[idx2].event.type != -1) {
                        if (world.units[idx2].event.phase == 1) {
                            tryEvent(idx1, idx2);
                            if (actionPressed) {
                                setUnitState(idx1, (byte) 2);
                                // The touched unit turns to face idx1, since (direction + 2) & 3
                                // gives the opposite facing: 1 becomes 3.
                                world.units[idx2].direction = (byte) ((world.units[idx1].direction + 2) & 0x3);
                                if (world.units[idx2].state == 2 || world.units[idx2].state == 3) {
                                    setUnitState(idx2, (byte) 2);
                                }
                            }
                        }
                    }
                }
            }

            // Without overlap, a phase-2 event becomes 5, which marks the end of contact.
            if (world.units[idx2].event.phase == 2) {
                world.units[idx2].event.phase = 5;
            }
        }

        // For units on different teams, where idx2 is not category 3, each side in attack state 4,
        // 7, 8 or 9 is tested for a hit on the other.
        if (world.units[idx1].team != world.units[idx2].team && world.units[idx2].category != 3) {
            if (world.units[idx1].state == 4 ||
                    world.units[idx1].state == 7 ||
                    world.units[idx1].state == 8 ||
                    world.units[idx1].state == 9) {

                evaluateAttack(idx1, idx2);
            }
            if (world.units[idx2].state == 4 ||
                    world.units[idx2].state == 7 ||
                    world.units[idx2].state == 8 ||
                    world.units[idx2].state == 9) {

                evaluateAttack(idx2, idx1);
            }
        }
    }

    /**
     * The hit tests use box 52 or 51 on the attacker against box 50 on the target. A box 52 hit
     * always resolves as precise. A box 51 hit is precise only for the hero, and only while
     * maxComboLevel equals comboLevel.
     */
    private void evaluateAttack(int attacker, int target) {
        // 目标处于这些状态或特殊动作的判定帧内时不受普通攻击
        boolean immuneToControl = world.units[target].state == 6 ||
                world.units[target].state == 10 ||
                world.units[target].state == 12 ||
                world.units[target].state == 11 ||

                (world.units[target].state == 7 &&
                        world.units[target].frame >= world.units[target].skill1HitStart &&
                        world.units[target].frame <= world.units[target].skill1HitEnd &&
                        !(attacker == world.playerIndex && world.units[attacker].state == 9)) ||

                (world.units[target].state == 8 &&
                        world.units[target].frame >= world.units[target].skill2HitStart &&
                        world.units[target].frame <= world.units[target].skill2HitEnd &&
                        !(attacker == world.playerIndex && world.units[attacker].state == 9)) ||

                (world.units[target].state == 9 &&
                        world.units[target].frame >= world.units[target].skill3HitStart &&
                        world.units[target].frame <= world.units[target].skill3HitEnd &&
                        !(attacker == world.playerIndex && world.units[attacker].state == 9));

        if (immuneToControl) {
            // 主角在特殊动作中被击中时只获得短暂的受击计时
            if (target == world.playerIndex &&
                    world.units[target].hurtTimer < 1 &&
                    (world.units[target].state == 7 ||
                            world.units[target].state == 8 ||
                            world.units[target].state == 9)) {

                if (Hud.intersect(world.units[attacker].getBox(52), world.units[target].getBox(50)) > 0) {
                    world.units[target].hurtTimer = 3;
                } else if (Hud.intersect(world.units[attacker].getBox(51), world.units[target].getBox(50)) > 0) {
                    world.units[target].hurtTimer = 3;
                }
            }
            return;
        }

        // 目标受击计时中，只有主角的攻击有效
        if (world.units[target].hurtTimer > 0 && attacker != world.playerIndex) {
            return;
        }

        // Units with negative hp or maxHp take no damage.
        if (world.units[target].maxHp < 0 || world.units[target].hp < 0) {
            return;
        }

        // 只锁定单一目标的攻击者
        if (world.units[attacker].category == 1 && world.units[attacker].targetIndex != target) {
            // An attacker of category 1 only hurts its current targetIndex. The first unit it hits
            // becomes that target further down.
            return;
        }

        if (Hud.intersect(world.units[attacker].getBox(52), world.units[target].getBox(50)) > 0) {
            resolveAttack(attacker, target, true);
            world.units[attacker].targetIndex = target; // 记录攻击目标
            if (world.units[target].targetIndex == -1) {
                world.units[target].targetIndex = attacker;
            }
        }
        else if (Hud.intersect(world.units[attacker].getBox(51), world.units[target].getBox(50)) > 0) {
            // Box-51 hits are precise only for the hero at the top combo level.
            boolean isPrecise = attacker == world.playerIndex && maxComboLevel == comboLevel;
            resolveAttack(attacker, target, isPrecise);
            world.units[attacker].targetIndex = target; // 记录攻击目标
            if (world.units[target].targetIndex == -1) {
                world.units[target].targetIndex = attacker;
            }
        }
    }

    // 计算并结算一次攻击的伤害
    private void resolveAttack(int attacker, int target, boolean isPrecise) {
        // Computes the damage for one hit, shows it, applies it and reacts: a stagger or a
        // knockdown, kill counts, grade-3 cell progress, drops and health-threshold events.
        // isPrecise knocks the target down instead of staggering it.
        int baseAttack;
        boolean criticalFlag = false;

        // ---- 计算基础攻击力 ----
        if (world.units[attacker].state == 7) {
            // Skill states take their power field when the code names a projectile; otherwise the
            // code itself is the power.
            if (world.units[attacker].shotCode >= 7000 && world.units[attacker].shotCode <= 8400) {
                baseAttack = world.units[attacker].shotPower;
            } else {
                baseAttack = world.units[attacker].shotCode;
            }
        } else if (world.units[attacker].state == 8) {
            if (world.units[attacker].altCode >= 7000 && world.units[attacker].altCode <= 8400) {
                baseAttack = world.units[attacker].altPower;
            } else {
                baseAttack = world.units[attacker].altCode;
            }
        } else if (world.units[attacker].state == 9) {
            if (world.units[attacker].chargeCode >= 7000 && world.units[attacker].chargeCode <= 8400) {
                baseAttack = world.units[attacker].chargePower;
            } else {
                baseAttack = world.units[attacker].chargeCode;
            }
        } else { // 普通攻击
            baseAttack = world.units[attacker].power +
                    (attacker == world.playerIndex ? attackBoost : 0);

            // Worked example: attack 40 plus attackBoost 2 at comboLevel 3 gives 42 * 110 / 100 = 46
            // after integer division. A critical hit is only ever rolled for the hero's normal
            // attack.
            if (attacker == world.playerIndex) {
                // 0.95+0.05 * 玩家等级
                baseAttack = baseAttack * (95 + comboLevel * 5) / 100;

                // critChance is a percentage, compared with a roll of 100.
                if (Hud.roll(100) < critChance) {
                    criticalFlag = true;
                }
            }
        }

        // ---- 伤害计算 ----
        if (world.units[attacker].state == 7 ||
                world.units[attacker].state == 8 ||
                world.units[attacker].state == 9 ||
                (world.units[attacker].kind >= 70 && world.units[attacker].kind <= 84)) {

            // 伤害计算公式：攻击力*3 - 防御力/7
            computedDamage = (short) (baseAttack * 3 -
                    world.units[target].defense / 7);
        } else { // 普通攻击
            // With a base of 46 and defense 30, a skill (or kind 70–84) deals 138 - 30/7 = 134,
            // and a normal attack deals 138 - 30 = 108. The cast to short wraps large values
            // instead of clamping them.
            computedDamage = (short) (baseAttack * 3 -
                    (world.units[target].defense +
                            (target == world.playerIndex ? defenseBoost : 0)));
        }

        // ---- 暴击伤害 ----
        if (criticalFlag) {
            // A critical hit scales damage to 130% plus a roll of up to 70 more: 108 with a roll
            // of 20 gives 162.
            computedDamage = (short) (computedDamage * (130 + Hud.roll(70)) / 100);
        }

        // 属性相克：1克2、2克5、5克3、3克4、4克1
        byte attackerElement = world.units[attacker].element;
        byte targetElement = world.units[target].element;
        boolean targetIsHero = target == world.playerIndex;
        int damage = computedDamage;
        boolean advantage = false;
        // Neutral element 0, or equal elements, leave damage unchanged. With advantage 60 becomes
        // 90, and with disadvantage 60 becomes 30.
        if (attackerElement != targetElement && attackerElement != 0 && targetElement != 0) {
            switch (attackerElement) {
                case 1:
                    if (targetElement == 2) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 4) {
                        damage /= 2;
                    }
                    break;
                case 2:
                    if (targetElement == 5) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 1) {
                        damage /= 2;
                    }
                    break;
                case 3:
                    if (targetElement == 4) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 5) {
                        damage /= 2;
                    }
                    break;
                case 4:
                    if (targetElement == 1) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 3) {
                        damage /= 2;
                    }
                    break;
                case 5:
                    if (targetElement == 3) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 2) {
                        damage /= 2;
                    }
                    break;
                default:
                    break;
            }
        }
        // 主角被克制时减轻部分加成
        if (advantage && targetIsHero) {
            // Against the hero an advantage loses a fifth, so 90 becomes 72.
            damage -= damage / 5;
        }
        computedDamage = (short) damage;

        // 等级2的单位不会被普通攻击一击打倒
        if (world.units[target].grade == 2 &&
                world.units[target].kind <= 35 &&
                world.units[target].kind >= 6 &&
                computedDamage >= world.units[target].hp &&
                world.units[attacker].state != 9 &&
                !(world.units[attacker].kind >= 76 &&
                        world.units[attacker].kind <= 80)) {
            // A grade-2 unit of kind 6 to 35 is left with 1 hp by any lethal hit, except hits from
            // state 9 or from attackers of kind 76 to 80.
            computedDamage = (short) (world.units[target].hp - 1);
        }

        // 负数检查
        if (computedDamage < 0) computedDamage = 0;
        // A hit on the player always costs at least 1 hp.
        if (computedDamage == 0 && target == world.playerIndex) {
            computedDamage = 1;
        }

        // ---- 伤害数字显示 ----
        if (world.units[target].hp > 0) {
            // 在空闲的特效槽中播放受击特效
            for (int slot = 0; slot < 10; slot++) {
                if (world.effects[slot].type == 0) {
                    world.effects[slot].start((short) 160, 1, world.units[target].x, world.units[target].y);
                    break;
                }
            }

            if (target != world.playerIndex) {
                // 敌方伤害计数
                short actualDamage = computedDamage < world.units[target].hp ?
                        computedDamage : (short) world.units[target].hp;

                if (enemyBarUnit == target) {
                    enemyDamageSum += actualDamage;
                } else {
                    enemyBarUnit = (short) target;
                    enemyDamageSum = actualDamage;
                }
                enemyBarTimer = 30;

                if (attacker == world.playerIndex &&
                        world.units[attacker].state == 4) {

                    // The meter gains 3 only for hero hits made in state 4, capped at meterMax.
                    // Taking a hit adds 9, capped the same way.
                    meter += 3;
                    if (meter > meterMax) meter = meterMax;
                }
            } else {
                // 玩家伤害计数
                short actualDamage = computedDamage < world.units[target].hp ?
                        computedDamage : (short) world.units[target].hp;

                heroDamageSum += actualDamage;

                meter += 9;
                if (meter > meterMax) meter = meterMax;
            }

            if (criticalFlag) {
                addEffect(target, computedDamage, 1);
            } else {
                addEffect(target, computedDamage, 0);
            }
        }

        // ---- 应用伤害 ----
        int hpChange = -computedDamage;
        // A unit with kind above 35 is never knocked down by a precise hit. It still reaches the
        // knockdown branch when its hp falls to 0.
        boolean knockDown = isPrecise;
        if (world.units[target].kind > 35) {
            knockDown = false;
        }
        if (world.units[target].hp > 0) {
            if (target == world.playerIndex) {
                // Hp is kept within 0..maxHp. The hero's value is also copied to
                // CardQueue.ids[0].
                world.units[target].hp = Math.max(0, Math.min(world.units[target].maxHp, world.units[target].hp + hpChange));
                // CardQueue.ids[0] mirrors the player's hp after each hit.
                CardQueue.ids[0] = world.units[target].hp;
            } else {
                world.units[target].hp = Math.max(0, Math.min(world.units[target].maxHp, world.units[target].hp + hpChange));
            }
            // hpChange is never positive here, since damage is floored at 0.
            if (hpChange <= 0) {
                if (!knockDown && world.units[target].hp >= 1) {
                    // 受击硬直并后退
                    world.units[target].hurtTimer = world.units[target].hurtDuration;
                    if (!world.units[target].alerted) {
                        world.units[target].alerted = true;
                    }
                    setUnitState(target, (byte) 5);
                    if (world.units[target].kind <= 35 && target != world.playerIndex) {
                        stepTowardPosition(target, world.units[target].x + ((world.units[target].getSide() << 1) - 1) * 3, world.units[target].y, 3, false);
                    }
                } else {
                    // 击倒
                    world.units[target].hurtTimer = world.units[target].hurtDuration;
                    // A knockdown puts the target in state 11, which updateAll slides 10 px a step
                    // with verticalDrift.
                    setUnitState(target, (byte) 11);
                    if (world.units[target].kind <= 35) {
                        if (target != world.playerIndex) {
                            // 与主角处于相近高度时，按相对位置决定纵向偏移
                            if (world.units[target].y > world.units[world.playerIndex].y - 20 && world.units[target].y < world.units[world.playerIndex].y + 20) {
                                if (world.units[target].y < world.units[world.playerIndex].y - 8) {
                                    world.units[target].verticalDrift = -2;
                                } else if (world.units[target].y > world.units[world.playerIndex].y + 8) {
                                    world.units[target].verticalDrift = 2;
                                } else {
                                    world.units[target].verticalDrift = 0;
                                }
                            } else {
                                world.units[target].verticalDrift = 0;
                            }
                        }
                        if (world.units[target].hp < 1) {
                            if (world.units[target].kind >= 6) {
                                // Kind 6 and above counts toward kills and the score. Kind 26
                                // and above, or grade above 1, also counts toward eliteKills.
                                kills++;
                                if (world.units[target].kind >= 26 || world.units[target].grade > 1) {
                                    eliteKills++;
                                }
                                experienceEarned += world.units[target].scoreValue;
                            }
                            if (world.units[target].grade == 3) {
                                // This is the static byte array, not world.units. Every
                                // counter goes up by one and wraps as a byte. currentCell must
                                // stay within 0..7 for the lookup below.
                                for (int n = 0; n < cellStates.length; n++) {
                                    cellStates[n]++;
                                }
                                for (int n = 0; n < world.units.length; n++) {
                                    boolean changed = false;
                                    if (world.units[n] != null) {
                                        // Live units of kind 61–63 go to state 6 once this
                                        // counter mod 10 reaches their grade. Each changed unit's
                                        // mode 1 event is then checked with value 2.
                                        if (world.units[n].state != 0 && world.units[n].kind >= 62 && world.units[n].kind <= 63
                                                && cellStates[currentCell] % 10 >= world.units[n].grade) {
                                            setUnitState(n, (byte) 6);
                                            changed = true;
                                        }
                                        if (world.units[n].state != 0 && world.units[n].kind == 61
                                                && cellStates[currentCell] % 10 >= world.units[n].grade) {
                                            setUnitState(n, (byte) 6);
                                            changed = true;
                                        }
                                        if (changed) {
                                            if (world.units[n].event.type != -1 && world.units[n].event.phase == 1
                                                    && conditionMet(world.units[n].event.condition, 2)) {
                                                int unitIndex = findUnitIndex(world.units[n].event, -1, n);
                                                handleEvent(world.units[n].event, unitIndex, n);
                                            }
                                            updateTargetStates();
                                        }
                                    }
                                }
                            }
                            // The kill may finish the wave and, in challenge mode, start the next
                            // one.
                            checkWaveCleared(-1);
                        }
                    } else if (world.units[target].hp < 1 && world.units[target].kind == 54 && world.units[target].grade >= 1
                            && world.units[target].grade <= 6) {
                        // A defeated kind 54 of grade 1 to 6 drops kind grade + 40, so grade 3
                        // drops kind 43.
                        spawnBullet(target, (short) (world.units[target].grade + 40), world.units[target].x, world.units[target].y, (byte) 0, 0);
                    }
                    // Every death runs updateTargetStates, whether or not the dead unit's own event
                    // fired.
                    if (world.units[target].hp < 1) {
                        if (world.units[target].event.type != -1 && world.units[target].event.phase == 1 && conditionMet(world.units[target].event.condition, 2)) {
                            int unitIndex = findUnitIndex(world.units[target].event, -1, target);
                            handleEvent(world.units[target].event, unitIndex, target);
                        }
                        updateTargetStates();
                    }
                }
                // 生命百分比低于事件设定的阈值时触发事件
                if (world.units[target].event.condition >= 30 && world.units[target].event.condition <= 90 && world.units[target].event.type != -1
                        && world.units[target].event.phase == 1 && conditionMet(world.units[target].event.condition, world.units[target].hp * 100 / world.units[target].maxHp)) {
                    // Example: hp 50 of 200 is 25%, which meets condition 30. An hp share of 10%
                    // or less never meets it.
                    int unitIndex = findUnitIndex(world.units[target].event, -1, target);
                    handleEvent(world.units[target].event, unitIndex, target);
                    checkWaveCleared(target);
                }
            }
        }

        // ---- 更新目标状态 ----
        if (world.units[target].hp <= 0) {
            // A dead target frees both target links, so a category-1 attacker can take a new
            // target.
            world.units[attacker].targetIndex = -1;
            world.units[target].targetIndex = -1;
        }
    }

    /**
     * 尝试触发目标单位的事件
     */
    private void tryEvent(int attacker, int target) {
        // Value 1 picks the events whose low two bits are 1. If the event names an id that
        // is not found, the attacker is used instead.
        boolean canUse = conditionMet(world.units[target].event.condition, 1);

        if (!canUse) return;

        int targetIndex = findUnitIndex(world.units[target].event, attacker, target);
        handleEvent(world.units[target].event, targetIndex, target);
    }

    /**
     * 让单位向目标位置移动一步。maxDistance 小于 0 时 targetX、targetY 作为位移量使用。
     * 已到达目标或未能移动时返回 false。
     */
    private boolean stepTowardPosition(int unitIndex, int targetX, int targetY, int maxDistance, boolean instantMove) {
        // 已经到达目标位置
        if (maxDistance >= 0 && world.units[unitIndex].x == targetX && world.units[unitIndex].y == targetY) {
            return false;
        }

        // instantMove makes the unit a walker: it is put in state 3, its facing follows each step,
        // and the animation is reapplied on every turn.
        if (instantMove && world.units[unitIndex].state != 3) {
            setUnitState(unitIndex, (byte) 3);
        }

        // The box is read once before moving; clampMove limits each axis step against it and the
        // unit's moveFlags.
        moveBox = world.units[unitIndex].getBox(50);

        if (maxDistance >= 0) {
            if (world.units[unitIndex].x == targetX) {
                // X坐标相同，只在Y方向移动
                stepX = 0;
                stepY = maxDistance;
            } else if (world.units[unitIndex].y == targetY) {
                // Y坐标相同，只在X方向移动
                stepX = maxDistance;
                stepY = 0;
            } else {
                // 斜向移动，按距离比例分配步长
                stepY = Math.abs(targetY - world.units[unitIndex].y) * maxDistance /
                        (Math.abs(targetX - world.units[unitIndex].x) + Math.abs(targetY - world.units[unitIndex].y));
                stepX = maxDistance - stepY;
            }

            // Y方向移动
            if (stepY != 0) {
                if (world.units[unitIndex].y > targetY) {
                    // Math.max and Math.min stop the step at the target, so it never overshoots.
                    world.units[unitIndex].y = Math.max(targetY,
                            world.units[unitIndex].y -
                                    world.clampMove(moveBox, 0, stepY, world.units[unitIndex].moveFlags));

                    if (instantMove && world.units[unitIndex].direction != 0) {
                        world.units[unitIndex].direction = 0; // 向上移动
                        setUnitState(unitIndex, world.units[unitIndex].state);
                    }
                } else if (world.units[unitIndex].y < targetY) {

                    world.units[unitIndex].y = Math.min(targetY,
                            world.units[unitIndex].y +
                                    world.clampMove(moveBox, 2, stepY, world.units[unitIndex].moveFlags));

                    if (instantMove && world.units[unitIndex].direction != 2) {
                        world.units[unitIndex].direction = 2; // 向下移动
                        setUnitState(unitIndex, world.units[unitIndex].state);
                    }
                }
            }

            // For category below 3, a y that still equals prevY hands the whole step to x. This is
            // compared with prevY, not with y at the start of this call.
            if (world.units[unitIndex].category < 3) {
                // Y方向被阻挡时，全部步长改用于X方向
                if (world.units[unitIndex].x != targetX &&
                        world.units[unitIndex].y == world.units[unitIndex].prevY) {
                    stepX = maxDistance;
                    stepY = 0;
                }
            }

            // X方向移动
            if (stepX != 0) {
                if (world.units[unitIndex].x > targetX) {
                    world.units[unitIndex].x = Math.max(targetX,
                            world.units[unitIndex].x -
                                    world.clampMove(moveBox, 3, stepX, world.units[unitIndex].moveFlags));

                    if (instantMove && world.units[unitIndex].direction != 3) {
                        world.units[unitIndex].direction = 3; // 向左移动
                        setUnitState(unitIndex, world.units[unitIndex].state);
                    }
                } else if (world.units[unitIndex].x < targetX) {
                    world.units[unitIndex].x = Math.min(targetX,
                            world.units[unitIndex].x +
                                    world.clampMove(moveBox, 1, stepX, world.units[unitIndex].moveFlags));

                    if (instantMove && world.units[unitIndex].direction != 1) {
                        world.units[unitIndex].direction = 1; // 向右移动
                        setUnitState(unitIndex, world.units[unitIndex].state);
                    }
                }
            }
        } else {
            // 按位移量移动

            stepX = targetX;
            // In offset mode, there is no limit at the target and no arrival test. The result
            // depends only on whether the unit now differs from prevX/prevY.
            stepY = targetY;

            // X方向移动
            if (stepX > 0) {
                world.units[unitIndex].x += world.clampMove(moveBox, 1, stepX, world.units[unitIndex].moveFlags);
            } else if (stepX < 0) {
                world.units[unitIndex].x -= world.clampMove(moveBox, 3, -stepX, world.units[unitIndex].moveFlags);
            }

            // Y方向移动
            if (stepY > 0) {
                world.units[unitIndex].y += world.clampMove(moveBox, 2, stepY, world.units[unitIndex].moveFlags);
            } else if (stepY < 0) {
                world.units[unitIndex].y -= world.clampMove(moveBox, 0, -stepY, world.units[unitIndex].moveFlags);
            }
        }

        // 检查是否到达目标
        if (maxDistance >= 0 && world.units[unitIndex].x == targetX &&
                world.units[unitIndex].y == targetY) {
            return false;
        }

        // 检查是否移动
        if (world.units[unitIndex].x == world.units[unitIndex].prevX &&
                world.units[unitIndex].y == world.units[unitIndex].prevY) {
            // False here means the position equals prevX/prevY, even if the unit moved during this
            // call.
            return false;
        }

        return true;
    }

    // ---- 判断事件条件是否满足 ----
    private static boolean conditionMet(int condition, int value) { // 0x1E = 30, 0x5A = 90
        // -1 is met only while enemiesCleared is 1.
        if (condition < 0) {
            switch (condition) {
                case -1:
                    if (enemiesCleared == 1) {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        // 30–90 are checked before any bit decoding, so these values are never read as card
        // conditions. Here value is an hp percentage, and it must be above 10.
        if (condition >= 0x1E && condition <= 0x5A) {
            // 30-90：生命百分比阈值
            if (value <= condition && value > 10) {
                return true;
            }
            return false;
        }
        if (condition == 7) {
            if (value == 7) {
                return true;
            }
            return false;
        }
        // Otherwise the low two bits must equal value: 1 on a hit, 2 on a death. For
        // example, 26 means low bits 2, side bit clear, and card entry 26 >>> 3 = 3.
        if ((condition & 3) != value) {
            return false;
        }
        // Bit 4 also requires actionPressed, on top of the card's state being 4.
        if ((condition & 4) == 4) {
            if (actionPressed) {
                // condition >>> 3 selects the CardTable entry. Status 4 is the value that
                // handleEvent's default case and removeFromQueue set.
                if (CardTable.entries[condition >>> 3].status == 4) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (CardTable.entries[condition >>> 3].status == 4) {
            return true;
        }
        return false;
    }

    /**
     * 查找事件指向的单位
     * @param event 事件
     * @param missing 找不到时返回的索引
     * @param owner 事件不指向其他单位时返回的索引
     * @return 单位索引
     */
    public final int findUnitIndex(GameEvent event, int missing, int owner) {
        // A targetId of -1 means the event's owner. Any other negative id returns missing.
        if (event.target == -1) {
            return owner;
        }
        if (event.target >= 0) {
            // 查找具有该编号的单位
            for (int i = world.unitCount - 1; i >= 0; i--) {
                if (world.units[i].id == event.target) {
                    return i;
                }
            }
        }
        return missing;
    }

    /**
     * Carries out one event. Negative types are commands, positive types below 102 mark a card
     * entry, and -1 does nothing. unit is the index from findUnitIndex and owner is the unit
     * holding the event. Afterwards an event in phase 1 becomes phase 2 and one in phase 3 becomes
     * 0.
     */
    public final void handleEvent(GameEvent event, int unit, int owner) {
        switch (event.type) {
            case -26:
                // The value packs two numbers: value / 100 is the goTo target and value % 100 is
                // the death threshold. For example, 1203 goes to 12 once eliteKills reaches 3.
                if (eliteKills >= event.value % 100) {
                    InputState.goTo(event.value / 100);
                }
                break;
            case -25:
                // Clears the field with a red and white flash, setting every live unit of kind 6
                // to 35 to 0 hp and knocking it down. Because flashLength is above 20, units keep
                // updating during the flash.
                flashFrame = 0;
                flashLength = 100;
                flashColors[0] = 0xff0000;
                flashColors[1] = 0xffffff;
                for (int i = 0; i < world.units.length; i++) {
                    if (world.units[i] != null && world.units[i].state != 0 && world.units[i].kind >= 6 && world.units[i].kind <= 35) {
                        world.units[i].hp = 0;
                        setUnitState(i, (byte) 11);
                    }
                }
                break;
            case -24:
                nextState = 50;
                break;
            case -21:
                // Moves every unit with the target id to the node whose id is value.
                for (int i = world.unitCount - 1; i >= 0; i--) {
                    if (world.units[i].id == event.target) {
                        for (int i2 = world.markerCount - 1; i2 >= 0; i2--) {
                            if (event.value == world.nodes[i2].id) {
                                world.units[i].x = world.nodes[i2].x;
                                world.units[i].y = world.nodes[i2].y;
                                break;
                            }
                        }
                    }
                }
                break;
            case -19:
                // Only fadeModes 1 and 2 toggle, each flipping the sign of fadeStep. Any other
                // fadeMode ignores the event.
                if (fadeMode == 1) {
                    fadeMode = 2;
                    fadeStep = 2;
                    fadeColor = event.value;
                    InputState.trigger(3);
                } else if (fadeMode == 2) {
                    fadeMode = 1;
                    fadeStep = -2;
                    fadeColor = event.value;
                    InputState.trigger(3);
                }
                break;
            case -18:
                // A target of -1 means the id of unit owner is used.
                if (event.target == -1) {
                    talkTargetId = world.units[owner].id;
                } else {
                    talkTargetId = event.target;
                }
                this.actorIndex = owner;

                // An itemIds[0] of 1 means there are no items beyond the talk row, so the dialogue
                // opens directly when a script exists.
                itemIds = BattleRules.checkItems();
                if (itemIds[0] == 1) {
                    dialogueRow = BattleRules.findItem(lastMapId, talkTargetId);
                    if (dialogueRow > -1) {
                        pendingIndex = -1;
                        nextState = 45;
                        setUnitState(world.playerIndex, (byte) 2);
                    }
                } else {
                    setUnitState(world.playerIndex, (byte) 2);
                    if (world.units[this.actorIndex].state == 3) {
                        setUnitState(this.actorIndex, (byte) 2);
                    }
                    // The item menu opens only while the player is in its class form.
                    if (world.units[world.playerIndex].kind == DataTables.classSprites[classIndex]) {
                        nextState = 48;
                    }
                }
                break;
            case -17:
                // Unlocks the card entry at value.
                CardTable.unlocked[event.value] = 1;
                break;
            case -16:
                for (int i = world.unitCount - 1; i >= 0; i--) {
                    if (world.units[i].id == event.target) {
                        world.units[i].direction = (byte) event.value;
                        setUnitState(i, world.units[i].state);
                        break;
                    }
                }
                break;
            case -15:
                setUnitState(unit, (byte) event.value);
                break;
            case -14:
                for (int i = world.markerCount - 1; i >= 0; i--) {
                    if (event.value == world.nodes[i].id) {
                        // The unit starts following the path from this node, and units of category
                        // 3 or below start walking.
                        world.units[unit].nodeIndex = (short) i;
                        if (world.units[unit].category <= 3) {
                            setUnitState(unit, (byte) 3);
                        }
                        break;
                    }
                }
                break;
            case -13:
                for (int i = world.unitCount - 1; i >= 0; i--) {
                    if (world.units[i].id == event.target) {
                        world.camera.focusOn(i);
                        break;
                    }
                }
                break;
            case -12:
                // Five frames of screen shake.
                shakeTimer = 5;
                break;
            case -11:
                if (GameCanvas.sound != null) {
                    GameCanvas.sound.release();
                    GameCanvas.sound = null;
                }
                System.gc();
                GameCanvas.sound = new SubScreen();
                if (GameCanvas.sound.load(1, event.value)) {
                    GameCanvas.soundState = 2;
                }
                break;
            case -10:
                // Phase 0 keeps this help event from firing again on touch.
                event.phase = 0;
                helpText = Texts.controlHelpTexts[GameCanvas.language][event.value];
                nextState = 47;
                break;
            case -9: {
                String label = Texts.messageTexts[GameCanvas.language][event.value];
                // a new line stays on screen a little longer than the longest one still shown
                int lifetime = 24;
                for (int i = 4; i >= 0; i--) {
                    if (messageTimers[i] > 0) {
                        lifetime = Math.max(lifetime, messageTimers[i]);
                    }
                }
                for (int i = 0; i < 5; i++) {
                    if (messageTimers[i] == 0) {
                        messages[i] = label;
                        System.out.println(new StringBuffer("\u63d0\u793a\uff1a").append(label).toString());
                        // Example: timers 20 and 30 still counting give a lifetime of 30 and a new
                        // timer of 34. drawMessages shows nothing until a timer falls below 28, so
                        // new lines wait for older ones. If all five slots are busy, the message
                        // is dropped.
                        messageTimers[i] = (byte) (lifetime + 4);
                        break;
                    }
                }
                break;
            }
            case -8:
                dialogueRow = event.value;
                // The current InputState index is kept so that confirmMenu can clear it when the
                // dialogue closes.
                pendingIndex = InputState.current();
                nextState = 45;
                break;
            case -7:
                InputState.trigger(event.value);
                break;
            case -6:
                InputState.goTo(event.value);
                break;
            case -5:
                nextState = 41;
                break;
            case -4:
                nextState = 46;
                break;
            case -3:
                // The map changes only once the wave is cleared: the current cell is marked
                // finished once, the next map and entry are stored, and state 40 reloads.
                if (waveCleared) {
                    if (cellStates[currentCell] < 10) {
                        cellStates[currentCell] += 10;
                    }
                    // mapId is taken from value through a byte cast.
                    mapId = (byte) event.value;
                    entryPoint = event.target;
                    nextState = 40;
                }
                break;
            case -2:
                nextState = 43;
                break;
            case -1:
                return;
            default:
                // Positive types up to 101 set that card entry to status 4, the status that
                // conditionMet tests.
                if (event.type > 0 && event.type < 102) {
                    CardTable.entries[event.type].status = 4;
                }
                break;
        }
        // Phase 1 becomes 2, so the event does not fire again until it is re-armed. Phase 3 drops
        // to 0, which touch checks never fire.
        if (event.phase == 1) {
            event.phase = 2;
        } else if (event.phase == 3) {
            event.phase = 0;
        }
    }

    private void checkWaveCleared(int leaving) {
        // waveCleared ends up true only when no poolCounts entry is positive and no other live unit of kind
        // 6..35 remains.
        waveCleared = true;
        for (int i = 0; i < poolCounts.length; i++) {
            if (poolCounts[i] > 0) {
                waveCleared = false;
                break;
            }
        }
        for (int i = 0; i < world.units.length; i++) {
            // The unit at index leaving is left out of this check, so a caller can pass the unit
            // that is leaving. A unit with hp 0 still keeps the wave open while its respawnTimer is
            // positive.
            if (world.units[i] != null && leaving != i && world.units[i].state != 0 && world.units[i].kind >= 6 && world.units[i].kind <= 35 && (world.units[i].hp > 0 || world.units[i].respawnTimer > 0)) {
                waveCleared = false;
                break;
            }
        }
        // In challenge mode a cleared wave starts the next one right away, and waveCleared is reset so
        // the cleared-wave hint never shows.
        if (challengeMode && waveCleared) {
            phase++;
            spawnWave();
            waveCleared = false;
        }
    }

    /**
     * Takes one copy of a card item out of CardQueue.items, closes the gap and updates the card's
     * count and status. Only ids 40 to 101 are handled.
     */
    private void removeFromQueue(int item) {
        if (item >= 40 && item < 102) {
            int i = 0;
            while (true) {
                // If the item is not in the queue, i stops at size, and only the last slot is
                // cleared below.
                if (i >= CardQueue.size) {
                    break;
                } else if (CardQueue.items[i] == item) {
                    break;
                } else {
                    i++;
                }
            }
            while (true) {
                // Entries shift down until an empty -1 slot or the end of the queue.
                if (i < CardQueue.size - 1) {
                    CardQueue.items[i] = CardQueue.items[i + 1];
                    if (CardQueue.items[i] != -1) {
                        i++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            CardQueue.items[CardQueue.size - 1] = -1;
            CardQueue.size = CardQueue.size - 1;
            // A positive count drops by one and ends at status 4 when it reaches 0, or status 1
            // otherwise. A count of -1 keeps its value and gets status 1. Any other count returns
            // before updateTargetStates.
            if (CardTable.entries[item].count > 0) {
                CardTable.entries[item].count = CardTable.entries[item].count - 1;
                if (CardTable.entries[item].count == 0) {
                    CardTable.entries[item].status = 4;
                } else {
                    CardTable.entries[item].status = 1;
                }
            } else if (CardTable.entries[item].count == -1) {
                CardTable.entries[item].status = 1;
            } else {
                return;
            }
            updateTargetStates();
        }
    }

    /**
     * Counts exitTimer down and sends InputState to script 0 when it reaches 0.
     */
    private void tickExitTimer() {
        if (exitTimer > 0) {
            exitTimer--;
            if (exitTimer == 0) {
                InputState.goTo(0);
            }
        }
    }

    /**
     * Sets relation for category-3 units from BattleRules for the current map: 0 for friendly, 1
     * for hostile and -1 for neither. It runs after deaths and card changes, so relations follow
     * the rules.
     */
    private void updateTargetStates() {
        for (int i = world.unitCount - 1; i >= 0; i--) {
            if (world.units[i].category == 3) {
                if (BattleRules.isFriendly(mapId, world.units[i].id)) {
                    world.units[i].relation = 0;
                } else if (BattleRules.isHostile(mapId, world.units[i].id)) {
                    world.units[i].relation = 1;
                } else {
                    world.units[i].relation = -1;
                }
            }
        }
    }

    /**
     * Draws the battle view in layers: map, flash, shadows, units back to front, effects, shake
     * and letterbox borders, and wave hints. On top come the HUD bars with the timer, the enemy
     * bar, player hp and meter, and the boost icon.
     */
    public final void paintGame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        // The map is drawn shakeOffset pixels across, and units use half the shake vertically.
        world.paintMap(graphics, 0, world.camera.x + shakeOffset, world.camera.y);
        byte[] flashPattern = {0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1};
        if (flashFrame >= 0) {
            // The index is advanced before use, so pattern entry 0 is never shown. The flash ends
            // after min(flashLength, 26) frames.
            flashFrame++;
            if (flashFrame >= flashLength || flashFrame >= flashPattern.length) {
                flashFrame = -1;
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(flashColors[flashPattern[flashFrame]]);
                graphics.fillRect(0, 0, 176, 220);
            }
        }

        boolean firstUnit = true;
        // Walking activeIds from the end draws lower layers and smaller y first, so units lower on
        // the screen cover those above them.
        for (int i = this.activeCount - 1; i >= 0; i--) {
            int unitId = activeIds[i];

            // At the first layer-1 unit, image shadowImage is drawn centred under it and every
            // later unit up to the first one above layer 1. Only kinds up to 35 in states other
            // than 0 and 1 get the image.
            if (firstUnit && world.units[unitId].layer == 1) {
                firstUnit = false;
                int j = i;
                graphics.setClip(0, 0, 176, 220);
                for (; j >= 0; j--) {
                    int shadowId = activeIds[j];
                    if (world.units[shadowId].layer > 1) {
                        break;
                    }
                    if (world.units[shadowId].kind <= 35 && world.units[shadowId].state != 0 && world.units[shadowId].state != 1) {
                        graphics.drawImage(Images.images[shadowImage], world.units[shadowId].x - (world.camera.x + shakeOffset), world.units[shadowId].y - (world.camera.y + (shakeOffset >> 1)), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }

            // During a flash, units of kind above 84 are hidden.
            if (world.units[unitId].kind <= 84 || flashFrame <= -1) {
                // State-6 units blink: on two of every four frames, only those of kind above 35
                // are drawn.
                if (world.units[unitId].state == 6 && GameCanvas.frameCount % 4 > 1) {
                    if (world.units[unitId].kind > 35) {
                        world.units[unitId].paint(graphics, world.camera.x + shakeOffset, world.camera.y + (shakeOffset >> 1));
                    }
                } else if (unitId != world.playerIndex || world.units[unitId].hurtTimer <= 5 || GameCanvas.frameCount % 2 <= 0) {
                    // Kind 161 appears only once the wave is cleared.
                    if (world.units[unitId].kind == 161) {
                        if (waveCleared) {
                            world.units[unitId].paint(graphics, world.camera.x + shakeOffset, world.camera.y + (shakeOffset >> 1));
                        }
                    } else {
                        world.units[unitId].paint(graphics, world.camera.x + shakeOffset, world.camera.y + (shakeOffset >> 1));
                    }
                }
            }
        }

        // Effects are drawn without shakeOffset, so the shake does not move them.
        for (int i = 0; i < 10; i++) {
            if (world.effects[i].type != 0) {
                world.effects[i].paint(graphics, world.camera.x, world.camera.y);
            }
        }

        if (shakeOffset != 0) {
            // At a map edge the shake would reveal space beyond the map, so that strip is painted
            // black.
            if (world.camera.x == 0 && shakeOffset < 0) {
                graphics.setColor(0);
                graphics.setClip(0, 0, -shakeOffset, 220);
                graphics.fillRect(0, 0, -shakeOffset, 220);
            } else if (world.camera.x == (world.mapWidth << world.widthShift) - 176 && shakeOffset > 0) {
                graphics.setColor(0);
                graphics.setClip(176 - shakeOffset, 0, shakeOffset, 220);
                graphics.fillRect(176 - shakeOffset, 0, shakeOffset, 220);
            }
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        if (letterboxX > 0) {
            graphics.fillRect(0, 0, letterboxX, 220);
            graphics.fillRect(176 - letterboxX, 0, letterboxX, 220);
        }
        if (letterboxY > 0) {
            graphics.fillRect(0, 0, 176, letterboxY);
            graphics.fillRect(0, 220 - letterboxY, 176, letterboxY);
        }

        if (mapId != 0) {
            // GO blinks: frameCount % 8 / 2 is 2 or 3 on frames 4 to 7 of every 8.
            if (waveCleared && GameCanvas.frameCount % 8 / 2 >= 2) {
                Hud.drawText(graphics, "GO", 88, 50, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
            }
            // On map 4 the hint also shows, while the current cell is below 9.
            if (waveCleared && mapId == 4 && cellStates[currentCell] < 9) {
                Hud.drawText(graphics, Texts.pressNineForMapHint[GameCanvas.language], 88, 100, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
            }
        }

        graphics.setClip(0, 0, 176, 220);
        // Top bar: the left half of the border image sits at the left, tiles fill the middle, and
        // the right half is anchored right. With a 40 px border and 16 px tiles, extendX = 136 and
        // 136 / 16 + 1 = 9 tiles cover the gap.
        graphics.setClip(0, 0, Images.images[borderImage].getWidth() / 2, 220);
        graphics.drawImage(Images.images[borderImage], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 220);
        int startX = Images.images[borderImage].getWidth() / 2;
        int barExtension = Images.images[barTileImage].getWidth();
        int extendX = 176 - startX - Images.images[borderImage].getWidth() / 2;
        int repeatCount = extendX / barExtension + 1;
        while (repeatCount > 0) {
            graphics.drawImage(Images.images[barTileImage], startX + (repeatCount - 1) * Images.images[barTileImage].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            repeatCount--;
        }
        graphics.setClip(176 - Images.images[borderImage].getWidth() / 2, 0, Images.images[borderImage].getWidth() / 2, 220);
        graphics.drawImage(Images.images[borderImage], 176, 0, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(0, 0, 176, 220);

        short displayValue = countdown;
        if (challengeMode) {
            displayValue = (short) (1 + phase);
        }
        // The value is shown as hundreds, tens and ones digits. In challenge mode it is phase + 1,
        // and -1 hides the counter.
        if (displayValue > -1) {
            int textY = 15 - GameCanvas.fontHeight / 2;
            Hud.drawText(graphics, String.valueOf(displayValue / 100), 26, textY, Graphics.TOP | Graphics.HCENTER, 0, 16291840);
            Hud.drawText(graphics, String.valueOf(displayValue / 10 % 10), 42, textY, Graphics.TOP | Graphics.HCENTER, 0, 16291840);
            Hud.drawText(graphics, String.valueOf(displayValue % 10), 56, textY, Graphics.TOP | Graphics.HCENTER, 0, 16291840);
        }

        if (enemyBarUnit > -1) {
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(Images.images[barIconImage], 77, 19, Graphics.TOP | Graphics.LEFT);
            // The enemy bar uses enemyDamageSum for its trail.
            drawBar(graphics, 82, 21, 74, world.units[enemyBarUnit].hp, world.units[enemyBarUnit].maxHp, 16581120, 15621392, 16433087, false);
            graphics.setClip(127, 4, 21, 11);
            // elementImage holds 11 px icons, and shifting it left by element * 11 brings the
            // unit's icon into the clip.
            graphics.drawImage(Images.images[elementImage], 127 - world.units[enemyBarUnit].element * 11, 4, Graphics.TOP | Graphics.LEFT);
            // Grade-2 units of kind up to 35 also show the part of elementImage at offset 46 in a
            // 31 px clip.
            if (world.units[enemyBarUnit].kind <= 35 && world.units[enemyBarUnit].grade == 2) {
                graphics.setClip(80, 4, 31, 11);
                graphics.drawImage(Images.images[elementImage], -46, 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The bottom bar repeats the top bar layout at y 188.
        graphics.setClip(0, 0, Images.images[borderImage].getWidth() / 2, 220);
        graphics.drawImage(Images.images[borderImage], 0, 188, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 220);
        startX = Images.images[borderImage].getWidth() / 2;
        barExtension = Images.images[barTileImage].getWidth();
        extendX = 176 - startX - Images.images[borderImage].getWidth() / 2;
        repeatCount = extendX / barExtension + 1;
        while (repeatCount > 0) {
            graphics.drawImage(Images.images[barTileImage], startX + (repeatCount - 1) * Images.images[barTileImage].getWidth(), 188, Graphics.TOP | Graphics.LEFT);
            repeatCount--;
        }
        graphics.setClip(176 - Images.images[borderImage].getWidth() / 2, 0, Images.images[borderImage].getWidth() / 2, 220);
        graphics.drawImage(Images.images[borderImage], 176, 188, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(Images.images[barIconImage], 14, 196, Graphics.TOP | Graphics.LEFT);
        // The player bar uses heroDamageSum for its trail.
        drawBar(graphics, 19, 198, 74, world.units[world.playerIndex].hp, world.units[world.playerIndex].maxHp, 16581120, 15621392, 16433087, true);
        // The hudDigitsImage image holds 11 equal-width cells. The cell at index 10 is drawn between
        // the current and maximum values.
        Hud.drawNumber(graphics, hudDigitsImage, world.units[world.playerIndex].hp, 108, 197, Images.images[hudDigitsImage].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(118, 197, Images.images[hudDigitsImage].getWidth() / 11, Images.images[hudDigitsImage].getHeight());
        graphics.drawImage(Images.images[hudDigitsImage], 118 - (Images.images[hudDigitsImage].getWidth() / 11) * 10, 197, Graphics.TOP | Graphics.LEFT);
        Hud.drawNumber(graphics, hudDigitsImage, world.units[world.playerIndex].maxHp, 129, 197, Images.images[hudDigitsImage].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(Images.images[barIconImage], 14, 209, Graphics.TOP | Graphics.LEFT);
        // A damageColor of -1 gives the meter bar no trail.
        drawBar(graphics, 19, 211, 74, meter, meterMax, 80638, 65535, -1, true);
        Hud.drawNumber(graphics, hudDigitsImage, meter, 108, 210, Images.images[hudDigitsImage].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(118, 210, Images.images[hudDigitsImage].getWidth() / 11, Images.images[hudDigitsImage].getHeight());
        graphics.drawImage(Images.images[hudDigitsImage], 118 - (Images.images[hudDigitsImage].getWidth() / 11) * 10, 210, Graphics.TOP | Graphics.LEFT);
        Hud.drawNumber(graphics, hudDigitsImage, meterMax, 129, 210, Images.images[hudDigitsImage].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);

        if (boostTimer > 0) {
            boostIcon.paint(graphics, 0, 0);
        }
    }

    /**
     * Draws a 3 px bar scaled to fullWidth. Unless damageColor is -1, it adds a trail after the
     * bar for recent damage from heroDamageSum (counter true) or enemyDamageSum, and each call
     * reduces that sum by maxValue / 25. Example: fullWidth 74, hp 50 of 100 and a sum of 20 give
     * a 37 px bar and a 14 px trail, with the sum falling by 4 per call.
     */
    private static void drawBar(Graphics graphics, int x, int y, int fullWidth, int value, int maxValue, int fillColor, int shadowColor, int damageColor, boolean counter) {
        int barWidth = (fullWidth * value) / maxValue;
        int damageWidth = 0;
        if (counter) {
            damageWidth = (fullWidth * heroDamageSum) / maxValue;
        } else {
            damageWidth = (fullWidth * enemyDamageSum) / maxValue;
        }
        // A bar with a positive value and a trail color shows at least 1 px.
        if (damageColor > 0 && value > 0 && barWidth == 0) {
            barWidth = 1;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, barWidth, 2);
        graphics.setColor(shadowColor);
        graphics.fillRect(x, y + 2, barWidth, 1);
        if (damageColor > -1) {
            graphics.setColor(damageColor);
            graphics.fillRect(x + barWidth, y, damageWidth, 3);
            if (counter) {
                if (heroDamageSum > 0) {
                    heroDamageSum = (short) (heroDamageSum - maxValue / 25);
                    if (heroDamageSum < 0) {
                        heroDamageSum = 0;
                    }
                }
            } else if (enemyDamageSum > 0) {
                enemyDamageSum = (short) (enemyDamageSum - maxValue / 25);
                if (enemyDamageSum < 0) {
                    enemyDamageSum = 0;
                }
            }
        }
    }

    /**
     * Counts each notice timer down once per call and draws the notices from the bottom up, one
     * line per slot. Timers 27 to 25 slide in from the left, 24 to 4 hold still, and 3 to 1 slide
     * back out, a quarter of the text width per frame.
     */
    private void drawMessages(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(GameCanvas.font);
        for (int i = 4; i >= 0; i--) {
            if (messageTimers[i] > 0) {
                messageTimers[i] = (byte) (messageTimers[i] - 1);
                if (messageTimers[i] == 0) {
                    messages[i] = null;
                } else if (messageTimers[i] < 28) {
                    if (messageTimers[i] >= 4 && messageTimers[i] <= 24) {
                        // Slot i sits (i + 1) line heights above y 196.
                        Hud.drawText(graphics, messages[i], 2, 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    } else if (messageTimers[i] == 3 || messageTimers[i] == 25) {
                        Hud.drawText(graphics, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) >> 2), 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    } else if (messageTimers[i] == 2 || messageTimers[i] == 26) {
                        Hud.drawText(graphics, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) >> 1), 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    } else if (messageTimers[i] == 1 || messageTimers[i] == 27) {
                        Hud.drawText(graphics, messages[i], 2 - ((GameCanvas.font.stringWidth(messages[i]) * 3) >> 2), 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    }
                }
            }
        }
    }

    /**
     * Starts a damage number in the first free one of 10 effect slots; it is dropped when all are
     * busy. kind 1 marks a critical hit.
     */
    private void addEffect(int unit, int number, int kind) {
        for (int slot = 0; slot < 10; slot++) {
            if (world.effects[slot].type == 0) {
                world.effects[slot].start(unit, number, kind);
                return;
            }
        }
    }

    /**
     * Fills the first free spare unit slot with a new unit of the given kind, placed at an origin
     * or at the hero, and sets its facing, animation, power, element and category. Spare slots
     * start at index unitCount, and when none is free a line is printed and nothing spawns.
     */
    private void spawnBullet(int owner, short kind, int originX, int originY, byte power, int side) {
        // take the first free slot
        int i = world.unitCount;
        do {
            // A state of 0 or below marks a free slot.
            if (world.units[i].state <= 0) {
                world.units[i].setKind(kind);
                BattleRules.applyStats(world.units[i]);

                // Negative power places the unit on the hero, with kind 84 up to 40 px off in each
                // direction, and uses the absolute power.
                if (power < 0) {
                    // negative power: spawn at the hero
                    world.units[i].direction = 1;
                    if (kind == 84) {
                        world.units[i].x = world.units[world.playerIndex].x - 40 + Hud.roll(80);
                        world.units[i].y = world.units[world.playerIndex].y - 40 + Hud.roll(80);
                    } else {
                        world.units[i].x = world.units[world.playerIndex].x;
                        world.units[i].y = world.units[world.playerIndex].y;
                    }
                    power = (byte) Math.abs(power);
                } else {
                    world.units[i].direction = (byte) side;
                    // Vertical facings spawn at originX, and horizontal ones 10 px away from it.
                    if (side == 0 || side == 2) {
                        world.units[i].x = originX;
                    } else {
                        // getSide() is read from the bullet after setKind and applyStats, so the
                        // offset follows the bullet's own facing: facing 1 gives originX - 10,
                        // facing 0 gives originX + 10.
                        world.units[i].x = originX - (2 * world.units[i].getSide() - 1) * 10;
                    }
                    world.units[i].y = originY;
                }

                // animation
                if ((kind >= 41 && kind <= 47) || kind == 70 || kind == 81 || kind == 84) {
                    world.units[i].setState(1);
                } else {
                    world.units[i].setState(3 + world.units[i].getSide());
                }

                // A power of 0 keeps the power that applyStats gave.
                if (power != 0) {
                    world.units[i].power = power;
                }

                world.units[i].timer = 0;
                // A spawned unit takes its owner's element, and an owner of -1 gives element 0.
                if (owner >= 0) {
                    world.units[i].element = world.units[owner].element;
                } else {
                    world.units[i].element = 0;
                }

                // Kinds 78 and 80 take their team and category from the owner: an owner of kind 5
                // or less gives category 6 on team 0, and any other owner gives category 7 on team
                // 1. They are checked before the 74 to 80 range.
                if (world.units[i].kind == 78 || world.units[i].kind == 80) {
                    if (world.units[owner].kind <= 5) {
                        world.units[i].category = 6;
                        world.units[i].team = 0;
                    } else {
                        world.units[i].category = 7;
                        world.units[i].team = 1;
                    }
                    return;
                }

                if (world.units[i].kind >= 74 && world.units[i].kind <= 80) {
                    world.units[i].category = 6;
                    return;
                }

                // Kind 71 gets timer 10 and category 7.
                if (world.units[i].kind == 71) {
                    world.units[i].timer = 10;
                    world.units[i].category = 7;
                    return;
                }

                if (world.units[i].kind == 70 || world.units[i].kind == 72 || world.units[i].kind == 73
                        || (world.units[i].kind >= 81 && world.units[i].kind <= 84)) {
                    world.units[i].category = 7;
                    return;
                }

                if (world.units[i].kind >= 41 && world.units[i].kind <= 47) {
                    world.units[i].category = 2;
                    return;
                }

                // Units of kind up to 35 join team 1 in category 2, and setUnitState reapplies
                // their animation.
                if (world.units[i].kind <= 35) {
                    world.units[i].category = 2;
                    world.units[i].team = 1;
                    setUnitState(i, world.units[i].state);
                }
                return;
            }
            i++;
        } while (i != world.unitCount + DataTables.bulletSlots - 1);
        System.out.println("Bullet overflow.");
    }

    /**
     * Updates every active unit, ticks attackDelay and hurtTimer in free play, slides knocked-down
     * units, ends stat boosts and updates the effects.
     */
    private void updateAll() {
        for (int i = activeCount - 1; i >= 0; i--) {
            int id = activeIds[i];

            // While flashFrame is set, sprites of kind above 5 only update while flashLength
            // exceeds 20. Kinds up to 5 always update.
            if (flashFrame > -1 && world.units[id].kind > 5) {
                if (flashLength > 20) {
                    world.units[id].update();
                }
            } else {
                world.units[id].update();
            }

            // attackDelay and hurtTimer only count down in state 41, so they hold during scripted
            // mode, dialogue and menus.
            if (state == 41) {
                if (world.units[id].attackDelay > 0) {
                    world.units[id].attackDelay--;
                }
                if (world.units[id].hurtTimer > 0) {
                    world.units[id].hurtTimer--;
                }
            }

            if (world.units[id].state == 11) {
                // State 11 slides the unit 10 px a step along x, toward larger x for side 1 and
                // smaller x for side 0, plus verticalDrift along y.
                stepTowardPosition(id,
                        world.units[id].x + (2 * world.units[id].getSide() - 1) * 10,
                        world.units[id].y + world.units[id].verticalDrift,
                        10 + Math.abs(world.units[id].verticalDrift),
                        false);
            }
        }

        // All stat boosts end together when boostTimer reaches 0.
        if (boostTimer > 0 && --boostTimer == 0) {
            attackBoost = 0;
            defenseBoost = 0;
            speedBoost = 0;
            chainD = 0;
        }

        for (int i = 9; i >= 0; i--) {
            if (world.effects[i].type != 0) {
                world.effects[i].update();
            }
        }
    }

    /**
     * Rebuilds activeIds from all unit slots, spare ones included. It keeps those inside the
     * camera view widened by 118 px on each side and 110 px above and below, then sorts them for
     * drawing.
     */
    private void collectVisible() {
        activeCount = 0;
        for (int i = world.unitCount + DataTables.bulletSlots - 1; i >= 0; i--) {
            // Example: with camera.x 100, x values from -18 to 394 are inside.
            if (world.units[i].x >= world.camera.x - 118 && world.units[i].x <= world.camera.x + 176 + 118
                    && world.units[i].y >= world.camera.y - 110 && world.units[i].y <= world.camera.y + 220 + 110) {
                activeIds[activeCount++] = i;
            } else {
                // Off-window sprites in category 6 or 7 are reset to 0, except kinds 36..40.
                if ((world.units[i].category == 6 || world.units[i].category == 7)
                        && (world.units[i].kind < 36 || world.units[i].kind > 40)) {
                    setUnitState(i, (byte) 0);
                }
                // Kinds 53 and 40 stay active even off-window. activeIds must hold unitCount +
                // bulletSlots entries.
                if (world.units[i].kind == 53 || world.units[i].kind == 40) {
                    activeIds[activeCount++] = i;
                }
            }
        }

        // sort by z-order, then by y, for draw order
        for (int i = activeCount - 1; i > 0; i--) {
            // After the pass over j, position i holds the smallest of 0..i. The list therefore
            // ends up with higher layer first, and larger y first within equal layer.
            for (int j = i - 1; j >= 0; j--) {
                if (world.units[activeIds[i]].layer > world.units[activeIds[j]].layer
                        || (world.units[activeIds[i]].layer == world.units[activeIds[j]].layer
                        && world.units[activeIds[i]].y > world.units[activeIds[j]].y)) {
                    int temp = activeIds[i];
                    activeIds[i] = activeIds[j];
                    activeIds[j] = temp;
                }
            }
        }
    }

    /**
     * Draws the current state. Free play goes through renderScreen, and most overlay states draw
     * the battle underneath.
     */
    public final void paintScreen(Graphics gfx) {
        switch (state) {
            case 40:
                // Loading draws nothing while the pre-load timer runs, a progress bar of loadStep
                // against introSteps + 5 while loading, and the battle once the hand-off delay
                // starts.
                if (GameCanvas.stateTimer <= 0) {
                    if (GameCanvas.stateTimer == 0) {
                        gfx.setClip(0, 0, 176, 220);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 220);
                        Hud.drawProgress(gfx, 34, 103, 108, 5, 0, 0xFFFFFF, 0xFFFFFF, loadStep, world.introSteps + 5);
                    } else if (GameCanvas.stateTimer < 0) {
                        paintGame(gfx);
                    }
                }
                break;
            case 41:
                renderScreen(gfx);
                break;
            case 42:
                break;
            case 43:
                gfx.setClip(0, 0, 176, 220);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                gfx.setColor(0xFFFFFF);
                gfx.drawString("THE END", 88, 95, Graphics.TOP | Graphics.HCENTER);
                break;
            case 44:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                break;
            case 45:
                paintGame(gfx);
                gfx.setClip(0, 0, 176, 220);
                // 156 is 220 - 64, so the dialogue panel fills the bottom 64 pixels. dialogueTop is
                // then used as that panel's top edge.
                dialogueTop = 156;
                canvas.drawPanel(gfx, 0, dialogueTop, 176, 64, 3618);
                // The bottom edge's right half is drawn again at the screen corner, as drawBorders
                // does: anchored bottom-right, clipped to half its width.
                gfx.setClip(176 - Images.images[GameCanvas.bottomEdgeImage].getWidth() / 2, 0, Images.images[GameCanvas.bottomEdgeImage].getWidth() / 2, 220);
                gfx.drawImage(Images.images[GameCanvas.bottomEdgeImage], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                gfx.setClip(0, 0, 176, 220);
                int i = BattleRules.dialogueScripts[dialogueRow][dialogueEntry][0];
                // Speaker 13 stands for the current hero: classIndex 0 to 4 gives names 1 to 5,
                // and class 5 or above gives name 1.
                if (i == 13) {
                    i = classIndex >= 5 ? 1 : classIndex + 1;
                }
                // The speaker's name sits in a tab above the dialogue panel.
                canvas.drawPanel(gfx, 0, dialogueTop - (GameCanvas.fontHeight + 10), 100, GameCanvas.fontHeight + 10, 3618);
                gfx.setColor(8184575);
                gfx.drawString(Texts.heroNames[GameCanvas.language][i], 50, dialogueTop - (GameCanvas.fontHeight + 5), Graphics.TOP | Graphics.HCENTER);
                gfx.setClip(0, 0, 176, 220);
                // Text is drawn only while a page remains.
                if (canvas.scrollOffset < GameCanvas.textPanel.pageCount()) {
                    GameCanvas.textPanel.drawText(gfx, panelMargin + 4, dialogueTop + 4, canvas.scrollOffset);
                }
                break;
            case 46:
                // A fully faded screen is a solid fadeColor rectangle. Every other fade step shows
                // the game with messages on top.
                if (fadeStep == 0 && fadeMode == 2) {
                    gfx.setClip(0, 0, 176, 220);
                    gfx.setColor(fadeColor);
                    gfx.fillRect(0, 0, 176, 220);
                } else {
                    paintGame(gfx);
                    gfx.setClip(0, 0, 176, 220);
                    drawMessages(gfx);
                }
                break;
            case 47:
                if (canvas.scrollOffset < GameCanvas.textPanel.pageCount()) {
                    paintGame(gfx);
                    gfx.setClip(0, 0, 176, 220);
                    // Help is a panel drawn over the battle, shown only while pages remain.
                    canvas.drawPanel(gfx, 10, 61, 156, 86, 0);
                    GameCanvas.textPanel.drawText(gfx, 24, 71, canvas.scrollOffset);
                    GameCanvas.drawSideCaps(gfx, 88 - Images.images[GameCanvas.sideCapImage].getWidth() / 4, 88 - Images.images[GameCanvas.sideCapImage].getWidth() / 4 + Images.images[GameCanvas.sideCapImage].getWidth() / 2, 147, (byte) 1);
                }
                break;
            case 48:
                paintGame(gfx);
                gfx.setClip(0, 0, 176, 220);
                gfx.setFont(GameCanvas.font);
                gfx.setColor(0xFFFFFF);
                // The cursor row is a bar at 48 + lineHeight * (itemIndex + 1).
                gfx.fillRect(menuX + 2, 48 + GameCanvas.lineHeight * (itemIndex + 1) + 2, GameCanvas.listMenu.width - 4, GameCanvas.lineHeight - 4);
                gfx.setColor(0);
                boolean selected = false;
                for (int i2 = 0; i2 < GameCanvas.listMenu.itemCount; i2++) {
                    if (i2 == itemIndex) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                    Widget.drawCell(gfx, GameCanvas.listMenu.items[i2].labelSlots[0], menuX + 4, 48 + GameCanvas.lineHeight * (i2 + 1), columnWidths[0], GameCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER, selected);
                }
                break;
            case 50:
                canvas.drawPanel(gfx, 0, 0, 176, 220, 3618);
                canvas.drawSelectedItem(gfx, Texts.evaluationLabels[GameCanvas.language][0]);
                // Stage names come from one table per language; any other language value shows no
                // name line.
                if (GameCanvas.language == 0) {
                    gfx.drawString(Texts.missionNames[canvas.chapterIndex] + "    " + Texts.stageNames0[canvas.chapterIndex][canvas.stageIndex], 88, 44, Graphics.TOP | Graphics.HCENTER);
                } else if (GameCanvas.language == 1) {
                    gfx.drawString(Texts.missionNames[canvas.chapterIndex] + "    " + Texts.stageNames1[canvas.chapterIndex][canvas.stageIndex], 88, 44, Graphics.TOP | Graphics.HCENTER);
                } else if (GameCanvas.language == 2) {
                    gfx.drawString(Texts.missionNames[canvas.chapterIndex] + "    " + Texts.stageNames2[canvas.chapterIndex][canvas.stageIndex], 88, 44, Graphics.TOP | Graphics.HCENTER);
                }
                gfx.setColor(8184575);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][1], 24, 68, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(kills + "", 154, 68, Graphics.TOP | Graphics.RIGHT);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][2], 24, 92, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(eliteKills + "", 154, 92, Graphics.TOP | Graphics.RIGHT);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][3], 24, 116, Graphics.TOP | Graphics.LEFT);
                // minutes : seconds, seconds padded to two digits
                String s = null;
                // elapsedSeconds counts seconds. For example, 125 shows as "2 : 05".
                if (elapsedSeconds % 60 > 9) {
                    s = elapsedSeconds % 60 + "";
                } else {
                    s = "0" + elapsedSeconds % 60;
                }
                gfx.drawString(elapsedSeconds / 60 + " : " + s, 154, 116, Graphics.TOP | Graphics.RIGHT);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][4], 24, 140, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][5], 24, 164, Graphics.TOP | Graphics.LEFT);
                // The rank name is colored from DataTables.levelColors at rank / 2, so ranks share
                // colors in pairs.
                Hud.drawText(gfx, Texts.gradeNames[GameCanvas.language][GameCanvas.slots[(canvas.chapterIndex << 2) + canvas.stageIndex]], 154, 164, Graphics.TOP | Graphics.RIGHT, DataTables.levelColors[GameCanvas.slots[(canvas.chapterIndex << 2) + canvas.stageIndex] / 2], 0);
                GameCanvas.drawBorders(gfx);
                GameCanvas.drawSideCaps(gfx, 10, 166, 214, (byte) 1);
                break;
            case 51:
                canvas.drawPanel(gfx, 0, 0, 176, 220, 3618);
                canvas.drawSelectedItem(gfx, Texts.evaluationLabels[GameCanvas.language][0]);
                gfx.setColor(8184575);
                // The second value shown is 80 + 20 * heroLevel, which is 140 at level 3.
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][0] + " : " + heroLevel + "    " + Texts.unitStatLabels[GameCanvas.language][2] + " : " + (80 + heroLevel * 20), 20, 44, Graphics.TOP | Graphics.LEFT);
                // resultImage starts at -1, so it has to be set before this state is painted.
                gfx.drawImage(Images.images[resultImage], 20, 68, Graphics.TOP | Graphics.LEFT);
                // The experience bars fill against 1000 * heroLevel and 1600 * skillLevel. A
                // damageColor of -1 means no trail and no change to the damage sums.
                drawBar(gfx, 25, 70, 76, heroExperience, 1000 * heroLevel, 0xFFB200, 0xF0FF00, -1, false);
                gfx.setColor(2031360);
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][10] + " : " + skillLevel, 20, 88, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(Images.images[resultImage], 20, 112, Graphics.TOP | Graphics.LEFT);
                drawBar(gfx, 25, 114, 76, skillExperience, 1600 * skillLevel, 0xFFB200, 0xF0FF00, -1, false);
                gfx.setColor(2031360);
                // slotCount starts at 3 and rises at skill levels above 1, 3 and 5, so level 4
                // gives 5.
                int slotCount = 3;
                if (skillLevel > 1) {
                    ++slotCount;
                }
                if (skillLevel > 3) {
                    ++slotCount;
                }
                if (skillLevel > 5) {
                    ++slotCount;
                }
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][3] + " : " + (4 + BattleRules.bonusFor(skillLevel - 1)) + "    " + Texts.unitStatLabels[GameCanvas.language][5] + " : " + slotCount, 20, 128, Graphics.TOP | Graphics.LEFT);
                // The percentage shown is 10 + (skillLevel - 1) * 15 / 10, so level 5 gives 16.
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][4] + " : " + (10 + (skillLevel - 1) * 15 / 10) + "%    " + Texts.unitStatLabels[GameCanvas.language][6] + " : " + (3 + BattleRules.bonusFor(skillLevel - 1)), 20, 152, Graphics.TOP | Graphics.LEFT);
                // A positive popupType shows the level-up panel over the stats.
                if (popupType > 0) {
                    canvas.drawPanel(gfx, -15, 70, 206, 80, 3618);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawString(Texts.unitStatLabels[GameCanvas.language][7], 88, 90, Graphics.TOP | Graphics.HCENTER);
                    if (popupType == 1) {
                        gfx.drawString(Texts.unitStatLabels[GameCanvas.language][8], 88, 118, Graphics.TOP | Graphics.HCENTER);
                    } else if (popupType == 2) {
                        gfx.drawString(Texts.unitStatLabels[GameCanvas.language][9], 88, 118, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                GameCanvas.drawBorders(gfx);
                GameCanvas.drawSideCaps(gfx, 10, 166, 214, (byte) 1);
                break;
            case 52:
                drawBattle(gfx);
                break;
            case 53:
                canvas.drawPanel(gfx, 0, 0, 176, 220, 3618);
                canvas.drawSelectedItem(gfx, Texts.resultLabels[GameCanvas.language][0]);
                gfx.setColor(8184575);
                gfx.drawString(Texts.resultLabels[GameCanvas.language][1], 24, 60, Graphics.TOP | Graphics.LEFT);
                // Waves are shown counting from 1, so phase 0 reads as 1.
                gfx.drawString((phase + 1) + "", 154, 60, Graphics.TOP | Graphics.RIGHT);
                gfx.drawString(Texts.resultLabels[GameCanvas.language][2], 24, 86, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(kills + "", 154, 86, Graphics.TOP | Graphics.RIGHT);
                gfx.drawString(Texts.resultLabels[GameCanvas.language][3], 24, 112, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(eliteKills + "", 154, 112, Graphics.TOP | Graphics.RIGHT);
                GameCanvas.drawBorders(gfx);
                GameCanvas.drawSideCaps(gfx, 10, 166, 214, (byte) 1);
                break;
        }
    }
}
