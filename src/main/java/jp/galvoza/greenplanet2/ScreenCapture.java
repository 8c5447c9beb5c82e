/*
 * Records a region of an OpenGL ES texture into an MP4 video using Android's H.264 hardware
 * encoder. start sets up a MediaCodec encoder with an input Surface and wraps that Surface in an
 * EGL window surface. It also builds a textured-quad program. Each update draws the texture region
 * into that surface, swaps it to the encoder and drains encoded samples into a MediaMuxer that
 * writes a fixed temporary file. stop signals end of stream and releases the GL and codec objects,
 * then either copies the temporary file into a Library folder under the requested name or, when
 * cancelled, deletes it. All GL work uses whatever context is current during each call, so start,
 * update and stop need the same GL context current.
 */
package jp.galvoza.greenplanet2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLExt;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Date;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class ScreenCapture
{
    /**
     * True while no capture is in progress, which is when start will accept a new capture.
     */
    public boolean isReady()
    {
        return !_running;
    }

    /**
     * Returns false without touching any state if a capture is already running. The shader adds
     * u0,v0 after scaling by u1,v1, so the second pair is a size, not an end point: u0=0.25 and
     * u1=0.5 sample u from 0.25 to 0.75.
     */
    public boolean start(int width, int height, String filename,
                         int texture, float u0, float v0, float u1, float v1)
    {
        if (_running) {
            return false;
        }

        // キャプチャパラメータ保存
        _width = width;
        _height = height;
        _filename = filename;
        _texture = texture;
        _uvs[0] = u0; _uvs[1] = v0;
        _uvs[2] = u1; _uvs[3] = v1;

        // エンコーダ準備
        try {
            // The encoder must exist before setupGL, because the EGL surface is created over the
            // encoder's input surface.
            prepareToCapture(pathForTemporaryFile(), _width, _height);
        } catch (Exception e) {
            // cancel runs stop, which releases whatever was already created and deletes the
            // temporary file; _running is still false here, so nothing is copied.
            cancel();
            return false;
        }

        // OpenGL準備
        if (!setupGL()) {
            cancel();
            return false;
        }

        // キャプチャ開始
        _firstFrameDate = null;
        _running = true;
        _cancelled = false;

        return true;
    }

    /**
     * Returns the saved file's path, or an empty string when the capture was cancelled, was never
     * running, or the copy failed.
     */
    public String stop()
    {
        // 終端バッファを書き出す
        if (_mediaCodec != null && _mediaMuxer != null) {
            try {
                // With endOfStream true, drainEncoder blocks until the encoder emits its final
                // buffer, so every pending sample reaches the muxer before stopCapture stops it.
                drainEncoder(true, _frame++);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // OpenGLクリーンアップ
        releaseGL();

        // エンコーダクリーンアップ
        stopCapture();

        // 成功したら結果ファイルパス、失敗したら空文字列
        String result = "";
        // Cancellation takes priority over a running capture; only a running capture that was not
        // cancelled has its temporary file copied into the library.
        if (_cancelled) {
            removeTemporaryFile();
        } else if (_running) {
            try {
                result = moveCaptureFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        _running = false;
        _firstFrameDate = null;

        return result;
    }

    public void cancel()
    {
        _cancelled = true;
        stop();
    }

    /**
     * Each call during a capture adds one video frame; the getTime clock starts at the first call,
     * not at start.
     */
    public void update()
    {
        if (_running) {
            drawFrame();
            if (_firstFrameDate == null) {
                _firstFrameDate = new Date();
            }
        }
    }

    /**
     * Returns -1 when idle, 0 before the first update, and otherwise wall-clock seconds since that
     * update: 1500 ms elapsed gives 1.5.
     */
    public float getTime()
    {
        if (!_running) {
            return -1.0f;
        }
        if (_firstFrameDate == null) {
            return 0.0f;
        }

        return (float)(new Date().getTime() - _firstFrameDate.getTime()) * 0.001f;
    }

    /**
     * Lists the folder that stop saves into, as absolute paths; a missing folder makes listFiles
     * return null, which gives an empty array.
     */
    public String[] getFileList()
    {
        File dir = new File(MainActivity.getInstance().getFilesDir(), "Library");
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Logs every entry examined, including rejected ones.
                Log.i("Filter", name + " (" + file.getAbsolutePath() + ")");
                return name.endsWith(".mp4");
            }
        };
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return new String[0];
        }
        Log.i("Filter", "Count: " + files.length);
        String[] result = new String[files.length];
        for (int index = 0; index < files.length; ++index) {
            File file = files[index];
            Log.i("Filter", "append: " + file.getAbsolutePath());
            result[index] = file.getAbsolutePath();
        }
        return result;
    }

    // ファイルを削除して、削除したファイル数を返す。
    public int removeFiles(String[] filenames)
    {
        int removed = 0;
        for (String filename: filenames) {
            // Paths that don't exist or can't be deleted are not counted, so the result can be
            // lower than the array length.
            if (new File(filename).delete()) {
                ++removed;
            }
        }
        return removed;
    }

    /*
     * private
     */
    private String pathForTemporaryFile()
    {
        // Every capture records to this one fixed path under files/tmp, so two captures can't run
        // at once.
        return new File(MainActivity.getInstance().getFilesDir(), "tmp").getPath() + "/" + TemporaryFilename;
    }

    private String pathForCaptureFile(String filename)
    {
        // filename comes without an extension; ".mp4" is appended here, which matches the filter
        // in getFileList.
        return new File(MainActivity.getInstance().getFilesDir(), "Library").getPath() + "/" + filename + ".mp4";
    }

    private void removeTemporaryFile()
    {
        // 途中で中断してしまったら破棄する
        File file = new File(pathForTemporaryFile());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Close errors are logged and swallowed, so a failure on one stream doesn't keep the other
     * from being closed.
     */
    private static void close(Closeable closeable){
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the bytes instead of renaming, so the temporary file stays where it is. The next
     * capture records to the same path.
     */
    private String moveCaptureFile() throws IOException
    {
        // 一時ファイルを正式保存ファイル名で保存
        File fileSource = new File(pathForTemporaryFile());
        File fileDestination = new File(pathForCaptureFile(_filename));

        // A saved clip with the same name is replaced.
        if (fileDestination.exists()) {
            fileDestination.delete();
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(fileSource);
            output = new BufferedOutputStream(new FileOutputStream(fileDestination));
            byte[] buffer = new byte[4096];
            while (true) {
                int length = input.read(buffer);
                if (length == -1) {
                    break;
                }
                output.write(buffer, 0, length);
            }
            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            close(input);
            close(output);
        }

        return fileDestination.getPath();
    }

    /**
     * The order matters: createInputSurface is only valid after configure and before start.
     */
    private void prepareToCapture(String filename, int width, int height)
    {
        // エンコーダ生成
        _bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface makes the encoder take frames from its input surface instead of
        // queued byte buffers.
        mediaFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // For example, 1280x720 gives 0.125 * 30 * 921600 = 3,456,000 bits per second.
        mediaFormat.setInteger(
                MediaFormat.KEY_BIT_RATE, calculateBitRate(Bpp, FrameRate, width, height));
        mediaFormat.setInteger(
                MediaFormat.KEY_FRAME_RATE, FrameRate);
        // One key frame every 10 seconds of video.
        mediaFormat.setInteger(
                MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        try {
            // If creation throws, _mediaCodec stays null and the configure call below throws;
            // start catches that and treats it as a failed start.
            _mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }

        _mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        _inputSurface = _mediaCodec.createInputSurface();
        _mediaCodec.start();
        try {
            // The muxer is not started here. It can only start once drainEncoder has added the
            // encoder's output format as a track.
            _mediaMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            throw new RuntimeException("");
        }
        // Reset so that this capture's muxer waits for its own format change.
        _trackIndex = -1;
        _muxerStarted = false;
    }

    private void stopCapture()
    {
        try {
            // エンコーダ終了
            if (_mediaMuxer != null) {
                // A muxer that never got its track was never started, and can't be stopped.
                if (_muxerStarted) {
                    // The muxer is stopped and released before the codec, after the final drain
                    // has written everything.
                    _mediaMuxer.stop();
                }
                _mediaMuxer.release();
            }
            if (_inputSurface != null) {
                _inputSurface.release();
            }
            if (_mediaCodec != null) {
                _mediaCodec.stop();
                _mediaCodec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nulled so that a later stop skips the final drain and the releases.
        _mediaCodec = null;
        _inputSurface = null;
        _mediaMuxer = null;
    }

    /**
     * Moves all available encoded output into the muxer. With endOfStream false it returns as soon
     * as no buffer is ready within TimeoutUsec. With true it first signals end of input, then
     * keeps polling until a buffer flagged END_OF_STREAM arrives. Callers must have created both
     * the codec and the muxer.
     */
    private void drainEncoder(boolean endOfStream, int frame)
    {
        if (endOfStream) {
            _mediaCodec.signalEndOfInputStream();
        }

        ByteBuffer [] encoderOutputBuffers = _mediaCodec.getOutputBuffers();
        while (true) {
            int encoderStatus = _mediaCodec.dequeueOutputBuffer(_bufferInfo, TimeoutUsec);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break; // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = _mediaCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format arrives once, before the first data buffer, and gives the
                // track's format; a second format change throws.
                if (_muxerStarted) {
                    throw new RuntimeException("");
                }
                MediaFormat newFormat = _mediaCodec.getOutputFormat();
                _trackIndex = _mediaMuxer.addTrack(newFormat);
                _mediaMuxer.start();
                _muxerStarted = true;
            } else if (encoderStatus < 0) {
                // Other negative statuses are ignored and the loop polls again.
                ;
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("");
                }

                // Codec config data, the H.264 parameter sets, is already part of the format
                // passed to addTrack, so these buffers are released without being written.
                if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    _bufferInfo.size = 0;
                }

                if (_bufferInfo.size != 0) {
                    if (!_muxerStarted) {
                        throw new RuntimeException("");
                    }
                    // position and limit restrict the write to the valid bytes that the encoder
                    // reported.
                    encodedData.position(_bufferInfo.offset);
                    encodedData.limit(_bufferInfo.offset + _bufferInfo.size);
                    _mediaMuxer.writeSampleData(_trackIndex, encodedData, _bufferInfo);
                }

                // Each dequeued buffer goes back to the codec whether it was written or not;
                // otherwise the encoder runs out of output buffers.
                _mediaCodec.releaseOutputBuffer(encoderStatus, false);

                if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break; // out of while
                }
            }
        }
    }

    /**
     * Returns false when there is no display, no matching config or no surface. Shader compile and
     * link failures are only logged. The VAO, buffer, sampler and program are created in the
     * context that is current during start.
     */
    private boolean setupGL()
    {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        _display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (EGL10.EGL_NO_DISPLAY == _display) {
            return false;
        }

        EGLConfig config = chooseEGLConfig(egl, _display);
        if (config == null) {
            return false;
        }
        // Frames swapped into this window surface become encoder input.
        _surface = createEGLSurface(egl, _display, config, _inputSurface);
        if (EGL10.EGL_NO_SURFACE == _surface) {
            return false;
        }

        _program = loadShaderProgram(VshSource, FshSource);

        // create vertex buffer
        float [] vertices = {
                -1, 1,
                -1, -1,
                1, 1,
                1, -1,
        };
        // Four clip-space corners in triangle-strip order (top-left, bottom-left, top-right,
        // bottom-right) form two triangles that cover the whole frame.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertices);
        // put leaves the position at the end; it is reset so that glBufferData reads from the
        // first float.
        vertexBuffer.position(0);

        // create vertex array
        int [] vaos = new int[1];
        GLES30.glGenVertexArrays(vaos.length, vaos, 0);
        GLES30.glBindVertexArray(vaos[0]);
        int [] vbos = new int[1];
        GLES30.glGenBuffers(vbos.length, vbos, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbos[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,
                vertices.length * 4,
                vertexBuffer,
                GLES30.GL_STATIC_DRAW);
        // Location 0 matches the vertex shader's position input: two floats per vertex, tightly
        // packed.
        GLES30.glEnableVertexAttribArray(0/*location*/);
        GLES30.glVertexAttribPointer(0/*location*/, 2/*size*/, GLES30.GL_FLOAT, false, 0, 0);

        // Unbinding the VAO keeps the caller's later attribute setup from changing it.
        GLES30.glBindVertexArray(0);
        _vertexArray = vaos[0];
        _vertexBuffer = vbos[0];

        // create sampler
        int [] samplers = new int[1];
        GLES30.glGenSamplers(samplers.length, samplers, 0);
        // Nearest filtering and edge clamping copy texels exactly and keep samples inside the
        // chosen region.
        GLES30.glSamplerParameteri(samplers[0],
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_NEAREST);
        GLES30.glSamplerParameteri(samplers[0],
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_NEAREST);
        GLES30.glSamplerParameteri(samplers[0],
                GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glSamplerParameteri(samplers[0],
                GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE);
        _sampler = samplers[0];

        return true;
    }

    /**
     * Destroys only the capture surface, not the display or the caller's context. The GL names are
     * deleted in whatever context is current, and zero names are ignored.
     */
    private void releaseGL()
    {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        if (EGL10.EGL_NO_DISPLAY != _display) {
            if (EGL10.EGL_NO_SURFACE != _surface) {
                egl.eglDestroySurface(_display, _surface);
            }
        }

        GLES30.glDeleteVertexArrays(1, new int[] { _vertexArray }, 0);
        GLES30.glDeleteBuffers(1, new int[] { _vertexBuffer }, 0);
        GLES30.glDeleteSamplers(1, new int[] { _sampler }, 0);
        GLES30.glDeleteProgram(_program);

        _vertexArray = 0;
        _vertexBuffer = 0;
        _sampler = 0;
        _program = 0;
        _surface = EGL10.EGL_NO_SURFACE;
        _display = EGL10.EGL_NO_DISPLAY;
    }

    /**
     * Temporarily makes the capture surface current with the caller's context and draws the
     * texture region over the full capture viewport. It then hands the frame to the encoder and
     * restores the caller's surfaces, viewport and vertex-array binding. Without a current context
     * or a capture surface it returns without drawing.
     */
    private void drawFrame()
    {
        // OpenGLコンテキスト退避
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLContext context = egl.eglGetCurrentContext();
        if ((EGL10.EGL_NO_CONTEXT == context) || (EGL10.EGL_NO_SURFACE == _surface)) {
            return;
        }
        // Saved so that the final eglMakeCurrent puts the caller back on its own target.
        EGLSurface drawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        EGLSurface readSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);

        // キャプチャのコンテキスト切り替え
        if (!egl.eglMakeCurrent(_display, _surface, _surface, context)) {
            return;
        }

        int [] viewport = new int[4];
        GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, viewport, 0);
        // The caller's vertex array is saved too, and restored at the end.
        int [] vertexArray = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, vertexArray, 0);

        // The caller's viewport matches its own surface, so it is replaced by the capture size for
        // this draw.
        GLES30.glViewport(0, 0, _width, _height);
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        GLES30.glUseProgram(_program);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        // The frame is cleared to opaque black first, so a texel with alpha below 1 is darkened:
        // white at alpha 0.5 encodes as mid grey.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _texture);
        GLES30.glBindSampler(0, _sampler);
        GLES30.glUniform1i(
                GLES30.glGetUniformLocation(_program, "texture0"),
                0);
        GLES30.glUniform4fv(
                GLES30.glGetUniformLocation(_program, "uvs"),
                1, _uvs, 0);
        GLES30.glBindVertexArray(_vertexArray);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0 ,4);
        // The sampler is unbound so that the caller's textures on unit 0 keep their own sampling.
        GLES30.glBindSampler(0, 0);
        GLES30.glFinish();

        // エンコーダの入力サーフェスへ送る
        egl.eglSwapBuffers(_display, _surface);

        try {
            // Draining after every frame keeps encoder output from piling up. Errors are logged so
            // that drawing goes on.
            drainEncoder(false, _frame++);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 元のコンテキストに戻す
        egl.eglMakeCurrent(_display, drawSurface, readSurface, context);
        // Restores the caller's viewport and vertex array along with its surfaces.
        GLES30.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GLES30.glBindVertexArray(vertexArray[0]);
    }

    /**
     * Asks for an 8-bit RGB, ES 3 window config with the recordable attribute, which a surface
     * feeding a video encoder requires. Only the first match is kept. eglChooseConfig can succeed
     * with zero matches, leaving configs[0] null, and setupGL treats that as a failure.
     */
    private EGLConfig chooseEGLConfig(EGL10 egl, EGLDisplay display)
    {
        int [] attributes = new int[] {
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_RED_SIZE, 8,
                EGL_RECORDABLE_ANDROID, 1,
                EGL10.EGL_NONE,
        };

        EGLConfig [] configs = new EGLConfig[1];
        int [] values = new int[1];
        if (!egl.eglChooseConfig(display, attributes, configs, configs.length, values)) {
            return null;
        }

        return configs[0];
    }

    private EGLSurface createEGLSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object surface)
    {
        // Without a config or an encoder input surface, setupGL gets EGL_NO_SURFACE and fails.
        if ((config == null) || (surface == null)) {
            return EGL10.EGL_NO_SURFACE;
        }

        return egl.eglCreateWindowSurface(display, config, surface, null);
    }

    /**
     * Always returns the program object, even when a shader failed to compile or to link; failures
     * appear only in the log. The shaders are deleted after linking because the linked program no
     * longer needs them.
     */
    private int loadShaderProgram(String vsh, String fsh)
    {
        int program = GLES30.glCreateProgram();

        int vshObj = compileShader(GLES30.GL_VERTEX_SHADER, vsh);
        if (vshObj == 0) {
            Log.i("Java", "Failed to compile vertex shader.");
        }
        int fshObj = compileShader(GLES30.GL_FRAGMENT_SHADER, fsh);
        if (fshObj == 0) {
            Log.i("Java", "Failed to compile fragment shader.");
        }
        GLES30.glAttachShader(program, vshObj);
        GLES30.glAttachShader(program, fshObj);
        if (!linkProgram(program)) {
            Log.i("Java", "Failed to link program: " + program);
        }

        GLES30.glDetachShader(program, vshObj);
        GLES30.glDetachShader(program, fshObj);
        GLES30.glDeleteShader(vshObj);
        GLES30.glDeleteShader(fshObj);

        validateProgram(program);

        return program;
    }

    private int compileShader(int type, String src)
    {
        int obj = GLES30.glCreateShader(type);
        GLES30.glShaderSource(obj, src);
        GLES30.glCompileShader(obj);

        int [] status = new int[1];
        GLES30.glGetShaderiv(obj, GLES30.GL_COMPILE_STATUS, status, 0);
        // A failed shader object is deleted and 0 is returned in its place.
        if (status[0] == 0) {
            GLES30.glDeleteShader(obj);
            obj = 0;
        }

        return obj;
    }

    private boolean linkProgram(int program)
    {
        GLES30.glLinkProgram(program);

        int [] status = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            return false;
        }

        return true;
    }

    private boolean validateProgram(int program)
    {
        GLES30.glValidateProgram(program);

        int [] status = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_VALIDATE_STATUS, status, 0);
        if (status[0] == 0) {
            return false;
        }

        return true;
    }

    private static int calculateBitRate(float bpp, int fps, int width, int height)
    {
        // Bits per pixel per frame, times pixels, times frames per second.
        return (int)(bpp * fps * width * height);
    }

    /*
     * private constants
     */
    private final static String VshSource =
            "#version 300 es" + "\n"
                    + "layout (location = 0) in lowp vec2 position;" + "\n"
                    + "uniform lowp vec4 uvs;" + "\n"
                    + "out lowp vec2 v_texcoord0;" + "\n"
                    + "void main() {" + "\n"
                    + "gl_Position = vec4(position, 0.0, 1.0);" + "\n"
                    + "v_texcoord0 = position * 0.5 + 0.5;" + "\n"
                    + "v_texcoord0 *= uvs.zw;" + "\n"
                    + "v_texcoord0 += uvs.xy;" + "\n"
                    + "}";
    /**
     * Samples texture0, which drawFrame binds to unit 0, at the interpolated coordinate. The
     * output alpha feeds the blend against black.
     */
    private final static String FshSource =
            "#version 300 es" + "\n"
                    + "uniform lowp sampler2D texture0;" + "\n"
                    + "in lowp vec2 v_texcoord0;" + "\n"
                    + "layout (location = 0) out lowp vec4 frag_color0;" + "\n"
                    + "void main() {" + "\n"
                    + "frag_color0 = texture(texture0, v_texcoord0);" + "\n"
                    + "}";

    private final static String MIME_TYPE = "video/avc";
    /**
     * Each dequeue waits at most 10 ms for output.
     */
    private static final int TimeoutUsec = 10000;
    /**
     * Used both for the frame rate in the format and in the bit-rate formula.
     */
    private static final int FrameRate = 30;
    private static final float Bpp = 0.125f;
    private static final String TemporaryFilename = "capture.mp4";
    /**
     * EGL attribute that asks for a config usable for recording.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /*
     * private variables
     */
    private int _width;
    private int _height;
    private String _filename;
    /**
     * The offset (u0, v0) followed by the size (u1, v1), uploaded to the shader as the vec4 uvs.
     */
    private float [] _uvs = new float[4];
    private int _texture;
    private int _program;
    private int _vertexArray;
    private int _vertexBuffer;
    private int _sampler;
    /**
     * Incremented on each drain and never reset between captures.
     */
    private int _frame = 0;

    /**
     * True from a successful start until stop; together with _cancelled it decides whether stop
     * copies or deletes the temporary file.
     */
    private boolean _running = false;
    private boolean _cancelled = false;

    private MediaCodec _mediaCodec;
    private MediaMuxer _mediaMuxer;
    private MediaCodec.BufferInfo _bufferInfo;
    private int _trackIndex = -1;
    /**
     * Set once the format arrives; samples can be written only after that, and stopCapture calls
     * stop only when this is set.
     */
    private boolean _muxerStarted = false;

    private EGLDisplay _display = EGL10.EGL_NO_DISPLAY;
    private EGLSurface _surface = EGL10.EGL_NO_SURFACE;
    private Surface _inputSurface;

    /**
     * Set by the first update of a capture and cleared by start and stop.
     */
    private Date _firstFrameDate = null;
}
