package com.telderen.app_organizer;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.LongSparseArray;

/**
 * A LongSparseArray that can be put into a Bundle. Values are written with Parcel.writeValue, so
 * they must be of a type that it accepts (Integer, Boolean, ...).
 */
public class LongSparseArrayParcelable<E> extends LongSparseArray<E> implements Parcelable {

    public LongSparseArrayParcelable() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            out.writeLong(keyAt(i));
            out.writeValue(valueAt(i));
        }
    }

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator<LongSparseArrayParcelable> CREATOR = new Parcelable.Creator<LongSparseArrayParcelable>() {
        @Override
        @SuppressWarnings("unchecked")
        public LongSparseArrayParcelable createFromParcel(Parcel in) {
            LongSparseArrayParcelable array = new LongSparseArrayParcelable();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                long key = in.readLong();
                array.put(key, in.readValue(LongSparseArrayParcelable.class.getClassLoader()));
            }
            return array;
        }

        @Override
        public LongSparseArrayParcelable[] newArray(int size) {
            return new LongSparseArrayParcelable[size];
        }
    };
}
