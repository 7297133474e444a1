/*
 * Stand-in for the Realm database: its native core is built only for Android devices and does not
 * load on the JVM that hosts Robolectric. A small in-memory store with the members the app calls.
 * It starts empty at init, as a new install's database would. Objects that it returns are its
 * stored ones; copyFromRealm gives a copy. One lock guards the store and each transaction.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    private static final ReentrantLock LOCK = new ReentrantLock();

    private static final List<RealmObject> OBJECTS = new ArrayList<>();

    public static void init(Context context) {
        LOCK.lock();
        OBJECTS.clear();
        LOCK.unlock();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        RealmResults<E> results = new RealmResults<>();
        LOCK.lock();
        for (RealmObject object : OBJECTS) {
            if (clazz.isInstance(object)) {
                results.add(clazz.cast(object));
            }
        }
        LOCK.unlock();
        return new RealmQuery<>(results);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        LOCK.lock();
        OBJECTS.add(object);
        LOCK.unlock();
        return object;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        try {
            return (E) object.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void beginTransaction() {
        LOCK.lock();
    }

    public void commitTransaction() {
        LOCK.unlock();
    }

    /**
     * Every instance sees the one store, so there is nothing to re-read.
     */
    public void refresh() {
    }

    @Override
    public void close() {
    }
}
