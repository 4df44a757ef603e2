/*
 * Seeds an empty realm from two bundled JSON assets and then makes sure a selected profile and a
 * settings object exist. Rule definitions are read first, mapped by Jackson into an array and
 * committed in one insertOrUpdate transaction; profiles follow the same path in a second
 * transaction. Profile selection and the settings write run on every call, whether or not seeding
 * happened. The caller must set realm and context beforehand, and an IOException from either asset
 * is logged and rethrown.
 */
package app.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.RuleDefinition;

import io.realm.Case;
import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialDataLoader {
    /**
     * Both realm and context are set by the caller; if either is null, loadInitialData does
     * nothing at all.
     */
    public Realm realm;
    public Context context;
    private static final String DB_DEFINITION_FILE_NAME = "Definitions_Android_1.0.0_1.json";
    private static final String DB_PROFILES_FILE_NAME 	= "Profiles_Android_1.0.0_1.json";
    public Logger logger = LoggerFactory.getLogger(InitialDataLoader.class);

    // ------------------------------------
    public void loadInitialData() throws IOException {

        if (context != null && realm != null) {

            // Make sure we don't load twice
            // A single row in any table counts as already loaded, so the seed files are read
            // only when the database is completely empty.
            boolean empty = realm.isEmpty();

            // Realm is empty, so we can populate with seed data
            if (empty) {

                try (InputStream inputStream = context.getAssets().open(DB_DEFINITION_FILE_NAME)) {
                    int size = 0;
                    byte[] buffer = null;
                    String json = null;

                    // The buffer is sized from available() and filled by one read call, then
                    // decoded as UTF-8 text for Jackson.
                    size = inputStream.available();
                    buffer = new byte[size];
                    inputStream.read(buffer);
                    inputStream.close();
                    json = new String(buffer, "UTF-8");

                    RuleDefinition[] categories;
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Jackson maps the top-level JSON array to one RuleDefinition per element.
                    categories = objectMapper.readValue(json, RuleDefinition[].class);

                    List list = Arrays.asList(categories);
                    // Arrays.asList wraps the array without copying it. The definitions are
                    // committed in their own transaction before the profiles asset is opened.
                    realm.executeTransaction(new RuleDefinitionListTransaction(list));

                } catch (IOException exception) {
                    logger.error("Impossible to open Definitions.json", exception);
                    // Rethrowing ends the method here, so profiles, profile selection and the
                    // settings write are all skipped.
                    throw exception;
                }

                try (InputStream inputStream = context.getAssets().open(DB_PROFILES_FILE_NAME)) {
                    int size = 0;
                    byte[] buffer = null;
                    String json = null;


                    size = inputStream.available();
                    buffer = new byte[size];
                    inputStream.read(buffer);
                    inputStream.close();
                    json = new String(buffer, "UTF-8");

                    ObjectMapper objectMapper = new ObjectMapper();
                    Profile[] profiles = objectMapper.readValue(json, Profile[].class);

                    List list = Arrays.asList(profiles);
                    realm.executeTransaction(new ProfileListTransaction(list));

                } catch (IOException exception) {
                    logger.error("Impossible to open Profiles.json", exception);
                    // By this point the definitions are already committed, so the realm is no
                    // longer empty and a later call skips seeding both files.
                    throw exception;
                }
            }

            // make sure a profile is selected
            realm.executeTransaction(SelectedProfileInitializer.INSTANCE);

            //Initialise and populate global setting object
            AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
            // A found CommonSettings object is written back unchanged; when there is none, a new
            // default AppSettings is inserted.
            realm.executeTransaction(new AppSettingsInsertTransaction(settings != null ? settings : new AppSettings()));
        }
    }
}
