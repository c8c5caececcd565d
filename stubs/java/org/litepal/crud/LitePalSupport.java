// Stand-in for LitePal (not served here): org.litepal.crud.LitePalSupport, the base of the models
// (sql.Collection, sql.History). This is a stand-in written from its callers: save() and updateAll().
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;

/**
 * 模型基类（替身）：字段按反射写入本类的表。
 */
public class LitePalSupport {

    /** Inserts this object as a new row; true when the row was written. */
    public boolean save() {
        synchronized (LitePal.class) {
            String table = LitePal.tableFor(getClass());
            ContentValues values = values(false);
            return LitePal.database().insert(table, null, values) != -1;
        }
    }

    /**
     * Updates the rows matching conditions (all rows without conditions), setting only the fields
     * that were set on this object (non-null).
     * Returns how many rows changed.
     */
    public int updateAll(String... conditions) {
        synchronized (LitePal.class) {
            String table = LitePal.tableFor(getClass());
            ContentValues values = values(true);
            if (values.size() == 0) return 0;
            return LitePal.database().update(table, values, LitePal.whereOf(conditions), LitePal.argsOf(conditions));
        }
    }

    private ContentValues values(boolean onlySet) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columnFields(getClass())) {
                String name = field.getName();
                String value = (String) field.get(this);
                if (value != null) {
                    values.put(name, value);
                } else if (!onlySet) {
                    values.putNull(name);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
