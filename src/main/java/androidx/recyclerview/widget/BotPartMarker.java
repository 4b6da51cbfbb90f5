package androidx.recyclerview.widget;

/**
 * An app record under a library name: the part marker TDLIB:<media>:<part>:<total> of a file a
 * library bot sent, a the part number and b the total parts.
 */
public final class BotPartMarker {
    public int a;
    public int b;
}
