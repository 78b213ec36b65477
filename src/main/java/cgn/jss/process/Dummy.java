/*
 * A StarterIF whose start and stop only log and block for ten seconds each; an interrupt is logged
 * and ends the wait early. getListenerPort returns -1, which ControlledProcess then registers as
 * the admin port.
 */
package cgn.jss.process;

import cgn.jss.process.starter.StarterIF;

import org.apache.log4j.Logger;

public class Dummy implements StarterIF {

	private static Logger logger = org.apache.log4j.Logger.getLogger(Dummy.class);

    /**
     * {@inheritDoc}
     */
	public void start() {
        logger.info("Start called.");
        try {
        	Thread.sleep(10000);
        } catch (InterruptedException ex) {
            logger.error("Start interrupted.");
        }
        logger.info("Start finished.");
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        logger.info("Stop called.");
        try {
        	Thread.sleep(10000);
        } catch (InterruptedException ex) {
        	logger.error("Stop interrupted.");
        }
        logger.info("Stop finished.");
    }

    /**
     * {@inheritDoc}
     */
    public int getListenerPort() {
    	return -1;
    }
}
