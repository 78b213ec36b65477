// Working replacement for the config DB client's reload listener (outside code, not to be had here).
package cgn.csta.configdbclient.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

/**
 * Listens on a free port of this machine while started.
 */
public class ReloadComponentStarter {

    private static final Logger logger = Logger.getLogger(ReloadComponentStarter.class);

    private ServerSocket socket;

    public void start() {
        try {
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            logger.info("reload listener started on port " + socket.getLocalPort());
        } catch (IOException e) {
            logger.error("start(): ", e);
        }
    }

    public void stop() {
        try {
            if (socket != null) {
                socket.close();
                logger.info("reload listener stopped");
            }
        } catch (IOException e) {
            logger.error("stop(): ", e);
        }
    }

    /**
     * @return the listening port, -1 while not listening
     */
    public int getPort() {
        return socket == null || socket.isClosed() ? -1 : socket.getLocalPort();
    }
}
