package app.sync;

import android.content.Context;

import app.firewall.FirewallController;

import g.b.a0;
import g.b.j0;

/**
 * Ignores both the results and the stored context. Each call just runs registerReceiver on the
 * FirewallController instance.
 */
public final class FirewallRefreshCallback implements a0<j0> {
   @Override
   public final void a(j0 results) 
   {
      FirewallController.getInstance().registerReceiver();
   }

   public FirewallRefreshCallback(Context context) {
      this.context = context;
   }

   public final Context context;
}
