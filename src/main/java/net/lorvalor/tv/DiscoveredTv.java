package net.lorvalor.tv;

/**
 * A Lorvalor TV that answered the remote bridge's discovery: the host it answered from, the port
 * of its command server, its device name and model.
 */
public final class DiscoveredTv {
    public final String host;
    public final int port;
    public final String name;
    public final String model;

    public DiscoveredTv(String host, int port, String name, String model) {
        this.host = host;
        this.port = port;
        this.name = name;
        this.model = model;
    }

    /**
     * Reads a "LORVALOR_TV_V1|<port>|<name>|<model>" reply; anything else gives null.
     */
    public static DiscoveredTv parse(String host, String reply) {
        String[] parts = reply.trim().split("\\|", -1);
        if (parts.length != 4 || !"LORVALOR_TV_V1".equals(parts[0])) return null;
        int port = (int) MediaItem2.parseLongOrZero(parts[1]);
        return port > 0 ? new DiscoveredTv(host, port, parts[2], parts[3]) : null;
    }
}
