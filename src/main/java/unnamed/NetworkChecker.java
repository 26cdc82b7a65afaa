package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * Probes Display2.url at the same time through the WAP proxy (Packet.proxy) and directly. result
 * marks that some probe answered, and checked records whether the proxy route answered first.
 */
public final class NetworkChecker extends Thread {
    private static boolean result = false;
    private static boolean checked = true;
    private boolean secure;

    private NetworkChecker(boolean secure) {
        this.secure = secure;
    }

    public static boolean isOnline() {
        if (!result) {
            checkOnline();
        }

        return checked;
    }

    public static boolean checkOnline() {
        if (!result) {
            (new NetworkChecker(true)).start();

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }

            (new NetworkChecker(false)).start();

            for (int i = 0; i < 200 && !result; ++i) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public final void run() {
        Connection connection = null;

        try {
            HttpConnection http = Packet.openConnection(Display2.url, this.secure);
            connection = http;
            // Any response code counts as an answer. An exception leaves both flags as they were.
            http.getResponseCode();
            // the first thread to get a response decides which mode is used
            if (!result) {
                checked = this.secure;
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }

        }

    }
}
