// Stand-in for the ActiveAndroid ORM (not served here): a model class's table as read from its
// @Table and @Column annotations, and the copying of column values between fields and SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();

    final String name;
    final String idName;
    final List<ColumnField> columns = new ArrayList<>();

    private TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // ActiveAndroid names the table after the class's simple name when @Table is missing; this
        // stub throws instead.
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        name = table.name();
        idName = table.id();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                columns.add(new ColumnField(field,
                        column.name().isEmpty() ? field.getName() : column.name(), column.notNull()));
            }
        }
    }

    static TableInfo of(Class<?> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    ContentValues toValues(Object model) {
        ContentValues values = new ContentValues();
        for (ColumnField column : columns) {
            column.put(model, values);
        }
        return values;
    }

    void fill(Object model, Cursor cursor) {
        for (ColumnField column : columns) {
            int index = cursor.getColumnIndex(column.name);
            if (index >= 0) {
                column.read(model, cursor, index);
            }
        }
    }

    static final class ColumnField {
        final Field field;
        final String name;
        final boolean notNull;

        ColumnField(Field field, String name, boolean notNull) {
            this.field = field;
            this.name = name;
            this.notNull = notNull;
        }

        String sqlType() {
            Class<?> t = field.getType();
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                    || t == boolean.class || t == Boolean.class) {
                return "INTEGER";
            }
            if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
                return "REAL";
            }
            if (t == byte[].class) {
                return "BLOB";
            }
            return "TEXT";
        }

        void put(Object model, ContentValues values) {
            Object v;
            try {
                v = field.get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof Boolean) {
                values.put(name, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                values.put(name, ((Number) v).intValue());
            } else if (v instanceof Long) {
                values.put(name, (Long) v);
            } else if (v instanceof Float || v instanceof Double) {
                values.put(name, ((Number) v).doubleValue());
            } else if (v instanceof byte[]) {
                values.put(name, (byte[]) v);
            } else if (v instanceof Enum) {
                values.put(name, ((Enum<?>) v).name());
            } else {
                // Any other value, a referenced Model or a Date among them, is stored as its
                // toString text, whereas ActiveAndroid stores a referenced Model's id and converts
                // a Date through a built-in serializer.
                values.put(name, v.toString());
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void read(Object model, Cursor cursor, int index) {
            // A field whose type none of the branches match, such as a referenced Model or a Date,
            // keeps its old value here; ActiveAndroid loads it through the stored id or its
            // serializers.
            Class<?> t = field.getType();
            boolean isNull = cursor.isNull(index);
            if (isNull && !t.isPrimitive()) {
                set(model, null);
            } else if (t == int.class || t == Integer.class) {
                set(model, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                set(model, cursor.getLong(index));
            } else if (t == short.class || t == Short.class) {
                set(model, cursor.getShort(index));
            } else if (t == byte.class || t == Byte.class) {
                set(model, (byte) cursor.getInt(index));
            } else if (t == boolean.class || t == Boolean.class) {
                set(model, cursor.getInt(index) != 0);
            } else if (t == float.class || t == Float.class) {
                set(model, cursor.getFloat(index));
            } else if (t == double.class || t == Double.class) {
                set(model, cursor.getDouble(index));
            } else if (t == byte[].class) {
                set(model, cursor.getBlob(index));
            } else if (t.isEnum()) {
                set(model, Enum.valueOf((Class<Enum>) t, cursor.getString(index)));
            } else if (t == String.class) {
                set(model, cursor.getString(index));
            }
        }

        private void set(Object model, Object value) {
            try {
                field.set(model, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
