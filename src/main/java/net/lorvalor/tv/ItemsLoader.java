/*
 * Single-method contract that returns a List. ListSupplier implements it alongside ListProvider.
 */
package net.lorvalor.tv;

import java.util.List;

public interface ItemsLoader {
    List run();
}
