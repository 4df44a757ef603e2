/*
 * Ensures that at least one Profile is marked selected. If a selected profile exists, nothing
 * changes. Otherwise the first profile found is selected, and when there are no profiles at all, a
 * new profile with identifier dummyProfile is inserted already selected.
 */
package app.sync;

import com.valletra.mobiwall.model.Profile;

import io.realm.Realm;

public final class SelectedProfileInitializer implements Realm.Transaction {
   public static final SelectedProfileInitializer INSTANCE = new SelectedProfileInitializer();
   
   @Override
   public final void execute(Realm realm) 
   {
      Profile selectedProfile = realm.where(Profile.class).equalTo("selected", true).findFirst();
      if (selectedProfile == null) 
      {
         selectedProfile = realm.where(Profile.class).findFirst();
       
         // If existing Profile---> set the selected field to true
         if (selectedProfile != null) 
         {
            selectedProfile.setSelected(true);
         } 
         // ...else create new Dummy profile
         else 
         {
            Profile profile = new Profile();
            
            profile.setIdentifier("dummyProfile");
            profile.setSelected(true);
            realm.insert(profile);
         }
      }
   }
}
