package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * Probes Display2.url at the same time through the WAP proxy (Packet.proxy) and directly. answered
 * marks that some probe answered, and proxyRoute records whether the proxy route answered first.
 */
public final class NetworkChecker extends Thread {
    private static boolean answered = false;
    private static boolean proxyRoute = true;
    private boolean throughProxy;

    private NetworkChecker(boolean throughProxy) {
        this.throughProxy = throughProxy;
    }

    public static boolean useProxy() {
        if (!answered) {
            checkOnline();
        }

        return proxyRoute;
    }

    public static boolean checkOnline() {
        if (!answered) {
            (new NetworkChecker(true)).start();

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }

            (new NetworkChecker(false)).start();

            for (int i = 0; i < 200 && !answered; ++i) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
        }

        return answered;
    }

    public final void run() {
        Connection connection = null;

        try {
            HttpConnection http = Packet.openConnection(Display2.url, this.throughProxy);
            connection = http;
            // Any response code counts as an answer. An exception leaves both flags as they were.
            http.getResponseCode();
            // the first thread to get a response decides which mode is used
            if (!answered) {
                proxyRoute = this.throughProxy;
                answered = true;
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
