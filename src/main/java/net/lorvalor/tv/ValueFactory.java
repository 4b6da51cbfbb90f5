/*
 * A Function whose kind picks what apply returns. Most kinds ignore the argument and create
 * something new: a plain Object, a fair Semaphore with 4 permits, an AtomicLong or an ArrayList.
 */
package net.lorvalor.tv;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public final class ValueFactory implements Function {
    public final int kind;

    public ValueFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0: {
                Long l = (Long) obj;
                return new Object();
            }
            case 1:
                // Kind 1 reads a File's length and negates it, so 2048 bytes gives -2048; an
                // argument that is not a File throws ClassCastException.
                return -((File) obj).length();
            case 2: {
                return new Semaphore(4, true);
            }
            case 3: {
                return new Semaphore(4, true);
            }
            case 4: {
                return new AtomicLong();
            }
            case 5: {
                return new Object();
            }
            default: {
                return new ArrayList<>();
            }
        }
    }
}
