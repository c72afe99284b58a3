/*
 * Routes the mod's log messages to Log4j when it can be linked, and to standard output otherwise.
 * The sink is chosen once when the class initialises, and asConversionLog adapts the same static
 * methods to the ConversionLog interface.
 */
package dev.velnorio.fabric;

import dev.velnorio.core.convert.ConversionLog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Log {

    /**
     * Fixed for the life of the class; there is no later switch between sinks.
     */
    private static final Sink SINK = createSink();

    private Log() {
    }

    public static void info(String message) {
        SINK.info(message);
    }

    public static void warn(String message, Throwable error) {
        SINK.warn(message, error);
    }

    public static ConversionLog asConversionLog() {
        return new ConversionLog() {
            @Override
            public void info(String message) {
                Log.info(message);
            }

            @Override
            public void warn(String message, Throwable error) {
                Log.warn(message, error);
            }
        };
    }

    private static Sink createSink() {
        // A LinkageError, such as a missing Log4j class, is caught so logging still works by
        // printing to standard output.
        try {
            return new Log4jSink();
        } catch (LinkageError e) {
            return new StdoutSink();
        }
    }

    private interface Sink {

        void info(String message);

        void warn(String message, Throwable error);
    }

    private static final class Log4jSink implements Sink {

        private final Logger logger = LogManager.getLogger("VelnoRio");

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void warn(String message, Throwable error) {
            logger.warn(message, error);
        }
    }

    private static final class StdoutSink implements Sink {

        @Override
        public void info(String message) {
            System.out.println("[VelnoRio] " + message);
        }

        @Override
        public void warn(String message, Throwable error) {
            System.out.println("[VelnoRio/WARN] " + message);
            // A null error prints only the message line, as SkinHeads does for failed fetches.
            if (error != null) {
                error.printStackTrace(System.out);
            }
        }
    }
}
