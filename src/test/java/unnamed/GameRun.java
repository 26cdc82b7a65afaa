package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in server (stubs/GameServer.java) on a free local port and the
 * MIDlet in MicroEmulator, headless, in this JVM; presses keys on the game canvas as the phone does.
 */
final class GameRun {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final List<String> serverLog = new Vector<>();
    private static Process server;
    static int port;

    static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/GameServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = out.readLine();
        if (first == null || !first.contains("127.0.0.1:" + port)) throw new IllegalStateException("server: " + first);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) serverLog.add(line);
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("Server-URL: http://127.0.0.1:" + port + "/g\nWAP-Proxy: 127.0.0.1:" + port + "\n");
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320", "pip.iTimesMIDlet"});
        waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 0, 10000);
    }

    /** Starts only the MIDlet, headless, with no server (for parser tests that need a Display). */
    static void startOffline() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "game.jad", "--resizableDevice", "240", "320", "pip.iTimesMIDlet"});
        waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 0, 10000);
    }

    /** Logs a new player in from the title screen and waits for the first room. */
    static void login() throws Exception {
        start();
        enter();
    }

    /** On the title screen: fire logs in (快速注册 or 快速进入); whether the room came within 30 s. */
    static boolean enter() throws InterruptedException {
        press(FIRE);
        return waitFor(() -> Display2.loaded && MainCanvas.currentScreen == null && MainCanvas.player != null, 30000);
    }

    static void press(int keyCode) throws InterruptedException {
        MainCanvas.instance.keyPressed(keyCode);
        Thread.sleep(160);
        MainCanvas.instance.keyReleased(keyCode);
        Thread.sleep(160);
    }

    /** Holds a key down for the given time (walking). */
    static void hold(int keyCode, long millis) throws InterruptedException {
        MainCanvas.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        MainCanvas.instance.keyReleased(keyCode);
        Thread.sleep(160);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Fires the command with this label on the Form shown, as the phone's soft key does. */
    static void formCommand(String label) throws Exception {
        javax.microedition.lcdui.Displayable form = MainCanvas.display.getCurrent();
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(form)).commandAction((javax.microedition.lcdui.Command) c, form);
                return;
            }
        }
        throw new IllegalStateException("no command " + label + " on " + form);
    }

    /** Paints the canvas once into an image; returns what the paint printed (the errors it caught). */
    static String paintErrors() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(out, true));
        try {
            MainCanvas.instance.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    /** Back on the map: soft-right closes the screens, fire dismisses the message and "获得:" boxes. */
    static void toMap() throws Exception {
        for (int i = 0; i < 8 && (MainCanvas.currentScreen != null || prompting(2) || prompting(4)); i++) {
            press(MainCanvas.currentScreen != null ? SOFT_RIGHT : FIRE);
        }
    }

    /** Walks the player toward world pixel (x, y) in short steps until the condition holds. */
    static boolean walkTo(int x, int y, BooleanSupplier until, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean() && System.currentTimeMillis() < end; ) {
            int dx = x - MainCanvas.player.posX, dy = y - MainCanvas.player.posY;
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 120);
        }
        return until.getAsBoolean();
    }

    /** Whether the action the keys go to (the first in MainCanvas.pendingEvents) is of this kind, e.g. 6 an NPC prompt. */
    static boolean prompting(int skillId) {
        Vector<?> events = MainCanvas.pendingEvents;
        return events.size() > 0 && ((Skill) events.elementAt(0)).skillId == skillId;
    }

    /** Whether a MainCanvas.showMessage box with this text is showing. */
    static boolean shown(String text) {
        for (int i = 0; i < MainCanvas.pendingEvents.size(); i++) {
            Skill s = (Skill) MainCanvas.pendingEvents.elementAt(i);
            StringBuilder b = new StringBuilder();
            for (int k = 0; s.skillId == 2 && s.values != null && k < s.values.length; k++) b.append(((Object[]) s.values[k])[2]);
            if (b.toString().contains(text)) return true;
        }
        return false;
    }

    /** How many of the bag item with this code the player holds (0 when none). */
    static int inBag(int itemId) {
        for (int i = 0; i < MainCanvas.player.bag.size(); i++) {
            Item item = (Item) MainCanvas.player.bag.elementAt(i);
            if (item.itemId == itemId) return item.bonus;
        }
        return 0;
    }

    /** A static field the tests may not reach directly. */
    static Object field(Class<?> c, String name) throws Exception {
        return member(c, name).get(null);
    }

    /** A field of the class the tests may not reach directly, made accessible. */
    static java.lang.reflect.Field member(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Stops the stand-in server (the client's exchanges fail from then on). */
    static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    static boolean serverSaid(String text) {
        return !serverLines(text).isEmpty();
    }

    /** The stand-in's log lines that hold this text. */
    static List<String> serverLines(String text) {
        synchronized (serverLog) {
            return serverLog.stream().filter(line -> line.contains(text)).collect(java.util.stream.Collectors.toList());
        }
    }

    private GameRun() {
    }
}
