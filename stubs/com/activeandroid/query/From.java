// Stand-in for the ActiveAndroid ORM (not served here): the table and where-clause of a Select or
// Delete. Where-values are bound as SQL parameters; several where() calls are joined with AND.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... whereArgs) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        if (whereArgs != null) {
            for (Object arg : whereArgs) {
                args.add(arg instanceof Boolean ? (((Boolean) arg) ? "1" : "0") : String.valueOf(arg));
            }
        }
        return this;
    }

    /** Select: the matching rows as model objects. Delete: removes them and returns an empty list. */
    public <T extends Model> List<T> execute() {
        String clause = where.length() > 0 ? where.toString() : null;
        String[] values = args.toArray(new String[0]);
        if (delete) {
            QueryRunner.delete(table, clause, values);
            return new ArrayList<>();
        }
        return QueryRunner.select(table, clause, values);
    }
}
