/*
 * Realm write transaction that stores the given date as the install date on the settings record
 * identified as CommonSettings; that record must already exist.
 */
package app.firewall2;

import com.valletra.mobiwall.model.AppSettings;

import io.realm.Case;
import io.realm.Realm;

import java.util.Date;

public final class InstallDateWriter implements Realm.Transaction {
  public final Date installDate;
  
  @Override
  public final void execute(Realm realm) {
    Date installDate = this.installDate;
    
    AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
    settings.setDateInstall(installDate);
  }
  
  public InstallDateWriter(Date paramDate) {
    this.installDate = paramDate;
  }
}
