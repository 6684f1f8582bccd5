/*
 * Rebuilds a StampStyle from a Parcel: only id 2 is read, through E, as an IBinder, any other id
 * goes to K, and the result wraps that binder.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.E;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.w;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StampStyle;

public final class StampStyleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // With no id 2 in the parcel the binder stays null and StampStyle receives null.
        IBinder binder = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            if (((char) readInt) != 2) {
                K(parcel, readInt);
            } else {
                binder = E(parcel, readInt);
            }
        }
        w(parcel, end);
        return new StampStyle(binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StampStyle[size];
    }
}
