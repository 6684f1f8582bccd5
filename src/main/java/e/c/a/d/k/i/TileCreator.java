/*
 * Rebuilds a Tile from a Parcel: id 2 is the width and id 3 the height, both read through F, and
 * id 4 is a byte array read through n. Any other id is handed to K.
 */
package e.c.a.d.k.i;

import static e.c.a.d.d.a_2.F;
import static e.c.a.d.d.a_2.K;
import static e.c.a.d.d.a_2.L;
import static e.c.a.d.d.a_2.n;
import static e.c.a.d.d.a_2.w;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Tile;

public final class TileCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = L(parcel);
        int width = 0;
        int height = 0;
        // Data stays null and both sizes stay 0 unless ids 4, 2 and 3 appear, and those defaults
        // are passed to the Tile constructor as they are.
        byte[] data = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            char c = (char) readInt;
            if (c != 2) {
                if (c != 3) {
                    if (c != 4) {
                        K(parcel, readInt);
                    } else {
                        data = n(parcel, readInt);
                    }
                } else {
                    height = F(parcel, readInt);
                }
            } else {
                width = F(parcel, readInt);
            }
        }
        w(parcel, end);
        return new Tile(width, height, data);
    }

    @Override
    public final Object[] newArray(int size) {
        // Like every newArray here, this returns an array of the given size with all elements
        // null.
        return new Tile[size];
    }
}
