/*
 * Rebuilds a PolygonOptions from a Parcel by reading tagged fields in a loop until the parcel
 * position reaches the value L returned, then passing the collected values to the PolygonOptions
 * constructor. Ids 2 to 12 fill the points, holes, stroke width and colors, z-index, three flags,
 * joint type and stroke pattern, and any other id is handed to K. A field that never appears keeps
 * its starting value of 0, false or null.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.C;
import static e.c.a.d.d.a_2.F;
import static e.c.a.d.d.a_2.I;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.v;
import static e.c.a.d.d.a_2.w;
import static e.c.a.d.d.a_2.z;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;

public final class PolygonOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // Holes starts as an empty list rather than null because case 3 fills it in place, so a
        // parcel without id 3 still yields an empty list, while points and strokePattern stay
        // null.
        ArrayList holes = new ArrayList<>();
        ArrayList points = null;
        ArrayList strokePattern = null;
        float strokeWidth = 0.0f;
        int strokeColor = 0;
        int fillColor = 0;
        float zIndex = 0.0f;
        boolean visible = false;
        boolean geodesic = false;
        boolean clickable = false;
        int strokeJointType = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The char cast keeps only the low 16 bits of the tag, so a tag of 0x00100002 selects
            // case 2, while the full int is still passed to the reader.
            switch ((char) readInt) {
                case 2:
                    points = v(parcel, readInt, LatLng.CREATOR);
                    continue;
                case 3:
                    // The list is read into the existing one; an empty field is skipped.
                    ClassLoader classLoader = PolygonOptionsCreator.class.getClassLoader();
                    int size = I(parcel, readInt);
                    int dataPosition = parcel.dataPosition();
                    if (size == 0) {
                        continue;
                    }
                    // readList appends to the list it is given, so if id 3 appears twice both sets
                    // of holes end up in one list, unlike other ids where a later value replaces
                    // an earlier one.
                    parcel.readList(holes, classLoader);
                    parcel.setDataPosition(dataPosition + size);
                    continue;
                case 4:
                    strokeWidth = C(parcel, readInt);
                    continue;
                case 5:
                    strokeColor = F(parcel, readInt);
                    continue;
                case 6:
                    fillColor = F(parcel, readInt);
                    continue;
                case 7:
                    zIndex = C(parcel, readInt);
                    continue;
                case 8:
                    visible = z(parcel, readInt);
                    continue;
                case 9:
                    geodesic = z(parcel, readInt);
                    continue;
                case 10:
                    clickable = z(parcel, readInt);
                    continue;
                case 11:
                    strokeJointType = F(parcel, readInt);
                    continue;
                case 12:
                    strokePattern = v(parcel, readInt, PatternItem.CREATOR);
                    continue;
                default:
                    K(parcel, readInt);
            }
        }
        w(parcel, end);
        return new PolygonOptions(points, holes, strokeWidth, strokeColor, fillColor, zIndex, visible, geodesic, clickable, strokeJointType, strokePattern);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PolygonOptions[size];
    }
}
