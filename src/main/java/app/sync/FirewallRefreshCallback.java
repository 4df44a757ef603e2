/*
 * Realm change listener on Category query results: every change makes the FirewallController
 * singleton call registerReceiver. The stored context is kept but onChange does not use it.
 */
package app.sync;

import android.content.Context;

import app.firewall.FirewallController;

import com.valletra.mobiwall.model.Category;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public final class FirewallRefreshCallback implements RealmChangeListener<RealmResults<Category>> {
   @Override
   public final void onChange(RealmResults<Category> results) 
   {
      FirewallController.getInstance().registerReceiver();
   }

   public FirewallRefreshCallback(Context context) {
      this.context = context;
   }

   public final Context context;
}
