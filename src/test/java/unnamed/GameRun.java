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

    static void start() throws Exception {
        int port;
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

    /** Logs a new player in from the title screen and waits for the first room. */
    static void login() throws Exception {
        start();
        press(FIRE);
        waitFor(() -> Display2.loaded && MainCanvas.currentScreen == null && MainCanvas.player != null, 30000);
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

    static boolean serverSaid(String text) {
        synchronized (serverLog) {
            for (String line : serverLog) if (line.contains(text)) return true;
        }
        return false;
    }

    private GameRun() {
    }
}
