/* Stand-in for Realm, whose native engine cannot load on the JVM: an in-memory store. */
package io.realm;

public class RealmConfiguration {
    final String mName;

    RealmConfiguration(String name) {
        mName = name;
    }

    public static class Builder {
        private String mName = "default.realm";

        public Builder name(String name) {
            mName = name;
            return this;
        }

        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(mName);
        }
    }
}
