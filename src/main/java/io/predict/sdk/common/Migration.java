package io.predict.sdk.common;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Custom Migration class that implements RealmMigration.
 */
class Migration implements RealmMigration {
    /**
     * Empty. Any change to the stored schema needs a step here and a higher REALM_DB_VERSION.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }
}
