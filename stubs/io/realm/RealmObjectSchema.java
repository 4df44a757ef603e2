// Stand-in for Realm Java's io.realm.RealmObjectSchema: bookkeeping of one class's fields and primary key.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {
    final String className;
    final Map<String, Class<?>> fields = new LinkedHashMap<>();
    String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fields.containsKey(fieldName)) throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        // Unlike Realm, this does not check the field type.
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        if (primaryKey == null) throw new IllegalStateException(className + " doesn't have a primary key.");
        primaryKey = null;
        return this;
    }
}
