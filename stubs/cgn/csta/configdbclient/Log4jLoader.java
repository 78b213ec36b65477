// Working replacement for the config DB client's log4j loader (outside code, not to be had here).
// The config DB is stood in for by a file in the working directory.
package cgn.csta.configdbclient;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Loads the log4j settings stored under a name.
 */
public class Log4jLoader {

    private final String name;

    private Log4jLoader(String name) {
        this.name = name;
    }

    public static Log4jLoader getInstance(String name) {
        return new Log4jLoader(name);
    }

    /**
     * Applies {@code <name>-log4j.properties} when it exists; otherwise log4j keeps its settings.
     */
    public void loadLog4jProperties() {
        File f = new File(name + "-log4j.properties");
        if (f.isFile()) {
            PropertyConfigurator.configure(f.getPath());
            Logger.getLogger(Log4jLoader.class).info("loaded " + f.getAbsolutePath());
        }
    }
}
