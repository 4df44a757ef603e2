package app.sync;

import java.util.List;

/**
 * Hands the stored list, uncopied, to realm.M in one call.
 */
public final class ProfileListTransaction implements g.b.x.a {
   @Override
   public final void a(g.b.x realm) {
      realm.M(this.items);
   }

   public ProfileListTransaction(List items) {
      this.items = items;
   }

   public final List items;

}
