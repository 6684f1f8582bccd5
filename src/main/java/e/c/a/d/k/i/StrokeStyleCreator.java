/*
 * Rebuilds a StrokeStyle from a Parcel by reading five tagged fields until the parcel position
 * reaches the value L returned. Id 2 is the float width, ids 3 and 4 the two int colors, id 5 the
 * visible flag, and id 6 a nested StampStyle read through q with its own creator. Any other id is
 * handed to K.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.C;
import static e.c.a.d.d.a_2.F;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.q;
import static e.c.a.d.d.a_2.w;
import static e.c.a.d.d.a_2.z;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StampStyle;
import com.google.android.gms.maps.model.StrokeStyle;

public final class StrokeStyleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // The stamp stays null, the flag false, and the colors and width 0 whenever their ids are
        // missing.
        StampStyle stamp = null;
        boolean visible = false;
        int color = 0;
        int toColor = 0;
        float width = 0.0f;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The nested tests run from id 2 up to id 6; a tag whose low 16 bits are 4 stores
            // toColor, not color.
            char c = (char) readInt;
            if (c != 2) {
                if (c != 3) {
                    if (c != 4) {
                        if (c != 5) {
                            if (c != 6) {
                                K(parcel, readInt);
                            } else {
                                stamp = q(parcel, readInt, StampStyle.CREATOR);
                            }
                        } else {
                            visible = z(parcel, readInt);
                        }
                    } else {
                        toColor = F(parcel, readInt);
                    }
                } else {
                    color = F(parcel, readInt);
                }
            } else {
                width = C(parcel, readInt);
            }
        }
        w(parcel, end);
        // The constructor order is width, color, toColor, visible, stamp, which matches ids 2
        // through 6.
        return new StrokeStyle(width, color, toColor, visible, stamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StrokeStyle[size];
    }
}
