/*
 * Static, process-wide data layer over one Couchbase Lite database holding calculations, the
 * grading system and the user. init must run before any other method, since every query reads the
 * shared database and dataSource fields and getResults(Class) uses the maps it creates. Documents
 * are told apart by a "type" property holding a model class's simple name, and toCalculation turns
 * stored properties into the GPA, CGPA or QCGPA model. Calculations are first soft-deleted through
 * a deleted flag and later removed for good. A sync id marks which calculations are synced. Live
 * queries are tracked so deleteDatabase can detach their listeners first.
 */
package com.aldaza.tert.repository;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.models.QCGPACalculation;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.repository.DatabaseConfig.CalculationDoc;
import com.aldaza.tert.repository.DatabaseConfig.GradingSystemDoc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TertRepository {
    public static final String DOCUMENT_TYPE_TAG = "type";
    private static final String LOG_TAG = TertRepository.class.getName();
    /**
     * Left unset if init fails, because init only logs the exception; every later call then
     * dereferences it.
     */
    private static Database database;
    private static DataSource.As dataSource;
    /**
     * Live queries made by getResults(Class), each mapped to the token needed to remove its
     * listener.
     */
    private static Map<Query, ListenerToken> listeners;
    /**
     * The LiveData getResults(Class) made for each calculation type, shared by later calls.
     */
    private static Map<Class, LiveData<List<Calculation>>> liveResults;

    /**
     * Each call replaces both maps, so queries and LiveData registered before a second init are no
     * longer tracked.
     */
    public static void init(Context context) {
        listeners = new HashMap<>();
        liveResults = new HashMap<>();
        try {
            final DatabaseConfiguration config = new DatabaseConfiguration(context);
            database = new Database(DatabaseConfig.DATABASE_NAME, config);
            dataSource = DataSource.database(database);
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not init database: " + e.getMessage());
        }
    }

    /**
     * Couchbase Lite returns null here when no document has this id.
     */
    public static Document getDocument(String id) {
        return database.getDocument(id);
    }


    /**
     * Returns a LiveData of non-deleted calculations whose type tag equals the class's simple
     * name. It is seeded synchronously, then refreshed from the listener thread with postValue on
     * every change. Each type's LiveData is made once and returned again by later calls.
     */
    public static LiveData<List<Calculation>> getResults(Class calcType) {
        if (liveResults.containsKey(calcType)) {
            return liveResults.get(calcType);
        }
        // Selects the whole document at column 0 and its id at column 1, the layout extractCalc
        // reads.
        Query listQuery = QueryBuilder.select(
                SelectResult.all(), SelectResult.expression(Meta.id)
        ).from(
                dataSource
        ).where(Expression.property(DOCUMENT_TYPE_TAG).equalTo(Expression.string(calcType.getSimpleName())).and(Expression.property(CalculationDoc.Properties.DELETED).equalTo(Expression.booleanValue(false))));

        MutableLiveData<List<Calculation>> liveResult = new MutableLiveData<>();
        // MutableLiveData.setValue must run on the main thread, so the first call for each type
        // has to come from it.
        liveResult.setValue(getResults(listQuery));

        ListenerToken listenerToken = listQuery.addChangeListener(change -> {
            liveResult.postValue(getResults(change.getQuery()));
        });

        // One query and listener per type. Nothing removes them until deleteDatabase.
        listeners.put(listQuery, listenerToken);
        liveResults.put(calcType, liveResult);

        return liveResult;
    }


    public static List<Calculation> getResults() {


        // The chained calls nest left to right as ((GPA or CGPA) or QCGPA) and not deleted, so the
        // deleted filter covers all three types.
        Query query = QueryBuilder.select(
                SelectResult.all(), SelectResult.expression(Meta.id)
        ).from(
                dataSource
        ).where(
                Expression.property(DOCUMENT_TYPE_TAG)
                        .equalTo(Expression.string(GPACalculation.class.getSimpleName()))
                        .or(Expression.property(DOCUMENT_TYPE_TAG)
                                .equalTo(Expression.string(CGPACalculation.class.getSimpleName())))
                        .or(Expression.property(DOCUMENT_TYPE_TAG)
                                .equalTo(Expression.string(QCGPACalculation.class.getSimpleName())))
                        .and(Expression.property(CalculationDoc.Properties.DELETED).equalTo(Expression.booleanValue(false))) // Ensures deleted calculations do not show
        );

        return getResults(query);

    }


    /**
     * The query must put the document dictionary at column 0 and Meta.id at column 1. If execute
     * throws, the exception is printed and the returned list is empty.
     */
    public static List<Calculation> getResults(@NonNull Query q) {
        List<Calculation> calculations = new ArrayList<>();
        try {
            for (Result r : q.execute()) {
                calculations.add(extractCalc(r));
            }

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }


        return calculations;
    }

    private static Calculation extractCalc(Result result) {
        if (result == null) return null;

        // Couchbase Lite keeps the document id out of the properties dictionary, so it is read
        // from the separately selected column.
        String id = result.getString(1);

        Map<String, Object> docProps = ((Dictionary) result.getValue(0)).toMap();
        // Adding it under "id" lets the map passed to toCalculation carry the document id with the
        // stored fields.
        docProps.put("id", id);

        return toCalculation(docProps);
    }


    /**
     * Falls back to a new default GradeSystem when no grading system document exists, its column
     * is null, or the query fails.
     */
    public static GradeSystem getGradingSystem() {

        Query query = QueryBuilder.select(SelectResult.all())
                .from(dataSource)
                .where(Expression.property(DOCUMENT_TYPE_TAG).equalTo(Expression.string(GradeSystem.class.getSimpleName()))).limit(Expression.intValue(1));


        try {
            // ResultSet.next returns null when the query matched nothing, which is the branch
            // logged below.
            Result r = query.execute().next();
            if (r != null) {
                Object gs = r.getValue(0);
                if (gs != null) {
                    return GradeSystem.fromDocumentProps(((Dictionary) gs).toMap());
                } else {
                    Log.e(LOG_TAG, "Invalid response from database - Trying to get grading system: " + r.toList());
                }
            } else {
                Log.e(LOG_TAG, "No result from database - Trying to get grading system");
            }


        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not save settings: " + e.getMessage());
        }

        return new GradeSystem();
    }


    /**
     * Reads the document's properties directly, so unlike extractCalc no "id" entry is added to
     * the map.
     */
    public static Calculation getCalc(String id) {
        return toCalculation(getDocument(id).toMap());
    }

    /**
     * Dispatches on the type tag. Any tag other than the GPA and CGPA class names falls through to
     * QCGPA. GPA documents are built against the grading system currently held in Settings.
     */
    private static Calculation toCalculation(Map<String, Object> docProps) {
        if (docProps.get(DOCUMENT_TYPE_TAG).equals(GPACalculation.class.getSimpleName())) {
            return GPACalculation.fromDocumentProps(docProps, Settings.getGradingSystem());
        } else if (docProps.get(DOCUMENT_TYPE_TAG).equals(CGPACalculation.class.getSimpleName())) {
            return CGPACalculation.fromDocumentProps(docProps);
        } else {
            return QCGPACalculation.fromDocumentProps(docProps);
        }
    }


    /**
     * Matches on sync id alone, whatever the type or deleted flag. Returns null both when nothing
     * matches, through extractCalc's null check, and on query failure.
     */
    public static Calculation getCalcWithSyncId(String syncId) {
        Query query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(dataSource)
                .where(Expression.property(CalculationDoc.Properties.SYNC_ID).equalTo(Expression.string(syncId)))
                .limit(Expression.intValue(1));
        try {
            Result result = query.execute().next();
            return extractCalc(result);
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Matches calculations, not soft-deleted, whose sync id is null or missing; the user and
     * grading system documents have no deleted flag, so they are left out.
     */
    public static List<Calculation> getUnSyncedCalcs() {
        Query query = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id))
                .from(dataSource)
                .where(Expression.property(CalculationDoc.Properties.SYNC_ID).isNullOrMissing()
                        .and(Expression.property(CalculationDoc.Properties.DELETED).equalTo(Expression.booleanValue(false))));
        try {
            ResultSet set = query.execute();

            List<Calculation> calculations = new ArrayList<>();
            for (Result res : set) {
                calculations.add(extractCalc(res));
            }
            return calculations;

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // Reached only when the query throws.
        return new ArrayList<>();
    }


    /**
     * Soft delete: the document stays stored with deleted set to true, so the deleted=false
     * filters skip it until deleteCalculationFinally removes it.
     */
    public static void deleteCalcTemp(String id) {
        try {
            MutableDocument doc = database.getDocument(id).toMutable();
            doc.setValue(CalculationDoc.Properties.DELETED, true);
            database.save(doc);
        } catch (CouchbaseLiteException exception) {
            Log.e(LOG_TAG, "Could not delete calculation temporarily: " + exception.getMessage());
        }
    }

    /**
     * No type filter: any document whose deleted flag is true is returned and passed through
     * extractCalc.
     */
    public static List<Calculation> getDeletedCalculations() {
        List<Calculation> calculations = new ArrayList<>();
        try {
            for (Result res : QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id)).from(dataSource)
                    .where(Expression.property(CalculationDoc.Properties.DELETED)
                            .equalTo(Expression.booleanValue(true))).execute()) {

                calculations.add(extractCalc(res));
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return calculations;
    }

    /**
     * Returns true also when no document has this id; false only when the delete itself throws.
     */
    public static boolean deleteCalculationFinally(String id) {
        try {
            Document doc = TertRepository.getDocument(id);
            if (doc != null)
                database.delete(doc);

            return true;
        } catch (CouchbaseLiteException exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Always creates a new document with a generated id, and writes that id back into the
     * calculation before saving, so the id is set even if the save then fails. Use updateCalc for
     * a calculation already stored.
     */
    public static void saveCalculation(Calculation calculation) {
        try {
            MutableDocument mutableDocument = new MutableDocument(calculation.toDocumentProps());
            calculation.setId(mutableDocument.getId());
            database.save(mutableDocument);
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not save calculation: " + e.getMessage());
        }
    }

    /**
     * inBatch groups the saves into one transaction. saveCalculation catches its own exceptions,
     * so a failed item is logged and the loop goes on with the rest.
     */
    public static void saveCalculations(List<Calculation> calculations) {
        try {
            database.inBatch(() -> {
                for (Calculation calc : calculations) {
                    saveCalculation(calc);
                }
            });
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not save calculations: " + e.getMessage());
        }
    }


    public static void updateCalc(Calculation calc) {
        try {

            if (calc.getId() == null) {
                RuntimeException missingId = new RuntimeException("Calculation must have an Id");
                Log.e(LOG_TAG, missingId.getMessage(), missingId);
                return;
            }

            MutableDocument doc = database.getDocument(calc.getId()).toMutable();

            updateProps(doc, calc.toDocumentProps());

            database.save(doc);
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not save settings: " + e.getMessage());
        }
    }

    /**
     * Upsert: reuses the first grading-system document if one exists, otherwise starts a new one
     * stamped with a created date. Settings is updated before the save, so it holds the new system
     * even when the save fails.
     */
    public static void updateGradingSystem(GradeSystem gradingSystem) {
        try {
            Query query = QueryBuilder.select(SelectResult.expression(Meta.id))
                    .from(dataSource)
                    .where(Expression.property(DOCUMENT_TYPE_TAG).equalTo(Expression.string(GradeSystem.class.getSimpleName()))).limit(Expression.intValue(1));

            MutableDocument mutableDocument;
            Result r = query.execute().next();
            if (r != null) {
                mutableDocument = getDocument(getId(r)).toMutable();
            } else {
                Log.i(LOG_TAG, "No result from database - Trying to get grading system. Creating new Grading System");
                mutableDocument = new MutableDocument();
                mutableDocument.setValue(GradingSystemDoc.Properties.CREATED, new Date());
            }

            Settings.setGradingSystem(gradingSystem);
            updateProps(mutableDocument, gradingSystem.toDocumentProps());
            database.save(mutableDocument);
        } catch (CouchbaseLiteException exception) {
            Log.e(LOG_TAG, "Could not save settings: " + exception.getMessage());
        }
    }

    /**
     * Only adds or overwrites keys; a key already in the document but not in props is never
     * removed.
     */
    private static void updateProps(MutableDocument mutableDocument, Map<String, Object> props) {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            mutableDocument.setValue(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Listeners are removed before the database is deleted so no live query keeps watching it.
     */
    public static boolean deleteDatabase() {

        try {

            //stop listeners
            for (Map.Entry<Query, ListenerToken> entry : listeners.entrySet()
            ) {
                entry.getKey().removeChangeListener(entry.getValue());
            }

            database.delete();
            return true;
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could Not Delete Database!!!", e);
        }
        return false;

    }

    /**
     * Returns null when no user document exists (see extractUser); a fresh TertUser comes back
     * only when the query throws.
     */
    public static TertUser getUser() {


        Query query = QueryBuilder.select(SelectResult.all())
                .from(dataSource)
                .where(Expression.property(DOCUMENT_TYPE_TAG).equalTo(Expression.string(TertUser.class.getSimpleName()))).limit(Expression.intValue(1));

        try {
            return extractUser(query.execute().next());

        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not get user: " + e.getMessage());
        }

        return new TertUser();
    }

    private static TertUser extractUser(Result r) {
        if (r != null) {
            Object objUser = r.getValue(0);
            if (objUser != null) {
                return TertUser.fromDocumentProps(((Dictionary) objUser).toMap());
            } else {
                Log.e(LOG_TAG, "Invalid response from database - Trying to get user: " + r.toList());
            }
        } else {
            Log.e(LOG_TAG, "No result from database - Trying to get user");
        }

        return null;
    }

    /**
     * Same upsert pattern as updateGradingSystem: update the first user document found, or create
     * one, with no created stamp.
     */
    public static void saveUser(TertUser user) {


        try {

            Query query = QueryBuilder.select(SelectResult.expression(Meta.id))
                    .from(dataSource)
                    .where(Expression.property(DOCUMENT_TYPE_TAG).equalTo(Expression.string(TertUser.class.getSimpleName()))).limit(Expression.intValue(1));

            MutableDocument doc;
            Result r = query.execute().next();
            if (r != null) {
                doc = getDocument(getId(r)).toMutable();
            } else {
                Log.i(LOG_TAG, "No result from database - Trying to get user. Creating new User");
                doc = new MutableDocument();
            }


            updateProps(doc, user.toDocumentProps());
            database.save(doc);
        } catch (CouchbaseLiteException exception) {
            Log.e(LOG_TAG, "Could not save settings: " + exception.getMessage());
        }
    }

    /**
     * Valid only for queries whose first selected column is Meta.id; in select-all queries column
     * 0 is the document dictionary.
     */
    private static String getId(Result r) {
        return r.getString(0);
    }


    /**
     * Permanently deletes every calculation of this type whose sync id is not in the set, whether
     * soft-deleted or not. For example, with syncIds {"a","b"} and stored GPA documents synced as
     * "a" and "c", only the "c" document is removed.
     */
    public static void deleteCalcsOfTypeWithSyncIdNotIn(Class<? extends Calculation> calcClass, HashSet<String> syncIds) {
        try {

            ResultSet set = QueryBuilder.select(SelectResult.expression(Meta.id))
                    .from(dataSource)
                    .where(Expression.not(Expression.property(CalculationDoc.Properties.SYNC_ID).in(getExpressionsValue(syncIds)))
                            .and(Expression.property(DOCUMENT_TYPE_TAG).equalTo(Expression.string(calcClass.getSimpleName())))).execute();
            for (Result r : set
            ) {
                deleteCalculationFinally(getId(r));
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts each sync id to a string expression for the IN clause, in the set's iteration
     * order; the loop runs size() times, so it consumes the iterator exactly.
     */
    private static Expression[] getExpressionsValue(HashSet<String> syncIds) {
        Expression[] values = new Expression[syncIds.size()];
        Iterator<String> iterator = syncIds.iterator();
        for (int i = 0; i < syncIds.size(); i++) {
            values[i] = Expression.string(iterator.next());
        }
        return values;
    }


}
