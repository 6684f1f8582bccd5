/*
 * Rebuilds a StreetViewPanoramaLocation from a Parcel. Id 2 gives an array of links through u with
 * the link creator, id 3 a single LatLng through q, and id 4 the pano id through r; other ids go
 * to K. The three values are then passed to the constructor in that order.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.q;
import static e.c.a.d.d.a_2.r;
import static e.c.a.d.d.a_2.u;
import static e.c.a.d.d.a_2.w;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanoramaLocationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        LatLng position = null;
        String panoId = null;
        // All three fields start as null, so a parcel without ids 2, 3 or 4 yields a location
        // whose matching arguments are null.
        StreetViewPanoramaLink[] links = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            char c = (char) readInt;
            if (c != 2) {
                if (c != 3) {
                    if (c != 4) {
                        K(parcel, readInt);
                    } else {
                        panoId = r(parcel, readInt);
                    }
                } else {
                    position = q(parcel, readInt, LatLng.CREATOR);
                }
            } else {
                links = u(parcel, readInt, StreetViewPanoramaLink.CREATOR);
            }
        }
        w(parcel, end);
        // The argument order is links, position, pano id, which matches ids 2, 3 and 4, not the
        // order in which the variables are declared.
        return new StreetViewPanoramaLocation(links, position, panoId);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StreetViewPanoramaLocation[size];
    }
}
