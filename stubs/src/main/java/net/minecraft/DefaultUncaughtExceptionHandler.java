// Stand-in for the host (net.minecraft): the members the mods call; not the real library.
package net.minecraft;

import org.slf4j.Logger;

/** Logs what a thread throws and does not catch. */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Logger logger;

    public DefaultUncaughtExceptionHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The game also logs the thread's name; this stub does not.
        logger.error("Caught previously unhandled exception :", throwable);
    }
}
