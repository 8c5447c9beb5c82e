/*
 * Decodes a video file with MediaPlayer into a SurfaceTexture bound to an external OES texture
 * that the renderer samples. loadFromFile creates the texture and player on the GL thread, seeks
 * to the start and arms a 500 ms check. If the player is prepared but no frame has come by then,
 * the check starts playback so the first frame appears, and onFrameAvailable pauses it again. The
 * frame callback and the GL-thread methods share flags under _sync: onFrameAvailable marks a frame
 * pending, updateFrame latches it and reports whether any frame has arrived, and bind won't bind
 * before that. unload releases everything and cancels the pending check.
 */
package jp.galvoza.greenplanet2;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/** 動画をテクスチャに張り付けて描画する
 準備完了後しばらくフレームが届かない場合は一時的に再生し、最初のフレームで一時停止させています
 */
public class MovieTexture implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener {
    //各種オブジェクトの定義
    private MediaPlayer _mediaPlayer;
    /**
     * Receives the player's output; it is bound to the texture named by _texName.
     */
    private SurfaceTexture _surfaceTexture;
    /**
     * Lock shared by the frame-available callback, the delayed check and the methods run on the GL
     * thread.
     */
    private final Object _sync = new Object();
    private int _texName = 0;  //テクスチャ割り当て用変数
    /**
     * 4x4 matrix copied out by updateFrame; it stays identity until a frame supplies one.
     */
    private float[] _mtx = new float[16];  //テクスチャ座標変換行列
    private boolean _frameUpdated = false;
    private boolean _frameAvailableReceived = false;
    private boolean _completionReceived = false;

    /**
     * A SurfaceTexture's frames can be sampled only through this texture target, not
     * GL_TEXTURE_2D.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;  //外部テクスチャのターゲット

    /// 最初のフレームを取得するための一時再生処理用
    private final Handler _delayedHandler = new Handler();
    private static final int FRAME_UPDATE_TIMEOUT_MILLISECONDS = 500;
    /**
     * Counts frames since the last load; the delayed check starts playback only while this is 0.
     */
    private long _frameAvailableReceiveCount = 0;
    private boolean _preparedReceived = false;
    /**
     * True from the temporary start until the first frame; play() clears it so that frame does not
     * pause playback the caller asked for.
     */
    private boolean _dealAutoPlaying = false;

    /**
     * コンストラクタ
     */
    public MovieTexture() {
        //テクスチャ座標行列を単位行列としておく
        Matrix.setIdentityM(_mtx, 0);
    }

    /**
     * ファイルから動画ファイルを読み込んでテクスチャを作成する
     *
     * @param movieFilepath 動画ファイルのパス
     * @param movieSize 動画サイズの格納先
     * @return 読み込めたかどうか
     */
    public boolean loadFromFile(final String movieFilepath, final Rect movieSize) {
        Log.i("Java", "openFromFile");

        //新規テクスチャの生成
        final int[] texNames = new int[1];
        // Needs a current GL context, so this method must run on the GL thread, like updateFrame
        // and unload.
        GLES30.glGenTextures(1, texNames, 0);
        _texName = texNames[0];
        GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, _texName);

        // テクスチャ座標ロード用行列の初期化
        Matrix.setIdentityM(_mtx, 0);

        //フラグ
        _frameAvailableReceived = false;
        _frameUpdated = false;
        _completionReceived = false;

        //動画用フラグ
        _frameAvailableReceiveCount = 0;
        _preparedReceived = false;
        _dealAutoPlaying = false;

        FileInputStream lFs = null;
        Surface lSurface = null;
        try {
            //動画の読み込みを開始
            lFs = new FileInputStream(movieFilepath);
            final FileDescriptor lFd = lFs.getFD();
            // The listener is set before the Surface and player exist, so no frame arrives
            // unobserved.
            _surfaceTexture = new SurfaceTexture(_texName);
            _surfaceTexture.setOnFrameAvailableListener(this);
            lSurface = new Surface(_surfaceTexture);

            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setDataSource(lFd);
            _mediaPlayer.setSurface(lSurface);
            _mediaPlayer.setLooping(false);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            // prepare is synchronous, so the video size is ready on the next line; e.g. a 1280x720
            // file sets movieSize to (0, 0, 1280, 720).
            _mediaPlayer.prepare();

            // 動画サイズ取り出し
            movieSize.set(0, 0, _mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());

            //シェーダ用テクスチャ座標行列とシークポジション(=初期再生時点)
            _surfaceTexture.getTransformMatrix(_mtx);
            // Asks for the first frame without starting playback, so the texture can show it while
            // paused.
            _mediaPlayer.seekTo(0);

            //一定時間フレームが届かなければ一時的に再生し、最初のフレームで一時停止する
            _delayedHandler.postDelayed(new Runnable() {
                public void run() {
                    // Does nothing if the player is gone, is not yet prepared, or a frame already
                    // arrived within the 500 ms.
                    if (_mediaPlayer == null || !_preparedReceived || 0 < _frameAvailableReceiveCount)
                        return;
                    synchronized (_sync) {
                        _dealAutoPlaying = true;
                        _mediaPlayer.start();
                    }
                }
            }, FRAME_UPDATE_TIMEOUT_MILLISECONDS);
        } catch (Exception lEx) {
            lEx.printStackTrace();
            // A movie that fails to open keeps no player; an unprepared player can't be stopped by
            // unload.
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            return false;
        } finally {
            // The MediaPlayer, if any, has already taken the surface, so this local reference can be
            // released.
            if (lSurface != null) {
                lSurface.release();
            }
            try {
                if (lFs != null) {
                    lFs.close();
                }
            } catch (IOException lEx) {
                lEx.printStackTrace();
            }
        }
        return true;
    }

    /**
     * テクスチャ開放
     */
    public void unload() {
        // Removed first, so the delayed check cannot start a player that is about to be released.
        _delayedHandler.removeCallbacksAndMessages(null);
        synchronized (_sync) {
            if (_texName != 0) {
                GLES30.glDeleteTextures(1, new int[]{_texName}, 0);
                _texName = 0;
            }
            if (_mediaPlayer != null) {
                _mediaPlayer.stop();
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            if (_surfaceTexture != null) {
                _surfaceTexture.release();
                _surfaceTexture = null;
            }
            // Once these flags are reset, bind returns false until a new load delivers a frame.
            _frameUpdated = false;
            _completionReceived = false;
        }
    }

    /**
     * 動画の再生を開始
     */
    public void play() {
        if (null != _mediaPlayer) {
            // During the temporary start the player is already running; clearing the flag keeps it
            // playing instead of pausing at the first frame.
            if (_dealAutoPlaying) {
                synchronized (_sync) {
                    _dealAutoPlaying = false;
                }
            } else if (!_mediaPlayer.isPlaying()) {
                _mediaPlayer.start();
            }
        }
    }

    /*
      動画の再生を停止
     */
    public void stop() {
        // Pauses rather than stops, so play() can resume from the same position.
        if (null != _mediaPlayer) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.pause();
            }
        }
    }

    /*
      動画ファイルを開いているかどうか
     */
    public boolean isOpen() {
        return (_mediaPlayer != null);
    }

    /*
      動画の再生中かどうか
     */
    public boolean isPlaying() {
        if (_mediaPlayer == null) return false;
        return _mediaPlayer.isPlaying();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (_sync) {
            _frameAvailableReceived = true;
            _frameAvailableReceiveCount++;

            // Ends the temporary start: the first frame is now in the SurfaceTexture, and pausing
            // holds it there.
            if (_dealAutoPlaying) {
                _dealAutoPlaying = false;
                _mediaPlayer.pause();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        _completionReceived = true;
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not then call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        _preparedReceived = true;
    }

    /**
     * テクスチャ更新(GL描画スレッドで実行)
     *
     * @param mtx テクスチャ座標行列
     * @return フレームを受け取り済みかどうか
     */
    public boolean updateFrame(float[] mtx) {
        // updateTexImage must run on the GL thread that owns the texture; it latches the newest
        // frame and its transform. The matrix is then copied into mtx, which must hold at least 16
        // entries.
        synchronized (_sync) {
            if (_surfaceTexture != null) {
                _surfaceTexture.updateTexImage();
                _surfaceTexture.getTransformMatrix(_mtx);
            }
            for (int i = 0; i < _mtx.length; i++) {
                mtx[i] = _mtx[i];
            }
            if (_frameAvailableReceived) {
                _frameUpdated = true;
            }
            // Cleared on every call, so each callback counts once. _frameUpdated stays true, so
            // the result means a frame has arrived since loading, not a new frame this call.
            _frameAvailableReceived = false;
        }
        return _frameUpdated;
    }

    /**
     * テクスチャ割り当て
     *
     * @param textureIndex 割り当て対象テクスチャユニットのindex
     * @return 割り当て結果
     */
    public boolean bind(int textureIndex) {
        // Before any frame the texture holds no image, so nothing is bound and false tells the
        // caller to skip it.
        if (!_frameUpdated) {
            return false;
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + textureIndex);
        GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, _texName);
        return true;
    }
}
