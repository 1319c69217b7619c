/*
 * Wraps a string map so it can travel in a Parcel: writeToParcel writes the public map field, and
 * CREATOR reads the entries back into a new instance's map.
 */
package com.seldalia.play68appsdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableMap implements Parcelable {
    public Map<String,String> map = new HashMap<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeMap(map);
    }

    public static final Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {
        public ParcelableMap createFromParcel(Parcel in) {
            ParcelableMap receiver = new ParcelableMap();
            // Entries are read into the new instance's empty HashMap; keys and values are strings,
            // which Parcel reads without a custom class loader.
            in.readMap(receiver.map, Map.class.getClassLoader());
            return receiver;
        }
        public ParcelableMap[] newArray(int size) {
            return null;
        }
    };

}
