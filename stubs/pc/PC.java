// Plain stand-in for the process controller (PC), which is not rebuilt here: it takes registrations
// and sends a shutdown when told to on standard input ("shutdown <name>").
package pc;

import cgn.csta.proto.jss.PCMessageClient;
import cgn.csta.proto.server.ConnectionRegisterable;
import cgn.csta.proto.server.MessageHandler;
import cgn.csta.proto.server.SocketClient;
import cgn.csta.proto.server.SocketServer;
import cgn.jss.process.PCMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PC implements ConnectionRegisterable, MessageHandler<PCMessage.PCM> {

    /** registered process name to its port */
    private final Map<String, Integer> ports = new ConcurrentHashMap<>();

    public void addConnection(SocketClient sc) {
    }

    public void removeConnection(SocketClient sc) {
    }

    public PCMessage.PCM handleMessage(PCMessage.PCM req) {
        switch (req.getMessageType()) {
            case PC_REGISTER_PROCESS:
                PCMessage.Register r = req.getRegister();
                System.out.println("register " + r.getProcessName() + ": port " + r.getPort()
                        + ", pid " + r.getPid() + ", admin port " + r.getAdminPort());
                ports.put(r.getProcessName(), r.getPort());
                break;
            case PC_UNREGISTER_PROCESS:
                System.out.println("unregister " + req.getUnregister().getProcessName());
                ports.remove(req.getUnregister().getProcessName());
                break;
            default:
                return null;
        }
        return PCMessage.PCM.newBuilder()
                .setMessageType(PCMessage.MessageType.PC_ACK)
                .setAck(PCMessage.Ack.ACK_OK)
                .build();
    }

    private void shutdown(String name) {
        Integer port = ports.get(name);
        if (port == null) {
            System.out.println(name + " is not registered");
            return;
        }
        PCMessage.PCM pcm = PCMessage.PCM.newBuilder()
                .setMessageType(PCMessage.MessageType.PC_SHUTDOWN)
                .setShutdown(PCMessage.Shutdown.newBuilder().setProcessName(name))
                .build();
        boolean ok = new PCMessageClient(port).sendReqToPC(pcm);
        System.out.println("shutdown " + name + (ok ? ": acknowledged" : ": not acknowledged"));
    }

    public static void main(String[] args) throws IOException {
        // names the log of the shared log4j settings
        System.setProperty("jss_process", "pc");
        int port = Integer.parseInt(System.getProperty("cgn.jss.process.ServerPort", "9912"));
        PC pc = new PC();
        SocketServer server = new SocketServer(port, pc, PCMessage.PCM.class);
        server.start();
        System.out.println("PC listening on port " + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("shutdown")) {
                pc.shutdown(words[1]);
            } else if (!line.isBlank()) {
                System.out.println("usage: shutdown <name>");
            }
        }
    }
}
