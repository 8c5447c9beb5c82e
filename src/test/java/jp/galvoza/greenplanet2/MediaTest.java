/*
 * Robolectric tests, using native graphics, of the activity's bitmap, image saving, text
 * rendering, movie texture and screen capture helpers. Pixel arrays use the order of PIXELS, row
 * by row. stringToBitmap is called twice: first with no buffer to get the size and pixel count,
 * then with a buffer of that count to fill it. The movie texture goes through open, play, stop,
 * update, bind and close. Screen capture cannot start here, but recordings in files/Library can
 * still be listed and removed.
 */
package jp.galvoza.greenplanet2;

import static jp.galvoza.greenplanet2.MainActivityTest.createApplicationFileDirectory;
import static jp.galvoza.greenplanet2.MainActivityTest.idle;
import static jp.galvoza.greenplanet2.MainActivityTest.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * Opaque red, green, blue and white in ARGB, forming a 2 by 2 image row by row.
     */
    private static final int[] PIXELS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };

    @Test
    public void createBitmapSwapsRedAndBlue() {
        // Red and blue are swapped: the red input reads back as blue, green is unchanged, and
        // index 2 lands at (0, 1) because rows are 2 wide.
        final Bitmap bitmap = MainActivity.createBitmap(PIXELS, 2, 2, Bitmap.Config.ARGB_8888);
        assertEquals(0xFF0000FF, bitmap.getPixel(0, 0));
        assertEquals(0xFF00FF00, bitmap.getPixel(1, 0));
        assertEquals(0xFFFF0000, bitmap.getPixel(0, 1));
    }

    @Test
    public void imagesAreSavedAsPng() {
        final MainActivity activity = startGame();
        // The empty string means no file was written, since files/tmp did not exist yet.
        assertEquals("", activity.saveTemporaryImage(2, 2, PIXELS));
        createApplicationFileDirectory(activity, "tmp");
        final String path = activity.saveTemporaryImage(2, 2, PIXELS);
        // The temporary image always goes to files/tmp/screenshot.png, so each save overwrites the
        // previous one.
        assertEquals(new File(activity.getFilesDir(), "tmp/screenshot.png").getPath(), path);
        assertEquals(2, BitmapFactory.decodeFile(path).getWidth());

        // Saving fails while external storage is not mounted; once it is, the image is written as
        // name.png in the app's external Pictures folder.
        assertFalse(activity.saveImage("photo", 2, 2, PIXELS));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(activity.saveImage("photo", 2, 2, PIXELS));
        final File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png");
        assertEquals(2, BitmapFactory.decodeFile(photo.getPath()).getHeight());
    }

    @Test
    public void stringToBitmapMeasuresThenFillsWhatFits() {
        final MainActivity activity = startGame();
        final int[] size = new int[2];
        // With a null buffer, only the size is written, and the return value is width times
        // height; the width is always even.
        final int count = activity.stringToBitmap("Score", 24f, true, null, 0, size);
        assertEquals(0, size[0] % 2);
        assertEquals(size[0] * size[1], count);
        assertTrue(count > 0);

        final int[] tooSmall = new int[count - 1];
        // A buffer one pixel short of the count is left all zero instead of being partly filled.
        activity.stringToBitmap("Score", 24f, true, tooSmall, count - 1, size);
        assertArrayEquals(new int[count - 1], tooSmall);
        final int[] pixels = new int[count];
        activity.stringToBitmap("Score", 24f, true, pixels, count, size);
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel != 0));

        final int[] untouched = { 5, 6 };
        // An empty string returns 0 and leaves the size array as it was.
        assertEquals(0, activity.stringToBitmap("", 24f, false, pixels, count, untouched));
        assertArrayEquals(new int[] { 5, 6 }, untouched);
    }

    @Test
    public void movieTextureFollowsThePlayer() throws IOException {
        final MainActivity activity = startGame();
        final File movie = new File(activity.getFilesDir(), "intro.mp4");
        new FileOutputStream(movie).close();
        final int[] size = new int[2];
        // With no media info for it, the shadow player refuses the file, as a player refuses one it can't read.
        assertFalse(activity.movieTextureOpen(movie.getPath(), size));
        // Closing after a failed open must be harmless, so that the next open starts clean.
        activity.movieTextureClose();
        // MediaInfo takes a duration of 5000 ms and no preparation delay, so the file now opens.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The shadow decodes nothing: it is given the video's size.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            setField(shadow, "videoWidth", 640);
            setField(shadow, "videoHeight", 360);
        });
        // On success, the video's width and height are written into size.
        assertTrue(activity.movieTextureOpen(movie.getPath(), size));
        assertArrayEquals(new int[] { 640, 360 }, size);

        activity.movieTexturePlay();
        assertTrue(activity.movieTextureIsPlaying());
        activity.movieTextureStop();
        assertFalse(activity.movieTextureIsPlaying());

        // Before any frame has arrived, bind fails and update returns false, though update still
        // writes the identity transform.
        assertFalse(activity.movieTextureBind(0));
        final float[] matrix = new float[16];
        final float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        assertFalse(activity.movieTextureUpdate(matrix));
        assertArrayEquals(identity, matrix, 0f);
        ((MovieTexture) getField(activity, "_movieTexture")).onFrameAvailable(null);
        assertTrue(activity.movieTextureUpdate(matrix));
        assertTrue(activity.movieTextureBind(0));

        activity.movieTextureClose();
        assertFalse(activity.movieTextureIsPlaying());
        // Closing stops playback and drops the texture, so bind fails again.
        assertFalse(activity.movieTextureBind(0));
    }

    @Test
    public void screenCaptureCannotStartHereButListsAndRemovesRecordings() throws IOException {
        final MainActivity activity = startGame();
        // Not recording counts as ready, with time -1 and an empty file list.
        assertTrue(activity.screenCaptureIsReady());
        assertEquals(-1f, activity.screenCaptureGetTime(), 0f);
        assertEquals(0, activity.screenCaptureGetFileList().length);
        // No machine here has an EGL display or a video encoder.
        assertFalse(activity.screenCaptureStart(320, 240, "clip", 0, 0f, 0f, 1f, 1f));
        // The failed start leaves the state unchanged, so a later start can be tried.
        assertTrue(activity.screenCaptureIsReady());
        assertEquals(-1f, activity.screenCaptureGetTime(), 0f);

        final File library = new File(activity.getFilesDir(), "Library");
        assertTrue(library.mkdirs());
        // Only .mp4 files are listed, so notes.txt is left out.
        for (final String name : new String[] { "a.mp4", "b.mp4", "notes.txt" }) {
            new FileOutputStream(new File(library, name)).close();
        }
        final String[] files = activity.screenCaptureGetFileList();
        // The list order is not fixed, so it is sorted before comparing.
        Arrays.sort(files);
        assertArrayEquals(new String[] { new File(library, "a.mp4").getAbsolutePath(), new File(library, "b.mp4").getAbsolutePath() }, files);
        // Absolute paths from the list are passed back to remove exactly those files.
        activity.screenCaptureRemoveFiles(new String[] { files[0] });
        assertArrayEquals(new String[] { files[1] }, activity.screenCaptureGetFileList());
        idle();
    }
}
