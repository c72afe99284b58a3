package dev.velnorio.core.convert;

/** Receives the progress lines and warnings of a conversion. */
public interface ConversionLog {
    /**
     * Called for each progress line of a conversion; problems go to warn instead.
     */
    void info(String message);

    /** The error may be null. */
    void warn(String message, Throwable error);
}
