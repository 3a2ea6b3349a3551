/*
 * Gives subclasses Parcelable support through reflection. Only non-static fields of type int,
 * long, short, byte, float, double, String or byte[] are handled, and any other type is skipped on
 * both sides. The writer and the reader must agree on field order, so the creator's field list is
 * the shared state that links writeToParcel to createFromParcel, which fills a fresh no-argument
 * instance.
 */
package com.jalrafen.sdk.support.data.db.basedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class ParcelableObject implements Parcelable {
    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    /**
     * Pairs a field with its type so that the reader can pick the matching Parcel read call.
     */
    private static class Data {
        public Field field;
        public Class clazz;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes supported fields via reflection and records their order in the creator
        CreatorImpl impl = this.getCreator();
        // Clearing first limits the record to this write; without it, each write would append
        // another copy and the reader would run past the data.
        impl.list.clear();
        this.getClass();
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Static fields belong to the class, not the instance, so they are neither written nor
            // recorded.
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            if (!field.isAccessible())
                field.setAccessible(true);
            field.getName();
            Class type = field.getType();
            Data data = new Data();
            data.field = field;
            data.clazz = type;
            try {
                // A field is recorded only after its value is written, so a failed get leaves it
                // out of both the parcel and the list.
                if (type == int.class) {
                    dest.writeInt(field.getInt(this));
                    impl.list.add(data);
                } else if (type == long.class) {
                    dest.writeLong(field.getLong(this));
                    impl.list.add(data);
                } else if (type == String.class) {
                    dest.writeString((String) field.get(this));
                    impl.list.add(data);
                } else if (type == byte[].class) {
                   byte[] b = (byte[]) field.get(this);
                    dest.writeByteArray(b);
                    impl.list.add(data);
                } else if (type == short.class) {
                    // Shorts travel as ints and the reader casts back, so -5 is written as the int
                    // -5 and read back as the short -5.
                    dest.writeInt((int) field.getShort(this));
                    impl.list.add(data);
                } else if (type == byte.class) {
                    dest.writeByte(field.getByte(this));
                    impl.list.add(data);
                } else if (type == float.class) {
                    dest.writeFloat(field.getFloat(this));
                    impl.list.add(data);
                } else if (type == double.class) {
                    dest.writeDouble(field.getDouble(this));
                    impl.list.add(data);
                }
            } catch (Exception e) {
                LogUtils.e("writeToParcel:", e);
            }
        }
    }

    /**
     * Subclasses return their CreatorImpl here; writeToParcel fills its list, and createFromParcel
     * on that same instance reads in the recorded order.
     */
    public abstract CreatorImpl getCreator();

    /**
     * Creator that restores fields in the order recorded by the last writeToParcel call, or in
     * declared order if none was recorded.
     *
     * @param <T>
     */
    public static class CreatorImpl<T> implements Parcelable.Creator<T> {
        private final Class<T> clazz;
        /**
         * Holds the fields in the order the parcel carries them, filled by writeToParcel or, if
         * still empty, from the class on the first read.
         */
        private List<Data> list = new ArrayList<>();

        public CreatorImpl(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T createFromParcel(Parcel source) {
            try {
                T obj = clazz.newInstance();
                if (list.isEmpty()) {
                    // Nothing recorded in this process yet, so the order is taken from the class.
                    for (Field field : clazz.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) || !isSupported(field.getType()))
                            continue;
                        if (!field.isAccessible())
                            field.setAccessible(true);
                        Data data = new Data();
                        data.field = field;
                        data.clazz = field.getType();
                        list.add(data);
                    }
                }
                for (Data data : list) {
                    Class type = data.clazz;
                    if (type == int.class) {
                        // Each read matches the write call for its type, for example
                        // createByteArray for writeByteArray, so the reads consume the parcel in
                        // step.
                        data.field.set(obj, source.readInt());
                    } else if (type == long.class) {
                        data.field.set(obj, source.readLong());
                    } else if (type == String.class) {
                        data.field.set(obj, source.readString());
                    } else if (type == byte[].class) {
                        byte[] b = source.createByteArray();
                        data.field.set(obj, b);
                    } else if (type == short.class) {
                        data.field.set(obj, (short) source.readInt());
                    } else if (type == byte.class) {
                        data.field.set(obj, source.readByte());
                    } else if (type == float.class) {
                        data.field.set(obj, source.readFloat());
                    } else if (type == double.class) {
                        data.field.set(obj, source.readDouble());
                    }
                }
                return obj;
            } catch (Exception e) {
                LogUtils.e("createFromParcel:", e);
            }
            return null;
        }

        @Override
        public T[] newArray(int size) {
            // Every slot is filled with a new default instance; a slot stays null only if
            // newInstance throws.
            T[] array = (T[]) Array.newInstance(clazz, size);
            for (int i = 0; i < size; i++) {
                try {
                    array[i] = clazz.newInstance();
                } catch (Exception e) {
                    LogUtils.e("newArray:", e);
                }
            }
            return array;
        }

        /**
         * Must list the same types as the write and read branches, or the fallback would record
         * fields that writeToParcel never writes.
         */
        private static boolean isSupported(Class type) {
            return type == int.class || type == long.class || type == String.class
                    || type == byte[].class || type == short.class || type == byte.class
                    || type == float.class || type == double.class;
        }
    }
}
