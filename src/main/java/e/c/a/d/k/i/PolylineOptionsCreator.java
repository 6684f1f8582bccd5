/*
 * Rebuilds a PolylineOptions from a Parcel by reading tags until the parcel position reaches the
 * value L returned, storing each known field and handing any other id to K. Ids 2 to 13 map in
 * order to points, width, color, z-index, the visible, geodesic and clickable flags, start and end
 * caps, joint type, pattern and spans. The collected values then go to the PolylineOptions
 * constructor in that same order.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.C;
import static e.c.a.d.d.a_2.F;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.q;
import static e.c.a.d.d.a_2.v;
import static e.c.a.d.d.a_2.w;
import static e.c.a.d.d.a_2.z;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StyleSpan;

import java.util.ArrayList;

public final class PolylineOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // The caps, pattern, points and spans all stay null unless their ids appear, so the
        // constructor can receive null for any of these five.
        Cap startCap = null;
        Cap endCap = null;
        ArrayList pattern = null;
        ArrayList points = null;
        ArrayList spans = null;
        float width = 0.0f;
        int color = 0;
        float zIndex = 0.0f;
        boolean visible = false;
        boolean geodesic = false;
        boolean clickable = false;
        int jointType = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // Only the low 16 bits of the tag choose the case; each case assigns a plain variable,
            // so if an id repeats, the last value read wins.
            switch ((char) readInt) {
                case 2:
                    points = v(parcel, readInt, LatLng.CREATOR);
                    break;
                case 3:
                    width = C(parcel, readInt);
                    break;
                case 4:
                    color = F(parcel, readInt);
                    break;
                case 5:
                    zIndex = C(parcel, readInt);
                    break;
                case 6:
                    visible = z(parcel, readInt);
                    break;
                case 7:
                    geodesic = z(parcel, readInt);
                    break;
                case 8:
                    clickable = z(parcel, readInt);
                    break;
                case 9:
                    startCap = q(parcel, readInt, Cap.CREATOR);
                    break;
                case 10:
                    endCap = q(parcel, readInt, Cap.CREATOR);
                    break;
                case 11:
                    jointType = F(parcel, readInt);
                    break;
                case 12:
                    pattern = v(parcel, readInt, PatternItem.CREATOR);
                    break;
                case 13:
                    spans = v(parcel, readInt, StyleSpan.CREATOR);
                    break;
                default:
                    K(parcel, readInt);
                    break;
            }
        }
        w(parcel, end);
        // Width, color and z-index default to 0, and all three flags default to false when their
        // ids are absent.
        return new PolylineOptions(points, width, color, zIndex, visible, geodesic, clickable, startCap, endCap, jointType, pattern, spans);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PolylineOptions[size];
    }
}
