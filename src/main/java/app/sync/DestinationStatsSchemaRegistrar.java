package app.sync;

import com.valletra.mobiwall.model.DestinationStats;

/**
 * Calls realm.I for DestinationStats only; ModelSchemaRegistrar also covers it.
 */
public final class DestinationStatsSchemaRegistrar implements g.b.x.a {
   public static final DestinationStatsSchemaRegistrar INSTANCE = new DestinationStatsSchemaRegistrar();

   @Override
   public final void a(g.b.x realm) {
      realm.I(DestinationStats.class);
   }
}
