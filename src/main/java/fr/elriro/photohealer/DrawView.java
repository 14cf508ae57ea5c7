package fr.elriro.photohealer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Overlay of the picture: the outline being drawn and the drawables of earlier heals, all in bitmap
 * pixels, drawn through the picture's image matrix so that they follow pan and zoom.
 */
public class DrawView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final List<Drawable> mDrawables = new ArrayList<>();
    private ImageView mImageView;
    private float[] mOutline = new float[64];
    private int mCount;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);
        mPaint.setColor(Color.RED);
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    /** Starts a new outline. */
    public void downPoint(float[] point) {
        undo();
        mPath.moveTo(point[0], point[1]);
        add(point[0], point[1]);
    }

    /** Adds count x,y pairs of points to the outline. */
    public void movePoint(float[] points, int count) {
        for (int i = 0; i < count; i++) {
            mPath.lineTo(points[2 * i], points[2 * i + 1]);
            add(points[2 * i], points[2 * i + 1]);
        }
    }

    /** Ends the outline and closes it. */
    public void upPoint(float[] point) {
        mPath.lineTo(point[0], point[1]);
        add(point[0], point[1]);
        mPath.close();
    }

    /** Drops the outline. */
    public void undo() {
        mPath.reset();
        mCount = 0;
    }

    public void clearDrawables() {
        mDrawables.clear();
    }

    public void addDrawable(Drawable drawable) {
        mDrawables.add(drawable);
    }

    /** @throws IllegalArgumentException when there is no outline, or it is, with its border, not inside the bitmap */
    public Region getRegion(Bitmap bitmap) {
        return new Region(Arrays.copyOf(mOutline, 2 * mCount), bitmap);
    }

    private void add(float x, float y) {
        if (2 * mCount + 2 > mOutline.length)
            mOutline = Arrays.copyOf(mOutline, 2 * mOutline.length);
        mOutline[2 * mCount] = x;
        mOutline[2 * mCount + 1] = y;
        mCount++;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(mImageView.getImageMatrix());
        canvas.drawPath(mPath, mPaint);
        for (Drawable d : mDrawables)
            d.draw(canvas);
        canvas.restore();
    }
}
