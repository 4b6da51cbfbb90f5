package net.lorvalor.tv;

/**
 * Empty marker. InfoPanel casts any host to PlayerInfoHostBridge, so other implementations fail
 * there.
 */
public interface PlayerInfoHost {}
