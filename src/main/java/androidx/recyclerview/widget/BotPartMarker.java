package androidx.recyclerview.widget;

/**
 * An app record under a library name: the part marker TDLIB:<media>:<part>:<total> of a file a
 * library bot sent: the part number and the total parts.
 */
public final class BotPartMarker {
    public int partIndex;
    public int totalParts;
}
