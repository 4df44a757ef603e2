package app.firewall2;

import com.valletra.mobiwall.model.AppSettings;

import g.b.f_2;
import g.b.x;

import io.realm.RealmQuery;

import java.util.Date;

/**
 * Stores the given date as the install date on the settings row whose identifier is
 * "CommonSettings", matched case-sensitively.
 */
public final class InstallDateWriter implements x.a {
  public final Date installDate;
  
  @Override
  public final void a(x realm) {
    Date installDate = this.installDate;
    
    realm.c();
    RealmQuery query = new RealmQuery<>(realm, AppSettings.class);
    f_2 casing = f_2.SENSITIVE;
    query.b.c();
    query.e("identifier", "CommonSettings", casing);
    AppSettings settings = (AppSettings)query.g();
    settings.setDateInstall(installDate);
  }
  
  public InstallDateWriter(Date paramDate) {
    this.installDate = paramDate;
  }
}
