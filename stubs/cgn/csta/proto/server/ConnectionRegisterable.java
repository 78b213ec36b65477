// Working replacement for the protobuf server library's ConnectionRegisterable (outside code, not to be had here).
package cgn.csta.proto.server;

/**
 * Owner of a {@link SocketServer}: told of each connection that opens and closes.
 */
public interface ConnectionRegisterable {

    void addConnection(SocketClient sc);

    void removeConnection(SocketClient sc);
}
