/* Stand-in for Realm, whose native engine cannot load on the JVM: an in-memory store. */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
