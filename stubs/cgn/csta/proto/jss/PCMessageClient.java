// Working replacement for the protobuf library's client to the process controller (outside code, not to be had here).
package cgn.csta.proto.jss;

import cgn.jss.process.PCMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Sends one request to a PC port on this machine and waits for its answer.
 */
public class PCMessageClient {

    private static final Logger logger = Logger.getLogger(PCMessageClient.class);

    private final int port;

    public PCMessageClient(int port) {
        this.port = port;
    }

    /**
     * @return true only when the answer is PC_ACK with ACK_OK; false when nobody answers
     */
    public boolean sendReqToPC(PCMessage.PCM req) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            req.writeDelimitedTo(s.getOutputStream());
            s.getOutputStream().flush();
            PCMessage.PCM answer = PCMessage.PCM.parseDelimitedFrom(s.getInputStream());
            return answer != null
                    && answer.getMessageType() == PCMessage.MessageType.PC_ACK
                    && answer.getAck() == PCMessage.Ack.ACK_OK;
        } catch (IOException e) {
            logger.warn("sendReqToPC(): no answer on port " + port + ": " + e.getMessage());
            return false;
        }
    }
}
