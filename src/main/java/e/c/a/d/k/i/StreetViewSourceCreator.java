/*
 * Rebuilds a StreetViewSource from a Parcel: only id 2 is read, through F, as the int type, and
 * any other id goes to K.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.F;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.w;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewSource;

public final class StreetViewSourceCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // Without id 2 the type stays 0, and that 0 is what the constructor receives.
        int type = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            if (((char) readInt) != 2) {
                K(parcel, readInt);
            } else {
                type = F(parcel, readInt);
            }
        }
        w(parcel, end);
        return new StreetViewSource(type);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StreetViewSource[size];
    }
}
