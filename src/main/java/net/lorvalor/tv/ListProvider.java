/*
 * Single-method List producer with the same shape as ItemsLoader. ListSupplier implements both.
 */
package net.lorvalor.tv;

import java.util.List;

public interface ListProvider {
    List run();
}
