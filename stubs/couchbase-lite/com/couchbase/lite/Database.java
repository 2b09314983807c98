/*
 * Stand-in for Couchbase Lite's Database (Couchbase Lite is not on Maven Central): an in-memory
 * document store. Documents live for the life of the process, one store per directory and name,
 * so opening the same database again finds them and delete() empties it.
 */
package com.couchbase.lite;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named database of documents, kept in memory. */
public class Database {
    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;

    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        synchronized (STORES) {
            store = STORES.computeIfAbsent(config.directory + "/" + name, key -> new Store());
        }
    }

    /** A snapshot of the document with this id, or null if there is none. */
    public Document getDocument(String id) {
        synchronized (store) {
            Map<String, Object> props = store.docs.get(id);
            return props == null ? null : new Document(id, props);
        }
    }

    /** Stores the document under its id, replacing any earlier version in place. */
    public void save(MutableDocument document) throws CouchbaseLiteException {
        synchronized (store) {
            store.docs.put(document.getId(), Values.storeMap(document.props));
        }
        changed();
    }

    public void delete(Document document) throws CouchbaseLiteException {
        synchronized (store) {
            if (store.docs.remove(document.getId()) == null) {
                throw new CouchbaseLiteException("Document not found: " + document.getId());
            }
        }
        changed();
    }

    /** Removes every document and every query listener of this database. */
    public void delete() throws CouchbaseLiteException {
        // Unlike Couchbase Lite, which closes the database and deletes its files, this only
        // empties the shared store, so the instance stays usable.
        synchronized (store) {
            store.docs.clear();
            store.listeners.clear();
        }
    }

    /**
     * Runs the work as one batch: other threads wait until it ends, a failure undoes its changes,
     * and listeners hear of the changes once, after the batch.
     */
    public void inBatch(UnitOfWork work) throws CouchbaseLiteException {
        synchronized (store) {
            Map<String, Map<String, Object>> before = new LinkedHashMap<>(store.docs);
            store.batchDepth++;
            try {
                work.run();
            } catch (CouchbaseLiteException | RuntimeException e) {
                store.docs.clear();
                store.docs.putAll(before);
                throw e;
            } finally {
                store.batchDepth--;
            }
        }
        changed();
    }

    /** The rows of all documents, in the order they were first saved. */
    List<Map.Entry<String, Map<String, Object>>> snapshot() {
        synchronized (store) {
            List<Map.Entry<String, Map<String, Object>>> rows = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : store.docs.entrySet()) {
                rows.add(new AbstractMap.SimpleImmutableEntry<>(entry));
            }
            return rows;
        }
    }

    void addListener(ListenerToken token) {
        synchronized (store) {
            store.listeners.add(token);
        }
    }

    void removeListener(ListenerToken token) {
        synchronized (store) {
            store.listeners.remove(token);
        }
    }

    /** Calls every query listener on this thread, unless a batch is still running. */
    private void changed() {
        List<ListenerToken> tokens;
        synchronized (store) {
            if (store.batchDepth > 0) {
                return;
            }
            tokens = new ArrayList<>(store.listeners);
        }
        for (ListenerToken token : tokens) {
            token.listener.changed(new QueryChange(token.query));
        }
    }

    /** The documents and listeners shared by every Database opened on one directory and name. */
    private static class Store {
        final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
        final List<ListenerToken> listeners = new ArrayList<>();
        int batchDepth;
    }
}
