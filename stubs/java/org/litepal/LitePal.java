// Stand-in for LitePal (not served here): org.litepal.LitePal, the ORM entry point.
// This is a stand-in written from its callers (MyApplication, VideoActivity, OtherActivity):
// one SQLite database on the platform, one table per model class, values always bound as parameters.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 数据库入口（替身）。conditions[0] 是调用方的 WHERE 片段（如 "ids = ?"），其余是它的参数值。
 */
public final class LitePal {

    private static final String DB_NAME = "litepal.db";

    private static SQLiteDatabase db;
    private static final Set<String> createdTables = new HashSet<>();

    private LitePal() {
    }

    /** Opens (or creates) the one database. Called once from Application.onCreate. */
    public static synchronized void initialize(Context context) {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        createdTables.clear();
    }

    /** Starts a query with a WHERE fragment and its values. */
    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    /** All rows of the model's table, oldest first. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return new Query(new String[0]).find(modelClass);
    }

    /** Deletes the rows matching conditions (all rows without conditions); returns how many. */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        String table = tableFor(modelClass);
        return database().delete(table, whereOf(conditions), argsOf(conditions));
    }

    /** The query object returned by {@link #where(String...)}. */
    public static final class Query {
        private final String[] conditions;

        Query(String[] conditions) {
            this.conditions = conditions == null ? new String[0] : conditions;
        }

        /** Rows matching the conditions, mapped back to new model objects. */
        public <T> List<T> find(Class<T> modelClass) {
            synchronized (LitePal.class) {
                String table = tableFor(modelClass);
                List<Field> fields = columnFields(modelClass);
                List<T> result = new ArrayList<>();
                try (Cursor cursor = database().query(table, null, whereOf(conditions), argsOf(conditions),
                        null, null, "id")) {
                    while (cursor.moveToNext()) {
                        T row = newInstance(modelClass);
                        for (Field field : fields) {
                            int index = cursor.getColumnIndex(field.getName());
                            if (index < 0 || cursor.isNull(index)) continue;
                            field.set(row, cursor.getString(index));
                        }
                        result.add(row);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return result;
            }
        }
    }

    // ---- helpers shared with LitePalSupport (public only because it lives in org.litepal.crud; not for app code) ----

    /** The open database; fails when initialize was not called. */
    public static synchronized SQLiteDatabase database() {
        if (db == null || !db.isOpen()) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        return db;
    }

    /** Table name of a model class (simple name, lower case), created on first use. */
    public static synchronized String tableFor(Class<?> modelClass) {
        String table = modelClass.getSimpleName().toLowerCase();
        if (!createdTables.contains(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
                    .append(table).append("\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columnFields(modelClass)) {
                sql.append(", \"").append(field.getName()).append("\" TEXT");
            }
            sql.append(')');
            database().execSQL(sql.toString());
            createdTables.add(table);
        }
        return table;
    }

    /** Declared non-static String fields of the model and its bases below LitePalSupport. */
    public static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class;
             c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() != String.class || java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        || field.isSynthetic() || field.getName().equals("id")) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public static String whereOf(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    public static String[] argsOf(String[] conditions) {
        return conditions == null || conditions.length < 2
                ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static <T> T newInstance(Class<T> modelClass) {
        try {
            java.lang.reflect.Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + modelClass.getName(), e);
        }
    }
}
