/*
 * Lets the user pick a gallery picture, outline an area on it by touch, fill that area with
 * RenderScript kernels on a background task, and save the result. One-finger touches are mapped
 * into bitmap coordinates through mInverseMatrix and passed to the DrawView as a stroke.
 * Two-finger touches change mZoom, mXOffset and mYOffset instead. updateMatrix turns those three
 * values into the view matrix and its inverse, so it must run after each change for drawing and
 * display to agree. heal takes the region from the DrawView and gives it to RunScript, which
 * searches mDisplayedImage and writes into mHealedImage; undo and save then work on that copy.
 */
package fr.elriro.photohealer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code that lets onActivityResult handle only the result of the chooser opened by
     * pickImageFromGallery.
     */
    private static final int PICK_IMAGE_REQUEST = 10;
    private Button mBtnHeal, mBtnUndo;
    private RenderScript mRs;
    private ScriptC_healing mHealingScript;
    private ScriptC_find_region mFindRegion;
    private Bitmap mDisplayedImage, mHealedImage;
    private ImageView mImgView;
    private DrawView mDrawView;
    private Region mLastRegion;
    private InterstitialAd mInterstitialAd;
    /**
     * mMatrix maps bitmap pixels to view pixels and mInverseMatrix maps touches back; updateMatrix
     * rebuilds both together.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mInverseMatrix = new Matrix();
    /**
     * mZoom multiplies the fit-to-view ratio, so 0.8 starts the picture at 80% of the largest size
     * that fits. Each offset runs from -1 to 1: -1 puts the image flush with the left or top edge,
     * 0 centres it, and 1 puts it flush with the right or bottom edge.
     */
    private float mZoom = 0.8f, mYOffset = 0, mXOffset = 0;
    private String mImagePath, mImageName;
    /**
     * Non-null while a heal task runs; heal starts a task only when this is null, and
     * onPostExecute clears it.
     */
    private RunScript mRunScript = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBtnHeal = findViewById(R.id.btnHeal);
        mBtnUndo = findViewById(R.id.btnUndo);
        mImgView = findViewById(R.id.imageview);
        mDrawView = findViewById(R.id.overlay);
        mDrawView.setImageView(mImgView);

        // If either script fails to build, the activity is finished after a toast.
        mRs = RenderScript.create(getBaseContext());
        try {
            mHealingScript = new ScriptC_healing(mRs);
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_heal_rs_error, Toast.LENGTH_LONG).show();
            finish();
        }
        try {
            mFindRegion = new ScriptC_find_region(mRs);
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_findregion_rs_error, Toast.LENGTH_LONG).show();
            finish();
        }

        mImgView.setOnTouchListener(new View.OnTouchListener() {
            // Scratch buffer for a single touch point, mapped in place.
            float imgPoint[] = new float[2];
            float imgMoveList[] = new float[100]; /** move point */
            // mPanZoomDown is true once a two-finger gesture has its start centre, distance,
            // offsets and zoom recorded. inMultiTouch is set as soon as a second pointer appears
            // and is cleared only by a later ACTION_UP, so moves after a gesture draw nothing.
            boolean mPanZoomDown = false;
            float mCenterDownX, mCenterDownY, mDistDown, mDownXOffset, mDownYOffset, mDownZoom;
            boolean inMultiTouch = false;


            public boolean onTouch(View v, MotionEvent event) {
                // Nothing to draw on until a picture is loaded.
                if (mImgView.getDrawable() == null)
                    return true;
                // getAction is unmasked, so secondary-pointer events carry index bits and match
                // none of the cases below.
                final int action = event.getAction();
                float x = event.getX();
                float y = event.getY();
                imgPoint[0] = x;
                imgPoint[1] = y;
                final int sw = mImgView.getWidth();
                final int sh = mImgView.getHeight();
                final int iw = mImgView.getDrawable().getIntrinsicWidth();
                final int ih = mImgView.getDrawable().getIntrinsicHeight();
                if (event.getPointerCount() > 1)
                    inMultiTouch = true;

                if (event.getPointerCount() == 2) {  // pan + zoom
                    final float x0 = event.getX(0);
                    final float y0 = event.getY(0);
                    final float x1 = event.getX(1);
                    final float y1 = event.getY(1);
                    if (mPanZoomDown) {
                        // Drag
                        final float dragX = (x0 + x1) / 2 - mCenterDownX;
                        final float dragY = (y0 + y1) / 2 - mCenterDownY;

                        // Zoom
                        final float dist = (float) Math.hypot(x0 - x1, y0 - y1);
                        // Zoom follows the finger spread. For example, fingers 200 px apart at the
                        // start and 300 px now give 0.8 × 1.5 = 1.2.
                        mZoom = mDownZoom * dist / mDistDown;

                        final float ratioImgView = Math.min((float) sw / (float) iw, (float) sh / (float) ih);
                        final float ratio = mZoom * ratioImgView;

                        // updateMatrix translates by (offset + 1) × freeSpace / 2, so moving the
                        // image by dragX pixels needs an offset change of 2 × dragX / freeSpace.
                        // With 400 px free, a 100 px drag adds 0.5. When the image is wider than
                        // the view, freeSpace is negative, the sign flips, and the image still
                        // follows the fingers.
                        mXOffset = mDownXOffset + 2f * (dragX / (sw - iw * ratio));
                        mYOffset = mDownYOffset + 2f * (dragY / (sh - ih * ratio));

                        // Clamping to [-1, 1] keeps a small image inside the view and keeps a
                        // large one covering it.
                        if (Math.abs(mXOffset) > 1f)
                            mXOffset = Math.signum(mXOffset);
                        if (Math.abs(mYOffset) > 1f)
                            mYOffset = Math.signum(mYOffset);

                    } else {
                        // When the second finger lands, mDrawView.undo() is called and the
                        // gesture's starting values are recorded. Later two-finger events are
                        // measured against these values.
                        mDrawView.undo();
                        mPanZoomDown = true;
                        mCenterDownX = (x0 + x1) / 2f;
                        mCenterDownY = (y0 + y1) / 2f;
                        mDistDown = (float) Math.hypot(x0 - x1, y0 - y1);
                        mDownXOffset = mXOffset;
                        mDownYOffset = mYOffset;
                        mDownZoom = mZoom;
                    }
                } else {
                    if (mPanZoomDown)
                        mPanZoomDown = false;
                }


                // Drawing only happens outside a pan or zoom gesture.
                if (!mPanZoomDown) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // The point is stored in bitmap coordinates, so the outline stays on
                            // the same pixels when the view is zoomed or panned.
                            mInverseMatrix.mapPoints(imgPoint);

                            // A new stroke clears the drawables that earlier heals added through
                            // addDrawable.
                            mDrawView.clearDrawables();
                            mDrawView.downPoint(imgPoint);
                            mDrawView.invalidate();

                            break;
                        case MotionEvent.ACTION_MOVE:
                            int size = event.getHistorySize();
                            // Holds at most 50 x,y pairs, since the buffer has 100 floats. Pairs
                            // are filled oldest historical sample first, and the current position
                            // comes last.
                            size = Math.min(size, imgMoveList.length / 2 - 1);
                            for (int i = 0; i < size; i++) {
                                imgMoveList[i * 2] = event.getHistoricalX(i);
                                imgMoveList[i * 2 + 1] = event.getHistoricalY(i);
                            }
                            imgMoveList[size * 2] = x;
                            imgMoveList[size * 2 + 1] = y;
                            size++;
                            // All size pairs are mapped in place, including the current position
                            // stored last.
                            mInverseMatrix.mapPoints(imgMoveList, 0, imgMoveList, 0, size);
                            // Moves that follow a gesture are ignored until inMultiTouch is reset.
                            if (!inMultiTouch) {
                                mDrawView.movePoint(imgMoveList, size);
                                mDrawView.invalidate();

                                // Heal becomes available once a stroke has moved.
                                mBtnHeal.setEnabled(true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // The ACTION_UP that ends a gesture only resets inMultiTouch and does
                            // not close a stroke.
                            if (inMultiTouch && event.getPointerCount() == 1) {
                                inMultiTouch = false;
                                break;
                            }
                            mInverseMatrix.mapPoints(imgPoint);

                            mDrawView.upPoint(imgPoint);
                            mDrawView.invalidate();
                            break;
                    }
                }

                // Runs on every event so zoom and offset changes show at once.
                updateMatrix();
                return true;
            }
        });
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
        // After the ad closes, this listener shows the saved toast in place of the one save shows
        // when no ad is loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Toast.makeText(MainActivity.this, R.string.toast_saved, Toast.LENGTH_SHORT).show();
            }
        });
        // Called only here, so the ad is loaded once, when the activity is created.
        requestNewInterstitial();

        // The picker opens as soon as the activity starts.
        pickImageFromGallery();
    }

    void pickImageFromGallery() {
        Toast.makeText(this, R.string.toast_select_picture, Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.intent_select_picture)), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or an empty result leaves the current image unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                mDisplayedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // Before API 29 a picture that cannot be decoded gives null.
                if (mDisplayedImage == null)
                    throw new IOException("Cannot decode " + uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception e) {
                        // Not fatal, the image is already loaded
                    }
                }
                // Media id is the last path segment, possibly prefixed with "type:"
                String id;
                // For example, a last segment of "image:42" gives "42", and a plain "42" gives
                // "42".
                String[] frags = uri.getLastPathSegment().split(":");
                if (frags.length > 1) {
                    id = frags[1];
                } else if (frags.length > 0) {
                    id = frags[0];
                } else {
                    id = uri.getLastPathSegment();
                }
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Uri mediaStoreUri = this.getUri();
                // Without a MediaStore row, the copy goes to the Pictures folder.
                String selectedImagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/path";
                // Looks up the MediaStore row with that _id to read the file path, which save uses
                // as the output folder and base name.
                Cursor imageCursor = managedQuery(mediaStoreUri, filePathColumn, "_id=?", new String[]{id}, null);
                if (imageCursor.moveToFirst()) {
                    selectedImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                // The path is split at the last '/'. For example, "/sdcard/DCIM/a.jpg" gives
                // folder "/sdcard/DCIM" and name "a.jpg".
                mImagePath = selectedImagePath.substring(0, selectedImagePath.lastIndexOf('/'));
                mImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf('/') + 1);

                Log.d(TAG, "Path: " + mImagePath);
                Log.d(TAG, "Image name: " + mImageName);
                // Bitmaps with a side over 4096 are scaled so the longer side becomes 4095,
                // keeping the aspect ratio. For example, 6000×4000 uses ratio 0.6825 and gives
                // 4095×2730.
                if (mDisplayedImage.getWidth() > 4096 || mDisplayedImage.getHeight() > 4096) {
                    final float ratio;
                    if (mDisplayedImage.getWidth() > mDisplayedImage.getHeight())
                        ratio = 4095f / mDisplayedImage.getWidth();
                    else
                        ratio = 4095f / mDisplayedImage.getHeight();
                    mDisplayedImage = Bitmap.createScaledBitmap(mDisplayedImage, (int) (mDisplayedImage.getWidth() * ratio), (int) (mDisplayedImage.getHeight() * ratio), true);
                }
                mImgView.setImageBitmap(mDisplayedImage);
                Log.v(TAG, "Bitmap size = " + mDisplayedImage.getWidth() + "x" + mDisplayedImage.getHeight());
                // Rebuilds the matrices for the new intrinsic size.
                updateMatrix();
                Toast.makeText(this, R.string.toast_howto, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.toast_load_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Chooses the external MediaStore table only when external storage is mounted, and the
     * internal one otherwise.
     */
    private Uri getUri() {
        String state = Environment.getExternalStorageState();
        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Needs a drawable in mImgView; onTouch calls it only after its null check, and
     * onActivityResult calls it after setting a bitmap. For example, a 1000×800 view and a
     * 2000×1000 image give a fit of min(0.5, 0.8) = 0.5 and a ratio of 0.4. That shows the image
     * at 800×400, and offsets of 0 give a translation of (100, 200).
     */
    void updateMatrix() {
        final int sw = mImgView.getWidth();
        final int sh = mImgView.getHeight();
        final int iw = mImgView.getDrawable().getIntrinsicWidth();
        final int ih = mImgView.getDrawable().getIntrinsicHeight();
        mMatrix.reset();

        final float ratioImgView = Math.min((float) sw / (float) iw, (float) sh / (float) ih);
        final float ratio = mZoom * ratioImgView;

        mMatrix.postTranslate((mXOffset + 1f) * (sw - iw * ratio) / 2, (mYOffset + 1f) * (sh - ih * ratio) / 2);
        // preScale applies the scale before the translation, so a bitmap point p maps to ratio × p
        // + t.
        mMatrix.preScale(ratio, ratio);

        if (!mMatrix.invert(mInverseMatrix)) {
            Log.e(TAG, "Fail to invert");
        }
        mImgView.setImageMatrix(mMatrix);
        mImgView.invalidate();
        mDrawView.invalidate();
    }

    /**
     * If getRegion throws a RuntimeException, the heal is abandoned and the toast_roi_too_close
     * message is shown.
     */
    public void heal(View v) {
        try {
            mLastRegion = mDrawView.getRegion(mDisplayedImage);
            mBtnHeal.setEnabled(false);
            mBtnHeal.setText(R.string.healing);
            // Only one task runs at a time. If one is already running, the button stays disabled
            // until its onPostExecute restores the label.
            if (mRunScript == null) {
                mRunScript = new RunScript();
                mRunScript.execute(mLastRegion);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException during heal operation", e);
            Toast.makeText(this, R.string.toast_roi_too_close, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Restores mHealedImage from the last region. The undo button stays disabled until the next
     * heal finishes, so each heal can be undone once.
     */
    public void undo(View v) {
        if (mHealedImage != null) {
            mBtnUndo.setEnabled(false);
            mLastRegion.undo(mHealedImage);
            mDrawView.invalidate();
        }
    }

    /**
     * Saves the healed copy if any heal has run, and otherwise the displayed image. The base name
     * loses its extension and gains "_e": "a.jpg" becomes "a_e". A name with no dot, or only a
     * leading dot, is kept as it is.
     */
    public void save(View v) {
        // Nothing to save until a picture is loaded.
        if (mImageName == null)
            return;
        String name = mImageName;
        if (name.indexOf(".") > 0) {
            name = name.substring(0, name.lastIndexOf(".")) + "_e";
        }
        if (!MediaStoreSaver.save((mHealedImage == null) ? mDisplayedImage : mHealedImage, mImagePath, name, this, (byte) 3)) {
            Toast.makeText(this, R.string.toast_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts loading the interstitial that save shows when isLoaded is true.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("86BE24D4D4CFADD8F50AB64801357060")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Runs the match search and the healing off the UI thread. The returned string carries
     * nothing.
     */
    private class RunScript extends AsyncTask<Region, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
         * after the background work ends.
         */
        Drawable d;

        @Override
        protected String doInBackground(Region... params) {

            // The match is searched in the unedited image, while the healing below is written into
            // mHealedImage.
            d = params[0].findMatch(mFindRegion, mRs, mDisplayedImage);

            // mHealedImage is created once, so successive heals build up on the same copy.
            if (mHealedImage == null) {
                mHealedImage = mDisplayedImage.copy(Bitmap.Config.ARGB_8888, true);
            }
            // The same bitmap is given as input and output.
            params[0].heal(mHealingScript, mRs, mHealedImage, mHealedImage);

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mDrawView.addDrawable(d);
            mDrawView.invalidate();
            // Showing mHealedImage means later strokes and saves work on the healed copy.
            mImgView.setImageBitmap(mHealedImage);
            mBtnHeal.setText(R.string.action_heal);
            mBtnUndo.setEnabled(true);
            // Clearing the task lets heal start another one.
            mRunScript = null;
        }
    }
}
