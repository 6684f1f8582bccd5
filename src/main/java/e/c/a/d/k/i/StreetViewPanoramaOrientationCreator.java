/*
 * Rebuilds a StreetViewPanoramaOrientation from a Parcel: id 2 is read through C as tilt and id 3
 * as bearing, while other ids are handed to K. Reading stops once the parcel position reaches the
 * value L returned.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.C;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.w;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public final class StreetViewPanoramaOrientationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // Both angles default to 0 when their ids are absent, and a repeated id keeps the last
        // value read.
        float tilt = 0.0f;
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
                tilt = C(parcel, readInt);
            }
        }
        w(parcel, end);
        return new StreetViewPanoramaOrientation(tilt, bearing);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StreetViewPanoramaOrientation[size];
    }
}
