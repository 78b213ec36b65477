// Working replacement for the protobuf server library's MessageHandler (outside code, not to be had here).
package cgn.csta.proto.server;

/**
 * Answers the requests read by a {@link SocketClient}.
 */
public interface MessageHandler<T> {

    /**
     * @return the answer to send back, or null to send none
     */
    T handleMessage(T req);
}
