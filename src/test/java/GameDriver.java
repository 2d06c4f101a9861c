import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in this JVM on MicroEmulator's headless device, as ../shared/HOST.md shows,
 * and drives it with the phone's key codes. MicroEmulator holds one MIDlet per JVM, so every test
 * class runs in a JVM of its own (surefire reuseForks false) and starts the game once.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_5 = 53, KEY_7 = 55, KEY_9 = 57;

    private static DisplayAccess display;

    private GameDriver() {
    }

    /** Starts the game with a home folder of its own; fresh empties it, so the RecordStore is new. */
    static GameCanvas start(String home, boolean fresh) throws Exception {
        File dir = new File("target/homes/" + home).getAbsoluteFile();
        if (fresh) {
            delete(dir);
        }
        dir.mkdirs();
        System.setProperty("user.home", dir.getPath());
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "file", "--appclassloader", "system", "Main"});
        waitFor(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 10000);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return (GameCanvas) display.getCurrent();
    }

    /** From a fresh start to the main menu: logos, sound prompt (left = on, right = off), loading, title. */
    static GameCanvas startToMenu(String home, boolean soundOn) throws Exception {
        GameCanvas canvas = start(home, true);
        toMenu(soundOn);
        return canvas;
    }

    /** From the sound prompt (left = on, right = off) through loading and the title to the main menu. */
    static void toMenu(boolean soundOn) throws InterruptedException {
        waitForState(-3);
        press(soundOn ? LEFT : RIGHT);
        press(FIRE);
        waitForState(-5);
        press(FIRE);
        waitForState(-6);
    }

    /** For each key, one press and release, then the frames that take the key in. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            Thread.sleep(200);
        }
    }

    static void waitForState(int state) throws InterruptedException {
        waitFor(() -> GameCanvas.currentState == state, 10000);
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameCanvas.currentState);
            }
            Thread.sleep(20);
        }
    }

    /**
     * A copy of the 176x220 frame as last painted. The game thread paints straight into the
     * display image, so two copies 5 ms apart must agree: a copy taken during a paint shows half
     * a frame.
     */
    static BufferedImage frame() throws InterruptedException {
        BufferedImage live = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int[] last = null;
        for (int tries = 0; tries < 50; tries++) {
            int[] now = live.getRGB(0, 0, 176, 220, null, 0, 176);
            if (java.util.Arrays.equals(now, last)) {
                break;
            }
            last = now;
            Thread.sleep(5);
        }
        BufferedImage copy = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        copy.setRGB(0, 0, 176, 220, last, 0, 176);
        return copy;
    }

    /** How many pixels of the frame's rectangle have the given RGB colour. */
    static int count(int x, int y, int w, int h, int rgb) throws InterruptedException {
        BufferedImage image = frame();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((image.getRGB(i, j) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Runs the static method of the test class in a child JVM on this JVM's class path (another
     * start of the game, for tests of what a later start reads back) and waits for it; its output
     * goes to target/homes/child.log.
     */
    static void runChild(Class<?> test, String method) throws Exception {
        String javaCommand = new File(System.getProperty("java.home"), "bin/java").getPath();
        new File("target/homes").mkdirs();
        Process child = new ProcessBuilder(javaCommand, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "GameDriver", test.getName(), method).redirectErrorStream(true)
                .redirectOutput(new File("target/homes/child.log")).start();
        if (!child.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            child.destroyForcibly();
            throw new AssertionError("the other run did not end");
        }
        if (child.exitValue() != 0) {
            throw new AssertionError("the other run failed: see target/homes/child.log");
        }
    }

    /** The child JVM of runChild: exits 0 once the method returns, 1 when it throws. */
    public static void main(String[] args) {
        int status = 1;
        try {
            java.lang.reflect.Method run = Class.forName(args[0]).getDeclaredMethod(args[1]);
            run.setAccessible(true);
            run.invoke(null);
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(status);
    }

    /** A field the game keeps private (GameCanvas.battle, BattleScreen.world, ...). */
    static Object field(Object owner, Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The state of the running battle, -1 with none. */
    static int battleState() {
        BattleScreen battle = (BattleScreen) field(null, GameCanvas.class, "battle");
        return battle == null ? -1 : battle.state;
    }

    /** The world of the running battle. */
    static World world() {
        return (World) field(field(null, GameCanvas.class, "battle"), BattleScreen.class, "world");
    }

    /** From the main menu with no progress into chapter 1 stage 1: new game, chapter 1, start. */
    static void enterFirstStage() throws InterruptedException {
        press(FIRE);
        waitForState(-14);
        press(FIRE);
        waitForState(-13);
        press(FIRE);
    }

    /** From a fresh start to the fight (battle state 41) of chapter 1 stage 1, past its opening talk. */
    static GameCanvas startFirstStage(String home) throws Exception {
        GameCanvas canvas = startToMenu(home, false);
        enterFirstStage();
        toFight();
        return canvas;
    }

    /** From a stage's loading through its opening talk (45) to the fight (41). */
    static void toFight() throws InterruptedException {
        waitFor(() -> battleState() == 45, 15000);
        for (int i = 0; i < 30 && battleState() != 41; i++) {
            press(FIRE);
        }
        waitFor(() -> battleState() == 41, 1000);
    }

    /** The first living enemy (kind 6..35) of the battle, or null. */
    static Overlay enemy() {
        World world = world();
        for (int i = 0; i < world.unitCount + DataTables.bulletSlots; i++) {
            Overlay unit = world.units[i];
            if (unit.kind >= 6 && unit.kind <= 35 && unit.state != 0 && unit.hp > 0) {
                return unit;
            }
        }
        return null;
    }

    /** Attacks (5) until the enemy is down, keeping it in reach: 30 px in front of the hero. */
    static void attackUntilDown(Overlay enemy) throws InterruptedException {
        World world = world();
        Overlay hero = world.units[world.playerIndex];
        long end = System.currentTimeMillis() + 30000;
        while (enemy.hp > 0 && System.currentTimeMillis() < end) {
            if (enemy.state == 2 || enemy.state == 3) {
                enemy.x = hero.x + (hero.getSide() == 0 ? 30 : -30);
                enemy.y = hero.y;
            }
            press(FIRE);
        }
    }

    /**
     * Plays the fight to its results (50): through talks, one enemy at a time, the others kept at
     * the far side of the map, the one fought kept in reach.
     */
    static void winFight() throws Exception {
        World world = world();
        Overlay hero = world.units[world.playerIndex];
        int far = world.mapWidth << world.widthShift;
        long end = System.currentTimeMillis() + 90000;
        while (battleState() != 50 && System.currentTimeMillis() < end) {
            int state = battleState();
            Overlay enemy = state == 41 ? enemy() : null;
            if (state == 45 || state == 47) {
                press(FIRE);
            } else if (enemy != null) {
                // the fallen too: from the tenth stage on, kinds 10, 15, 20 and 25 end with a
                // strike that fells any hero in reach
                for (int i = 0; i < world.unitCount; i++) {
                    if (world.units[i] != enemy && world.units[i] != hero) {
                        world.units[i].x = hero.x < far / 2 ? far - 24 : 24;
                    }
                }
                if (enemy.state == 2 || enemy.state == 3) {
                    enemy.x = hero.x + (hero.getSide() == 0 ? 30 : -30);
                    enemy.y = hero.y;
                }
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        if (battleState() != 50) {
            throw new AssertionError("no results: battle state " + battleState());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
