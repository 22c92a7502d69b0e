package com.dalvinia.net.encoding;

/**
 * A decoder that does its own step and then hands the result to another decoder.
 */
public interface IChainedDecoder extends IVariableDecoder {
    /**
     * @return the decoder applied after this one's own step
     */
    IVariableDecoder getSubDecoder();
}
