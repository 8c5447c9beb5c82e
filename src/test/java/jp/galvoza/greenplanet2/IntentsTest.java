/*
 * Robolectric tests of the activity's intent helpers: version info, sharing, mail, links and
 * app-private folders. Sharing is a sequence of calls: snsIntentPrepare, then the message and the
 * image, then snsIntentPost with a request code. That code comes back with the share result.
 * Images are shared as FileProvider content URIs, so they must sit under a path the provider
 * serves, such as the files directory.
 */
package jp.galvoza.greenplanet2;

import static engine.ShadowMainActivity.last;
import static jp.galvoza.greenplanet2.MainActivityTest.createApplicationFileDirectory;
import static jp.galvoza.greenplanet2.MainActivityTest.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    @Test
    public void versionAgreesWithBuildConfig() {
        final MainActivity activity = startGame();
        assertEquals(BuildConfig.VERSION_NAME, activity.getVersionName());
        assertEquals(BuildConfig.VERSION_CODE, activity.getVersionCode());
    }

    @Test
    public void shareSendsTheTextAndAFileProviderUriAndReportsTheResult() throws IOException {
        final MainActivity activity = startGame();
        // createApplicationFileDirectory creates files/tmp and returns its path; the image must
        // exist before it is added.
        final File image = new File(createApplicationFileDirectory(activity, "tmp"), "shot.png");
        assertTrue(image.createNewFile());
        activity.snsIntentPrepare();
        activity.snsIntentAddMessage("Score 100");
        activity.snsIntentAddImage(image.getPath());
        activity.snsIntentPost(5);
        // snsIntentPost starts the share for a result under the request code given, here 5.
        final IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals("Score 100", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        // The authority is the package name followed by ".fileprovider", and files/tmp/shot.png
        // maps to the files root path plus tmp/shot.png.
        assertEquals(Uri.parse("content://jp.galvoza.greenplanet2.fileprovider/files/tmp/shot.png"),
                started.intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // The result handler sends the request code, whether the result was RESULT_OK, and the
        // package set on the returned intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setPackage("com.example.sns"));
        assertArrayEquals(new Object[] { 5, true, "com.example.sns" }, last("nativeSocialDialogClosed"));

        // A file outside the provider's paths has no content URI.
        assertThrows(IllegalArgumentException.class,
                () -> activity.snsIntentAddImage(new File(activity.getCacheDir(), "shot.png").getPath()));
    }

    @Test
    public void mailerLinksAndFolders() {
        final MainActivity activity = startGame();
        // Arguments are the recipient, the subject and the body; the recipient is sent as a
        // one-element array.
        activity.reviewShowMailer("support@example.com", "Review", "Great game");
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Review", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Great game", mail.getStringExtra(Intent.EXTRA_TEXT));

        // openURL is private and is reached by reflection.
        callInstanceMethod(activity, "openURL", ClassParameter.from(String.class, "https://example.com/"));
        final Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.com/"), link.getData());

        // A nested name is created with its parent folders, and the absolute path of the directory
        // under getFilesDir is returned.
        final String path = createApplicationFileDirectory(activity, "saves/1");
        assertEquals(new File(activity.getFilesDir(), "saves/1").getAbsolutePath(), path);
        assertTrue(new File(path).isDirectory());
    }
}
