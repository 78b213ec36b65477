// Working replacement for the protobuf server library's SocketClient (outside code, not to be had here).
package cgn.csta.proto.server;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * One accepted connection: reads delimited requests and writes back the handler's answers
 * until the peer closes.
 */
public class SocketClient<T extends Message> extends Thread {

    private static final Logger logger = Logger.getLogger(SocketClient.class);

    private final Socket socket;
    private final ConnectionRegisterable owner;
    private final MessageHandler<T> handler;
    private final Parser<T> parser;

    SocketClient(Socket socket, ConnectionRegisterable owner, MessageHandler<T> handler, Parser<T> parser) {
        super("SocketClient-" + socket.getPort());
        // A connection never keeps the JVM alive once the listener is stopped.
        setDaemon(true);
        this.socket = socket;
        this.owner = owner;
        this.handler = handler;
        this.parser = parser;
    }

    @Override
    public void run() {
        owner.addConnection(this);
        try (Socket s = socket) {
            T req;
            while ((req = parser.parseDelimitedFrom(s.getInputStream())) != null) {
                T answer = handler.handleMessage(req);
                if (answer != null) {
                    answer.writeDelimitedTo(s.getOutputStream());
                    s.getOutputStream().flush();
                }
            }
        } catch (IOException e) {
            logger.warn("run(): connection closed: " + e.getMessage());
        } finally {
            owner.removeConnection(this);
        }
    }
}
