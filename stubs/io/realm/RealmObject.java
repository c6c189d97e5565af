/* Stand-in for Realm, whose native engine cannot load on the JVM: an in-memory store. */
package io.realm;

public abstract class RealmObject {
}
