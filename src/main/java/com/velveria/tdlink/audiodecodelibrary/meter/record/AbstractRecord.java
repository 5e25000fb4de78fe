package com.velveria.tdlink.audiodecodelibrary.meter.record;

/**
 * <p>Abstract class of a record read from an audio-jack meter.
 */
public abstract class AbstractRecord {
}
