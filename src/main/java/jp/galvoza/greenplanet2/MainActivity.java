/*
 * Hosts the native game and connects it to Android services: user consent, ads, billing, Firebase
 * analytics and remote config, dialogs, a web popup, image saving and text rasterizing. onCreate
 * sets up full screen and a safe-area listener, then runs the consent flow, whose result posts
 * gemeInitialize to the UI thread; that marks the game initialized, creates the store and calls
 * nativeGameStart. Public methods carry requests into Android, many hopping to the UI thread, and
 * results flow back through the native* methods. The static _instance, the safe-area insets and
 * the mGameInitialized and mCanAdRequest flags are the state most of these paths share.
 */
package jp.galvoza.greenplanet2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.galvoza.os.iab.Payment;
import jp.galvoza.os.iab.Product;
import jp.galvoza.os.iab.StoreManager;

@Keep
public class MainActivity extends NativeActivity
{
    static { System.loadLibrary( "GreenPlanet2" ); }

    /**
     * Ad type indices used on both sides of the native bridge, as in ADLoadRequest and
     * ADSetVisible.
     */
    public static final int ADTypeBanner = 0;
    public static final int ADTypeRewardedVideo = 1;
    public static final int ADTypeInterstitial = 2;
    public static final int ADBannerTopMargin = 0;

    private static final boolean LoadingViewEnable = false;
    private static final boolean INCLUDE_CORNER_RADIUS_IN_SAFE_AREA = false;

    /**
     * Both helpers are created with the activity and kept for its lifetime; the movieTexture* and
     * screenCapture* methods below only forward to them.
     */
    private MovieTexture _movieTexture = new MovieTexture();
    private ScreenCapture _screenCapture = new ScreenCapture();

    /**
     * Result of the alert currently open: reset to 0 when it is shown, set to 1 only by its
     * positive button, and reported when it is dismissed.
     */
    private int mAlertButtonIndex;
    /**
     * Quit dialog texts, holding English defaults until setQuitConfirmDialogMessage replaces them.
     */
    private String _quitDialogMessage = "Are you sure you want to exit?";
    private String _quitDialogYesButtonTitle = "Yes";
    private String _quitDialogCancelButtonTitle = "No";

    /**
     * Set in onCreate and returned by getInstance; many callbacks and helpers reach the activity
     * through it instead of through this.
     */
    private static MainActivity _instance;
    private AdView _adView;
    private RewardedAd _rewardedVideoAd;
    private InterstitialAd _interstitialAd;

    /**
     * _adsMainLayout is the content view and the anchor for the banner popup; _adsPopupWindow and
     * _adsLayout hold the banner and are built on the first ADBannerSetVisible call that finds a
     * banner view.
     */
    private LinearLayout _adsMainLayout;
    private PopupWindow _adsPopupWindow;
    private LinearLayout _adsLayout;

    /**
     * _adsInited records that the banner popup exists; _adsBannerWidth is its width including the
     * margin, used to center it.
     */
    private boolean _adsInited = false;
    private int _adsBannerWidth = 0;

    /**
     * Both stay null until setupGoogleAnalytics runs; analytics events are dropped and remote
     * config fetches skipped while they are null.
     */
    private static FirebaseAnalytics _firebaseAnalytics;
    private static FirebaseRemoteConfig _firebaseRemoteConfig;
    /**
     * Launch intent kept by gemeInitialize when ads may be requested; setupGoogleAnalytics checks
     * it for a pending dynamic link.
     */
    private Intent mDynamicLinkIntent;

    private PopupWindow mOverlayWindow;

    /**
     * Wanted state of the loading overlay, written before a show or hide task is posted and read
     * by that task when it runs.
     */
    boolean mLoadingWindowVisible = false;
    PopupWindow mLoadingWindow;

    private StoreManager mStoreManager;

    private PopupWindow mWebViewWindow;

    private Paint mPaint;
    /**
     * Latest safe-area insets in pixels from the insets listener; the top value is where the
     * banner is placed.
     */
    private Rect mSafeAreaInsets;

    /**
     * mGameInitialized is true from gemeInitialize until gameTerminate and gates the pause, resume
     * and teardown work; mCanAdRequest holds the consent result and gates every ad load.
     */
    private boolean mGameInitialized;
    private boolean mCanAdRequest;
    /**
     * Lock and monitor shared by the consume worker thread and the onStoreConsume callback.
     */
    private final Object mSync;

    public MainActivity() {
        super();
        // The text Paint is created lazily by stringToBitmap.
        mPaint = null;
        mSafeAreaInsets = new Rect(0, 0, 0, 0);
        mGameInitialized = false;
        mCanAdRequest = false;
        mSync = new Object();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        DebugTrace("onCreate");
        super.onCreate(savedInstanceState);
        // _instance must be set before the layout is built and before anything calls getInstance.
        MainActivity._instance = this;
        // An empty layout becomes the content view so the banner popup has an anchor view attached
        // to the window.
        this._adsMainLayout = new LinearLayout(MainActivity._instance);
        final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        MainActivity._instance.setContentView(_adsMainLayout, params);
        // Full screen and the insets listener are installed before consent starts, so safe-area
        // values can reach native code before the game starts.
        setFullScreen();
        setSafeAreaChangedHandler();
        // The game starts only after the consent flow reports back through gameInitializeRequest.
        startConsentInformation();
        DebugTrace("onCreate: success.");
    }

    /**
     * Ask for a consent update and show the form if needed, then start the game with the result of
     * canRequestAds. A failed update or a consent form error still starts the game.
     */
    private void startConsentInformation() {
        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        DebugTrace("UMP", "canRequestAds = " + consentInformation.canRequestAds());
        final MainActivity activity = this;
        consentInformation.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build(),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        DebugTrace("UMP", "canRequestAds = " + consentInformation.canRequestAds());
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        if (formError != null) {
                                            DebugTrace("UMP", String.format("loadAndShowConsent failed: %s: %s", formError.getErrorCode(), formError.getMessage()));
                                        }
                                        DebugTrace("UMP", "canRequestAds = " + consentInformation.canRequestAds());
                                        DebugTrace("UMP", "consentStatus = " + consentInformation.getConsentStatus());
                                        DebugTrace("UMP", "privacyOptionsRequirementStatus = " + consentInformation.getPrivacyOptionsRequirementStatus());
                                        // canRequestAds is read again after the form closes, so
                                        // the game gets the status the user just chose.
                                        MainActivity.this.gameInitializeRequest(consentInformation.canRequestAds());
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        DebugTrace("UMP", String.format("requestConsentInfoUpdate failed:%s :%s", formError.getErrorCode(), formError.getMessage()));
                        // A failed update still starts the game, with whatever canRequestAds
                        // reports at that point.
                        MainActivity.this.gameInitializeRequest(consentInformation.canRequestAds());
                    }
                });
    }

    /**
     * Recomputes the safe-area insets on every insets dispatch and pushes them, plus a preferred
     * banner frame, to native code.
     */
    private void setSafeAreaChangedHandler() {
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // Use Android 11+ API if valid
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Per side, the union of the system-bar and display-cutout insets.
                Insets rawSafeInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = rawSafeInsets.left;
                top = rawSafeInsets.top;
                right = rawSafeInsets.right;
                bottom = rawSafeInsets.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                // Before Android 11 each side takes the larger of the system window inset and the
                // cutout's safe inset; a status bar top of 63 and a cutout top of 80 give a top of
                // 80.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout != null) {
                        left = Math.max(left, displayCutout.getSafeInsetLeft());
                        top = Math.max(top, displayCutout.getSafeInsetTop());
                        right = Math.max(right, displayCutout.getSafeInsetRight());
                        bottom = Math.max(bottom, displayCutout.getSafeInsetBottom());
                    }
                }
            }
            // Stored for ADGetFrame and the banner code, which place the banner at this top inset.
            mSafeAreaInsets.set(left, top, right, bottom);
            nativeSafeAreaChanged(left, top, right, bottom);
            int width = AdSize.BANNER.getWidthInPixels(getInstance());
            int height = AdSize.BANNER.getHeightInPixels(getInstance());
            // The banner is centered horizontally below the top inset: a 1080 px wide view and a
            // 640 px banner give x = (1080 - 640) / 2 = 220.
            nativePreferredBannerAdFrame((v.getWidth() - width) / 2, top, width, height);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and lays content out behind
     * them; the insets listener supplies the area to keep clear.
     */
    private void setFullScreen() {
        MainActivity._instance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain, since a dialog or another window taking focus can bring
        // the system bars back.
        if (hasFocus) {
            setFullScreen();
        }
    }

    @Override
    protected void onStart() {
        DebugTrace("onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugTrace("onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        DebugTrace("onPause");
        // Before gemeInitialize has run, the banner and store do not exist, so forwarding pause
        // and resume waits for initialization.
        if (mGameInitialized) {
            if (_adView != null) {
                _adView.pause();
            }
            if (mStoreManager != null) {
                mStoreManager.onPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugTrace("onResume");
        super.onResume();
        if (mGameInitialized) {
            if (_adView != null) {
                _adView.resume();
            }
            if (mStoreManager != null) {
                mStoreManager.onResume();
            }
        }
        // Full screen is reapplied on every resume, whether or not the game is initialized.
        setFullScreen();
    }

    @Override
    protected void onDestroy() {
        DebugTrace("onDestroy");
        // gameTerminate does nothing unless the game was initialized.
        gameTerminate();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String packageName = null;
        // The package name stays null unless the result is OK and the intent names a package or a
        // component.
        if (Activity.RESULT_OK == resultCode && data != null) {
            if (data.getPackage() != null) {
                packageName = data.getPackage();
            }
            else {
                final ComponentName componentName = data.getComponent();
                if (componentName != null) {
                    packageName = componentName.getPackageName();
                }
            }
        }
        // Every result is forwarded, including canceled ones, which arrive with a false flag.
        nativeSocialDialogClosed(requestCode, Activity.RESULT_OK == resultCode, packageName);
    }

    public void showQuitConfirmDialog() {
        // Dialogs must be built and shown on the UI thread, so the work is posted there.
        runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
	            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.getInstance(), R.style.AwesomeDialogTheme))
	                .setMessage(_quitDialogMessage)
	                .setPositiveButton(_quitDialogYesButtonTitle, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(final DialogInterface dialog, final int which) {
	                        // Yes sends the task to the background instead of finishing the
	                        // activity; No and dismissal do nothing.
	                        MainActivity._instance.moveTaskToBack(true);
	                    }
	                })
	                .setNegativeButton(_quitDialogCancelButtonTitle, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(final DialogInterface dialog, final int which) {
	                    }
	                })
	                .setOnDismissListener(new DialogInterface.OnDismissListener() {
	                    @Override
	                    public void onDismiss(final DialogInterface dialog) {
	                    }
	                }).show();
            }
        });
    }

    /**
     * Affects only quit dialogs shown after this call, because the texts are read when the dialog
     * is built.
     */
    public void setQuitConfirmDialogMessage(final String message, final String cancelButtonTitle, final String yesButtonTitle) {
        _quitDialogMessage = message;
        _quitDialogCancelButtonTitle = cancelButtonTitle;
        _quitDialogYesButtonTitle = yesButtonTitle;
    }

    /**
     * Shows a dialog whose title, message and buttons appear only for non-null arguments, and
     * reports the tag with the chosen button index to native code when it closes.
     */
    public void showAlert(final int tag, final String title, final String message, final String cancelButtonTitle, final String otherButtonTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.getInstance(), R.style.AwesomeDialogTheme));
                if (title != null) {
                    builder.setTitle(title);
                }
                if (message != null) {
                    builder.setMessage(message);
                }
                if (otherButtonTitle != null) {
                    builder.setPositiveButton(otherButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            MainActivity.DebugTrace("Alert", "onClick(Positive) button = " + which);
                            mAlertButtonIndex = 1;
                        }
                    });
                }
                if (cancelButtonTitle != null) {
                    builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            MainActivity.DebugTrace("Alert", "onClick(Negative) button = " + which);
                            mAlertButtonIndex = 0;
                        }
                    });
                }
                // The result is reported from the dismiss listener, which runs after any button's
                // click listener, so the index is final here; a dismissal without a button, such
                // as the back key, reports 0 like the cancel button.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        MainActivity.DebugTrace("Alert", "onDismiss");
                        MainActivity.this.nativeAlertClosed(tag, mAlertButtonIndex);
                    }
                });
                // Reset before showing so a value left by an earlier alert cannot leak into this
                // one.
                mAlertButtonIndex = 0;
                builder.show();
            }
        });
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Keep
    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * These forward to SNSIntent; each add call tags its string as text, an image path or a video
     * path.
     */
    public void snsIntentPrepare() {
        SNSIntent.prepare();
    }

    public void snsIntentAddMessage(final String message) {
        SNSIntent.add(SNSIntent.ItemTypeText, message);
    }

    public void snsIntentAddImage(final String filePath) {
        SNSIntent.add(SNSIntent.ItemTypeImage, filePath);
    }

    public void snsIntentAddVideo(final String filePath) {
        SNSIntent.add(SNSIntent.ItemTypeVideo, filePath);
    }

    public void snsIntentPost(final int listType) {
        SNSIntent.post(listType);
    }

    /**
     * Scheduling and canceling are forwarded unchanged to LocalNotification.
     */
    public void localNotificationSchedule(final int category, final int identifier, final int fireSec, final int fireHour, final String message) {
        LocalNotification.scheduleLocalNotification(category, identifier, fireSec, fireHour, message);
    }

    public void localNotificationCancelAll(final int[] ids) {
        LocalNotification.cancelAllLocalNotifications(ids);
    }

    /**
     * Any open movie is closed first. On success the video's width and height go into size[0] and
     * size[1]; on failure size is left untouched and false is returned.
     */
    public boolean movieTextureOpen(final String filename, final int[] size) {
        movieTextureClose();
        final Rect rect = new Rect();
        if (!_movieTexture.loadFromFile(filename, rect)) {
            return false;
        }
        size[0] = rect.width();
        size[1] = rect.height();
        return true;
    }

    public void movieTextureClose() {
        _movieTexture.unload();
    }

    public void movieTexturePlay() {
        _movieTexture.play();
    }

    public void movieTextureStop() {
        _movieTexture.stop();
    }

    public boolean movieTextureIsPlaying() {
        return _movieTexture.isPlaying();
    }

    public boolean movieTextureBind(final int index) {
        return _movieTexture.bind(index);
    }

    public boolean movieTextureUpdate(final float[] array) {
        return _movieTexture.updateFrame(array);
    }

    /**
     * Screen capture calls forward to the single ScreenCapture instance; the texture id and the u0
     * to v1 coordinates pass through unchanged.
     */
    public boolean screenCaptureIsReady() {
        return _screenCapture.isReady();
    }

    public boolean screenCaptureStart(final int width, final int height, final String filename, final int texture, final float u0, final float v0, final float u1, final float v1) {
        return _screenCapture.start(width, height, filename, texture, u0, v0, u1, v1);
    }

    public String screenCaptureStop() {
        return _screenCapture.stop();
    }

    public void screenCaptureCancel() {
        _screenCapture.cancel();
    }

    public void screenCaptureUpdate() {
        _screenCapture.update();
    }

    public float screenCaptureGetTime() {
        return _screenCapture.getTime();
    }

    public String[] screenCaptureGetFileList() {
        return _screenCapture.getFileList();
    }

    public void screenCaptureRemoveFiles(final String[] paths) {
        _screenCapture.removeFiles(paths);
    }

    /**
     * Writes the pixels as a PNG to tmp/screenshot.png under the app's files directory, replacing
     * any earlier file, and returns that path, or an empty string if writing failed.
     */
    public String saveTemporaryImage(final int width, final int height, final int[] pixels) {
        String result = "";
        // Pixels go through createBitmap, which swaps the red and blue channels.
        final Bitmap bitmap = createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        final String path = new File(getFilesDir(), "tmp").getPath() + "/" + "screenshot.png";
        final File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(path));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            // The path is returned only after compress and flush finish without an exception.
            result = path;
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On both paths the bitmap is recycled and the stream closed; a failure while closing
            // is ignored.
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                stream.close();
            } catch (Exception ex) {}
        }
        return result;
    }

    private boolean isExternalStorageWritable() {
        final String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    private boolean isExternalStorageReadable() {
        final String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    /**
     * Like saveTemporaryImage, but writes imageName.png into the app's external Pictures directory
     * and returns a boolean; it returns false at once if external storage is not mounted writable.
     */
    public boolean saveImage(final String imageName, final int width, final int height, final int[] pixels) {
        boolean result = false;
        if (!isExternalStorageWritable()) {
            return result;
        }
        final Bitmap bitmap = createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        final String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/" + imageName + ".png";
        final File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(path));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            result = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
        // The media scanner is told about the file so it is indexed as image/png.
        MediaScannerConnection.scanFile(getInstance(), new String[] { path }, new String[] { "image/png" }, null);
        return result;
    }

    /**
     * Sends an intent typed message/rfc822, which mail apps handle, prefilled with one recipient,
     * a subject and a body.
     */
    public void reviewShowMailer(final String address, final String title, final String body) {
        DebugTrace("mail: [" + address + "] [" + title + "] [" + body + "]");
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        this.startActivity(intent);
    }

    /**
     * Copies an int pixel array into a new bitmap through a color matrix: output red takes input
     * blue, output blue takes input red, green and alpha are unchanged. The stride equals width,
     * so pixels must hold at least width * height entries.
     */
    public static Bitmap createBitmap(final int[] pixels, final int width, final int height, final Bitmap.Config config) {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final ColorMatrix colorMatrix = new ColorMatrix(new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                                                                      0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                                                                      1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                                                                      0.0f, 0.0f, 0.0f, 1.0f, 0.0f });
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        final Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        new Canvas(bitmap).drawBitmap(pixels, 0, width, 0, 0, width, height, false, paint);
        return bitmap;
    }

    /**
     * For the banner, returns its size plus an 8 dp margin in each dimension; at density 2 the
     * 320x50 dp banner is 640x100 px, plus 16 px gives 656x116. Other ad types report 0x0.
     */
    public void ADGetSize(final int adIndex, final int[] size) {
        if (adIndex == ADTypeBanner) {
            // 8 dp in pixels. Both dimensions are padded by this margin to match the banner popup
            // size.
            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
            final int width = AdSize.BANNER.getWidthInPixels(getInstance()) + margin;
            final int height = AdSize.BANNER.getHeightInPixels(getInstance()) + margin;
            size[0] = width;
            size[1] = height;
        }
        else {
            size[0] = size[1] = 0;
        }
    }

    /**
     * Banner frame as x, y, width, height without the margin, centered horizontally in the decor
     * view at the top safe inset; other types get an all-zero frame.
     */
    public void ADGetFrame(final int adIndex, final int[] frame) {
        if (adIndex == ADTypeBanner) {
            final int width = AdSize.BANNER.getWidthInPixels(getInstance());
            final int height = AdSize.BANNER.getHeightInPixels(getInstance());
            final int x = (getWindow().getDecorView().getWidth() - width) / 2;
            final int y = mSafeAreaInsets.top;
            frame[0] = x;
            frame[1] = y;
            frame[2] = width;
            frame[3] = height;
        } else {
            frame[0] = frame[1] = frame[2] = frame[3] = 0;
        }
    }

    @Keep
    public void ADLoadRequest(final int ad_index) {
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (ad_index) {
                    case ADTypeBanner: {
                        MainActivity.this.ADBannerLoadRequest();
                        break;
                    }
                    case ADTypeRewardedVideo: {
                        MainActivity.this.ADRewardedVideoLoadRequest();
                        break;
                    }
                    case ADTypeInterstitial: {
                        MainActivity.this.ADInterstitialLoadRequest();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Same dispatch as ADLoadRequest, for showing or hiding.
     */
    public void ADSetVisible(final int ad_index, final boolean is_visible) {
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (ad_index) {
                    case ADTypeBanner: {
                        MainActivity.this.ADBannerSetVisible(is_visible);
                        break;
                    }
                    case ADTypeRewardedVideo: {
                        MainActivity.this.ADRewardedVideoSetVisible(is_visible);
                        break;
                    }
                    case ADTypeInterstitial: {
                        MainActivity.this.ADInterstitialSetVisible(is_visible);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Creates, configures and loads the banner view once; while _adView exists, later calls return
     * without reloading. Nothing happens without consent to request ads.
     */
    private void ADBannerLoadRequest() {
        if (!mCanAdRequest) {
            return;
        }
        if (_adView == null) {
            _adView = new AdView(_instance);
            _adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
            _adView.setAdSize(AdSize.BANNER);
            _adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Reports the same centered frame as ADGetFrame, computed when the ad arrives.
                    final int width = AdSize.BANNER.getWidthInPixels(getInstance());
                    final int height = AdSize.BANNER.getHeightInPixels(getInstance());
                    final int x = (getWindow().getDecorView().getWidth() - width) / 2;
                    final int y = mSafeAreaInsets.top;
                    nativeAdLoaded(MainActivity.ADTypeBanner, x, y, width, height);
                }

                @Override
                public void onAdFailedToLoad(final LoadAdError loadAdError) {
                    final int code = loadAdError.getCode();
                    nativeAdError(MainActivity.ADTypeBanner, code);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {
                }
            });
            final AdRequest adRequest = new AdRequest.Builder().build();
            _adView.loadAd(adRequest);
        }
    }

    /**
     * Does nothing until a banner view exists. The first call wraps the banner in a popup sized to
     * the banner plus margin; every call then shows it centered below the top safe inset or
     * dismisses it.
     */
    private void ADBannerSetVisible(final boolean is_visible) {
        if (_adView == null) {
            return;
        }
        if (!_adsInited) {
            _adsInited = true;
            _adsPopupWindow = new PopupWindow(MainActivity._instance);
            // Banner size plus an 8dp margin.
            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
            final int adjustWidth = AdSize.BANNER.getWidthInPixels(getInstance()) + margin;
            final int adjustHeight = AdSize.BANNER.getHeightInPixels(getInstance()) + margin;
            _adsPopupWindow.setWindowLayoutMode(adjustWidth, adjustHeight);
            _adsPopupWindow.setWidth(adjustWidth);
            _adsPopupWindow.setHeight(adjustHeight);
            // With clipping off the popup may extend past the screen bounds instead of being
            // shifted inside them.
            _adsPopupWindow.setClippingEnabled(false);
            _adsLayout = new LinearLayout(MainActivity._instance);
            _adsLayout.setPadding(0, 0, 0, 0);
            final ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            _adsLayout.setOrientation(LinearLayout.VERTICAL);
            _adsLayout.addView(_adView, layoutParams);
            _adsPopupWindow.setContentView(_adsLayout);
            _adsBannerWidth = adjustWidth;
        }
        if (is_visible) {
            // For example, a 1080 px wide view and a 656 px popup give x = 212.
            final int x = (int) ((getWindow().getDecorView().getWidth() - _adsBannerWidth) * 0.5f);
            final int y = mSafeAreaInsets.top;
            // With no gravity, x and y are absolute window coordinates.
            _adsPopupWindow.showAtLocation(_adsMainLayout, Gravity.NO_GRAVITY, x, y);
        }
        else {
            _adsPopupWindow.dismiss();
        }
        _adsPopupWindow.update();
    }

    /**
     * Starts a load only when no rewarded ad is held; a loaded ad is stored and native code is
     * told with an empty frame.
     */
    private void ADRewardedVideoLoadRequest() {
        if (!mCanAdRequest) {
            return;
        }
        if (_rewardedVideoAd == null) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, getResources().getString(R.string.rewarded_video_ad_unit_id),
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            _rewardedVideoAd = rewardedAd;
                            nativeAdLoaded(MainActivity.ADTypeRewardedVideo, 0, 0, 0, 0);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            nativeAdError(MainActivity.ADTypeRewardedVideo, loadAdError.getCode());
                            _rewardedVideoAd = null;
                        }
                    });
        }
    }

    /**
     * Shows the stored ad when asked to be visible; a hide request, or no loaded ad, does nothing.
     */
    private void ADRewardedVideoSetVisible(final boolean is_visible) {
        if (_rewardedVideoAd != null && is_visible) {
            _rewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // The reference is dropped as soon as the ad shows, so the next ADLoadRequest
                    // loads a new ad and this one is not shown twice.
                    _rewardedVideoAd = null;
                    nativeAdOpened(MainActivity.ADTypeRewardedVideo);
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    nativeAdError(MainActivity.ADTypeRewardedVideo, adError.getCode());
                }
                @Override
                public void onAdDismissedFullScreenContent() {
                    nativeAdClosed(MainActivity.ADTypeRewardedVideo);
                }
            });
            // The reward amount reaches native code through nativeAdRewarded, separately from the
            // closed event.
            _rewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    nativeAdRewarded(MainActivity.ADTypeRewardedVideo, rewardItem.getAmount());
                }
            });
        }
    }

    /**
     * Loads an interstitial only when none is held; its full-screen callbacks are attached as soon
     * as it loads, so they are in place before any show.
     */
    private void ADInterstitialLoadRequest() {
        if (!mCanAdRequest) {
            return;
        }
        if (_interstitialAd == null) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            final String unitId = getResources().getString(R.string.interstitial_ad_unit_id);
            InterstitialAd.load(getInstance(), unitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    _interstitialAd = interstitialAd;
                    _interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            nativeAdClosed(MainActivity.ADTypeInterstitial);
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            nativeAdError(MainActivity.ADTypeInterstitial, adError.getCode());
                        }
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            _interstitialAd = null;
                            nativeAdOpened(MainActivity.ADTypeInterstitial);
                        }
                    });
                    nativeAdLoaded(MainActivity.ADTypeInterstitial, 0, 0, 0, 0);
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    _interstitialAd = null;
                    MainActivity.this.nativeAdError(MainActivity.ADTypeInterstitial, loadAdError.getCode());
                }
            });
        }
    }

    /**
     * Shows the held interstitial, if one is loaded.
     */
    private void ADInterstitialSetVisible(final boolean is_visible) {
        if (_interstitialAd != null) {
            _interstitialAd.show(getInstance());
        }
    }

    /**
     * Each non-null string goes under category, param1 or param2; null ones are left out of the
     * bundle.
     */
    private Bundle prepareForEventWithCategory(final String category, final String param1, final String param2) {
        final Bundle bundle = new Bundle();
        if (category != null) {
            bundle.putString("category", category);
        }
        if (param1 != null) {
            bundle.putString("param1", param1);
        }
        if (param2 != null) {
            bundle.putString("param2", param2);
        }
        return bundle;
    }

    /**
     * Hyphens in event names become underscores, so stage-clear is logged as stage_clear. Events
     * are dropped while analytics is not set up.
     */
    private void dispatchEventWithName(final String name, final Bundle bundle) {
        final String nameWithUnder = name.replace("-", "_");
        if (_firebaseAnalytics != null) {
            _firebaseAnalytics.logEvent(nameWithUnder, bundle);
        }
    }

    /**
     * The overloads differ only in bundle contents: value goes under value, and each valueNameN
     * with its valueN is added only when that name is non-null.
     */
    public void analyticsTrackEvent(final String name) {
        final Bundle bundle = new Bundle();
        dispatchEventWithName(name, bundle);
    }

    public void analyticsTrackEvent(final String name, final long value) {
        final Bundle bundle = new Bundle();
        bundle.putLong("value", value);
        dispatchEventWithName(name, bundle);
    }

    public void analyticsTrackEvent(final String category, final String name, final long value) {
        final Bundle bundle = prepareForEventWithCategory(category, null, null);
        bundle.putLong("value", value);
        dispatchEventWithName(name, bundle);
    }

    public void analyticsTrackEvent(final String category, final String name, final String param1, final String param2) {
        dispatchEventWithName(name, prepareForEventWithCategory(category, param1, param2));
    }

    public void analyticsTrackEvent(final String category, final String name, final String param1, final String param2, final long value) {
        final Bundle bundle = prepareForEventWithCategory(category, param1, param2);
        bundle.putLong("value", value);
        dispatchEventWithName(name, bundle);
    }

    public void analyticsTrackEvent(final String category, final String name, final String param1, final String param2, final String valueName1, final long value1) {
        final Bundle bundle = prepareForEventWithCategory(category, param1, param2);
        if (valueName1 != null) {
            bundle.putString("value1Name", valueName1);
            bundle.putLong("value1", value1);
        }
        dispatchEventWithName(name, bundle);
    }

    public void analyticsTrackEvent(final String category, final String name, final String param1, final String param2, final String valueName1, final long value1, final String valueName2, final long value2) {
        final Bundle bundle = prepareForEventWithCategory(category, param1, param2);
        if (valueName1 != null) {
            bundle.putString("value1Name", valueName1);
            bundle.putLong("value1", value1);
        }
        if (valueName2 != null) {
            bundle.putString("value2Name", valueName2);
            bundle.putLong("value2", value2);
        }
        dispatchEventWithName(name, bundle);
    }

    public void analyticsTrackEvent(final String category, final String name, final String param1, final String param2, final String valueName1, final long value1, final String valueName2, final long value2, final String valueName3, final long value3) {
        final Bundle bundle = prepareForEventWithCategory(category, param1, param2);
        if (valueName1 != null) {
            bundle.putString("value1Name", valueName1);
            bundle.putLong("value1", value1);
        }
        if (valueName2 != null) {
            bundle.putString("value2Name", valueName2);
            bundle.putLong("value2", value2);
        }
        if (valueName3 != null) {
            bundle.putString("value3Name", valueName3);
            bundle.putLong("value3", value3);
        }
        dispatchEventWithName(name, bundle);
    }

    /**
     * Fetches remote config with the given minimum interval and, whether or not the fetch
     * succeeded, hands the known keys and their string values to native code. Does nothing until
     * setupGoogleAnalytics has created the config instance.
     */
    public void fetchFirebaseRemoteConfig(final long interval) {
        if (_firebaseRemoteConfig != null) {
            _firebaseRemoteConfig.fetch(interval).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // fetchAndActivate returns a task that is not awaited, so the values read
                        // below are those active at this moment.
                        _firebaseRemoteConfig.fetchAndActivate();
                    }
                    // With no keys, native code receives length 0 and null arrays; otherwise
                    // keys[i] pairs with data[i].
                    String[] keys = null;
                    String[] data = null;
                    int length = 0;
                    final Set<String> keysWithPrefix = _firebaseRemoteConfig.getKeysByPrefix(null);
                    if (keysWithPrefix != null) {
                        final int size = keysWithPrefix.size();
                        if (size > 0) {
                            keys = new String[size];
                            keysWithPrefix.toArray(keys);
                            data = new String[size];
                            for (int i = 0; i < size; ++i) {
                                data[i] = _firebaseRemoteConfig.getString(keys[i]);
                            }
                        }
                        length = size;
                    }
                    MainActivity.nativeFetchRemoteConfig(length, keys, data);
                }
            });
        }
    }

    /**
     * Creates the analytics instance, checks the stored launch intent for a pending dynamic link
     * and only logs what it finds, then creates the remote config instance last, which lets
     * fetchFirebaseRemoteConfig run.
     */
    private void setupGoogleAnalytics() {
        _firebaseAnalytics = FirebaseAnalytics.getInstance(getInstance());
        _firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        if (_firebaseAnalytics != null && mDynamicLinkIntent != null) {
            try {
                FirebaseDynamicLinks.getInstance().getDynamicLink(mDynamicLinkIntent).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    public void onSuccess(@Nullable final PendingDynamicLinkData pendingDynamicLinkData) {
                        DebugTrace("FirebaseDymanicLinks", "getDynamicLink::onSuccess");
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if (deepLink != null) {
                            DebugTrace("FirebaseDymanicLinks", "link = " + deepLink.toString());
                        }
                        else {
                            DebugTrace("FirebaseDymanicLinks", "link = null");
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
                    public void onFailure(@NonNull final Exception e) {
                        DebugTrace("FirebaseDymanicLinks", "getDynamicLink:onFailure", e);
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        MainActivity._firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * The popup and its WebView must be created on the UI thread, so the work is posted there.
     */
    private void showPopupWebView(final int x, final int y, final int width, final int height, final String url) {
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.showPopupWebViewIn(x, y, width, height, url);
            }
        });
    }

    @SuppressLint({ "SetJavaScriptEnabled" })
    private void showPopupWebViewIn(final int x, final int y, final int width, final int height, final String url) {
        final View decorView = MainActivity._instance.getWindow().getDecorView();
        if (this.mWebViewWindow != null) {
            if (this.mWebViewWindow.isShowing()) {
                this.mWebViewWindow.dismiss();
            } else {
                this.mWebViewWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, x, y);
            }
        } else {
            this.mWebViewWindow = new PopupWindow(MainActivity._instance);
            final LayoutInflater layoutInflater = MainActivity._instance.getLayoutInflater();
            final View contentView = layoutInflater.inflate(R.layout.popup_webview, null);
            this.mWebViewWindow.setContentView(contentView);
            this.mWebViewWindow.setOutsideTouchable(true);
            this.mWebViewWindow.setFocusable(true);
            final WebView webView = contentView.findViewById(R.id.popup_webview);
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(final WebView view, final String url) {
                    // The spinner in the popup layout is hidden once the page finishes loading.
                    final ProgressBar progressBar = MainActivity.this.mWebViewWindow.getContentView().findViewById(R.id.popup_webview_loading);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                // http and https links are handed to an external viewer instead of loading in the
                // popup; other schemes, and a null url, stay in the WebView.
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    if (url == null) {
                        return false;
                    }
                    if (!url.startsWith("http://")) {
                        if (url.startsWith("https://")) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                        return false;
                    }
                    else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                }
            });
            // width and height are pixel sizes here, set both as the layout mode and as the
            // explicit size.
            this.mWebViewWindow.setWindowLayoutMode(width, height);
            this.mWebViewWindow.setWidth(width);
            this.mWebViewWindow.setHeight(height);
            this.mWebViewWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, x, y);
            this.mWebViewWindow.update();
            webView.loadUrl(url);
            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Every dismissal, whether by the toggle or from outside the popup, reports
            // nativeWebViewClosed.
            this.mWebViewWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    MainActivity.this.webViewClosed();
                }
            });
        }
    }

    private void webViewClosed() {
        nativeWebViewClosed();
    }

    /**
     * Creates the named directory, with any missing parents, under the files directory and returns
     * its absolute path; an existing directory is reused.
     */
    private String createApplicationFileDirectory(final String name) {
        final File file = new File(this.getFilesDir(), name);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * ACTION_VIEW lets the system pick a handler for the url's scheme.
     */
    private void openURL(final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        this.startActivity(intent);
    }

    private void showLoadingView() {
        // LoadingViewEnable is false, so this returns before touching the overlay; when enabled it
        // records the visible state first and then posts ShowLoadingWindowTask.
        if (!LoadingViewEnable) {
            return;
        }
        this.mLoadingWindowVisible = true;
        getInstance().runOnUiThread(new ShowLoadingWindowTask(this));
    }

    /**
     * Creates the StoreManager and routes its callbacks: each response hides the loading overlay
     * and forwards the result code to native code.
     */
    private void setupStore() {
        this.mStoreManager = new StoreManager(this);
        this.mStoreManager.setListener(new StoreManager.Listener() {
            @Override
            public void onServiceConnected(final boolean canMakePayments) {
                MainActivity.DebugTrace("Store", "onServiceConnected: can make payments = " + canMakePayments);
                MainActivity.this.nativeStoreServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                MainActivity.DebugTrace("Store", "onServiceDisconnected");
                MainActivity.this.nativeStoreServiceDisconnected();
            }

            @Override
            public void onStoreFetchProductsRequest(final int result) {
                MainActivity.DebugTrace("Store", "onStoreProductRequest: code = " + result);
                MainActivity.this.closeLoadingView();
                // An empty product list is sent as null rather than as an empty array.
                final int count = mStoreManager.getAvailableProducts().size();
                Product[] products = null;
                if (count > 0) {
                    products = mStoreManager.getAvailableProducts().toArray(new Product[count]);
                }
                MainActivity.this.nativeFetchProductsResponse(products, result);
            }

            @Override
            public void onStorePurchase(final String productIdentifier, final int result) {
                MainActivity.DebugTrace("Store", "onStorePurchase: code = " + result);
                MainActivity.this.closeLoadingView();
                MainActivity.this.nativePurchaseResponse(productIdentifier, result);
            }

            @Override
            public void onStoreRestore(final int result) {
                MainActivity.DebugTrace("Store", "onStoreRestore: code = " + result);
                MainActivity.this.closeLoadingView();
                // Restored purchases are reported as product ids taken from the restored map keys;
                // an empty set is sent as null.
                final ArrayList<String> keys = new ArrayList<>(mStoreManager.getProductsRestored().keySet());
                String[] productIds = null;
                final int count = keys.size();
                if (count > 0) {
                    productIds = keys.toArray(new String[count]);
                }
                MainActivity.this.nativeRestorePurchasesResponse(productIds, result);
            }

            @Override
            public void onStoreConsume(final String productIdentifier, final int result) {
                MainActivity.DebugTrace("Store", "onStoreConsume: " + productIdentifier);
                MainActivity.this.closeLoadingView();
                // Wakes the consume worker waiting on mSync so it moves on to the next payment.
                synchronized (mSync) {
                    mSync.notifyAll();
                }
            }
        });
    }

    /**
     * Store requests are ignored until setupStore has created the manager.
     */
    public void fetchProductsRequest(final String[] productIds) {
        if (mStoreManager != null) {
            showLoadingView();
            mStoreManager.fetchProducts(productIds);
        }
    }

    public void purchaseRequest(final String productIdentifier) {
        if (mStoreManager != null) {
            showLoadingView();
            // Products that have not been fetched are never matched, so no purchase starts for
            // them; they fail as StoreManager.purchase fails for a product without details.
            for (final Product product : mStoreManager.getAvailableProducts()) {
                if (product.getProductIdentifier().equals(productIdentifier)) {
                    mStoreManager.purchase(getInstance(), product);
                    return;
                }
            }
            // No fetched product matched, so the overlay is hidden and DEVELOPER_ERROR is reported
            // with an empty product id.
            closeLoadingView();
            nativePurchaseResponse("", BillingClient.BillingResponseCode.DEVELOPER_ERROR);
        }
    }

    public void restorePurchasesRequest() {
        if (mStoreManager != null) {
            showLoadingView();
            mStoreManager.restore();
        }
    }

    public boolean canMakePayments() {
        return mStoreManager != null && mStoreManager.canMakePayments();
    }

    /**
     * Collects one payment per requested id from purchased and then restored payments; a restored
     * payment replaces a purchased one for the same id, and duplicate ids collapse into one map
     * entry. Ids with no payment are skipped, and if none match nothing is consumed.
     */
    public void consumePurchases(final String[] productIdentifiers) {
        if (mStoreManager != null) {
            final Map<String, Payment> paymentMap = new HashMap<>();
            for (final String productId : productIdentifiers) {
                for (final Payment payment : mStoreManager.getProductsPurchased()) {
                    if (payment.getProductIdentifier().equals(productId)) {
                        paymentMap.put(productId, payment);
                    }
                }
                for (final Map.Entry<String, Payment> entry : mStoreManager.getProductsRestored().entrySet()) {
                    if (entry.getKey().equals(productId)) {
                        paymentMap.put(productId, entry.getValue());
                    }
                }
            }
            final int count = paymentMap.size();
            if (count > 0) {
                showLoadingView();
                final Payment[] consumePayments = paymentMap.values().toArray(new Payment[count]);
                // Consume one payment at a time, waiting for each consume callback.
                final Runnable worker = new Runnable() {
                    public void run() {
                        MainActivity.DebugTrace("Store", "*** enter consume worker thread");
                        for (final Payment payment : consumePayments) {
                            synchronized (mSync) {
                                // consume is started while holding mSync, and onStoreConsume must
                                // take the same lock to notify, so its notifyAll cannot run before
                                // wait releases the lock and the wake-up is not lost.
                                mStoreManager.consume(payment);
                                try {
                                    mSync.wait();
                                }
                                catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        MainActivity.DebugTrace("Store", "*** leave consume worker thread");
                    }
                };
                // The waits run on their own thread, so the calling thread is not blocked until
                // every consume finishes.
                new Thread(worker).start();
            }
        }
    }

    /**
     * Measures the text and, if pixels is non-null and large enough, renders it in white into
     * pixels. size and the returned count are set even when nothing is drawn, so a caller can call
     * once with null to learn the count and again with a buffer. Empty text returns 0 and leaves
     * size unchanged.
     */
    public int stringToBitmap(final String text, final float textSize, final boolean isBold, final int[] pixels, int maxPixelCount, final int[] size) {
        final int length = text.length();
        if (length <= 0) {
            return 0;
        }
        // One Paint is reused across calls; text size and bold are set again on each call.
        if (this.mPaint == null) {
            this.mPaint = new Paint();
            this.mPaint.setColor(Color.WHITE);
            this.mPaint.setStyle(Paint.Style.FILL);
            this.mPaint.setAntiAlias(true);
        }
        this.mPaint.setTextSize(textSize);
        this.mPaint.setFakeBoldText(isBold);
        final Paint.FontMetricsInt fontMetrics = this.mPaint.getFontMetricsInt();
        final Rect bounds = new Rect();
        this.mPaint.getTextBounds(text, 0, length, bounds);
        final int widthCeil = (int)Math.ceil(this.mPaint.measureText(text));
        // The height spans from the font's top to its bottom, so it covers every glyph of the
        // font, not only those in text.
        final int height = Math.abs(fontMetrics.top) + fontMetrics.bottom;
        // The width is rounded up to an even number: a measured 36.4 gives 37 and then 38, while
        // 38.0 stays 38.
        final int adjustWidth = ((widthCeil & 1) != 0) ? (widthCeil + 1) : widthCeil;
        size[0] = adjustWidth;
        size[1] = height;
        final int pixelCount = adjustWidth * height;
        // Drawing happens only if the count fits maxPixelCount; for example 38 x 30 = 1140 needs
        // maxPixelCount of at least 1140.
        if (pixels != null && pixelCount > 0 && pixelCount <= maxPixelCount) {
            final Bitmap bitmap = Bitmap.createBitmap(adjustWidth, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            // Shifting by -bounds.left puts the leftmost ink at x = 0, and the baseline sits at
            // the ascent depth.
            canvas.drawText(text, -bounds.left, Math.abs(fontMetrics.ascent), this.mPaint);
            // Copied row by row with stride adjustWidth, so pixels[y * adjustWidth + x] is the
            // pixel at x, y.
            bitmap.getPixels(pixels, 0, adjustWidth, 0, 0, adjustWidth, height);
            bitmap.recycle();
        }
        return pixelCount;
    }

    @Keep
    private void gameInitializeRequest(final boolean canAdRequest) {
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.gemeInitialize(canAdRequest);
            }
        });
    }

    @Keep
    private void gemeInitialize(final boolean canAdRequest) {
        mGameInitialized = true;
        mCanAdRequest = canAdRequest;
        DebugTrace("onCreate: setupStore");
        setupStore();
        if (mStoreManager != null) {
            mStoreManager.onResume();
        }
        if (canAdRequest) {
            try {
                DebugTrace("onCreate: getIntent");
                // The launch intent is kept only when ads may be requested, so
                // setupGoogleAnalytics looks for a dynamic link only in that case.
                if (getIntent() != null) {
                    mDynamicLinkIntent = getIntent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The native game starts last, after the store exists, and receives the consent result.
        nativeGameStart(canAdRequest);
    }

    /**
     * Tears down what was built after initialization: the banner view is destroyed and cleared, so
     * a later load would create a new one, and the popups are only dismissed.
     */
    private void gameTerminate() {
        if (!mGameInitialized) {
            return;
        }
        if (mWebViewWindow != null && mWebViewWindow.isShowing()) {
            mWebViewWindow.dismiss();
        }
        if (_adView != null) {
            _adView.destroy();
            _adView = null;
        }
        if (_adsPopupWindow != null && _adsPopupWindow.isShowing()) {
            _adsPopupWindow.dismiss();
        }
        if (mLoadingWindow != null && mLoadingWindow.isShowing()) {
            mLoadingWindow.dismiss();
        }
        if (mOverlayWindow != null && mOverlayWindow.isShowing()) {
            mOverlayWindow.dismiss();
        }
        mGameInitialized = false;
    }

    //
    // native methods
    //
    public native void nativeAdClosed(final int adIndex);
    /**
     * Implemented in the GreenPlanet2 library loaded by the static block; ad callbacks carry one
     * of the ADType indexes.
     */
    public native void nativeAdError(final int adIndex, final int errorCode);
    public native void nativeAdLoaded(final int adIndex, int x, int y, int width, int height);
    public native void nativeAdOpened(final int adIndex);
    public native void nativeAdRewarded(final int adIndex, final int rewardAmount);
    public native void nativeAdStatus(final int adIndex, int status, String message);
    public native void nativeAlertClosed(final int tag, final int buttonIndex);
    public native void nativeFetchProductsResponse(Product[] products, int code);
    private static native void nativeFetchRemoteConfig(int length, String[] keys, String[] data);
    public native void nativeGameStart(boolean canAdRequest);
    public native void nativePreferredBannerAdFrame(int x, int y, int width, int height);
    public native void nativePurchaseResponse(String productIdentifier, int code);
    public native void nativeRestorePurchasesResponse(String[] productIds, int code);
    public native void nativeSafeAreaChanged(int left, int top, int right, int bottom);
    public native void nativeSocialDialogClosed(int requestCode, boolean result, String packageName);
    public native void nativeStoreServiceConnected();
    public native void nativeStoreServiceDisconnected();
    public native void nativeWebViewClosed();

    //
    // Debug message methods
    //
    private static void DebugTrace(final String name, final String message, final Throwable throwable) {
    }

    /**
     * The DebugTrace and DebugToast bodies are empty, so trace calls in this class have no effect,
     * though their string arguments are still built.
     */
    private static void DebugTrace(final String name, final String message) {
    }

    private static void DebugTrace(final String message) {
    }

    private static void DebugToast(final String message) {
    }

    //
    // Loading view controller
    //
    private void closeLoadingView() {
        // The flag is cleared before posting, so HideLoadingWindowTask, and any
        // ShowLoadingWindowTask still queued, see the closed state when they run.
        this.mLoadingWindowVisible = false;
        getInstance().runOnUiThread(new HideLoadingWindowTask(this));
    }

    // Singleton instance
    public static MainActivity getInstance() {
        // Null until the first onCreate; after that, the most recently created activity.
        return MainActivity._instance;
    }
}
