/*
 * Runs the application's screens on one canvas. A thread loop in run requests a repaint about
 * every 62 ms, and paint does all of one frame's work in a fixed order. First it handles the last
 * pressed key for the current state, then runs leave and enter actions when nextState differs from
 * currentState. It then advances per-state timers and sound and finally draws the state's screen.
 * States are plain integers in currentState and nextState. Much of the static state (progress,
 * hero and battle fields, images) is shared with BattleScreen and the other helper classes, and
 * persists through SaveStore records 1, 2 and 3.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Everything is drawn into a fixed 176 by 220 area. paint blacks out the rest of a larger screen,
 * and the Runnable side supplies the frame loop that drives paint.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Main midlet;
    /**
     * Index from 0 to 2 into every Texts table. The language picker (state 54) wraps it within
     * that range, and title and element image names append it, as in "title_" + language.
     */
    public static int language = 0;
    /**
     * Second text panel for short strings such as the hero confirm hint and the press-key prompt,
     * so drawing them does not resize or replace the page text held in textPanel.
     */
    private static TextPanel tipPanel;
    public static Random random;
    // volatile: run() polls both in its loop while other threads set them (hideNotify,
    // showNotify, the exit confirmation); a plain field may be read once and never again.
    private volatile boolean running, paused;
    /**
     * Set to 0 on every state change, then incremented once per paint and wrapped to 0 after 2520.
     * The bobbing arrows use frameCount % 6 / 2, which steps through 0, 0, 1, 1, 2, 2.
     */
    public static int frameCount;
    // Cleared by the battle on every change of its state.
    public static int keyState;
    /**
     * Per-state counter whose meaning depends on currentState: logo frame count in -2, reveal step
     * from 1 to 8 on the title splash -5, and a countdown in -9.
     */
    public static int stateTimer;
    /**
     * State codes used by paint. The constructor sets currentState -1, which has no case, and
     * nextState -2, so the first frame always runs the enter action for the logo sequence.
     */
    public static int nextState, currentState;
    public static Images imageBank;
    private static BattleScreen battle;
    public static TextPanel textPanel;
    public static SubScreen sound;
    public static SaveStore recordStore;
    public static Widget listMenu;
    public static Font font, menuFont;
    private static int textBaselineOffset;
    public static int fontHeight;
    public static byte lineHeight;
    /**
     * keyQueue holds up to five key releases between frames, and keyCount is how many there are.
     * paint clears keyCount every frame, so only the battle (-7) and state 3 read the queue, and
     * releases made in other states are dropped.
     */
    private int keyReadIndex, keyCount;
    private int[] keyQueue;
    /**
     * Mapped code of the last key pressed since the previous frame, or -1 for none. It is reset
     * after each frame's dispatch, so one press acts on exactly one frame.
     */
    private int pendingKey;
    /**
     * 0 before any track loads, 2 when a track is loaded or stopped, 1 after updateSound action 1
     * has configured playback. Actions 0 and 2 only act when it is 1.
     */
    public static byte soundState;
    /**
     * volume runs from 0 to 10 in steps of 2 and is stored in byte 0 of record 1. musicState is 1
     * while the resume prompt replaces the screen after the canvas was hidden.
     */
    private static byte volume, soundMode, musicState;
    private static long frameStart, currentTime, pauseStart, pausedDuration;
    /**
     * Contents of SaveStore record 1, created with two bytes when missing. Only byte 0, the
     * volume, is read or written here.
     */
    private static byte[] saveData;
    /**
     * Handles into Images.images, where -1 means not loaded. The leave and enter actions release
     * and reset them so each screen's images are loaded only while needed.
     */
    private static int splashImage = -1, titleImage = -1, titleAccent = -1;
    public static boolean inGame;
    private static boolean soundOn;
    public byte selection;
    public int scrollOffset;
    private int loadTotal;
    private int loadIndex;
    public static int sideCapImage = -1;
    private static int sideEdgeImage = -1;
    public static int bottomEdgeImage = -1;
    private static int tileTopImage = -1, tileBottomImage = -1, tileSideImage = -1, arrowImage = -1;
    /**
     * Twenty grade bytes, -1 meaning empty, stored as SaveStore record 3. The slot screen shows
     * them as five groups of four, index (slotIndex << 2) + row. enterSummonMenu unlocks entry 4
     * only when every byte is at least 5.
     */
    public static byte[] slots = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1 };
    public static int coins = 0, gems = 0;
    public static byte stars = 0;
    private SpriteSet spriteSet;
    /**
     * Three cursor overlays whose x and y place menu rows. The code puts the highlighted row's
     * overlay in state 3 and the others in state 1, and several screens read sprites[0].y to lay
     * out text below it.
     */
    Overlay[] sprites;
    private byte tabIndex = 0, slotIndex = 0, submenuIndex = 0;
    /**
     * chapterIndex (0 to 4) and stageIndex (0 to 3) pick a stage, and the flat stage number is
     * chapterIndex * 4 + stageIndex. progress is that flat number for the furthest open stage,
     * capped at 19 wherever it is compared.
     */
    byte chapterIndex = 0, stageIndex = 0, progress = 0;
    /**
     * Row 0 to 2 of the stage and mode menus. Row 0 changes the stage or mode shown, row 1 opens
     * the summon list (-16), and row 2 starts the battle.
     */
    private byte battleMenuIndex = 0;
    private int[] summonImages = { -1, -1, -1, -1, -1 };
    /**
     * Entry 0 is always open. enterSummonMenu can set entries 1 to 3 to true but never back to
     * false, while entry 4 is recomputed from the slots each time the list opens.
     */
    private boolean[] unlocked = { true, false, false, false, false };
    /**
     * confirmTimer is -1 while idle, counts 2, 1, 0 before a hero switch, and is -2 while the lock
     * hint is shown. heroCount is how many heroes from 0 up are selectable.
     */
    private byte selectedHero = 0, heroCount = 5, confirmTimer = -1;
    /**
     * Hero i, for i from 1 to 5, needs progress of at least heroThresholds[i - 1]. The hero screen
     * shows the threshold as chapter-stage, so threshold 7 appears as 2-3.
     */
    private static byte[] heroThresholds = { 1, 2, 4, 7, 8 };
    private String hintText = "";

    /**
     * Sets up fonts, panels, the sound object and the shared frame images, and loads track 1. It
     * turns on full-screen mode and marks the loop as running but leaves starting the thread to
     * the caller.
     */
    public GameCanvas(Main midlet, Display display) {
        this.midlet = midlet;
        currentState = -1;
        nextState = -2;
        this.keyCount = 0;
        this.keyQueue = new int[5];
        menuFont = font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // Rows are at least 20 pixels tall. textBaselineOffset then centres the font in a row:
        // with a 14-pixel font, lineHeight is 20 and the offset is 3.
        lineHeight = (byte) Math.max(20, fontHeight + 2);
        textBaselineOffset = (lineHeight - font.getHeight()) >> 1;
        imageBank = new Images();
        inGame = false;
        textPanel = new TextPanel();
        tipPanel = new TextPanel();
        textPanel.setFont(font);
        tipPanel.setFont(font);
        listMenu = new Widget();
        soundState = 0;
        soundMode = 1;
        sound = new SubScreen();
        // soundState becomes 2 only when the track loads, so a failed load leaves it at 0 and
        // updateSound actions 0 and 2 do nothing.
        if (sound.load(soundMode, 0))
            soundState = 2;
        this.selection = 0;
        setFullScreenMode(true);
        sideCapImage = Images.load("ui12");
        sideEdgeImage = Images.load("ui14");
        bottomEdgeImage = Images.load("ui15");
        tileTopImage = Images.load("ui17");
        tileBottomImage = Images.load("ui18");
        tileSideImage = Images.load("ui19");
        arrowImage = Images.load("ui20");
        random = new Random();
        this.running = true;
        this.paused = false;
    }

    /**
     * The platform calls this when the canvas leaves the screen. It stops the frame loop from
     * painting, and with sound on it sets musicState so the next frames show the resume prompt and
     * music stops. During a battle it stops battle rendering, adds currentTime - pauseStart to
     * pausedDuration, and sends battle state 41 back to the title or pause menu.
     */
    protected final void hideNotify() {
        this.paused = true;
        if (soundOn) {
            musicState = 1;
            updateSound((byte) 2);
        }

        if (inGame) {
            BattleScreen.renderActive = false;
            pausedDuration += currentTime - pauseStart;
            if (battle.state == 41) {
                nextState = -6;
            }
        }
    }

    /**
     * Resumes the frame loop. During a battle, pauseStart is reset to the current frame time, so
     * the next hideNotify adds only the time since this call.
     */
    protected final void showNotify() {
        this.paused = false;
        if (inGame) {
            pauseStart = currentTime;
        }
    }
    /**
     * Each loop waits until 52 ms have passed since frameStart, counting the repaint, and then
     * sleeps a further 10 ms, so a frame takes at least 62 ms.
     */
    private static final int FRAME_TIME_MS = 52;
    private static final int MIN_WAIT_TIME_MS = 10;

    /**
     * Frame loop for the game thread. It continues until running is cleared, either by the quit
     * choice in the confirm screen (-8) or by the countdown in state -9, and then asks the midlet
     * to destroy itself.
     */
    public final void run() {
        while (this.running) {
            if (this.paused) {
                continue;
            }

            // currentTime is the timestamp of the frame being drawn, which hideNotify and
            // showNotify use for pausedDuration and pauseStart.
            currentTime = frameStart = System.currentTimeMillis();

            this.repaint();
            // serviceRepaints blocks until paint returns, so each frame's input, state changes and
            // drawing finish before the frame timer starts waiting.
            this.serviceRepaints();

            while (System.currentTimeMillis() - frameStart < FRAME_TIME_MS) {
                Thread.yield();
            }

            try {
                Thread.sleep(MIN_WAIT_TIME_MS);
            } catch (Exception ignored) {
            }
        }

        this.midlet.destroyApp(true);
    }

    /**
     * Runs one whole frame in four phases: key dispatch for currentState, leave and enter actions
     * when nextState differs, per-state updates, then drawing. Handlers only ever set nextState,
     * so a new state's screen first appears on the frame after the key.
     */
    protected final void paint(Graphics g) {
        // resume prompt shown after the application was hidden
        if (musicState == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16777215);
            g.drawString(Texts.resumePrompt[language], 88, 100, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        keyReadIndex = 0;
        switch (currentState) {
            // Mode menu, reached from title item 2. Its keys are handled in handleModeKey.
            case -17:
                if (pendingKey > -1) {
                    handleModeKey(pendingKey);
                }
                break;
            // State -16 is the summon list. BattleScreen.summon is 0 while browsing and -(entry + 1)
            // while the message box for an entry is open. The offset keeps entry 0 distinguishable
            // from browsing.
            case -16:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 2:
                        case 8:
                            if (BattleScreen.summon == 0) {
                                if (pendingKey == 2) {
                                    if (listMenu.cursor > 0) {
                                        listMenu.cursor--;
                                        // Keeps one row of margin while scrolling. With
                                        // visibleCount 3, moving down from cursor 1 to 2 at
                                        // firstVisible 0 scrolls to firstVisible 1, provided more
                                        // rows remain below, and moving up onto firstVisible
                                        // scrolls up by one.
                                        if (listMenu.firstVisible > 0 && listMenu.cursor <= listMenu.firstVisible) {
                                            listMenu.firstVisible--;
                                        }
                                    }
                                } else if (listMenu.cursor < listMenu.itemCount - 1) {
                                    listMenu.cursor++;
                                    if (listMenu.firstVisible + listMenu.visibleCount < listMenu.itemCount
                                            && listMenu.cursor >= listMenu.firstVisible + listMenu.visibleCount - 1) {
                                        listMenu.firstVisible++;
                                    }
                                }
                            }
                            break;
                        case 5:
                        case 10:
                            if (BattleScreen.summon == 0) {
                                // For example, cursor 2 stores summon -3, and -summon - 1 later
                                // recovers index 2.
                                BattleScreen.summon = (byte) (-(listMenu.cursor + 1));
                                if (unlocked[-BattleScreen.summon - 1]) {
                                    textPanel.setText(Texts.summonMessages[language][0]);
                                } else {
                                    textPanel.setText(Texts.summonMessages[language][1] + Texts.summonMessages[language][2]
                                            + Texts.summonMessages[language][(-BattleScreen.summon - 1) + 2]);
                                }
                            } else {
                                // A second confirm closes the box. An unlocked entry leaves its
                                // 0-based index in summon and returns to whichever menu opened the
                                // list. challengeMode is set by enterModeMenu and cleared by
                                // enterStageMenu, so it records that route. A locked entry only
                                // resets summon to 0.
                                BattleScreen.summon = (byte) (-BattleScreen.summon - 1);
                                if (unlocked[BattleScreen.summon]) {
                                    if (BattleScreen.challengeMode) {
                                        battleMenuIndex = 2;
                                        nextState = -17;
                                    } else {
                                        nextState = -13;
                                    }
                                } else {
                                    BattleScreen.summon = 0;
                                }
                            }
                            break;
                        // Back key. While a message box is open (summon not 0) it does nothing, so
                        // the box must be closed with a confirm key first.
                        case 11:
                            if (BattleScreen.summon == 0) {
                                if (BattleScreen.challengeMode) {
                                    battleMenuIndex = 2;
                                    nextState = -17;
                                } else {
                                    nextState = -13;
                                }
                            }
                    }
                }
                break;
            // Slot and stats screen. Keys 2 and 8 cycle slotIndex through the five groups of four
            // slots, keys 4 and 6 switch tabIndex between 0 and 1, and key 11 returns to the title
            // menu.
            case -15:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 2:
                            --slotIndex;
                            if (slotIndex < 0) {
                                slotIndex = 4;
                            }
                            break;
                        case 4:
                        case 6:
                            ++tabIndex;
                            tabIndex = (byte) (tabIndex % 2);
                            break;
                        case 8:
                            ++slotIndex;
                            if (slotIndex > 4) {
                                slotIndex = 0;
                            }
                            break;
                        case 11:
                            nextState = -6;
                    }
                }
                break;
            // Chapter picker. Keys 4 and 6 wrap chapterIndex from 0 to 4, and confirm only works
            // for open chapters. With progress 9, chapters 0 to 2 are open, and confirming chapter
            // 2 starts on stage 9 % 4 = 1, while earlier chapters start on stage 0.
            case -14:
                if (pendingKey > -1) {
                    boolean changed = false;
                    switch (pendingKey) {
                        case 4:
                            --chapterIndex;
                            if (chapterIndex < 0) {
                                chapterIndex = 4;
                            }

                            changed = true;
                            break;
                        case 5:
                        case 10:
                            if (chapterIndex <= (progress > 19 ? 19 : progress) / 4) {
                                nextState = -13;
                                if (chapterIndex == (progress > 19 ? 19 : progress) / 4) {
                                    stageIndex = (byte) ((progress > 19 ? 19 : progress) % 4);
                                } else {
                                    stageIndex = 0;
                                }
                            }
                            break;
                        case 6:
                            ++chapterIndex;
                            if (chapterIndex > 4) {
                                chapterIndex = 0;
                            }

                            changed = true;
                            break;
                        case 11:
                            nextState = -6;
                    }

                    // A new chapter reloads its description. A negative scrollOffset starts long
                    // text below the window, since drawChapterMenu draws at 47 - scrollOffset, and
                    // it then scrolls up by 2 pixels per frame.
                    if (changed) {
                        textPanel.setText(Texts.chapterDescriptions[language][chapterIndex]);
                        if (textPanel.pageCount() > 1) {
                            scrollOffset = -146;
                        }
                    }
                }
                break;
            case -13:
                if (pendingKey > -1) {
                    handleStageKey(pendingKey);
                }
                break;
            // Hero picker. Keys are ignored while confirmTimer is 0 or more (a switch is counting
            // down). When it is -2 (the lock hint), arrows do nothing and confirm or back just
            // returns it to -1.
            case -12:
                if (pendingKey > -1) {
                    if (confirmTimer > -1) {
                        break;
                    }

                    boolean changed = false;
                    switch (pendingKey) {
                        case 4:
                            if (confirmTimer == -1) {
                                --selectedHero;
                                if (selectedHero <= -1) {
                                    selectedHero = 5;
                                }

                                changed = true;
                            }
                            break;
                        case 5:
                        case 10:
                            if (confirmTimer == -1) {
                                // Picking the current hero just returns to the menu. A hero below
                                // heroCount is switched two update frames later.
                                if (selectedHero == BattleScreen.classIndex) {
                                    nextState = -6;
                                } else if (selectedHero < heroCount) {
                                    confirmTimer = 2;
                                    hintText = Texts.confirmTexts[language][3];
                                } else {
                                    confirmTimer = -2;
                                    // With BattleScreen.sixthHeroUsed set, hero 5 gets a fixed text
                                    // instead of an unlock stage. enterHeroMenu also caps
                                    // heroCount at 5 in that case, so hero 5 always lands here.
                                    if (BattleScreen.sixthHeroUsed && selectedHero == 5) {
                                        hintText = Texts.lockedHeroText[language];
                                    } else {
                                        // Turns the hero's threshold into chapter-stage text. For
                                        // selectedHero 3, the threshold is heroThresholds[2] = 4,
                                        // giving (4 - 1) / 4 + 1 = 1 and (4 - 1) % 4 + 1 = 4, so
                                        // the text reads 1-4.
                                        hintText = Texts.unlockPrefix[language]
                                                + String.valueOf(
                                                (heroThresholds[selectedHero - 1] - 1) / 4 + 1)
                                                + "-" + ((heroThresholds[selectedHero - 1] - 1) % 4 + 1)
                                                + Texts.unlockSuffix[language];
                                    }
                                }
                            } else {
                                confirmTimer = -1;
                            }
                            break;
                        case 6:
                            if (confirmTimer == -1) {
                                ++selectedHero;
                                if (selectedHero >= 6) {
                                    selectedHero = 0;
                                }

                                changed = true;
                            }
                            break;
                        case 11:
                            if (confirmTimer == -1) {
                                nextState = -6;
                            } else {
                                confirmTimer = -1;
                            }
                    }

                    if (changed) {
                        textPanel.setText(Texts.heroDescriptions[language][selectedHero]);
                        if (textPanel.pageCount() > 1) {
                            scrollOffset = -80;
                        }
                    }
                }
                break;
            case -11:
                if (pendingKey > -1) {
                }
                break;
            case -10:
                if (pendingKey > -1) {
                }
                break;
            // Confirm screen whose action submenuIndex picks. 0 starts a new save, 1 quits, and 2
            // leaves the battle for the title menu. The back key returns to the title menu in all
            // three cases.
            case -8:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 5:
                        case 10:
                            switch (submenuIndex) {
                                case 0:
                                    for (int i = 0; i < slots.length; ++i) {
                                        slots[i] = -1;
                                    }

                                    // A new save clears every slot grade and resets progress and
                                    // hero and skill levels and experience. buildSaveData then
                                    // writes the current coins, gems and stars back unchanged.
                                    recordStore.write(3, slots);
                                    progress = 0;
                                    BattleScreen.heroLevel = 1;
                                    BattleScreen.heroExperience = 0;
                                    BattleScreen.skillLevel = 1;
                                    BattleScreen.skillExperience = 0;
                                    recordStore.write(2, buildSaveData());
                                    nextState = -14;
                                    break;
                                case 1:
                                    running = false;
                                    midlet.destroyApp(true);
                                    break;
                                case 2:
                                    battle.dispose();
                                    // Progress 0 starts the title menu on item 1, because title
                                    // navigation skips item 0 while progress is 0.
                                    if (progress == 0) {
                                        selection = 1;
                                    } else {
                                        selection = 0;
                                    }

                                    inGame = false;
                                    nextState = -6;
                            }
                            break;
                        case 11:
                            switch (submenuIndex) {
                                case 0:
                                    nextState = -6;
                                    break;
                                case 1:
                                    nextState = -6;
                                    break;
                                case 2:
                                    nextState = -6;
                            }
                    }
                }
                break;
            // Battle. The frame's press goes to the battle first, then each queued release in the
            // order it arrived.
            case -7:
                if (pendingKey > -1) {
                    battle.onKeyPressed(pendingKey);
                }

                while (keyReadIndex < keyCount) {
                    int releasedKey = keyQueue[keyReadIndex++];
                    battle.onKeyReleased(releasedKey);
                }
                break;
            // The title menu and the pause menu share this state, and inGame picks the item list
            // and actions. On the title menu with progress 0, key 2 wraps when it reaches item 0
            // and key 8 wraps to 1, so item 0 can never be chosen there.
            case -6:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 2:
                            if (inGame) {
                                --selection;
                                if (selection < 0) {
                                    selection = (byte) (Texts.pauseMenuItems[language].length - 1);
                                }
                            } else {
                                --selection;
                                if (progress == 0) {
                                    if (selection == 0) {
                                        selection = (byte) (Texts.mainMenuItems[language].length - 1);
                                    }
                                } else if (selection == -1) {
                                    selection = (byte) (Texts.mainMenuItems[language].length - 1);
                                }
                            }
                            break;
                        case 5:
                        case 10:
                            if (inGame) {
                                switch (selection) {
                                    case 0:
                                        nextState = -7;
                                        break;
                                    case 1:
                                        nextState = -12;
                                        break;
                                    case 2:
                                        // States 2, 1 and 4 are the volume, help and about
                                        // screens. Their headers are title items 3, 4 and 5.
                                        nextState = 2;
                                        break;
                                    case 3:
                                        nextState = 1;
                                        break;
                                    case 4:
                                        submenuIndex = 2;
                                        nextState = -8;
                                }
                            } else {
                                switch (selection) {
                                    case 0:
                                        nextState = -14;
                                        break;
                                    case 1:
                                        if (progress == 0) {
                                            nextState = -14;
                                        } else {
                                            submenuIndex = 0;
                                            nextState = -8;
                                        }
                                        break;
                                    case 2:
                                        // The mode menu opens with row 0 highlighted and
                                        // stageIndex 0, which then indexes Texts.modeNames rather
                                        // than a stage.
                                        battleMenuIndex = 0;
                                        stageIndex = 0;
                                        nextState = -17;
                                        break;
                                    case 3:
                                        nextState = 2;
                                        break;
                                    case 4:
                                        nextState = 1;
                                        break;
                                    case 5:
                                        nextState = 4;
                                        break;
                                    case 6:
                                        submenuIndex = 1;
                                        nextState = -8;
                                }
                            }
                            break;
                        case 8:
                            if (inGame) {
                                ++selection;
                                if (selection > Texts.pauseMenuItems[language].length - 1) {
                                    selection = 0;
                                }
                            } else {
                                ++selection;
                                if (selection > Texts.mainMenuItems[language].length - 1) {
                                    if (progress == 0) {
                                        selection = 1;
                                    } else {
                                        selection = 0;
                                    }
                                }
                            }
                    }
                }
                break;
            // Title splash. The first key starts the reveal by setting stateTimer to 1, and each
            // update moves it on until it reaches 8 and opens the title menu. Keys after the first
            // are ignored. selection is set here so the menu opens on the right item.
            case -5:
                if (pendingKey > -1 && stateTimer == 0) {
                    stateTimer = 1;
                    if (progress == 0) {
                        selection = 1;
                    } else {
                        selection = 0;
                    }
                }
                break;
            // Sound prompt. Keys 4 and 6 choose on or off, and a confirm key moves to loading
            // (-4). Input is accepted only while stateTimer is 0.
            case -3:
                if (pendingKey > -1 && stateTimer == 0) {
                    switch (pendingKey) {
                        case 4:
                            if (!soundOn) {
                                soundOn = true;
                            }
                            break;
                        case 5:
                        case 10:
                            nextState = -4;
                            break;
                        case 6:
                            if (soundOn) {
                                soundOn = false;
                            }
                    }
                }
                break;
            // State -2 is the logo sequence: any key during it opens the language picker (54).
            case -2:
                if (pendingKey > -1) {
                    nextState = 54;
                }
                break;
            // In help (state 1) and about (state 4), scrollOffset is a page index from 0 to
            // pageCount - 1 that wraps. It is not the pixel offset used by the scrolling panels.
            case 1:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 4:
                            if (textPanel.pageCount() > 1) {
                                --scrollOffset;
                                if (scrollOffset < 0) {
                                    scrollOffset = textPanel.pageCount() - 1;
                                }
                            }
                            break;
                        case 6:
                            if (textPanel.pageCount() > 1) {
                                ++scrollOffset;
                                if (scrollOffset > textPanel.pageCount() - 1) {
                                    scrollOffset = 0;
                                }
                            }
                            break;
                        case 11:
                            nextState = -6;
                    }
                }
                break;
            // Volume screen. Keys 4 and 6 change volume by 2 within 0 to 10 and apply it at once.
            // Only key 10 stores byte 0 of record 1, sets soundOn from whether the volume is above
            // 0, and returns to the title menu.
            case 2:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 4:
                            volume = (byte) (volume - 2);
                            if (volume <= 0) {
                                volume = 0;
                            }
                            sound.setVolume(volume);
                            break;
                        case 6:
                            volume = (byte) (2 + volume);
                            if (volume >= 10) {
                                volume = 10;
                            }
                            sound.setVolume(volume);
                            break;
                        case 10:
                            if (volume > 0) {
                                soundOn = true;
                            } else {
                                soundOn = false;
                                if (soundState == 1) {
                                    soundState = 2;
                                    sound.stop();
                                }
                            }
                            saveData[0] = volume;
                            recordStore.write(1, saveData);
                            nextState = -6;
                    }
                }
                break;
            case 3:
                if (pendingKey > -1) {
                }

                // Discards the queued releases without acting on them.
                for (; keyReadIndex < keyCount; ++keyReadIndex) {
                }
                break;
            case 4:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 4:
                            if (textPanel.pageCount() > 1) {
                                --scrollOffset;
                                if (scrollOffset < 0) {
                                    scrollOffset = textPanel.pageCount() - 1;
                                }
                            }
                            break;
                        case 6:
                            if (textPanel.pageCount() > 1) {
                                ++scrollOffset;
                                if (scrollOffset > textPanel.pageCount() - 1) {
                                    scrollOffset = 0;
                                }
                            }
                            break;
                        case 11:
                            nextState = -6;
                    }
                }
                break;
            // Language picker. Keys 2 and 4 step back and keys 6 and 8 step forward, wrapping over
            // three languages. Keys 5, 10 and 11 all continue to the sound prompt.
            case 54:
                if (pendingKey > -1) {
                    switch (pendingKey) {
                        case 2:
                        case 4:
                            if (language > 0) {
                                --language;
                            } else {
                                language = 2;
                            }
                            break;
                        case 5:
                        case 10:
                        case 11:
                            nextState = -3;
                            break;
                        case 6:
                        case 8:
                            if (language < 2) {
                                ++language;
                            } else {
                                language = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // Input is cleared after dispatch, so presses and releases never carry over into the next
        // frame.
        keyCount = 0;
        pendingKey = -1;
        // leaving the current state
        if (nextState != currentState) {
            switch (currentState) {
                case -16:
                    releaseSummonImages();
                    break;
                case -5:
                    Images.release(splashImage);
                    splashImage = -1;
                    Images.flush();
                    break;
                // Leaving the sound prompt opens the save store and loads or creates all three
                // records. With sound on, a stored volume of 0 becomes 6 so the game is audible.
                // With sound off, volume is forced to 0 and written back. Every later use of
                // recordStore comes after this point in the state flow.
                case -3:
                    recordStore = new SaveStore("GameName");
                    saveData = recordStore.read(1);
                    if (saveData == null) {
                        saveData = new byte[2];
                        if (soundOn) {
                            volume = 6;
                        } else {
                            volume = 0;
                        }
                        saveData[0] = volume;
                        recordStore.write(1, saveData);
                    } else {
                        if (soundOn) {
                            volume = saveData[0];
                            if (volume == 0) {
                                volume = 6;
                            }
                        } else {
                            volume = 0;
                            saveData[0] = volume;
                            recordStore.write(1, saveData);
                        }
                    }

                    byte[] record;
                    // Record 2 is the 20-byte save block. When it is missing, the defaults
                    // currently in memory are written; otherwise they are overwritten from it.
                    if ((record = recordStore.read(2)) == null) {
                        recordStore.write(2, buildSaveData());
                    } else {
                        applySaveData(record);
                    }

                    if ((record = recordStore.read(3)) == null) {
                        recordStore.write(3, slots);
                    } else {
                        slots = record;
                    }

                    sound.setVolume(volume);
                    break;
                case -2:
                    Images.release(splashImage);
                    Images.flush();
                    splashImage = -1;
                    break;
                default:
                    break;
            }
        }

        // nextState keeps its value after a switch, so this calls applyState on every battle frame
        // in which nextState is still -7, not only when returning from the pause menu.
        if (nextState == -7 && inGame) {
            battle.applyState();
        }

        // entering the next state
        if (nextState != currentState) {
            // Leaving the battle, for the pause menu or anything else, stops battle rendering
            // until it is re-entered.
            if (currentState == -7) {
                BattleScreen.renderActive = false;
            }

            frameCount = 0;
            switch (nextState) {
                case -17:
                    enterModeMenu();
                    break;
                case -16:
                    enterSummonMenu();
                    break;
                case -15:
                    resetCursor();
                    tabIndex = 0;
                    slotIndex = 0;
                    break;
                case -14:
                    enterChapterMenu();
                    break;
                case -13:
                    enterStageMenu();
                    break;
                case -12:
                    enterHeroMenu();
                    break;
                case -11:
                    // Coming from state -10, the existing stateTimer is kept rather than reset.
                    // The -4, -3 and -2 cases below follow the same rule for their own counters.
                    if (currentState != -10) {
                        stateTimer = -3;
                    }
                    break;
                case -9:
                    stateTimer = 20;
                    break;
                case -8:
                    textPanel.setSize(156, 220);
                    textPanel.setText(Texts.confirmTexts[language][submenuIndex]);
                    textPanel.setColor(16777215);
                    break;
                case -7:
                    // Only the first entry builds a battle. It frees the title images, disposes
                    // any old battle, loads the HUD images, then calls reset and applyState before
                    // setting inGame. Resuming from the pause menu finds inGame already true and
                    // skips all of this.
                    if (!inGame) {
                        if (BattleScreen.challengeMode) {
                            // The mode-menu route (challengeMode set) gets 65 bullet slots;
                            // stage battles get 50.
                            DataTables.bulletSlots = 65;
                        } else {
                            DataTables.bulletSlots = 50;
                        }

                        Images.release(splashImage);
                        Images.release(titleImage);
                        Images.release(titleAccent);
                        splashImage = -1;
                        titleImage = -1;
                        titleAccent = -1;
                        Images.flush();
                        if (battle != null) {
                            battle.dispose();
                            battle = null;
                        }

                        battle = new BattleScreen(this);
                        BattleScreen.damageDigitsImage = Images.load("Number01");
                        BattleScreen.hudDigitsImage = Images.load("Number04");
                        BattleScreen.borderImage = Images.load("ui2");
                        BattleScreen.barTileImage = Images.load("ui3");
                        BattleScreen.barIconImage = Images.load("ui5");
                        BattleScreen.elementImage = Images.load("ui6_" + language);
                        BattleScreen.shadowImage = Images.load("yingzi");
                        battle.reset();
                        battle.applyState();
                        inGame = true;
                    }
                    break;
                case -6:
                    setupTitleMenu();
                    break;
                // Entering the title splash loads its images, reloads track 1 and builds three
                // cursor overlays of sprite 162 at (88, 180). setupTitleMenu and the other enter
                // methods later reuse them.
                case -5:
                    splashImage = Images.load("title1");
                    titleImage = Images.load("title_" + language);
                    titleAccent = Images.load("title3");
                    soundMode = 1;
                    if (sound.load(soundMode, 0)) {
                        soundState = 2;
                    }

                    stateTimer = 0;
                    if (this.spriteSet == null) {
                        this.spriteSet = new SpriteSet();
                    }

                    short[] spriteIds = new short[]{162};
                    this.sprites = new Overlay[3];
                    this.spriteSet.load(spriteIds.length, spriteIds);

                    for (int i = 0; i < 3; ++i) {
                        this.sprites[i] = new Overlay((short) 162);
                        this.sprites[i].bind(this.spriteSet);
                        this.sprites[i].state = 1;
                        this.sprites[i].x = 88;
                        this.sprites[i].y = 180;
                        this.sprites[i].setState(1);
                    }

                    imageBank.refresh();
                    break;
                // The loading bar will run from 0 to Images.count + 2. Each update calls showIntro
                // for one index, so with Images.count 10 the indexes 0 to 10 are shown and the bar
                // stops at 11 of 12 before the title splash opens.
                case -4:
                    if (currentState != -10) {
                        loadTotal = Images.count + 2;
                        loadIndex = 0;
                    }
                    break;
                case -3:
                    if (currentState != -10) {
                        stateTimer = 0;
                        // The sound prompt opens with "on" selected.
                        soundOn = true;
                    }
                    break;
                case -2:
                    if (currentState != -10) {
                        stateTimer = 0;
                    }

                    // Starting with no handle means the first logo frame has nothing to release.
                    splashImage = -1;
                    break;
                case 1:
                    // Help text is fitted between the top frame edge and the bottom edge image,
                    // and starts on page 0.
                    textPanel.setSize(146, 204 - Images.images[sideEdgeImage].getHeight() - Images.images[bottomEdgeImage].getHeight());
                    textPanel.setText(Texts.helpText[language]);
                    textPanel.setColor(16777215);
                    scrollOffset = 0;
                    resetCursor();
                    break;
                case 2:
                    resetCursor();
                    break;
                case 4:
                    textPanel.setSize(146, 204 - Images.images[sideEdgeImage].getHeight() - Images.images[bottomEdgeImage].getHeight());
                    textPanel.setText(Texts.aboutText[language]);
                    textPanel.setColor(16777215);
                    scrollOffset = 0;
                    resetCursor();
                    break;
                default:
                    break;
            }

            currentState = nextState;
        }

        if (frameCount < 2520) {
            ++frameCount;
        } else {
            frameCount = 0;
        }

        // Per-state updates. Most menus only keep the music going through updateSound action 1,
        // which does nothing once soundState is 1.
        switch (currentState) {
            case -17:
                updateSound((byte) 1);
                break;
            case -16:
                updateSound((byte) 1);
                break;
            case -15:
                updateSound((byte) 1);
                break;
            case -14:
                updateSound((byte) 1);
                break;
            case -13:
                updateSound((byte) 1);
                break;
            case -12:
                updateSound((byte) 1);
                // The countdown lets two frames draw the confirm hint before the switch. At 0 the
                // battle switches from the old hero to the new one, and then the title or pause
                // menu opens.
                if (confirmTimer > 0) {
                    --confirmTimer;
                    if (confirmTimer == 0) {
                        battle.switchHero(BattleScreen.classIndex, selectedHero);
                        BattleScreen.classIndex = selectedHero;
                        nextState = -6;
                    }
                }
                break;
            case -10:
                updateSound((byte) 2);
                break;
            case -9:
                // Shutdown countdown of 20 frames set on entry. It then frees the battle and all
                // images and clears running, so run exits and destroys the midlet.
                if (stateTimer > 0 && --stateTimer == 0) {
                    if (battle != null) {
                        battle.dispose();
                    }

                    battle = null;
                    Images.clear();
                    running = false;
                }
                break;
            case -8:
                updateSound((byte) 1);
                break;
            case -7:
                battle.updateFrame();
                break;
            case -6:
                updateSound((byte) 1);
                break;
            case -5:
                updateSound((byte) 1);
                if (stateTimer > 0) {
                    if (stateTimer == 8) {
                        nextState = -6;
                    } else {
                        ++stateTimer;
                    }
                }
                break;
            case -4:
                // One intro image per frame until loadIndex passes Images.count, then the title
                // splash opens.
                if (loadIndex <= Images.count) {
                    imageBank.showIntro(loadIndex);
                    ++loadIndex;
                } else {
                    nextState = -5;
                }
                break;
            case -3:
                if (stateTimer > 0) {
                    --stateTimer;
                }
                break;
            case -2:
                // one logo image every 30 frames until no more are found
                if (stateTimer % 30 == 0) {
                    if (splashImage > -1) {
                        Images.release(splashImage);
                        Images.flush();
                        splashImage = -1;
                    }

                    // Every 30 frames the next logo is loaded, so stateTimer 60 loads Logo3. A
                    // missing image ends the sequence and opens the sound prompt, and the leave
                    // action for -2 frees the last handle.
                    splashImage = Images.load("Logo" + (stateTimer / 30 + 1));
                    imageBank.showLogo(splashImage);
                    if (Images.images[splashImage] == null) {
                        nextState = -3;
                    }
                }

                ++stateTimer;
                break;
            case 1:
                updateSound((byte) 1);
                break;
            case 2:
                updateSound((byte) 1);
                break;
            case 4:
                updateSound((byte) 1);
                break;
            default:
                break;
        }

        g.setColor(0);
        // Blacks out whatever lies right of x 176 and below y 220 on a larger screen, since every
        // screen draws only inside 176 by 220.
        g.fillRect(176, 0, this.getWidth() - 176, this.getHeight());
        g.fillRect(0, 220, this.getWidth(), this.getHeight() - 220);
        g.setFont(font);
        switch (currentState) {
            case -17:
                drawModeMenu(g);
                return;
            case -16:
                drawSummonMenu(g);
                return;
            case -15:
                drawTabbedMenu(g);
                return;
            case -14:
                drawChapterMenu(g);
                return;
            case -13:
                drawStageMenu(g);
                return;
            case -12:
                g.setClip(0, 0, 176, 220);
                // While a switch counts down or the lock hint shows, a band across the middle
                // holds only hintText.
                if (confirmTimer != -1) {
                    g.setColor(0);
                    g.fillRect(0, 95, 176, 55);
                    g.setColor(16777215);
                    tipPanel.setText(hintText);
                    tipPanel.setSize(176, 50);
                    tipPanel.draw(g, 2, 110 - menuFont.getHeight() / 2);
                } else {
                    drawPanel(g, 0, 0, 176, 220, -2);
                    drawSelectedItem(g, Texts.heroTitle[language]);
                    g.drawString(Texts.heroNames[language][selectedHero], 88, 53 + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    // Each arrow clip is 8 pixels wide. The left copy is drawn 8 pixels left of
                    // its clip and the right copy at its clip, so each shows a different 8-pixel
                    // slice of arrowImage. Both move outward by frameCount % 6 / 2, from 0 to 2
                    // pixels.
                    g.setClip(2 - frameCount % 6 / 2, 53, 8, 14);
                    g.drawImage(Images.images[arrowImage], -6 - frameCount % 6 / 2, 53, Graphics.TOP | Graphics.LEFT);
                    g.setClip(166 + frameCount % 6 / 2, 53, 8, 14);
                    g.drawImage(Images.images[arrowImage], 166 + frameCount % 6 / 2, 53, Graphics.TOP | Graphics.LEFT);
                    drawPanel(g, 0, 96, 176, 124, 3618);
                    g.setClip(20, 106, 136, 80);
                    // Long descriptions scroll up 2 pixels per frame. Starting at -80 puts the
                    // text just below the 80-pixel window, and once scrollOffset passes
                    // contentHeight + 10 the text has left the top and starts again.
                    if (textPanel.pageCount() > 1) {
                        scrollOffset += 2;
                        if (scrollOffset > textPanel.contentHeight() + 10) {
                            scrollOffset = -80;
                        }

                        textPanel.draw(g, 20, 106 - scrollOffset);
                    } else {
                        textPanel.draw(g, 20, 106);
                    }

                    drawBorders(g);
                    drawSideCaps(g, 10, 166, 214, (byte) 1);
                    drawSideCaps(g, 10, 166, 214, (byte) 2);
                }
                break;
            case -11:
                return;
            case -10:
                return;
            case -9:
                return;
            case -8:
                drawPanel(g, 0, 0, 176, 220, -2);
                textPanel.drawOptions(g, 10, 100, Graphics.TOP | Graphics.HCENTER, 0, true);
                drawBorders(g);
                drawSideCaps(g, 10, 166, 214, (byte) 1);
                drawSideCaps(g, 10, 166, 214, (byte) 2);
                return;
            case -7:
                battle.paintScreen(g);
                return;
            case -6:
                drawMainMenu(g);
                return;
            // Title splash reveal, driven by stateTimer from 0 to 8. The splash clip shrinks from
            // the bottom, and the title image rises from y 220 to 126 over steps 0 to 6. At
            // stateTimer 3 it sits at 220 - 94 * 3 / 6 = 173.
            case -5:
                drawBackground(g);
                if (stateTimer > 0) {
                    g.setClip(0, 0, 176, 220 - 94 * stateTimer / 8 - Images.images[titleImage].getHeight() / 2);
                }

                g.drawImage(Images.images[splashImage], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
                g.drawImage(Images.images[titleImage], 88, 220 - 94 * (stateTimer > 6 ? 6 : stateTimer) / 6, Graphics.BOTTOM | Graphics.HCENTER);
                int step;
                int edgeX;
                if (stateTimer > 0) {
                    // The frame closes in over stateTimer 5 to 8, step 0 to 3. At step 3, edgeX is
                    // 0, the panel is 176 wide, its y is -20 + 20 = 0 and its height 260 - 40 =
                    // 220, exactly the screen. The border halves slide in from off-screen by
                    // halfWidth * step / 3.
                    step = stateTimer < 5 ? 0 : stateTimer - 5;
                    edgeX = -Images.images[tileTopImage].getWidth()
                            + Images.images[tileTopImage].getWidth() * step / 3;
                    int panelWidth = 176
                            + (Images.images[tileTopImage].getWidth() << 1)
                            - (Images.images[tileTopImage].getWidth() << 1) * step / 3;
                    drawPanel(g, edgeX, -20 + step * 20 / 3, panelWidth, 260 - step * 40 / 3, -1);
                    int halfWidth = Images.images[sideEdgeImage].getWidth() / 2;
                    edgeX = -halfWidth + halfWidth * step / 3;
                    g.setClip(edgeX, 0, halfWidth, 220);
                    g.drawImage(Images.images[sideEdgeImage], edgeX, 0, Graphics.TOP | Graphics.LEFT);
                    edgeX = 176 - halfWidth * step / 3;
                    g.setClip(edgeX, 0, halfWidth, 220);
                    g.drawImage(Images.images[sideEdgeImage], edgeX - halfWidth, 0, Graphics.TOP | Graphics.LEFT);
                    edgeX = -(halfWidth = Images.images[bottomEdgeImage].getWidth() / 2) + halfWidth * step / 3;
                    g.setClip(edgeX, 0, halfWidth, 220);
                    g.drawImage(Images.images[bottomEdgeImage], edgeX, 220, Graphics.BOTTOM | Graphics.LEFT);
                    edgeX = 176 - halfWidth * step / 3;
                    g.setClip(edgeX, 0, halfWidth, 220);
                    g.drawImage(Images.images[bottomEdgeImage], edgeX - halfWidth, 220, Graphics.BOTTOM | Graphics.LEFT);
                }

                if (stateTimer > 2) {
                    sprites[0].update();
                    g.setClip(0, 0, 176, 220);
                    // step is reused here as the item offset: item 1 while progress is 0,
                    // otherwise item 0, matching where the title menu will open.
                    step = progress == 0 ? 1 : 0;
                    Hud.drawText(g, Texts.mainMenuItems[language][0 + step], sprites[0].x, sprites[0].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 14211288, 4671303);
                }

                // frameCount % 8 / 4 is 0 for four frames and 1 for four, so the prompt blinks
                // until a key starts the reveal.
                if (stateTimer == 0 && frameCount % 8 / 4 == 0) {
                    tipPanel.setText(Texts.pressKeyPrompt[language]);
                    tipPanel.setSize(170, 200);
                    // Shift binds more loosely than subtraction, so this is (176 - width) >> 1,
                    // which centres the prompt horizontally.
                    tipPanel.draw(g, 176 - font.stringWidth(Texts.pressKeyPrompt[language]) >> 1, 180);
                }
                return;
            case -4:
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.setFont(font);
                Hud.drawProgress(g, 34, 103, 108, 5, 0, 16777215, 16777215, loadIndex, loadTotal);
                return;
            case -3:
                g.setFont(font);
                // The current choice is drawn first in the active colour, and the other then in
                // the dimmed colour set just before it.
                if (stateTimer <= 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(16777215);
                    g.drawString(Texts.soundPrompt[language], 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
                    if (soundOn) {
                        g.drawString(Texts.soundYes[language], 44, 118, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(4473924);
                        g.drawString(Texts.soundNo[language], 132, 118, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(Texts.soundNo[language], 132, 118, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(4473924);
                        g.drawString(Texts.soundYes[language], 44, 118, Graphics.TOP | Graphics.HCENTER);
                    }
                    return;
                }
                return;
            case -2:
                // Each logo is centred on a filled background. Once a name yields no image nothing
                // is drawn, because the state is already switching.
                if (Images.images[splashImage] != null) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 176, 220);
                    g.drawImage(Images.images[splashImage], 176 - Images.images[splashImage].getWidth() >> 1, 220 - Images.images[splashImage].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1:
                drawPanel(g, 0, 0, 176, 220, -2);
                drawSelectedItem(g, Texts.mainMenuItems[language][4]);
                textPanel.drawOptions(g, 13, Images.images[sideEdgeImage].getHeight() + 8, Graphics.TOP | Graphics.HCENTER, scrollOffset, true);
                if (textPanel.pageCount() > 1) {
                    // scrollOffset is the 0-based page here, so page 0 of 3 is shown as "1 / 3",
                    // between two bobbing arrows.
                    g.drawString(scrollOffset + 1 + " / " + textPanel.pageCount(), 88, 194 + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    g.setClip(56 - frameCount % 6 / 2, 194, 8, 14);
                    g.drawImage(Images.images[arrowImage], 48 - frameCount % 6 / 2, 194, Graphics.TOP | Graphics.LEFT);
                    g.setClip(112 + frameCount % 6 / 2, 194, 8, 14);
                    g.drawImage(Images.images[arrowImage], 112 + frameCount % 6 / 2, 194, Graphics.TOP | Graphics.LEFT);
                }

                drawBorders(g);
                drawSideCaps(g, 10, 166, 214, (byte) 2);
                break;
            case 2:
                drawVolumeMenu(g);
                break;
            case 3:
                return;
            case 4:
                drawPanel(g, 0, 0, 176, 220, -2);
                drawSelectedItem(g, Texts.mainMenuItems[language][5]);
                textPanel.drawOptions(g, 13, Images.images[sideEdgeImage].getHeight() + 8, Graphics.TOP | Graphics.HCENTER, scrollOffset, true);
                if (textPanel.pageCount() > 1) {
                    g.drawString(scrollOffset + 1 + " / " + textPanel.pageCount(), 88, 194 + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    g.setClip(56 - frameCount % 6 / 2, 194, 8, 14);
                    g.drawImage(Images.images[arrowImage], 48 - frameCount % 6 / 2, 194, Graphics.TOP | Graphics.LEFT);
                    g.setClip(112 + frameCount % 6 / 2, 194, 8, 14);
                    g.drawImage(Images.images[arrowImage], 112 + frameCount % 6 / 2, 194, Graphics.TOP | Graphics.LEFT);
                }

                drawBorders(g);
                drawSideCaps(g, 10, 166, 214, (byte) 2);
                break;
            case 54:
                drawLanguageMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Only the latest press per frame is kept, as each call overwrites pendingKey. While the
     * resume prompt shows, presses are not stored: key 10 dismisses the prompt and any other key
     * is dropped.
     */
    public final void keyPressed(int keyCode) {
        if (musicState == 1) {
            if (KeyMapper.map(keyCode) == 10) {
                musicState = 0;
            }
        } else {
            pendingKey = KeyMapper.map(keyCode);
        }
    }

    /**
     * Queues up to five releases per frame, and any more are dropped. Unlike presses, releases are
     * queued even while the resume prompt shows.
     */
    public final void keyReleased(int keyCode) {
        if (keyCount < 5) {
            keyQueue[keyCount++] = KeyMapper.map(keyCode);
        }
    }

    /**
     * The save block has a fixed 20-byte layout, and applySaveData reads it back in the same
     * order. Bytes 0-3 are coins, 4-7 gems, 8 progress, 9 BattleScreen.heroLevel, 10-13
     * BattleScreen.heroExperience, 14 skillLevel, 15-18 skillExperience and 19 stars. Each int takes the first four
     * bytes of Hud.toBytes, so moving or adding a field means changing both methods together.
     */
    public final byte[] buildSaveData() {
        byte[] data = new byte[20];
        byte[] bytes = Hud.toBytes(coins);

        int i;
        for (i = 0; i < 4; ++i) {
            data[i] = bytes[i];
        }

        bytes = Hud.toBytes(gems);

        for (i = 0; i < 4; ++i) {
            data[i + 4] = bytes[i];
        }

        data[8] = progress;
        data[9] = BattleScreen.heroLevel;
        bytes = Hud.toBytes(BattleScreen.heroExperience);

        for (i = 0; i < 4; ++i) {
            data[i + 10] = bytes[i];
        }

        data[14] = BattleScreen.skillLevel;
        bytes = Hud.toBytes(BattleScreen.skillExperience);

        for (i = 0; i < 4; ++i) {
            data[i + 15] = bytes[i];
        }

        data[19] = stars;
        return data;
    }

    /**
     * Reads the layout described on buildSaveData back into the static fields. data must hold at
     * least 20 bytes, or the array reads throw.
     */
    private void applySaveData(byte[] data) {
        byte[] bytes = new byte[4];

        int i;
        for (i = 0; i < 4; ++i) {
            bytes[i] = data[i];
        }

        coins = Hud.fromBytes(bytes);

        for (i = 0; i < 4; ++i) {
            bytes[i] = data[i + 4];
        }

        gems = Hud.fromBytes(bytes);
        progress = data[8];
        BattleScreen.heroLevel = data[9];

        for (i = 0; i < 4; ++i) {
            bytes[i] = data[i + 10];
        }

        BattleScreen.heroExperience = Hud.fromBytes(bytes);
        BattleScreen.skillLevel = data[14];

        for (i = 0; i < 4; ++i) {
            bytes[i] = data[i + 15];
        }

        BattleScreen.skillExperience = Hud.fromBytes(bytes);
        stars = data[19];
    }

    /**
     * During a battle the menu becomes the pause menu on item 0. Otherwise track 1 is reloaded,
     * the cursors are reset to (88, 180), and the title images are reloaded if a battle freed
     * them, which happens when a battle is left through the confirm screen.
     */
    private void setupTitleMenu() {
        if (inGame) {
            selection = 0;
            sprites[0].setState(3);
            sprites[1].setState(1);
        } else {
            int i;
            if (sound.load(1, 0)) {
                soundState = 2;
            }

            for (i = 0; i < 3; ++i) {
                sprites[i].state = 1;
                sprites[i].x = 88;
                sprites[i].y = 180;
                sprites[i].setState(1);
            }

            if (titleImage == -1) {
                titleImage = Images.load("title_" + language);
                titleAccent = Images.load("title3");
                imageBank.refresh();
            }

            sprites[0].setState(2);
        }
    }

    /**
     * Fills the screen with the base colour, then 4-pixel stripes every 8 pixels from y 4.
     */
    private static void drawBackground(Graphics g) {
        int baseColor = 590032;
        int stripeColor = 327798;
        g.setColor(baseColor);
        g.fillRect(0, 0, 176, 220);
        g.setColor(stripeColor);

        for (int y = 4; y < 220; y += 8) {
            g.fillRect(0, y, 176, 4);
        }

    }

    /**
     * The pause menu is drawn over the battle's last frame, with items at y 40 + i * 34 and the
     * selected one framed by two lines. The title menu shows only the selected item, with two
     * bobbing accent images above and below it.
     */
    private void drawMainMenu(Graphics g) {
        if (inGame) {
            battle.paintGame(g);
            sprites[1].update();
            sprites[0].update();

            int i;
            for (i = 0; i < Texts.pauseMenuItems[language].length; ++i) {
                sprites[0].y = 40 + i * 34;
                sprites[1].y = 40 + i * 34;
                if (i == selection) {
                    g.setClip(0, 0, 176, 220);
                    g.setColor(6215679);
                    g.drawLine(sprites[0].x - 48, sprites[0].y - 14, sprites[0].x + 48, sprites[0].y - 14);
                    g.drawLine(sprites[0].x - 48, sprites[0].y + 11, sprites[0].x + 48, sprites[0].y + 11);
                }

                g.setClip(0, 0, 176, 220);
                if (i == selection) {
                    Hud.drawText(g, Texts.pauseMenuItems[language][i], sprites[0].x, sprites[0].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 9857305);
                } else {
                    Hud.drawText(g, Texts.pauseMenuItems[language][i], sprites[0].x, sprites[0].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 14211288, 4671303);
                }
            }

            return;
        } else {
            drawBackground(g);
            g.setClip(0, 0, 176, 220);
            g.drawImage(Images.images[titleImage], 88, 126, Graphics.BOTTOM | Graphics.HCENTER);
            drawPanel(g, 0, 0, 176, 220, -1);
            drawBorders(g);
            g.setClip(0, 0, 176, 220);
            g.setColor(6215679);
            g.drawLine(sprites[0].x - 48, sprites[0].y - 14, sprites[0].x + 48, sprites[0].y - 14);
            g.drawLine(sprites[0].x - 48, sprites[0].y + 11, sprites[0].x + 48, sprites[0].y + 11);
            sprites[0].update();
            g.setClip(0, 0, 176, 220);
            Hud.drawText(g, Texts.mainMenuItems[language][selection], sprites[0].x, sprites[0].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 9857305);
            g.setClip(81, 154 - frameCount % 6 / 2, 14, 8);
            g.drawImage(Images.images[titleAccent], 81, 146 - frameCount % 6 / 2, 0);
            g.setClip(81, 198 + frameCount % 6 / 2, 14, 8);
            g.drawImage(Images.images[titleAccent], 81, 198 + frameCount % 6 / 2, 0);
        }
    }

    private void drawVolumeMenu(Graphics g) {
        drawPanel(g, 0, 0, 176, 220, -2);
        drawSelectedItem(g, Texts.mainMenuItems[language][3]);
        g.setColor(16768895);

        // volume >> 1 bars are filled, so volume 6 fills three. Bar i is (i + 1) * 12 pixels tall
        // at x 46 + i * 16, and unfilled bars keep only their bottom and right outline.
        for (int bar = 0; bar < 5; ++bar) {
            if (bar < volume >> 1) {
                g.fillRect(46 + (bar << 4) + 1, 139 - (bar + 1) * 12, 13, (bar + 1) * 12);
            }

            g.drawLine(46 + (bar << 4) + 1, 140, 46 + (bar << 4) + 15, 140);
            g.drawLine(46 + (bar << 4) + 15, 140, 46 + (bar << 4) + 15, 140 - (bar + 1) * 12 + 2);
        }

        drawBorders(g);
        drawSideCaps(g, 10, 166, 214, (byte) 1);
    }

    /**
     * Puts cursor 0 at the top header position (88, 30) and highlights it. drawSelectedItem draws
     * screen titles there.
     */
    final void resetCursor() {
        sprites[0].state = 1;
        sprites[0].x = 88;
        sprites[0].y = 30;
        sprites[0].setState(3);
    }

    /**
     * Draws a screen header at cursor 0 with the same lines and colours that mark a selected menu
     * row.
     */
    final void drawSelectedItem(Graphics g, String text) {
        sprites[0].update();
        g.setColor(6215679);
        g.drawLine(sprites[0].x - 48, sprites[0].y - 14, sprites[0].x + 48, sprites[0].y - 14);
        g.drawLine(sprites[0].x - 48, sprites[0].y + 11, sprites[0].x + 48, sprites[0].y + 11);
        g.setClip(0, 0, 176, 220);
        Hud.drawText(g, text, sprites[0].x, sprites[0].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 9857305);
    }

    private static void drawLanguageMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 220);

        // The selected language is drawn in red and the others in white, at rows 28 pixels apart.
        for (int i = 0; i < 3; ++i) {
            if (language == i) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }

            g.drawString(Texts.languageNames[i], 38, 86 + i * 28, 0);
        }

    }

    /**
     * Draws a rounded tab 10 pixels wider and 4 taller than its text, at height 56.
     */
    private static void drawLabel(Graphics g, int fillColor, int textColor, int x, int y, String text) {
        int width = menuFont.stringWidth(text) + 10;
        int height = menuFont.getHeight() + 4;
        g.setColor(fillColor);
        g.fillRoundRect(x, 56, width, height, 20, 20);
        g.setColor(textColor);
        g.drawString(text, x + 5, 58, 0);
    }

    /**
     * Slot and stats screen. The two tab labels are centred at x 44 and 132, with the active one
     * coloured. Tab 0 lists the four slots of the current group, and tab 1 shows coins, gems and
     * stars.
     */
    private void drawTabbedMenu(Graphics g) {
        drawPanel(g, 0, 0, 176, 220, -2);
        drawSelectedItem(g, Texts.mainMenuItems[language][3]);
        g.setClip(0, 0, 176, 220);
        int labelWidth = menuFont.stringWidth(Texts.slotsTab[language]) + 10;
        drawLabel(g, tabIndex == 0 ? 6829065 : 3684408,
                tabIndex == 0 ? 16757077 : 11184810, 44 - labelWidth / 2, 56, Texts.slotsTab[language]);
        labelWidth = menuFont.stringWidth(Texts.statsTab[language]) + 10;
        drawLabel(g, tabIndex != 0 ? 6829065 : 3684408,
                tabIndex != 0 ? 16757077 : 11184810, 132 - labelWidth / 2, 56, Texts.statsTab[language]);
        if (tabIndex == 0) {
            g.setClip(81, 75 - frameCount % 6 / 2, 14, 8);
            g.drawImage(Images.images[titleAccent], 81, 67 - frameCount % 6 / 2, 0);
            g.setClip(81, 200 + frameCount % 6 / 2, 14, 8);
            g.drawImage(Images.images[titleAccent], 81, 200 + frameCount % 6 / 2, 0);
            g.setClip(0, 0, 176, 220);

            for (int row = 0; row < 4; ++row) {
                g.setColor(8184575);
                String label = String.valueOf(slotIndex + 1) + " - " + String.valueOf(row + 1);
                g.drawString(label, 44, 85 + row * 20, Graphics.TOP | Graphics.HCENTER);
                if (slots[(slotIndex << 2) + row] > -1) {
                    // Grades share colours in pairs through levelColors[grade / 2], so grades 4
                    // and 5 both use levelColors[2].
                    int color = DataTables.levelColors[slots[(slotIndex << 2) + row] / 2];
                    Hud.drawText(g, Texts.gradeNames[language][slots[(slotIndex << 2) + row]], 132, 85 + row * 20, Graphics.TOP | Graphics.HCENTER, color, 0);
                } else {
                    g.drawString(Texts.emptySlotText[language], 132, 85 + row * 20, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            g.setClip(0, 0, 176, 220);
            g.setColor(8184575);
            g.drawString(Texts.coinsLabel[language], 18, 90, Graphics.TOP | Graphics.LEFT);
            g.setColor(2031360);
            g.drawString(coins + "", 118, 90, Graphics.TOP | Graphics.LEFT);
            g.setColor(8184575);
            g.drawString(Texts.gemsLabel[language], 18, 120, Graphics.TOP | Graphics.LEFT);
            g.setColor(2031360);
            g.drawString(gems + "", 118, 120, Graphics.TOP | Graphics.LEFT);
            g.setColor(8184575);
            g.drawString(Texts.starsLabel[language], 18, 150, Graphics.TOP | Graphics.LEFT);
            g.setColor(2031360);
            g.drawString(stars + "", 118, 150, Graphics.TOP | Graphics.LEFT);
        }

        drawBorders(g);
        drawSideCaps(g, 10, 166, 214, (byte) 2);
    }

    /**
     * Does nothing while sound is off. Action 0 restarts the track from the beginning and action 2
     * stops it, both only when soundState is 1. Action 1 sets the volume and the loop count once
     * (endless for tracks 0 to 2, once for the rest) and marks soundState 1.
     */
    public static void updateSound(byte action) {
        if (soundOn) {
            if (action == 0) {
                if (soundState == 1) {
                    soundState = 2;
                    sound.stop();
                    sound.playAt(0L);
                }
            } else if (action == 2) {
                if (soundState == 1) {
                    soundState = 2;
                    sound.stop();
                }
            } else if (action == 1 && soundState != 1) {
                sound.setVolume(volume);
                if (sound.trackIndex <= 2) {
                    sound.setLoops(-1);
                } else {
                    sound.setLoops(1);
                }

                soundState = 1;
            }

        }
    }

    /**
     * Side 1 draws the left half of the cap image ending at bottomY with its left edge at leftX,
     * and side 2 the right half with its right edge at rightX. Any other side draws nothing.
     */
    public static void drawSideCaps(Graphics g, int leftX, int rightX, int bottomY, byte side) {
        if (side == 1) {
            g.setClip(leftX, bottomY - Images.images[sideCapImage].getHeight(), Images.images[sideCapImage].getWidth() / 2, Images.images[sideCapImage].getHeight());
            g.drawImage(Images.images[sideCapImage], leftX, bottomY, Graphics.BOTTOM | Graphics.LEFT);
        } else if (side == 2) {
            g.setClip(rightX - Images.images[sideCapImage].getWidth() / 2, bottomY - Images.images[sideCapImage].getHeight(), Images.images[sideCapImage].getWidth() / 2, Images.images[sideCapImage].getHeight());
            g.drawImage(Images.images[sideCapImage], rightX, bottomY, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * The picker opens on the furthest open chapter, with rows at y 30, 118 and 156 and only the
     * top one highlighted. Resetting summon closes any summon box.
     */
    private void enterChapterMenu() {
        int[] rowY = new int[]{30, 118, 156};

        int i;
        for (i = 0; i < 3; ++i) {
            sprites[i].state = 1;
            sprites[i].x = 88;
            sprites[i].y = rowY[i];
            sprites[i].setState(1);
        }

        sprites[0].setState(3);
        // The picker opens on the chapter of the capped progress, so progress 13 gives chapter 3.
        chapterIndex = (byte) ((progress > 19 ? 19 : progress) / 4);
        textPanel.setSize(156, 126);
        textPanel.setFont(menuFont);
        textPanel.setText(Texts.chapterDescriptions[language][chapterIndex]);
        textPanel.setColor(16777215);
        if (textPanel.pageCount() > 1) {
            scrollOffset = -126;
        }

        BattleScreen.summon = 0;
    }

    /**
     * An open chapter shows its scrolling description in the 140-pixel band between the tile rows.
     * A locked one shows description 6 of the table instead.
     */
    private void drawChapterMenu(Graphics g) {
        drawPanel(g, 0, 0, 176, 220, -2);
        g.drawString(Texts.chapterNames[language][chapterIndex], 88, 20 + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        g.setClip(40 - frameCount % 6 / 2, 20, 8, 14);
        g.drawImage(Images.images[arrowImage], 32 - frameCount % 6 / 2, 20, Graphics.TOP | Graphics.LEFT);
        g.setClip(128 + frameCount % 6 / 2, 20, 8, 14);
        g.drawImage(Images.images[arrowImage], 128 + frameCount % 6 / 2, 20, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 40, 176, 140);
        g.setColor(3618);
        g.fillRect(0, 40, 176, 140);

        int x;
        for (x = 0; x < 176; x += Images.images[tileTopImage].getWidth()) {
            g.drawImage(Images.images[tileTopImage], x, 40, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Images.images[tileBottomImage], x, 176, Graphics.TOP | Graphics.LEFT);
        }

        if (chapterIndex <= (progress > 19 ? 19 : progress) / 4) {
            if (textPanel.pageCount() > 1) {
                scrollOffset += 2;
                if (scrollOffset > textPanel.contentHeight() + 10) {
                    scrollOffset = -126;
                }

                textPanel.draw(g, 10, 47 - scrollOffset);
            } else {
                textPanel.draw(g, 10, 47);
            }
        } else {
            g.setColor(16777215);
            g.drawString(Texts.chapterDescriptions[language][6], 88, 100, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(0, 0, 176, 220);
        drawBorders(g);
        drawSideCaps(g, 10, 166, 214, (byte) 1);
        drawSideCaps(g, 10, 166, 214, (byte) 2);
    }

    /**
     * Stage descriptions are indexed chapter * 4 + stage, so chapter 2 stage 1 is 9. The cursor
     * starts on row 2. Clearing challengeMode marks the stage route for the summon list's back and
     * confirm keys.
     */
    private void enterStageMenu() {
        imageBank.refresh();
        textPanel.setSize(156, 70);
        textPanel.setFont(menuFont);
        textPanel.setText(Texts.stageDescriptions[language][(chapterIndex << 2) + stageIndex]);
        textPanel.setColor(8184575);
        if (textPanel.pageCount() > 1) {
            scrollOffset = -70;
        }

        int[] rowY = new int[]{20, 162, 190};

        for (int i = 0; i < 3; ++i) {
            sprites[i].state = 1;
            sprites[i].x = 88;
            sprites[i].y = rowY[i];
            sprites[i].setState(1);
        }

        sprites[2].setState(3);
        battleMenuIndex = 2;
        BattleScreen.challengeMode = false;
    }

    /**
     * Draws the three rows, then the stage name under row 0 in the current language. Arrows flank
     * the name only while row 0 is selected, each at (textWidth + 20) / 2 from the centre.
     */
    private void drawStageMenu(Graphics g) {
        drawPanel(g, 0, 0, 176, 220, -2);

        int y;
        for (int i = 0; i < 3; ++i) {
            sprites[i].update();
            if (battleMenuIndex == i) {
                g.setClip(0, 0, 176, 220);
                g.setColor(6215679);
                g.drawLine(sprites[i].x - 48, sprites[i].y - 14, sprites[i].x + 48, sprites[i].y - 14);
                g.drawLine(sprites[i].x - 48, sprites[i].y + 11, sprites[i].x + 48, sprites[i].y + 11);
            }

            g.setClip(0, 0, 176, 220);
            Hud.drawText(g, Texts.stageMenuItems[language][i], sprites[i].x, sprites[i].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER,
                    battleMenuIndex == i ? 16777215 : 14211288, battleMenuIndex == i ? 9857305 : 4671303);
        }

        y = sprites[0].y + 20;
        if (language == 0) {
            Hud.drawText(g, Texts.stageNames0[chapterIndex][stageIndex], 88, y + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER,
                    16777215, 9857305);
        } else if (language == 1) {
            Hud.drawText(g, Texts.stageNames1[chapterIndex][stageIndex], 88, y + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER,
                    16777215, 9857305);
        } else if (language == 2) {
            Hud.drawText(g, Texts.stageNames2[chapterIndex][stageIndex], 88, y + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER,
                    16777215, 9857305);
        }

        if (battleMenuIndex == 0) {
            int halfWidth = 0;
            if (language == 0) {
                halfWidth = (menuFont.stringWidth(Texts.stageNames0[chapterIndex][stageIndex]) + 20) / 2;
            } else if (language == 1) {
                halfWidth = (menuFont.stringWidth(Texts.stageNames1[chapterIndex][stageIndex]) + 20) / 2;
            } else if (language == 2) {
                halfWidth = (menuFont.stringWidth(Texts.stageNames2[chapterIndex][stageIndex]) + 20) / 2;
            }

            g.setClip(88 - halfWidth - 8 - frameCount % 6 / 2, y, 8, 14);
            g.drawImage(Images.images[arrowImage], 88 - halfWidth - 16 - frameCount % 6 / 2, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(halfWidth + 88 + frameCount % 6 / 2, y, 8, 14);
            g.drawImage(Images.images[arrowImage], halfWidth + 88 + frameCount % 6 / 2, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 176, 220);
        y = sprites[0].y + 40;
        g.setClip(10, y, 156, 70);
        // A stage beyond the capped progress shows the locked text instead of its description.
        // With progress 5, chapter 1 stage 2 is 6, which is locked.
        if ((chapterIndex << 2) + stageIndex > (progress > 19 ? 19 : progress)) {
            g.setColor(8184575);
            g.drawString(Texts.chapterDescriptions[language][6], 88, y + 35 - 10, Graphics.TOP | Graphics.HCENTER);
        } else if (textPanel.pageCount() > 1) {
            scrollOffset += 2;
            if (scrollOffset > textPanel.contentHeight() + 10) {
                scrollOffset = -70;
            }

            textPanel.draw(g, 10, y - scrollOffset);
        } else {
            textPanel.draw(g, 10, y);
        }

        g.setClip(0, 0, 176, 220);
        drawBorders(g);
        drawSideCaps(g, 10, 166, 214, (byte) 1);
        drawSideCaps(g, 10, 166, 214, (byte) 2);
    }

    /**
     * Laid out like the stage menu, but the name under row 0 comes from Texts.modeNames by
     * stageIndex and has no arrows.
     */
    private void drawModeMenu(Graphics g) {
        drawPanel(g, 0, 0, 176, 220, -2);

        int y;
        for (int i = 0; i < 3; ++i) {
            sprites[i].update();
            if (battleMenuIndex == i) {
                g.setClip(0, 0, 176, 220);
                g.setColor(6215679);
                g.drawLine(sprites[i].x - 48, sprites[i].y - 14, sprites[i].x + 48, sprites[i].y - 14);
                g.drawLine(sprites[i].x - 48, sprites[i].y + 11, sprites[i].x + 48, sprites[i].y + 11);
            }

            g.setClip(0, 0, 176, 220);
            Hud.drawText(g, Texts.modeMenuItems[language][i], sprites[i].x, sprites[i].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER,
                    battleMenuIndex == i ? 16777215 : 14211288, battleMenuIndex == i ? 9857305 : 4671303);
        }

        y = sprites[0].y + 20;
        Hud.drawText(g, Texts.modeNames[language][stageIndex], 88, y + (14 - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 9857305);
        g.setClip(0, 0, 176, 220);
        g.setColor(6289663);
        y = sprites[0].y + 40;
        g.setClip(10, y, 156, 70);
        if (textPanel.pageCount() > 1) {
            scrollOffset += 2;
            if (scrollOffset > textPanel.contentHeight() + 10) {
                scrollOffset = -70;
            }

            textPanel.draw(g, 10, y - scrollOffset);
        } else {
            textPanel.draw(g, 10, y);
        }

        drawBorders(g);
        drawSideCaps(g, 10, 166, 214, (byte) 1);
        drawSideCaps(g, 10, 166, 214, (byte) 2);
    }

    /**
     * Key handling for the mode menu. Keys 2 and 8 move the row highlight between 0 and 2 without
     * wrapping, row 1 opens the summon list, and key 11 returns to the title menu.
     */
    private void handleModeKey(int keyCode) {
        switch (keyCode) {
            case 2:
                if (battleMenuIndex > 0) {
                    --battleMenuIndex;
                    sprites[battleMenuIndex].setState(3);
                    sprites[battleMenuIndex + 1].setState(1);
                }
                break;
            case 4:
                return;
            case 5:
            case 10:
                if (battleMenuIndex == 1) {
                    nextState = -16;
                } else if (battleMenuIndex == 2) {
                    // This battle starts with fixed values rather than a battleData row. The byte
                    // arrays are reallocated at the sizes held in BattleScreen.firstKindCount, secondKindCount
                    // and thirdKindCount.
                    nextState = -7;
                    // entryPoint -2 and the fixed countdown distinguish this battle from a stage
                    // battle, which uses -1 and a table value.
                    BattleScreen.mapId = 100;
                    BattleScreen.entryPoint = -2;
                    BattleScreen.countdown = -30;
                    BattleScreen.classIndex = 0;
                    BattleScreen.elapsedSeconds = 0;
                    BattleScreen.kills = 0;
                    BattleScreen.eliteKills = 0;
                    BattleScreen.experienceEarned = 0;
                    BattleScreen.sixthHeroUsed = false;
                    BattleScreen.meter = 0;
                    BattleScreen.challengeMode = true;

                    for (int i = 0; i < BattleScreen.cellStates.length; ++i) {
                        BattleScreen.cellStates[i] = 0;
                    }

                    BattleScreen.firstKinds = new byte[BattleScreen.firstKindCount];
                    BattleScreen.secondKinds = new byte[BattleScreen.secondKindCount];
                    BattleScreen.thirdKinds = new byte[BattleScreen.thirdKindCount];
                    BattleScreen.phase = 0;
                }
                break;
            case 6:
                return;
            case 8:
                if (battleMenuIndex < 2) {
                    ++battleMenuIndex;
                    sprites[battleMenuIndex].setState(3);
                    sprites[battleMenuIndex - 1].setState(1);
                }
                break;
            case 11:
                nextState = -6;
        }

    }

    /**
     * battleMenuIndex is kept from the caller: the title menu sets 0, and a return from the summon
     * list sets 2. Setting challengeMode here lets the summon list's back and confirm keys return
     * to this menu.
     */
    private void enterModeMenu() {
        textPanel.setSize(156, 70);
        textPanel.setFont(menuFont);
        textPanel.setText(Texts.modeDescription[language]);
        textPanel.setColor(8184575);
        if (textPanel.pageCount() > 1) {
            scrollOffset = -70;
        }

        int[] rowY = new int[]{20, 162, 190};

        for (int i = 0; i < 3; ++i) {
            sprites[i].state = 1;
            sprites[i].x = 88;
            sprites[i].y = rowY[i];
            sprites[i].setState(1);
        }

        sprites[battleMenuIndex].setState(3);
        BattleScreen.challengeMode = true;
    }

    /**
     * Recomputes which summon entries are open from progress, coins + gems, stars and slot grades,
     * and clears any open message box. It then fills listMenu with rows two lines tall and loads
     * one image per entry. releaseSummonImages frees them when the list closes.
     */
    private void enterSummonMenu() {
        BattleScreen.summon = 0;
        if (progress > 19) {
            unlocked[1] = true;
        }
        if (coins + gems > 2000) {
            unlocked[2] = true;
        }
        if (stars > 30) {
            unlocked[3] = true;
        }
        // the last entry needs every slot graded at least 5
        unlocked[4] = true;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] < 5) {
                unlocked[4] = false;
                break;
            }
        }

        String[] itemTexts = new String[2];
        int[] columnWidths = new int[2];
        columnWidths[0] = 90;
        columnWidths[1] = columnWidths[0];
        listMenu.setup(130, 120, menuFont, 130, lineHeight << 1, 0, columnWidths);
        // Each row takes two consecutive strings, so a table of 10 strings makes 5 rows.
        // drawSummonMenu indexes summonImages by row, so the table must yield at most five rows.
        for (int i = 0; i < Texts.summonListTexts[language].length / 2; i++) {
            itemTexts[0] = Texts.summonListTexts[language][i << 1];
            itemTexts[1] = Texts.summonListTexts[language][(i << 1) + 1];
            listMenu.addRow(i, itemTexts);
        }

        sprites[0].setState(3);
        for (int i = 0; i < summonImages.length; i++) {
            summonImages[i] = Images.load("zhaohuan" + (i + 1));
            imageBank.refresh();
        }

        textPanel.setSize(156, 220);
        textPanel.setFont(font);
        textPanel.setText(Texts.summonMessages[language][0]);
        textPanel.setColor(16777215);
    }

    private void drawSummonMenu(Graphics g) {
        drawPanel(g, 0, 0, 176, 220, -2);
        sprites[0].update();
        g.setColor(6215679);
        g.drawLine(sprites[0].x - 48, sprites[0].y - 14, sprites[0].x + 48, sprites[0].y - 14);
        g.drawLine(sprites[0].x - 48, sprites[0].y + 11, sprites[0].x + 48, sprites[0].y + 11);
        g.setClip(0, 0, 176, 220);
        g.setColor(16777215);
        Hud.drawText(g, Texts.stageMenuItems[language][1], sprites[0].x, sprites[0].y - menuFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 9857305);
        // Draws only the visible rows, firstVisible up to the end of the list or the window. Each
        // row's text sits 60 + rowHeight * offset down, with its image centred vertically at x 20.
        int lastRow = Math.min(listMenu.itemCount, listMenu.firstVisible + listMenu.visibleCount);
        for (int row = listMenu.firstVisible; row < lastRow; row++) {
            boolean selected = row == listMenu.cursor;
            int rowY = 60 + listMenu.rowHeight * (row - listMenu.firstVisible);
            g.setClip(0, 0, 176, 220);
            g.setColor(16768512);
            Widget.drawCell(g, listMenu.items[row].labelSlots[0], 56, rowY + textBaselineOffset, 90, lineHeight, Graphics.TOP | Graphics.LEFT, selected);
            g.setColor(6289663);
            Widget.drawCell(g, listMenu.items[row].labelSlots[1], 56, rowY + lineHeight + textBaselineOffset, 90, lineHeight, Graphics.TOP | Graphics.LEFT, selected);
            g.setClip(0, 0, 176, 220);
            if (selected) {
                g.drawRect(15, rowY + textBaselineOffset - 1, listMenu.width + 2, listMenu.rowHeight + 2);
            }
            g.drawImage(Images.images[summonImages[row]], 20, rowY + textBaselineOffset + listMenu.rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        // scroll bar
        g.setClip(0, 0, 176, 220);
        int barHeight = listMenu.height;
        int first = listMenu.firstVisible;
        int end = Math.min(listMenu.firstVisible + listMenu.visibleCount, listMenu.itemCount);
        int total = listMenu.itemCount;
        g.setColor(65535);
        g.drawRect(154, 60, 6, barHeight);
        g.drawLine(154, 62, 160, 62);
        g.drawLine(154, 64, 160, 64);
        g.drawLine(154, barHeight + 60 - 2, 160, barHeight + 60 - 2);
        g.drawLine(154, barHeight + 60 - 4, 160, barHeight + 60 - 4);
        // The thumb spans first to end within the bar's inner 8-pixel-shorter track. With a
        // 120-pixel bar, 5 rows and rows 1 to 4 visible, it starts at 64 + 112 / 5 = 86 and is 112
        // * 4 / 5 - 22 = 67 pixels long.
        g.fillRect(154, 64 + (barHeight - 8) * first / total, 6, (barHeight - 8) * end / total - (barHeight - 8) * first / total);

        // An open message box is centred vertically and is 10 pixels taller than its text. Open
        // entries use drawOptions and locked ones plain draw. The right cap is hidden while the
        // box is open.
        if (BattleScreen.summon != 0) {
            int index = -BattleScreen.summon - 1;
            int boxHeight = textPanel.contentHeight() + 10;
            drawPanel(g, -10, (220 - boxHeight) / 2, 196, boxHeight, 0);
            if (unlocked[index]) {
                textPanel.drawOptions(g, 10, (220 - boxHeight) / 2 + 5, Graphics.TOP | Graphics.HCENTER, 0, true);
            } else {
                textPanel.draw(g, 10, (220 - boxHeight) / 2 + 5);
            }
        }

        g.setClip(0, 0, 176, 220);
        drawBorders(g);
        drawSideCaps(g, 10, 166, 214, (byte) 1);
        if (BattleScreen.summon == 0) {
            drawSideCaps(g, 10, 166, 214, (byte) 2);
        }
    }

    /**
     * Key handling for the stage menu. Keys 4 and 6 wrap stageIndex from 0 to 3 only while row 0
     * is selected, even onto locked stages, which show locked text and cannot be started. Key 11
     * returns to the chapter picker.
     */
    private void handleStageKey(int keyCode) {
        boolean changed = false;
        switch (keyCode) {
            case 2:
                if (battleMenuIndex > 0) {
                    --battleMenuIndex;
                    sprites[battleMenuIndex].setState(3);
                    sprites[battleMenuIndex + 1].setState(1);
                }
                break;
            case 4:
                if (battleMenuIndex == 0) {
                    --stageIndex;
                    if (stageIndex < 0) {
                        stageIndex = 3;
                    }

                    changed = true;
                }
                break;
            case 5:
            case 10:
                if (battleMenuIndex == 1) {
                    nextState = -16;
                } else if (battleMenuIndex == 2 && (chapterIndex << 2) + stageIndex <= (progress > 19 ? 19 : progress)) {
                    nextState = -7;
                    BattleScreen.mapId = DataTables.battleData[(chapterIndex << 2) + stageIndex][0];
                    BattleScreen.entryPoint = -1;
                    BattleScreen.countdown = (short) (DataTables.battleData[(chapterIndex << 2) + stageIndex][3] * 10);
                    BattleScreen.classIndex = DataTables.battleData[(chapterIndex << 2) + stageIndex][4];
                    BattleScreen.elapsedSeconds = 0;
                    BattleScreen.kills = 0;
                    BattleScreen.eliteKills = 0;
                    BattleScreen.experienceEarned = 0;
                    BattleScreen.sixthHeroUsed = false;
                    BattleScreen.meter = 0;
                    BattleScreen.challengeMode = false;

                    for (int i = 0; i < BattleScreen.cellStates.length; ++i) {
                        BattleScreen.cellStates[i] = 0;
                    }

                    BattleScreen.phase = (byte) ((chapterIndex << 2) + stageIndex);
                }
                break;
            case 6:
                if (battleMenuIndex == 0) {
                    ++stageIndex;
                    if (stageIndex > 3) {
                        stageIndex = 0;
                    }

                    changed = true;
                }
                break;
            case 8:
                if (battleMenuIndex < 2) {
                    ++battleMenuIndex;
                    sprites[battleMenuIndex].setState(3);
                    sprites[battleMenuIndex - 1].setState(1);
                }
                break;
            case 11:
                nextState = -14;
        }

        if (changed) {
            textPanel.setSize(156, 70);
            textPanel.setFont(menuFont);
            textPanel.setText(Texts.stageDescriptions[language][(chapterIndex << 2) + stageIndex]);
            textPanel.setColor(8184575);
            if (textPanel.pageCount() > 1) {
                scrollOffset = -70;
            }
        }

    }

    /**
     * Frees the five summon images loaded by enterSummonMenu, then flushes the image cache.
     */
    private void releaseSummonImages() {
        for (int i = 0; i < summonImages.length; ++i) {
            Images.release(summonImages[i]);
        }

        Images.flush();
    }

    /**
     * heroCount becomes 1 plus the number of thresholds met in order. For example, progress 4
     * meets 1, 2 and 4, giving 4, so heroes 0..3 are selectable. Progress 8 meets all five, giving
     * 6.
     */
    private void enterHeroMenu() {
        // count the heroes unlocked by the current progress
        for (heroCount = 1; heroCount < heroThresholds.length + 1
                && progress >= heroThresholds[heroCount - 1]; ++heroCount) {
        }

        // The picker opens on the current hero with no confirmation pending. scrollOffset stays 0
        // when the description fits in one page.
        selectedHero = BattleScreen.classIndex;
        confirmTimer = -1;
        textPanel.setSize(136, 80);
        textPanel.setFont(font);
        textPanel.setText(Texts.heroDescriptions[language][selectedHero]);
        textPanel.setColor(8184575);
        scrollOffset = 0;
        if (textPanel.pageCount() > 1) {
            scrollOffset = -80;
        }

        // With BattleScreen.sixthHeroUsed set, the sixth hero stays locked even at full progress.
        if (BattleScreen.sixthHeroUsed && heroCount == 6) {
            heroCount = 5;
        }

        resetCursor();
    }

    /**
     * fill of 0 or more is a solid colour, -2 draws the striped background, and -1 draws no fill.
     * The left and right halves of the side tile run down the edges row by row, with the last row
     * clipped: a height of 220 with 64-pixel tiles gives 64, 64, 64 and 28. Top and bottom tiles
     * repeat across the width, rounded up.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height, int fill) {
        g.setClip(0, 0, 176, 220);
        if (fill >= 0) {
            g.setColor(fill);
            g.fillRect(x, y, width, height);
        } else if (fill == -2) {
            drawBackground(g);
        }

        int sideHeight = Images.images[tileSideImage].getHeight();
        int sideHalfWidth = Images.images[tileSideImage].getWidth() / 2;
        int remaining = height;

        for (int row = 0; remaining > 0; ++row) {
            g.setClip(x, y + row * sideHeight, sideHalfWidth, remaining > sideHeight ? sideHeight : remaining);
            g.drawImage(Images.images[tileSideImage], x, y + row * sideHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + width - sideHalfWidth, y + row * sideHeight, sideHalfWidth, remaining > sideHeight ? sideHeight : remaining);
            g.drawImage(Images.images[tileSideImage], x + width - (sideHalfWidth << 1), y + row * sideHeight, Graphics.TOP | Graphics.LEFT);
            remaining -= sideHeight;
        }

        g.setClip(x, y, width, height);
        int tileWidth = Images.images[tileTopImage].getWidth();

        // The column count rounds up so a partial last tile still covers the width: with width 176
        // and 40-pixel tiles that is 4 + 1 = 5 columns, clipped at the panel edge.
        for (int column = 0; column < width / tileWidth + (width % tileWidth == 0 ? 0 : 1); ++column) {
            g.drawImage(Images.images[tileTopImage], x + column * tileWidth, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Images.images[tileBottomImage], x + column * tileWidth, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setColor(16777215);
        g.drawLine(x, y, x, height + y);
        g.drawLine(x + width - 1, y, x + width - 1, height + y);
    }

    /**
     * Screen frame. The left half of the side edge image is drawn at x 0 and its right half
     * against x 176, and the bottom edge image is split the same way along y 220.
     */
    public static void drawBorders(Graphics g) {
        int sideHalfWidth = Images.images[sideEdgeImage].getWidth() / 2;
        g.setClip(0, 0, sideHalfWidth, 220);
        g.drawImage(Images.images[sideEdgeImage], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(176 - sideHalfWidth, 0, sideHalfWidth, 220);
        g.drawImage(Images.images[sideEdgeImage], 176, 0, Graphics.TOP | Graphics.RIGHT);
        int bottomHalfWidth = Images.images[bottomEdgeImage].getWidth() / 2;
        g.setClip(0, 0, bottomHalfWidth, 220);
        g.drawImage(Images.images[bottomEdgeImage], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(176 - bottomHalfWidth, 0, bottomHalfWidth, 220);
        g.drawImage(Images.images[bottomEdgeImage], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
    }

}
