/*
 * Checks that ConfigDB reports the running config DB's port as its listener port, and -1 once
 * stopped.
 */
package cgn.jss.process;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigDBTest {

    @Test
    public void adminPortIsTheConfigDBsPortWhileStarted() {
        ConfigDB starter = new ConfigDB();
        starter.start();
        assertEquals((int) cgn.csta.configdb.main.Main.getPort(), starter.getListenerPort());
        starter.stop();
        assertEquals(-1, starter.getListenerPort());
    }
}
