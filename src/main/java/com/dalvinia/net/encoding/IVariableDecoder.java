package com.dalvinia.net.encoding;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Turns a value found in a message (as it appears there) into the form a variable holds, for
 * example by decoding HTML entities and encoding the result for a form post.
 */
public interface IVariableDecoder {
    /**
     * @return the variable form of the bytes content[offset .. offset+length)
     */
    byte[] capture(byte[] content, int offset, int length);

    /**
     * @return the variable form of the characters
     */
    CharSequence toDecodedForm(CharSequence content);

    /**
     * Keeps values as they are.
     */
    IVariableDecoder NULL_DECODER = NullDecoder.INSTANCE;

    /**
     * The decoder of {@link IVariableDecoder#NULL_DECODER}.
     */
    final class NullDecoder implements IVariableDecoder, Serializable {
        static final NullDecoder INSTANCE = new NullDecoder();

        private NullDecoder() {
        }

        public byte[] capture(byte[] content, int offset, int length) {
            return Arrays.copyOfRange(content, offset, offset + length);
        }

        public CharSequence toDecodedForm(CharSequence content) {
            return content;
        }

        @Override
        public String toString() {
            return "none";
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }

        private static final long serialVersionUID = 1L;
    }
}
