package app.sync;

import com.valletra.mobiwall.model.DestinationStats;

import io.realm.Realm;

/**
 * Calls realm.delete for DestinationStats only; ModelSchemaRegistrar also covers it.
 */
public final class DestinationStatsSchemaRegistrar implements Realm.Transaction {
   public static final DestinationStatsSchemaRegistrar INSTANCE = new DestinationStatsSchemaRegistrar();

   @Override
   public final void execute(Realm realm) {
      realm.delete(DestinationStats.class);
   }
}
