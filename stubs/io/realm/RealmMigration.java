/* Stand-in for Realm, whose native engine cannot load on the JVM: an in-memory store. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
