/*
 * Robolectric tests that drive the main activity end to end: a picture is picked through a fake
 * gallery provider, outlines are drawn with synthetic touch events, and heal, undo and save are
 * clicked while the shown bitmap, button states, toasts and inserted gallery rows are checked.
 * Media answers the id lookup with the path of the file that pick writes, and ShadowMedia decodes
 * that same file for MediaStore.Images.Media.getBitmap. setUp registers the provider and makes
 * AsyncTask work run inline before building the activity, so idling the main looper after a pick
 * or click completes it. Every test that needs a picture calls pick before touching or clicking.
 */
package fr.elriro.photohealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The config installs ShadowMedia for every test in the class, so a getBitmap call reaches the
 * file Media serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowMedia.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh root, where pick writes spot.png and the save test looks for the
     * copy; deleting it makes a later write fail.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Media mMedia;
    private MainActivity mActivity;
    private ImageView mImage;

    /** The gallery's MediaStore: the picked picture's row (id 42), and the rows that saving adds. */
    public static class Media extends ContentProvider {
        /**
         * pick sets mPath before delivering a result; mId is the only id whose lookup returns a
         * row, so setting it to another value makes that query come back empty.
         */
        String mPath, mId = "42";
        /**
         * Each ContentValues passed to insert, in order; the save test reads the first row's data
         * column and counts rows to see that a failed write adds none.
         */
        final List<ContentValues> mInserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A row is added only for the exact selection "_id=?" with the matching id, and it
            // holds just the path, filling a one-column projection.
            if ("_id=?".equals(selection) && mId.equals(args[0]))
                cursor.addRow(new Object[]{mPath});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mInserted.add(values);
            // The returned uri ends with the row's 1-based position: the first insert gives .../1.
            return ContentUris.withAppendedId(uri, mInserted.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri opens the file at mPath read-only, so whatever uri is read, the bytes are
            // those pick wrote.
            return ParcelFileDescriptor.open(new File(mPath), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The host's MediaStore.Images.Media.getBitmap, for which Robolectric's own shadow returns a blank picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed even when decoding throws; with an empty file and invalid data
            // disallowed, decoding yields null.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void setUp() {
        // The authority "media" matches the content uri that pick delivers; it is registered
        // before the activity is built so its first queries already reach it.
        mMedia = Robolectric.setupContentProvider(Media.class, "media");
        // Running AsyncTask work on the calling thread keeps loading and healing synchronous for
        // the tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mImage = mActivity.findViewById(R.id.imageview);
    }

    /** Vertical stripes, 4 pixels a period, with a dark spot of radius 3 at (24, 24) when spot is set. */
    private static Bitmap stripes(int w, int h, boolean spot) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, spot && Math.hypot(x - 24, y - 24) <= 3 ? Color.BLACK
                        : x % 4 < 2 ? Color.rgb(200, 180, 150) : Color.rgb(170, 150, 120));
        return b;
    }

    /** Picks the picture, written to spot.png; a null picture leaves the file empty. */
    private void pick(Bitmap picture, int resultCode) throws IOException {
        // The base name spot is what the save test expects to find again as spot_e.jpg in the same
        // folder.
        mMedia.mPath = mFolder.getRoot() + "/spot.png";
        try (FileOutputStream png = new FileOutputStream(mMedia.mPath)) {
            if (picture != null)
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        Uri uri = Uri.parse("content://media/external/images/media/42");
        ShadowActivity activity = shadowOf(mActivity);
        // Answers the request the activity started at setup with the result code and the uri of
        // row 42; getNextStartedActivityForResult removes that request, so pick works once per
        // test.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, new Intent().setData(uri));
        // Idling runs the posted load work, toasts included, before pick returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap shown() {
        // The cast needs a BitmapDrawable, so tests where no picture loads check getDrawable for
        // null instead.
        return ((BitmapDrawable) mImage.getDrawable()).getBitmap();
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // One pointer per x,y pair with ids 0, 1 and so on; times, meta state and flags are 0 and
        // precision 1.
        mImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Draws with one finger a circle of radius r round (cx, cy), in bitmap pixels: down, one move with
     * history, moves without, up.
     */
    private void outline(float cx, float cy, float r) {
        float[] p = RegionTest.circle(cx, cy, r);
        // Mapping through the image matrix turns bitmap pixels into view coordinates, so the
        // touches land where those pixels are shown.
        mImage.getImageMatrix().mapPoints(p);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The move starts at point 1 and each addBatch pushes the previous position into history,
        // so this event ends at point 11 with points 1 to 10 as historical samples.
        MotionEvent move = MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, p[2], p[3], 0);
        for (int k = 2; k < 12; k++)
            move.addBatch(k, p[2 * k], p[2 * k + 1], 1, 1, 0);
        mImage.dispatchTouchEvent(move);
        // Points 12 to 23 come one event each, then the up event returns to point 0.
        for (int k = 12; k < 24; k++)
            touch(MotionEvent.ACTION_MOVE, p[2 * k], p[2 * k + 1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling lets work posted by heal, undo or save finish before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheScreenAndAsksForAPicture() {
        assertFalse(mActivity.findViewById(R.id.btnHeal).isEnabled());
        assertFalse(mActivity.findViewById(R.id.btnUndo).isEnabled());
        assertTrue(mActivity.findViewById(R.id.overlay) instanceof DrawView);
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        Intent chooser = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
    }

    @Test
    public void loadShowsThePickedPicture() throws IOException {
        pick(stripes(48, 40, true), Activity.RESULT_OK);
        assertEquals(48, shown().getWidth());
        assertEquals(40, shown().getHeight());
        assertEquals(Color.BLACK, shown().getPixel(24, 24));
        assertEquals(mActivity.getString(R.string.toast_howto), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadScalesAnOversizedPicture() throws IOException {
        pick(stripes(5000, 10, false), Activity.RESULT_OK);
        // The long side is capped at 4095 with the aspect kept: the factor 4095/5000 is 0.819, and
        // a height of 10 becomes 8.19, truncated to 8.
        assertEquals(4095, shown().getWidth());
        assertEquals(8, shown().getHeight());
    }

    @Test
    public void loadWithoutAGalleryRowShowsThePicture() throws IOException {
        // The lookup of 42 finds no row, yet the picture still loads through openFile.
        mMedia.mId = "7";
        pick(stripes(48, 40, true), Activity.RESULT_OK);
        assertEquals(48, shown().getWidth());
    }

    @Test
    public void cancelledPickChangesNothing() throws IOException {
        pick(stripes(48, 40, true), Activity.RESULT_CANCELED);
        assertNull(mImage.getDrawable());
    }

    @Test
    public void undecodablePictureIsReportedAndTouchAndSaveDoNothing() throws IOException {
        // Decoding the empty file now gives null, so the later touch and save must leave the view
        // empty and insert no row.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pick(null, Activity.RESULT_OK);
        assertEquals(mActivity.getString(R.string.toast_load_error), ShadowToast.getTextOfLatestToast());
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        save();
        assertNull(mImage.getDrawable());
        assertTrue(mMedia.mInserted.isEmpty());
    }

    @Test
    public void outlineHealAndUndo() throws IOException {
        Bitmap picture = stripes(48, 48, true);
        pick(picture, Activity.RESULT_OK);
        // The spot of radius 3 lies inside a circle of radius 6, whose box with border spans 16 to
        // 32; a source shifted across by a multiple of 4 has a band equal to the destination's, a
        // zero difference to spread, and so reproduces the clean stripes exactly.
        outline(24, 24, 6);
        assertTrue(mActivity.findViewById(R.id.btnHeal).isEnabled());

        click(R.id.btnHeal);
        Bitmap clean = stripes(48, 48, false);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                assertEquals(clean.getPixel(x, y), shown().getPixel(x, y));
        assertTrue(mActivity.findViewById(R.id.btnUndo).isEnabled());

        click(R.id.btnUndo);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                assertEquals(picture.getPixel(x, y), shown().getPixel(x, y));
        assertFalse(mActivity.findViewById(R.id.btnUndo).isEnabled());
    }

    @Test
    public void twoFingersPanAndZoomAndDropTheStroke() throws IOException {
        pick(stripes(48, 48, true), Activity.RESULT_OK);
        // mapRadius(1) gives the matrix's current zoom factor.
        float scale = mImage.getImageMatrix().mapRadius(1);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at index 1; the finger distance grows from hypot(100,100) to
        // hypot(160,160), a ratio of 1.6, the zoom the assertion expects.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 80, 80, 240, 240);
        assertEquals(1.6f * scale, mImage.getImageMatrix().mapRadius(1), 1e-3f);

        // With the stroke dropped there is no outline, and Region rejects an empty outline with
        // the same exception as one too close to the edge, hence the same toast.
        click(R.id.btnHeal);
        assertEquals(mActivity.getString(R.string.toast_roi_too_close), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void healTooCloseToTheEdgeChangesNothing() throws IOException {
        Bitmap picture = stripes(48, 48, true);
        pick(picture, Activity.RESULT_OK);
        // A radius of 3 at x = 4 gives minX = 1 and a box left of 1 - 2 = -1, which Region
        // rejects, so the picture must stay untouched.
        outline(4, 24, 3);
        click(R.id.btnHeal);
        assertEquals(mActivity.getString(R.string.toast_roi_too_close), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.findViewById(R.id.btnHeal).isEnabled());
        assertFalse(mActivity.findViewById(R.id.btnUndo).isEnabled());
        assertTrue(picture.sameAs(shown()));
    }

    @Test
    public void saveWritesACopyBesideThePicture() throws IOException {
        pick(stripes(48, 40, true), Activity.RESULT_OK);
        save();
        File copy = new File(mFolder.getRoot(), "spot_e.jpg");
        assertEquals(48, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        assertEquals(copy.getAbsolutePath(), mMedia.mInserted.get(0).getAsString("_data"));
        assertEquals(mActivity.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());

        // The second write fails, and the row count staying at 1 shows that nothing is inserted
        // after a failed write.
        mFolder.delete();
        save();
        assertEquals(mActivity.getString(R.string.toast_save_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mMedia.mInserted.size());
    }

    private void save() {
        // The save button is taken as the third child of the undo button's parent, so this depends
        // on the layout's order.
        ViewGroup buttons = (ViewGroup) mActivity.findViewById(R.id.btnUndo).getParent();
        buttons.getChildAt(2).performClick();
    }
}
