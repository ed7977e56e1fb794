/*
 * Image view that shows its bitmap as a centre-cropped circle inside a stroked ring.
 * setImageBitmap scales each incoming bitmap so its longer side is 200dp and keeps the result. On
 * every draw, onDraw crops that bitmap, or a blank profile placeholder when none is set, into a
 * circle as wide as the view and strokes the ring over it. getBitmap returns the same kept bitmap
 * or the placeholder.
 */
package com.solrabex.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.solrabex.app.R;

public class CircularImageView extends ImageView {
    private String tag = "circularimage";
    private Paint mBorderPaint;
    private Bitmap bitmap;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only the width is used, so image and ring fill a width×width square from the top-left, and
     * skipping super.onDraw means ImageView's own drawable is never painted. With width 200 the
     * stroke is 4px and the radius 98, so the ring's outer edge lands at 100, on the view's edge.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();

        Bitmap bitmap = this.bitmap;
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.com_facebook_profile_picture_blank_square);

        bitmap = getCroppedBitmap(bitmap, width);
        canvas.drawBitmap(bitmap, 0, 0, null);
        mBorderPaint.setStrokeWidth(width * 2 / 100);
        canvas.drawCircle(width / 2, width / 2, width / 2 - width / 100, mBorderPaint);
    }

    private void init() {
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(getContext().getResources().getColor(R.color.button_black_color));
    }


    /**
     * Crops the centre square, e.g. 300×400 becomes a 300×300 square starting at y=50, into a
     * circle of the given diameter.
     */
    private Bitmap getCroppedBitmap(Bitmap bmp, int diameter) {
        int w = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap sbmp = Bitmap.createBitmap(bmp,
                (bmp.getWidth() - w) / 2, (bmp.getHeight() - w) / 2,
                w, w);
        Bitmap output = Bitmap.createBitmap(diameter,
                diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect srcRect = new Rect(0, 0, w, w);
        final Rect desRect = new Rect(0, 0, diameter, diameter);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The output starts fully transparent, so the corners outside the circle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(diameter / 2, diameter / 2,
                diameter / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle drawn above is opaque, cutting
        // the square image to a disc.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp,
                srcRect, desRect, paint);
        return output;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        int size = 200;

        float maxDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                getResources().getDisplayMetrics());

        // The ratio maps the longer side onto 200dp in pixels; at density 2 that is 400px, so
        // 800×600 gives ratio 2 and 400×300, and smaller images are scaled up.
        double ratio = Math.max(bm.getWidth(), bm.getHeight()) / maxDp;

        bitmap = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / ratio),
                (int) (bm.getHeight() / ratio), false);

        super.setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        // With no bitmap set, the placeholder is decoded afresh on each call rather than stored.
        if (bitmap == null)
            return BitmapFactory.decodeResource(getResources(), R.drawable.com_facebook_profile_picture_blank_square);
        return bitmap;
    }
}
