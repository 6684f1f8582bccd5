/*
 * Rebuilds a StreetViewPanoramaCamera from a Parcel by reading three float fields: id 2 as zoom,
 * id 3 as tilt and id 4 as bearing, each through C. Any other id is handed to K, and absent fields
 * stay 0.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.C;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.w;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public final class StreetViewPanoramaCameraCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        float zoom = 0.0f;
        float tilt = 0.0f;
        float bearing = 0.0f;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The nested tests check id 2 first, then 3, then 4; a tag whose low 16 bits are 4,
            // such as 0x00040004, falls through to the bearing branch.
            char c = (char) readInt;
            if (c != 2) {
                if (c != 3) {
                    if (c != 4) {
                        K(parcel, readInt);
                    } else {
                        bearing = C(parcel, readInt);
                    }
                } else {
                    tilt = C(parcel, readInt);
                }
            } else {
                zoom = C(parcel, readInt);
            }
        }
        w(parcel, end);
        // Argument order is zoom, tilt, bearing, matching ids 2, 3 and 4.
        return new StreetViewPanoramaCamera(zoom, tilt, bearing);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StreetViewPanoramaCamera[size];
    }
}
