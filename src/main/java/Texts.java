/**
 * Every text the screens show, indexed [language] first (three languages). In text for a
 * TextPanel, %n% breaks a line and %p% starts a new page. All three languages share one table.
 */
public final class Texts {
    /**
     * Built without each, so it is itself indexed by language; its three entries match the three
     * slots in the first index of every each() table.
     */
    public static final String[] languageNames = { "English", "Language 2", "Language 3" };

    /**
     * Entry [language] holds the text, and all three entries are the same String, so language
     * index 0, 1 or 2 gives the same result.
     */
    public static final String[] soundPrompt = each("Play sound?");
    public static final String[] soundYes = each("Yes");
    public static final String[] soundNo = each("No");
    public static final String[] resumePrompt = each("Left soft key: resume");
    public static final String[] pressKeyPrompt = each("Press any key");

    /**
     * Indexed [language][item], with the seven items in this order. For any language index the row
     * is the same array object.
     */
    public static final String[][] mainMenuItems = each(new String[] { "Continue", "New Game", "Challenge",
            "Sound", "Help", "About", "Exit" });
    public static final String[][] pauseMenuItems = each(new String[] { "Resume", "Hero", "Sound", "Help",
            "Quit Battle" });
    /**
     * Entry 0 holds a %n% break, so a TextPanel shows it on two lines. The other three entries are
     * one line each.
     */
    public static final String[][] confirmTexts = each(new String[] {
            "Start a new game?%n%Saved progress will be lost.",
            "Exit the game?",
            "Leave this battle?",
            "Changing hero..." });

    /**
     * The + parts join into one string when the class loads. Its three %p% marks split it into
     * four pages. The first page has two %n% marks and so shows three lines: move, attack and
     * special attack. The second page has three marks and shows four lines.
     */
    public static final String[] helpText = each(
            "Arrows or 2, 4, 6, 8: move.%n%5 or Fire: attack; press again to chain hits.%n%*: special attack, uses 50 power."
            + "%p%7 or 9: talk and use.%n%#: map.%n%Left soft key: confirm.%n%Right soft key: back."
            + "%p%Clear the stages of a chapter to open the next one. Each cleared stage gets a grade."
            + "%p%New heroes and summons open as you go on.");
    /**
     * Three %p% marks and no %n%, so four pages of one line each.
     */
    public static final String[] aboutText = each(
            "A small action game.%p%Version 1.0%p%Art and sound are placeholders.%p%Thank you for playing.");

    public static final String[] heroTitle = each("Hero");
    // 0..5 are the six heroes of the hero picker; dialogues name speakers 0..13.
    public static final String[][] heroNames = each(new String[] { "Ryn", "Kael", "Mira", "Dorn", "Sela", "Vask",
            "Elder", "Guard", "Scout", "Trader", "Captain", "Stranger", "Herald", "You" });
    /**
     * Six entries, matching heroNames 0..5. Speakers 6..13 of heroNames have no description here.
     */
    public static final String[][] heroDescriptions = each(new String[] {
            "A sword fighter with even strength and speed.",
            "A spear fighter with a long reach.",
            "A quick fighter who strikes twice.",
            "A heavy fighter who takes many hits.",
            "A fighter who hits from afar.",
            "A strong fighter with double health." });
    public static final String[] lockedHeroText = each("This hero cannot be chosen now.");
    /**
     * The trailing space here and the leading space of unlockSuffix leave room for text set
     * between the two parts.
     */
    public static final String[] unlockPrefix = each("Clear stage ");
    public static final String[] unlockSuffix = each(" to open this hero.");

    /**
     * Five chapters, indexed [language][chapter].
     */
    public static final String[][] chapterNames = each(new String[] { "Chapter 1", "Chapter 2", "Chapter 3",
            "Chapter 4", "Chapter 5" });
    // 0..4 per chapter, 6 for a locked chapter or stage.
    public static final String[][] chapterDescriptions = each(new String[] {
            "Raiders hold the old road. Drive them out of the valley.",
            "The forest is full of beasts. Find the way through.",
            "The river fort has fallen. Take it back.",
            "Cross the cold hills to the enemy camp.",
            "Face the leader of the raiders in his keep.",
            "",
            "Locked" });

    /**
     * Shares its last two entries, Summon and Start, with modeMenuItems; only the first entry
     * differs.
     */
    public static final String[][] stageMenuItems = each(new String[] { "Stage", "Summon", "Start" });
    /**
     * Built without each, so it is indexed [chapter][stage] with no language index: five rows of
     * four stage names.
     */
    public static final String[][] stageNames0 = {
            { "Old Road", "Farm", "Bridge", "Valley Gate" },
            { "Forest Edge", "Deep Woods", "Clearing", "Den" },
            { "River Bank", "Fort Wall", "Courtyard", "Tower" },
            { "Foothills", "Snow Pass", "Ridge", "Camp" },
            { "Outer Keep", "Hall", "Stair", "Throne" } };
    /**
     * The same array object as stageNames0, not a copy, and so is stageNames2, so a change made
     * through any one of the three shows in all.
     */
    public static final String[][] stageNames1 = stageNames0;
    public static final String[][] stageNames2 = stageNames0;
    // chapter * 4 + stage
    public static final String[][] stageDescriptions = each(new String[] {
            "Raiders wait along the old road.",
            "The farm is under attack.",
            "Hold the bridge.",
            "Break through the valley gate.",
            "Beasts prowl at the forest edge.",
            "The woods grow dark and thick.",
            "Something waits in the clearing.",
            "Enter the beasts' den.",
            "Land on the river bank.",
            "Climb the fort wall.",
            "Clear the courtyard.",
            "Take the tower.",
            "March into the foothills.",
            "Cross the snow pass.",
            "Fight along the ridge.",
            "Storm the enemy camp.",
            "Reach the outer keep.",
            "Fight through the great hall.",
            "Climb the long stair.",
            "Face the raider chief." });
    /**
     * Twenty entries in the chapter * 4 + stage order that stageDescriptions uses. Chapter 2,
     * stage 1 gives 2 * 4 + 1 = 9, "Get over the fort wall.", and index 19 is the last stage of
     * chapter 5.
     */
    public static final String[][] missionDescriptions = each(new String[] {
            "Defeat the raiders on the road.",
            "Drive the raiders from the farm.",
            "Keep the bridge until help comes.",
            "Open the valley gate.",
            "Defeat the beasts at the edge of the forest.",
            "Find the path through the woods.",
            "Defeat the beast in the clearing.",
            "Clear out the den.",
            "Secure the river bank.",
            "Get over the fort wall.",
            "Defeat the guards in the courtyard.",
            "Take the tower.",
            "Reach the top of the foothills.",
            "Get through the snow pass.",
            "Clear the ridge.",
            "Defeat the camp's defenders.",
            "Get into the outer keep.",
            "Clear the great hall.",
            "Reach the top of the stair.",
            "Defeat the raider chief." });
    /**
     * Built without each, so it is indexed by chapter only: one short label for each of the five
     * chapters, and the same text for every language.
     */
    public static final String[] missionNames = { "Ch.1", "Ch.2", "Ch.3", "Ch.4", "Ch.5" };

    public static final String[][] modeMenuItems = each(new String[] { "Mode", "Summon", "Start" });
    /**
     * A single mode, so 0 is the only valid mode index.
     */
    public static final String[][] modeNames = each(new String[] { "Endless" });
    public static final String[] modeDescription = each(
            "Fight wave after wave. The coins and gems you earn are kept.");

    // Two lines per summon entry.
    public static final String[][] summonListTexts = each(new String[] {
            "Wolf", "Always open",
            "Giant", "Clear all stages",
            "Firebird", "2000 coins and gems",
            "Drake", "30 stars",
            "Queen", "Grade 5 everywhere" });
    // 0 for an open entry; 1 and 2 and then the reason at entry + 2 for a locked one.
    public static final String[][] summonMessages = each(new String[] {
            "This summon will join you in battle.",
            "Locked.%n%",
            "To open it: ",
            "clear every stage.",
            "collect more than 2000 coins and gems.",
            "earn more than 30 stars.",
            "get grade 5 or better on every stage." });

    public static final String[] slotsTab = each("Grades");
    public static final String[] statsTab = each("Totals");
    public static final String[] emptySlotText = each("-");
    public static final String[] coinsLabel = each("Coins");
    public static final String[] gemsLabel = each("Gems");
    public static final String[] starsLabel = each("Stars");
    /**
     * Six grades, with index 0 as E and index 5 as S, so a grade of 5 reads as S.
     */
    public static final String[][] gradeNames = each(new String[] { "E", "D", "C", "B", "A", "S" });

    // Battle texts.
    public static final String[][] dialogues = each(cycle(new String[] {
            "Stay close. The road ahead is not safe.",
            "We have been waiting for you.",
            "They came from the hills at dawn.",
            "Take this. You will need it.",
            "Hold the line here!",
            "Is anyone still out there?",
            "The gate opens once the guards fall.",
            "Rest a moment, then move on.",
            "I will not let you pass.",
            "You fight well. Go on.",
            "Watch out behind you!",
            "That was the last of them." }, 114));
    public static final String[] dialogueLabel = each("Talk");
    // Item id - 40, for ids 40..101.
    public static final String[][] itemNames = each(numbered("Item ", 40, 62));
    /**
     * cycle with one line repeats it 62 times, so this table has as many entries as itemNames and
     * the same item id - 40 index fits both.
     */
    public static final String[][] itemTexts = each(cycle(new String[] { "" }, 62));
    public static final String[] finishedLabel = each("done");
    public static final String[] mapLabel = each("Map");
    public static final String[][] missionStatusLabels = each(new String[] { "Here", "Done", "Open" });
    // Pickup kinds 41..45.
    public static final String[][] upgradeNames = each(new String[] { "Power up", "Guard up", "Speed up", "Health",
            "Energy" });
    /**
     * Eight separate one-line sentences, unlike helpText, which packs the same controls into pages
     * with %n% and %p%.
     */
    public static final String[][] controlHelpTexts = each(new String[] {
            "Use the arrow keys or 2, 4, 6, 8 to move.",
            "Press 5 to attack. Press it again to chain hits.",
            "Press * for a special attack. It uses 50 power.",
            "Press 7 or 9 next to someone to talk.",
            "Press # to open the map.",
            "Pick up items to grow stronger.",
            "Defeat every enemy to clear the stage.",
            "Watch your health bar at the bottom." });
    /**
     * Eight short messages; index 5 is the stage-clear text.
     */
    public static final String[][] messageTexts = each(new String[] { "Enemies ahead!", "More enemies!",
            "The way is open.", "A switch moved.", "Help has come!", "Stage clear!", "Hurry!", "Item found." });
    public static final String[] pressNineForMapHint = each("Press # for the map");
    /**
     * Index 0 is a heading. Indexes 1 to 3 and 5 label values, and index 4 is a line of praise.
     */
    public static final String[][] evaluationLabels = each(new String[] { "Results", "Coins", "Gems", "Time",
            "Well done!", "Grade" });
    /**
     * Index 0 is a heading, and indexes 1 to 3 label the counts under it.
     */
    public static final String[][] resultLabels = each(new String[] { "Challenge Over", "Waves", "Coins", "Gems" });
    /**
     * Eleven entries that mix short labels (0 to 6 and 10) with level-up messages (7 to 9).
     */
    public static final String[][] unitStatLabels = each(new String[] { "Level", "Experience", "Health", "Attack",
            "Critical", "Slots", "Defense", "Level up!", "Hero level raised.", "Skill level raised.", "Skill" });

    /**
     * Returns a new three-element array, one slot per language, with each slot holding the same
     * String reference; a null text gives three nulls.
     */
    private static String[] each(String text) {
        return new String[] { text, text, text };
    }

    /**
     * Wraps the table three times without copying it, so [0], [1] and [2] are one array object,
     * and writing table[0][i] changes what every language reads.
     */
    private static String[][] each(String[] table) {
        return new String[][] { table, table, table };
    }

    /**
     * Fills size entries by repeating lines from the start. For dialogues, with 12 lines and a
     * size of 114, entry 13 is lines[1] and entry 113 is lines[113 % 12] = lines[5]. An empty
     * lines array with a size above zero throws ArithmeticException from the modulo.
     */
    private static String[] cycle(String[] lines, int size) {
        String[] table = new String[size];
        for (int i = 0; i < size; i++) {
            table[i] = lines[i % lines.length];
        }
        return table;
    }

    /**
     * Builds the prefix followed by a running number: numbered("Item ", 40, 62) gives "Item 40" at
     * index 0 through "Item 101" at index 61.
     */
    private static String[] numbered(String prefix, int first, int size) {
        String[] table = new String[size];
        for (int i = 0; i < size; i++) {
            // The parentheses add first + i as numbers before joining; without them, "Item " + 40
            // + 0 would give "Item 400".
            table[i] = prefix + (first + i);
        }
        return table;
    }
}
