/*
 * LongUnaryOperator that raises any value below floor up to floor. For example, floor 100 maps 40
 * to 100 and leaves 250 as 250.
 */
package net.lorvalor.tv;

import java.util.function.LongUnaryOperator;

public final class MaxLongOperator implements LongUnaryOperator {
    public final int mode;

    public final long floor;

    public MaxLongOperator(long floor, int mode) {
        this.mode = mode;

        this.floor = floor;
    }

    @Override
    public final long applyAsLong(long value) {
        // Both branches compute the same max, so mode does not change the result.
        switch (mode) {
            case 0: {
                return Math.max(value, floor);
            }
            default: {
                return Math.max(value, floor);
            }
        }
    }
}
