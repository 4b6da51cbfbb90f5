package net.lorvalor.tv;

/**
 * A parsed HTTP Range request: inclusive start and end, whether it can be served and whether the
 * answer is a 206 partial response. The raw header is kept for logs under both names the two
 * servers read.
 */
public final class ByteRange {
    public final long start;
    public final long end;
    public final boolean satisfiable;
    public final boolean partial;
    public final String rawHeader;
    public final String rawRange;

    /**
     * HttpRangeServer's form: the raw header first.
     */
    public ByteRange(String rawHeader, long start, long end, boolean satisfiable, boolean partial) {
        this.start = start;
        this.end = end;
        this.satisfiable = satisfiable;
        this.partial = partial;
        this.rawHeader = rawHeader;
        this.rawRange = rawHeader;
    }

    /**
     * LocalStreamServer's form: the raw header last, after partial and satisfiable.
     */
    public ByteRange(long start, long end, boolean partial, boolean satisfiable, String rawRange) {
        this(rawRange, start, end, satisfiable, partial);
    }

    /**
     * A range that gets a 416 answer; start and end are 0.
     */
    public static ByteRange unsatisfiable(String rawRange) {
        return new ByteRange(rawRange, 0L, 0L, false, true);
    }
}
