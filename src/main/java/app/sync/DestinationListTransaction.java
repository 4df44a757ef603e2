package app.sync;

import java.util.List;

import io.realm.Realm;

/**
 * Hands the stored list, uncopied, to realm.insertOrUpdate in one call.
 */
public final class DestinationListTransaction implements Realm.Transaction {
   @Override
   public final void execute(Realm realm) {
      realm.insertOrUpdate(this.items);
   }

   public DestinationListTransaction(List items) {
      this.items = items;
   }

   public final List items;

}
