/*
 * Starts and stops cgn.xci.core.Starter through the AbstractStarter hooks, passing false, true to
 * Starter.start. A failing start is logged and rethrown, while a failing Starter.stop is only
 * logged, so stopProcess still finishes.
 */
package cgn.jss.process;

import cgn.jss.process.starter.AbstractStarter;
import cgn.jss.process.starter.StarterIF;
import cgn.xci.core.Starter;

import org.apache.log4j.Logger;

public class Tomcat extends AbstractStarter implements StarterIF {

	private static Logger logger = org.apache.log4j.Logger.getLogger(Tomcat.class);

    /**
     * {@inheritDoc}
     */
	@Override
	public void startProcess() {
        logger.info("Start called.");
        try {
			Starter.start(false, true);
        } catch (Throwable t) {
        	logger.error("start(): Exception: ", t);
        	throw t;
        }
        logger.info("Start finished.");
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void stopProcess() {
        logger.info("Stop called.");
        try {
			Starter.stop();
        } catch (Throwable t) {
        	logger.error("stop(): Exception: ", t);
        }
        
        logger.info("Stop finished.");
    }
}
