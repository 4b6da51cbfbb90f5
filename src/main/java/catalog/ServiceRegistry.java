/*
 * Builds a registry once, at class load, that maps this class and six message classes to their
 * singleton encoders. It hands both maps, Encoders.fallback and the value 2 to an ObjectBuilder.
 */
package catalog;

import java.util.HashMap;

import builder.ObjectBuilder;
import encoder.Encoders;
import encoding.ValueEncoder;
import model.DroppedMessage;
import model.ReportMessage;
import model.SourceMessage;
import model.StorageMessage;
import model.TotalsMessage;
import model.WindowMessage;

public abstract class ServiceRegistry {

	public final static ObjectBuilder registry;
	static {
		final HashMap factories = new HashMap<>();
		final HashMap generalFactories = new HashMap<>();
		final ValueEncoder empty = Encoders.fallback;
		factories.put(ServiceRegistry.class, RegistryEncoder.INSTANCE);
		// Each put is paired with a remove from the general map, so a class sits in only one of
		// the two maps. The general map starts empty, so it stays empty here.
		generalFactories.remove(ServiceRegistry.class);
		factories.put(ReportMessage.class, ReportMessageEncoder.INSTANCE);
		generalFactories.remove(ReportMessage.class);
		factories.put(WindowMessage.class, WindowMessageEncoder.INSTANCE);
		generalFactories.remove(WindowMessage.class);
		factories.put(SourceMessage.class, SourceMessageEncoder.INSTANCE);
		generalFactories.remove(SourceMessage.class);
		factories.put(DroppedMessage.class, DroppedMessageEncoder.INSTANCE);
		generalFactories.remove(DroppedMessage.class);
		factories.put(TotalsMessage.class, TotalsMessageEncoder.INSTANCE);
		generalFactories.remove(TotalsMessage.class);
		factories.put(StorageMessage.class, StorageMessageEncoder.INSTANCE);
		generalFactories.remove(StorageMessage.class);
		// Both maps are copied, so the registry does not share the local maps.
		registry = new ObjectBuilder(new HashMap(factories), new HashMap(generalFactories), empty, 2);
	}

}
