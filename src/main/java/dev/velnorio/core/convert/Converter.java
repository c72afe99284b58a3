package dev.velnorio.core.convert;

import java.io.IOException;

/**
 * A single transformation of the working pack directory, run by the chain
 * whenever {@link #shouldRun} accepts the context.
 */
public interface Converter {
    /**
     * The name is used only for log output by the chain.
     */
    String name();

    /** Whether this converter applies to the context's version pair. */
    boolean shouldRun(ConversionContext ctx);

    /** Applies the transformation to the working pack directory in place. */
    void convert(ConversionContext ctx) throws IOException;
}
