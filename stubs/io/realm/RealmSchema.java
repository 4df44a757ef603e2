// Stand-in for Realm Java's io.realm.RealmSchema: the classes of a Realm by name.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {
    final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
