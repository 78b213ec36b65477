// Plain stand-in for the config DB service (not rebuilt here): only listens on a free port while started.
package cgn.csta.configdb.main;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

public class Main {

    private static final Logger logger = Logger.getLogger(Main.class);

    private static ServerSocket socket;

    public static void start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        logger.info("config DB started on port " + socket.getLocalPort());
    }

    public static void stop() throws IOException {
        socket.close();
        socket = null;
        logger.info("config DB stopped");
    }

    /**
     * @return the port, null while not started
     */
    public static Integer getPort() {
        return socket == null ? null : socket.getLocalPort();
    }
}
