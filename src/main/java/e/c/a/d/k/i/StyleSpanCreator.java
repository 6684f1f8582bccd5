/*
 * Rebuilds a StyleSpan from a Parcel: id 2 holds a nested StrokeStyle read through q with its
 * creator, and id 3 a double read through B. Any other id goes to K, and the two values are passed
 * on as style and segments.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.B;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.q;
import static e.c.a.d.d.a_2.w;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;

public final class StyleSpanCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        // The segment count starts at 0.0 and the style at null, and they stay that way if ids 3
        // or 2 are absent.
        double segments = 0.0d;
        StrokeStyle style = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            char c = (char) readInt;
            if (c != 2) {
                if (c != 3) {
                    K(parcel, readInt);
                } else {
                    segments = B(parcel, readInt);
                }
            } else {
                style = q(parcel, readInt, StrokeStyle.CREATOR);
            }
        }
        w(parcel, end);
        // The style comes first in the call even though it is declared after segments, since the
        // constructor takes it first.
        return new StyleSpan(style, segments);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StyleSpan[size];
    }
}
