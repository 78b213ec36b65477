/*
 * Binds Main to the AbstractStarter hooks: startProcess runs Main.start and stopProcess runs
 * Main.stop, each logged before and after.
 */
package cgn.jss.process;

import cbstarter.Main;

import cgn.jss.process.starter.AbstractStarter;
import cgn.jss.process.starter.StarterIF;

import org.apache.log4j.Logger;

public class CBStarter extends AbstractStarter implements StarterIF {

	private static Logger logger = org.apache.log4j.Logger.getLogger(CBStarter.class);

    /**
     * {@inheritDoc}
     */
	@Override
	public void startProcess() {
        logger.info("Start called.");
        // A failure inside Main is logged and passed on, so the process is not registered.
        try {
			Main.start();
        } catch (Throwable t) {
        	logger.error("start(): Exception: ", t);
        	// Rethrowing keeps the original Throwable, so "Start finished." is never logged for a
        	// failed start.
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
			// Any Throwable from Main.stop is only logged, so stopProcess still returns normally
			// and logs its finish.
			Main.stop();
        } catch (Throwable t) {
        	logger.error("stop(): Exception: ", t);
        }
        
        logger.info("Stop finished.");
    }
}
