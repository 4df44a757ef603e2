/*
 * Realm transaction that empties six model tables and leaves Profile and AppSettings untouched. It
 * holds no state, so the single shared INSTANCE can be reused.
 */
package app.sync;

import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Destination;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.IPRange;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;

import io.realm.Realm;

/**
 * Deletes every object of the six model classes, DestinationStats included, in this order.
 */
public final class ModelSchemaRegistrar implements Realm.Transaction {
   public static final ModelSchemaRegistrar INSTANCE = new ModelSchemaRegistrar();

   @Override
   public final void execute(Realm realm) {
      // Realm.delete(Class) removes every stored object of that class.
      realm.delete(Category.class);
      realm.delete(Rule.class);
      realm.delete(Destination.class);
      realm.delete(RuleDefinition.class);
      realm.delete(DestinationStats.class);
      realm.delete(IPRange.class);
   }
}
