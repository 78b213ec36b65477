/*
 * Tests ControlledProcess three ways: bad command lines run in child JVMs and are judged by exit
 * code; a full run in a thread registers with a server socket acting as the PC and unregisters
 * after a shutdown; and handleMessage is called directly.
 */
package cgn.jss.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cgn.csta.proto.jss.PCMessageClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class ControlledProcessTest {

    /**
     * Starts a child JVM with this JVM's java binary and class path, runs ControlledProcess with
     * the given args, discards all output and returns the exit status.
     */
    private static int exitCode(String... args) throws Exception {
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = ControlledProcess.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectErrorStream(true).start().waitFor();
    }

    @Test
    public void wrongStartsEndWithTheirExitCodes() throws Exception {
        File log = new File("logs/x.log");
        // Deleting first keeps a log left by an earlier run from satisfying the check below.
        log.delete();
        assertEquals(1, exitCode());
        assertEquals(2, exitCode("-start", "no.such.Starter", "-name", "x"));
        // the log is named after the process
        assertTrue(Files.readString(log.toPath()).contains("Class 'no.such.Starter' not found."));
        assertEquals(3, exitCode("-start", "java.lang.String", "-name", "x"));
        assertEquals(5, exitCode("-start", "cgn.jss.process.starter.AbstractStarter", "-name", "x"));
    }

    /** The test plays the PC: it takes the register, sends the shutdown and takes the unregister. */
    @Test(timeout = 30000)
    public void registersAndShutsDownOnThePCsRequest() throws Exception {
        // Port 0 picks a free port, which is set as the PC port before main starts in this same
        // JVM; the timeout bounds the blocking accepts if the process never connects.
        try (ServerSocket pc = new ServerSocket(0)) {
            System.setProperty("cgn.jss.process.ServerPort", String.valueOf(pc.getLocalPort()));
            Thread main = new Thread(() -> ControlledProcess.main(
                    new String[] {"-start", "cgn.jss.process.CBStarter", "-name", "cb"}));
            main.start();

            // reg.getPort() is where the process listens for PC requests, so the shutdown below is
            // sent there.
            PCMessage.PCM req = answerOk(pc);
            assertEquals(PCMessage.MessageType.PC_REGISTER_PROCESS, req.getMessageType());
            PCMessage.Register reg = req.getRegister();
            assertEquals("cb", reg.getProcessName());
            assertTrue(reg.getPid() > 0);
            assertTrue(reg.getAdminPort() > 0);

            assertTrue(new PCMessageClient(reg.getPort()).sendReqToPC(shutdown("cb")));

            // The unregister comes on a new connection; join then waits for main to return.
            req = answerOk(pc);
            assertEquals(PCMessage.MessageType.PC_UNREGISTER_PROCESS, req.getMessageType());
            assertEquals("cb", req.getUnregister().getProcessName());
            main.join();
        }
    }

    /**
     * Reads one delimited request per accepted connection, answers ACK_OK and closes the socket.
     */
    private static PCMessage.PCM answerOk(ServerSocket pc) throws Exception {
        try (Socket s = pc.accept()) {
            PCMessage.PCM req = PCMessage.PCM.parseDelimitedFrom(s.getInputStream());
            ack(PCMessage.Ack.ACK_OK).writeDelimitedTo(s.getOutputStream());
            return req;
        }
    }

    @Test
    public void onlyAShutdownIsAnswered() {
        ControlledProcess cp = new ControlledProcess(new Dummy(), "p");
        // Only a shutdown naming this process gets ACK_OK; one with another name or with no
        // Shutdown body gets ACK_NOK, and a PC_ACK gets no answer at all.
        assertEquals(ack(PCMessage.Ack.ACK_NOK), cp.handleMessage(shutdown("other")));
        assertEquals(ack(PCMessage.Ack.ACK_NOK), cp.handleMessage(
                PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_SHUTDOWN).build()));
        assertNull(cp.handleMessage(
                PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_ACK).build()));
        assertEquals(ack(PCMessage.Ack.ACK_OK), cp.handleMessage(shutdown("p")));
    }

    private static PCMessage.PCM shutdown(String name) {
        return PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_SHUTDOWN)
                .setShutdown(PCMessage.Shutdown.newBuilder().setProcessName(name)).build();
    }

    /**
     * Protobuf messages compare by field values, so freshly built ones work as expected values in
     * assertEquals.
     */
    private static PCMessage.PCM ack(PCMessage.Ack ack) {
        return PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_ACK).setAck(ack).build();
    }
}
