// Plain stand-in for the CB service (not rebuilt here): logs its start and stop.
package cbstarter;

import org.apache.log4j.Logger;

public class Main {

    private static final Logger logger = Logger.getLogger(Main.class);

    public static void start() {
        logger.info("CB started");
    }

    public static void stop() {
        logger.info("CB stopped");
    }
}
