/*
 * Checks that Xci, Tomcat and CBStarter throw from start when their service classes are absent.
 * Each is loaded by a parentless class loader over the Xci and log4j code locations that refuses
 * cbstarter and cgn.xci classes, then built and started by reflection.
 */
package cgn.jss.process;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Logger;
import org.junit.Test;

public class StarterTest {

    /** The services' jars are missing: a start that fails must not look like a start that ran. */
    @Test
    public void aStartWithoutItsServiceFails() throws Exception {
        URL[] urls = {Xci.class.getProtectionDomain().getCodeSource().getLocation(),
                Logger.class.getProtectionDomain().getCodeSource().getLocation()};
        // With a null parent these starters are defined anew by this loader, so their service
        // lookups reach the findClass below.
        try (URLClassLoader noServices = new URLClassLoader(urls, null) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("cbstarter.") || name.startsWith("cgn.xci.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.findClass(name);
            }
        }) {
            for (String starter : new String[] {"Xci", "Tomcat", "CBStarter"}) {
                Object s = noServices.loadClass("cgn.jss.process." + starter).getConstructor().newInstance();
                try {
                    s.getClass().getMethod("start").invoke(s);
                    fail(starter + " started without its service");
                } catch (InvocationTargetException e) {
                    // The NoClassDefFoundError from start arrives wrapped as the cause; a normal
                    // return reaches fail instead.
                    assertTrue(e.getCause() instanceof NoClassDefFoundError);
                }
            }
        }
    }
}
