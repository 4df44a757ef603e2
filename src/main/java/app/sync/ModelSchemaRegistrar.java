package app.sync;

import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Destination;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.IPRange;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;

/**
 * Calls realm.I once for each of the six model classes, DestinationStats included, in this order.
 */
public final class ModelSchemaRegistrar implements g.b.x.a {
   public static final ModelSchemaRegistrar INSTANCE = new ModelSchemaRegistrar();

   @Override
   public final void a(g.b.x realm) {
      realm.I(Category.class);
      realm.I(Rule.class);
      realm.I(Destination.class);
      realm.I(RuleDefinition.class);
      realm.I(DestinationStats.class);
      realm.I(IPRange.class);
   }
}
