/*
 * Builds one Android share intent in static state over three calls: prepare creates a fresh
 * ACTION_SEND intent, add attaches text, an image or a video, and post launches it from
 * MainActivity. add and post return false if prepare was never called.
 */
package jp.galvoza.greenplanet2;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class SNSIntent {
    public static final int ItemTypeText = 0;
    public static final int ItemTypeImage = 1;
    public static final int ItemTypeVideo = 2;

    public static void prepare() {
        _intent = new Intent();
        _intent.setAction(Intent.ACTION_SEND);
    }

    public static boolean add(final int itemType, final String item) {
        if (_intent == null) {
            return false;
        }

        switch (itemType) {
            case ItemTypeText:
                appendText(item);
                break;
            case ItemTypeImage:
                appendImage(item);
                break;
            case ItemTypeVideo:
                appendVideo(item);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * The intent is not cleared, so posting again sends the same content until prepare is called.
     */
    public static boolean post(final int requestCode) {
        if (_intent == null) {
            return false;
        }

        MainActivity.getInstance().startActivityForResult(_intent, requestCode);
        return true;
    }

    private static void appendText(final String text) {
        // 文字列インテントのセット
        _intent.setType("text/plain");
        _intent.putExtra(Intent.EXTRA_TEXT, text);
    }

    private static void appendImage(final String imagePath) {
        // 画像ファイルのコンテンツURIを取得
        final File file = new File(imagePath);
        // Turns the path into a content URI under this authority; the file must lie in a path the
        // provider is set up to share.
        final Uri uri = FileProvider.getUriForFile(MainActivity.getInstance(), FileProviderAuthority, file);

        // 画像インテントのセット
        _intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read-permission flag set above lets the receiving app open the URI without file
        // access of its own.
        _intent.setType("image/*");
        _intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static void appendVideo(final String videoPath) {
        // 動画ファイルのコンテンツURIを取得
        final File file = new File(videoPath);
        final Uri uri = FileProvider.getUriForFile(MainActivity.getInstance(), FileProviderAuthority, file);

        // 動画インテントのセット(画像の場合の処理と変わらない)
        _intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        _intent.setType("video/*");
        _intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static Intent _intent = null;
    /**
     * Must equal the authority of the app's declared FileProvider, or getUriForFile fails.
     */
    private static final String FileProviderAuthority = "jp.galvoza.greenplanet2.fileprovider";

}
