/*
 * Drives the config database's Main class through reflection. Each of start, stop and
 * getListenerPort loads cgn.csta.configdb.main.Main by name and invokes one of its no-argument
 * methods with a null receiver, so those methods must be static. Every failure is logged and
 * swallowed.
 */
package cgn.jss.process;

import cgn.jss.process.starter.StarterIF;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ConfigDB implements StarterIF {

    private static final Logger logger = Logger.getLogger(ConfigDB.class);

    public ConfigDB() {
    }

    public void start() {

        try {
            Class c = Class.forName("cgn.csta.configdb.main.Main");
            Method m = c.getDeclaredMethod("start");
            m.invoke(null);
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    public void stop() {

        try {
            Class c = Class.forName("cgn.csta.configdb.main.Main");
            Method m = c.getDeclaredMethod("stop");
            m.invoke(null);
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    public int getListenerPort() {

        try {
            Class c = Class.forName("cgn.csta.configdb.main.Main");
            Method m = c.getDeclaredMethod("getPort");
            // The Integer result is unboxed; a null result or a failed call lands in the catch and
            // yields -1.
            return (Integer) m.invoke(null);
        } catch (Exception ex) {
            logger.error("", ex);
            return -1;
        }
    }

}
