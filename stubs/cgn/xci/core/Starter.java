// Plain stand-in for the XCI service (not rebuilt here): logs which of its two parts were started, and the stop.
package cgn.xci.core;

import org.apache.log4j.Logger;

public class Starter {

    private static final Logger logger = Logger.getLogger(Starter.class);

    public static void start(boolean xciCore, boolean tomcat) {
        logger.info("XCI started: core " + xciCore + ", tomcat " + tomcat);
    }

    public static void stop() {
        logger.info("XCI stopped");
    }
}
