/*
 * Holds one shared factory value, built with argument 6, as a constant.
 */
package catalog;

import variant.VariantFactory;

public abstract class CatalogDefaults {

	public final static VariantFactory defaultLimit = new VariantFactory(6);

}
