/*
 * Holds one user attribute, a name with a timestamp, an origin and a long, double or string value,
 * in a form that can be written to a Parcel. The eight-argument constructor takes every field by
 * its id, while the Object-based constructors sort a single value into the matching typed field.
 * getValue returns whichever typed field is set, and writeToParcel emits each field under its
 * numeric id.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import qb.y_2;
import sb.a_2;
import sb.b_2;
import sb.c_2;

@c_2.a_2(creator="UserAttributeParcelCreator")
public final class UserAttributeParcel extends a_2 {
    public static final Parcelable.Creator<UserAttributeParcel> CREATOR = new UserAttributeCreator(0);
    @c_2.c_3(id = 1)
    public final int valueType;
    @Nullable
    @c_2.c_3(id = 8)
    public final Double doubleValue;
    /**
     * floatValue is set to null by every constructor; a float given with value type 1 ends up in
     * doubleValue instead.
     */
    @Nullable
    @c_2.c_3(id = 5)
    public final Float floatValue;
    @c_2.c_3(id = 2)
    public final String name;
    @Nullable
    @c_2.c_3(id = 4)
    public final Long longValue;
    @c_2.c_3(id = 7)
    public final String origin;
    @c_2.c_3(id = 3)
    public final long timestamp;
    @Nullable
    @c_2.c_3(id = 6)
    public final String stringValue;

    @c_2.b_2
    public UserAttributeParcel(@c_2.e_2(id = 1) int valueType, @c_2.e_2(id = 2) String name, @c_2.e_2(id = 3) long timestamp, @Nullable @c_2.e_2(id = 4) Long longValue,
            @c_2.e_2(id = 5) Float floatValue, @Nullable @c_2.e_2(id = 6) String stringValue, @c_2.e_2(id = 7) String origin, @Nullable @c_2.e_2(id = 8) Double doubleValue) {
        super(0);
        this.valueType = valueType;
        this.name = name;
        this.timestamp = timestamp;
        this.longValue = longValue;
        // For type 1 the passed doubleValue is ignored: a float of 2.5f becomes doubleValue 2.5,
        // and a null float leaves doubleValue null.
        Double converted = null;
        this.floatValue = null;
        // Value type 1 carries its number as a float; it is kept as a double
        if (valueType == 1) {
            if (floatValue != null) {
                converted = Double.valueOf(floatValue.doubleValue());
            }
            this.doubleValue = converted;
        } else {
            this.doubleValue = doubleValue;
        }
        this.stringValue = stringValue;
        this.origin = origin;
    }

    @Nullable
    public final Object getValue() {
        // Checks long, then double, then string and returns the first non-null one, so if several
        // are set the long wins.
        if (longValue != null) {
            return longValue;
        }
        if (doubleValue != null) {
            return doubleValue;
        }
        if (stringValue != null) {
            return stringValue;
        }
        return null;
    }

    @Override // sb.a_2
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields go out under ids 1, 2, 3, 4, 6, 7 and 8; id 5 is never written, matching
        // floatValue always being null. headerStart is handed back to g0 after the last field.
        int headerStart = b_2.f0(parcel, 20293);
        // The two primitives get their headers written here with the payload size: 4 bytes for the
        // int at id 1, 8 for the long at id 3.
        b_2.h0(parcel, 1, 4);
        parcel.writeInt(this.valueType);
        b_2.Y(parcel, 2, this.name, false);
        b_2.h0(parcel, 3, 8);
        parcel.writeLong(this.timestamp);
        b_2.N(parcel, 4, this.longValue, false);
        b_2.Y(parcel, 6, this.stringValue, false);
        b_2.Y(parcel, 7, this.origin, false);
        b_2.u(parcel, 8, this.doubleValue, false);
        b_2.g0(parcel, headerStart);
    }

    /**
     * Always records value type 2 and accepts only null, Long, String or Double; an Integer such
     * as 5, or a Float, throws IllegalArgumentException because it matches none of the instanceof
     * checks.
     */
    public UserAttributeParcel(String name, long timestamp, @Nullable Object value, String origin) {
        super(0);
        y_2.h(name);
        this.valueType = 2;
        this.name = name;
        this.timestamp = timestamp;
        this.origin = origin;
        if (value == null) {
            this.longValue = null;
            this.floatValue = null;
            this.doubleValue = null;
            this.stringValue = null;
        } else if (value instanceof Long) {
            this.longValue = (Long) value;
            this.floatValue = null;
            this.doubleValue = null;
            this.stringValue = null;
        } else if (value instanceof String) {
            this.longValue = null;
            this.floatValue = null;
            this.doubleValue = null;
            this.stringValue = (String) value;
        } else if (value instanceof Double) {
            this.longValue = null;
            this.floatValue = null;
            this.doubleValue = (Double) value;
            this.stringValue = null;
        } else {
            throw new IllegalArgumentException("User attribute given of un-supported type");
        }
    }

    public UserAttributeParcel(RawUserAttribute rawUserAttribute) {
        // Copies the raw attribute through the Object-based constructor, so its value is held to
        // the same type rules.
        this(rawUserAttribute.name, rawUserAttribute.timestamp, rawUserAttribute.value, rawUserAttribute.origin);
    }
}
