package app.sync;

import com.valletra.mobiwall.model.Profile;

import common.util.StringHelper;

import g.b.e0;

import io.realm.RealmQuery;

import java.util.HashMap;

public final class SelectedProfileInitializer implements g.b.x.a {
   public static final SelectedProfileInitializer INSTANCE = new SelectedProfileInitializer();
   
   @Override
   public final void a(g.b.x realm) 
   {
      RealmQuery profileQuery = StringHelper.newQuery(realm, realm, Profile.class);
      profileQuery.c("selected", (Boolean) true);
      Profile selectedProfile = (Profile) profileQuery.g();
      // If no profile is flagged selected, the first Profile found gets the flag instead. A new
      // "dummyProfile", already selected, is built only when no Profile exists at all.
      if (selectedProfile == null) 
      {
         realm.c();
         selectedProfile = (Profile) new RealmQuery<>(realm, Profile.class).g();
       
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
            realm.d();
            HashMap<e0, Long> cache = new HashMap<>();
            realm.c.j.h(realm, profile, cache);
         }
      }
   }
}
