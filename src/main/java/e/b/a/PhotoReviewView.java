package e.b.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.e1c.mobile.CaptureActivity;

/** CaptureActivity's photo review: the taken photo as it will be saved, fitted to the screen. */
public class PhotoReviewView extends ImageView
{
    /** The longest side of the shown copy, in pixels. */
    public static final int MAX_SIDE = 1280;

    public PhotoReviewView(Context context, Bitmap photo, CaptureActivity.ImageTransform transform)
    {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        if(photo == null) return;
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(photo.getWidth(), photo.getHeight()));
        Matrix matrix = transform != null && transform.matrix != null ? new Matrix(transform.matrix) : new Matrix();
        matrix.preScale(scale, scale);
        setImageBitmap(Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true));
    }
}
