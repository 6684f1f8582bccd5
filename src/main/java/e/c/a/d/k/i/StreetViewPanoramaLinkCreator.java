/*
 * Rebuilds a StreetViewPanoramaLink from a Parcel: id 2 is read through r into the pano id and id
 * 3 through C into the bearing, while any other id goes to K. The loop ends once the parcel
 * position reaches the value L returned.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.C;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.r;
import static e.c.a.d.d.a_2.w;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaLink;

public final class StreetViewPanoramaLinkCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // The pano id stays null and the bearing 0 if their ids are missing, and those values are
        // passed on unchanged.
        String panoId = null;
        float bearing = 0.0f;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            char c = (char) readInt;
            if (c != 2) {
                if (c != 3) {
                    K(parcel, readInt);
                } else {
                    bearing = C(parcel, readInt);
                }
            } else {
                panoId = r(parcel, readInt);
            }
        }
        w(parcel, end);
        return new StreetViewPanoramaLink(panoId, bearing);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StreetViewPanoramaLink[size];
    }
}
