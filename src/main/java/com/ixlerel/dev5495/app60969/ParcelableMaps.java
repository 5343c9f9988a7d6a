package com.ixlerel.dev5495.app60969;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds helpful parcelable operations for maps.
 */
public final class ParcelableMaps {

    private static final String[] EMPTY_KEYS = new String[]{};

    /**
     * Creates a new {@link HashMap} instance by reading the content stored in {@code parcel}.
     *
     * @param parcel the parcel to read from.
     * @param valueClass the type of the map's values. Called at runtime to cast all items of the map into the correct type.
     * @param <V> the map's types of values. Must be a subclass of Parcelable.
     * @return the map read from the Parcel or an empty map if {@code parcel} is null
     */
    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel parcel, Class<? extends V> valueClass) {
        // A null parcel yields this empty map rather than null.
        final Map<String, V> map = new HashMap<>();


        if (parcel != null) {
            final String[] sourceKeys = parcel.createStringArray();
            // The value class's loader lets the bundle unmarshal app-defined Parcelable types.
            Bundle bundle = parcel.readBundle(valueClass.getClassLoader());
            for (String sourceKey : sourceKeys) {
                // Throws ClassCastException if a stored value is not valueClass; null values pass.
                V value = valueClass.cast(bundle.getParcelable(sourceKey));
                map.put(sourceKey, value);
            }
        }

        return map;
    }

    /**
     * Similar to {@link #readParcelableMap(Parcel, Class)} - this method reads the map's data
     * into the supplied map. The destination map is cleared first.
     *
     * @param map the map to put the data in. It will be cleared if not null.
     * @param parcel the parcel to read from.
     * @param valueClass the type of the map's values. Called at runtime to cast all items of the map into the correct type.
     * @param <V> the map's types of values. Must be a subclass of Parcelable.
     */
    public static <V extends Parcelable> void readParcelableMapInto(final Map<String, V> map, Parcel parcel, Class<V> valueClass) {
        // With a null map nothing is read, so the parcel position does not advance.
        if (map != null) {
            map.clear();

            if (parcel != null) {
                // Keys and bundle must be read in the same order writeParcelableMap wrote them.
                final String[] sourceKeys = parcel.createStringArray();
                Bundle bundle = parcel.readBundle(valueClass.getClassLoader());
                for (String sourceKey : sourceKeys) {
                    V value = valueClass.cast(bundle.getParcelable(sourceKey));
                    map.put(sourceKey, value);
                }
            }
        }
    }

    /**
     * Called to write a map into a parcel.
     *
     * @param map the map to write into Parcel.
     * @param outParcel the parcel to write to.
     */
    public static void writeParcelableMap(Map<String, ? extends Parcelable> map, Parcel outParcel) {
        // Null and empty maps both write an empty key array and an empty bundle.
        if (map != null && map.size() > 0) {
            final Bundle bundle = new Bundle();

            for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
                bundle.putParcelable(entry.getKey(), entry.getValue());
            }

            final Set<String> keySet = map.keySet();
            // Keys go first, then the bundle; readers depend on this order.
            outParcel.writeStringArray(keySet.toArray(new String[keySet.size()]));
            outParcel.writeBundle(bundle);
        } else {
            // Writing both parts keeps the layout fixed, so readers never need a size check.
            outParcel.writeStringArray(EMPTY_KEYS);
            outParcel.writeBundle(Bundle.EMPTY);
        }
    }

    public static <K, V> HashMap<K, V> createHashMap() {
        return new HashMap<>(11);
    }
}
