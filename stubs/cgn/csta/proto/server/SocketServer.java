// Working replacement for the protobuf server library's SocketServer (outside code, not to be had here).
package cgn.csta.proto.server;

import com.google.protobuf.Internal;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Listens on this machine for protobuf connections; each accepted one becomes a
 * {@link SocketClient} of the owner, answering requests of the given message class.
 */
public class SocketServer extends Thread {

    private static final Logger logger = Logger.getLogger(SocketServer.class);

    private final ServerSocket serverSocket;
    private final Function<Socket, SocketClient<?>> clients;

    /**
     * Binds the port at once (0 gives a free one).
     */
    @SuppressWarnings("unchecked")
    public <T extends Message, H extends ConnectionRegisterable & MessageHandler<T>> SocketServer(int port, H owner, Class<T> type) {
        super("SocketServer-" + port);
        Parser<T> parser = (Parser<T>) Internal.getDefaultInstance(type).getParserForType();
        clients = s -> new SocketClient<T>(s, owner, owner, parser);
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on port " + port, e);
        }
    }

    /**
     * @return the port really bound
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                clients.apply(serverSocket.accept()).start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.error("run(): accept failed: ", e);
                }
            }
        }
    }

    public void stopListening() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.error("stopListening(): ", e);
        }
    }
}
