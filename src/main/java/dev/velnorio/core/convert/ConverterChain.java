package dev.velnorio.core.convert;

import dev.velnorio.core.convert.impl.AtlasUpgradeConverter;
import dev.velnorio.core.convert.impl.BlockStateJsonConverter;
import dev.velnorio.core.convert.impl.LangFileConverter;
import dev.velnorio.core.convert.impl.ModelJsonConverter;
import dev.velnorio.core.convert.impl.NameMappingConverter;
import dev.velnorio.core.convert.impl.PackMcmetaConverter;
import dev.velnorio.core.convert.impl.TextureLayoutConverter;
import dev.velnorio.core.convert.impl.TexturePathUpgradeConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ordered list of converters. Each converter inspects the source and
 * target version itself ({@link Converter#shouldRun}), so every applicable
 * converter runs in one pass, in list order.
 */
public final class ConverterChain {
    private final List<Converter> converters;

    public ConverterChain() {
        // Order matters because converters run in sequence on the same tree, and each one sees the
        // files the ones before it left.
        this(Arrays.asList(
                new AtlasUpgradeConverter(),
                new TexturePathUpgradeConverter(),
                new NameMappingConverter(),
                new TextureLayoutConverter(),
                new ModelJsonConverter(),
                new BlockStateJsonConverter(),
                new LangFileConverter(),
                new PackMcmetaConverter()));
    }

    public ConverterChain(List<Converter> converters) {
        // The list is copied, so later changes to the caller's list do not affect the chain.
        this.converters = new ArrayList<>(converters);
    }

    /** Runs every converter whose {@link Converter#shouldRun} accepts the context. */
    public void run(ConversionContext ctx) throws IOException {
        for (Converter converter : converters) {
            // No converter can stop the later ones; an IOException aborts the rest of the chain.
            if (converter.shouldRun(ctx)) {
                ctx.log().info("Running converter '" + converter.name() + "' ("
                        + ctx.from() + " -> " + ctx.to() + ")");
                converter.convert(ctx);
            }
        }
    }
}
