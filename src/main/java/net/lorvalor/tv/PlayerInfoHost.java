package net.lorvalor.tv;

/**
 * Empty marker. InfoPanel casts any host to MultiTypeCallback, so other implementations fail
 * there.
 */
public interface PlayerInfoHost {}
