/*
 * Chains decoders in list order, feeding each the whole output of the one before; with an empty
 * list capture returns a copy of the requested range and toDecodedForm returns its input.
 */
package com.dalvinia.net.encoding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Applies several decoders one after the other, each to the whole result of the one before.
 */
public class MultiStageBufferedVariableDecoder implements IVariableDecoder, Serializable {
    public MultiStageBufferedVariableDecoder(List<? extends IVariableDecoder> decoders) {
        // Copying the list keeps later changes to the caller's list from altering the stages, and
        // the unmodifiable wrapper stops callers of getDecoders from changing them.
        _decoders = Collections.unmodifiableList(new ArrayList<IVariableDecoder>(decoders));
    }

    /**
     * @return the stages, in the order they are applied
     */
    public List<IVariableDecoder> getDecoders() {
        return _decoders;
    }

    public byte[] capture(byte[] content, int offset, int length) {
        // The requested range is copied first so every stage, the first included, reads a whole
        // array from index 0.
        byte[] value = Arrays.copyOfRange(content, offset, offset + length);
        for (IVariableDecoder decoder : _decoders)
            value = decoder.capture(value, 0, value.length);
        return value;
    }

    public CharSequence toDecodedForm(CharSequence content) {
        CharSequence value = content;
        for (IVariableDecoder decoder : _decoders)
            value = decoder.toDecodedForm(value);
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows List.equals, so the same stages in another order make a different
        // decoder.
        return (o instanceof MultiStageBufferedVariableDecoder)
                && _decoders.equals(((MultiStageBufferedVariableDecoder) o)._decoders);
    }

    @Override
    public int hashCode() {
        return _decoders.hashCode();
    }

    @Override
    public String toString() {
        return "stages" + _decoders;
    }

    private final List<IVariableDecoder> _decoders;

    private static final long serialVersionUID = 1L;
}
