package com.dalvinia.trainer.playback.fields;

/**
 * The recorded value of a field.
 */
public interface FieldData
{
}
