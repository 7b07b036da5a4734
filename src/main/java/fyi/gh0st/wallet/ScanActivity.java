/*
 * Runs a QR scanner screen that reads codes from a live back-camera preview or from an image
 * chosen in the document picker. It returns the first text that ScanPayload.parse accepts, as
 * RESULT_OK with EXTRA_TEXT. Camera frames and picked images are decoded by Payload.decode on one
 * background thread, and the results go to accept on the UI thread. The generation counter goes up
 * on pause and on surface loss, so background results that finish after their camera or screen is
 * gone are dropped. startCamera only proceeds when the activity is resumed, the preview surface
 * exists and permission is granted, so it is called from each of those events.
 */
package fyi.gh0st.wallet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The deprecation warning is suppressed because the scanner drives the android.hardware.Camera API
 * directly.
 */
@SuppressWarnings("deprecation")
public final class ScanActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Intent extra holding the raw accepted QR text, unchanged from what was decoded.
     */
    public static final String EXTRA_TEXT = "fyi.gh0st.wallet.scanned";
    /**
     * Request codes that tell the permission callback and the picker result apart.
     */
    private static final int CAMERA_REQUEST = 71;
    private static final int PICTURE = 72;
    /**
     * One thread means at most one decode runs at a time, and frame and image decodes queue behind
     * each other; onDestroy shuts it down.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private TextureView preview;
    private TextView status;
    private Button enable;
    private Camera camera;
    /**
     * True from the moment a frame is handed to the decoder until its result is back on the UI
     * thread; frames arriving meanwhile are dropped.
     */
    private boolean processing;
    /**
     * Set once a payload is accepted; it blocks further frames, late results and camera restarts.
     */
    private boolean done;
    private boolean resumed;
    /**
     * Async work captures this value and ignores its result if it has changed since.
     */
    private int generation;
    /**
     * Elapsed-realtime of the last frame sent to decoding, used to allow at most one frame every
     * 280 ms.
     */
    private long lastFrame;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Payload.protectWindow(getWindow());
        WalletUi ui = new WalletUi(this);
        ui.begin("Scan QR");
        FrameLayout viewfinder = new FrameLayout(this);
        viewfinder.setBackgroundColor(0xFF12130F);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        viewfinder.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Draws four corner brackets inset 15% horizontally and 18% vertically; on a 1000 px wide
        // view, l=150 and r=850, and each stroke of length s points inward because the left and
        // top edges add s while the right and bottom edges subtract it.
        View frame = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                paint.setColor(0xFFF7B74E); paint.setStrokeWidth(ui.dp(3));
                float l = getWidth() * .15f, r = getWidth() - l;
                float t = getHeight() * .18f, b = getHeight() - t;
                float s = ui.dp(20);
                for (float x : new float[]{l, r})
                    for (float y : new float[]{t, b}) {
                        c.drawLine(x, y, x + (x == l ? s : -s), y, paint);
                        c.drawLine(x, y, x, y + (y == t ? s : -s), paint);
                    }
            }
        };
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        viewfinder.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        ui.page.addView(viewfinder, new LinearLayout.LayoutParams(-1, ui.dp(280)));
        ui.gap(ui.page, 10);
        status = ui.type("Scan a payment, a WalletConnect invitation or a website.", 15, 0xFF424B46, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.page.addView(status);
        // Without permission this only requests it, and onRequestPermissionsResult then starts the
        // camera.
        enable = ui.action("Use camera", true, () -> {
            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            else startCamera();
        });
        ui.page.addView(enable);
        ui.button("Scan an image", false, () -> {
            try {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICTURE);
            } catch (Exception e) { status.setText("No image picker is available."); }
        });
        ui.button("Close scanner", false, this::finish);
    }

    @Override public void onResume() {
        super.onResume(); resumed = true;
        // If the surface is not ready yet, onSurfaceTextureAvailable starts the camera later
        // instead.
        if (preview.isAvailable()) startCamera();
    }

    @Override public void onPause() {
        // Bumping generation before releasing the camera makes decodes still in flight from this
        // session be ignored after a later resume.
        resumed = false; generation++; releaseCamera(); super.onPause();
    }

    @Override public void onDestroy() {
        // Interrupts pending decodes; any result that still arrives is filtered by the resumed and
        // isDestroyed checks.
        decoder.shutdownNow(); super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(
            int code, String[] names, int[] grants) {
        super.onRequestPermissionsResult(code, names, grants);
        if (code == CAMERA_REQUEST) {
            // An empty grants array, which occurs when the request is interrupted, is treated like
            // a denial.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED)
                startCamera();
            else status.setText("To scan without a camera, choose an image.");
        }
    }

    @Override public void onSurfaceTextureAvailable(
            SurfaceTexture surface, int width, int height) { startCamera(); }
    @Override public void onSurfaceTextureSizeChanged(
            SurfaceTexture surface, int width, int height) { }
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera renders into this surface, so it is released before returning true lets the
        // surface go.
        generation++; releaseCamera(); return true;
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    private void startCamera() {
        // These guards make repeated calls harmless; camera != null stops a second open when
        // several triggers fire.
        if (done || camera != null || !resumed || !preview.isAvailable() ||
                checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) return;
        try {
            int count = Camera.getNumberOfCameras();
            // Having no camera at all falls into the catch below, which shows the unavailable
            // message.
            if (count == 0) throw new IllegalStateException();
            int chosen = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Picks the first back-facing camera and keeps index 0 if there is none.
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    chosen = i; break;
                }
            }
            // Re-read because the loop leaves info holding the last camera it examined, not
            // necessarily the chosen one.
            Camera.getCameraInfo(chosen, info);
            camera = Camera.open(chosen);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            // Chooses the preview width nearest 960 among widths up to 1280: from 1920, 1280 and
            // 800, 1920 is skipped and 800 wins (distance 160 against 320).
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                int width = size.width;
                if (width > 1280) continue;
                if (best == null || Math.abs(width - 960) < Math.abs(best.width - 960))
                    best = size;
            }
            // If every size is wider than 1280, the camera's default size stays.
            if (best != null) parameters.setPreviewSize(best.width, best.height);
            // NV21 puts the luminance plane first (width*height bytes), which is the only part the
            // frame callback copies.
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            // getRotation returns 0 to 3, so multiplying by 90 gives degrees; a back camera with
            // orientation 90 on a device rotated 90 gets (90-90+360)%360 = 0.
            int device = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Front cameras are mirrored, so their rotation is compensated in the opposite direction.
            int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + device) % 360) % 360
                    : (info.orientation - device + 360) % 360;
            camera.setDisplayOrientation(rotation);
            camera.setPreviewTexture(preview.getSurfaceTexture());
            // Reads back the size the camera actually applied, since the frame callback relies on
            // it for buffer lengths.
            Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback((bytes, active) -> {
                // A callback from a released camera fails the camera != active check; short
                // buffers and frames within 280 ms of the last are skipped.
                if (camera != active || done || processing || SystemClock.elapsedRealtime() -
                        lastFrame < 280 || bytes == null ||
                        bytes.length < size.width * size.height) return;
                // Captured when the frame arrives so a result that finishes after a pause is
                // recognised as stale.
                int frameGeneration = generation;
                processing = true; lastFrame = SystemClock.elapsedRealtime();
                // Only the luminance plane is copied, giving the background decode its own array.
                byte[] copy = Arrays.copyOf(bytes, size.width * size.height);
                decoder.execute(() -> {
                    String text = null;
                    try {
                        text = Payload.decode(new PlanarYUVLuminanceSource(
                                copy, size.width, size.height, 0, 0, size.width, size.height, false));
                    } catch (ReaderException | RuntimeException quiet) { }
                    String scanned = text;
                    runOnUiThread(() -> {
                        // The preview callback and this runnable both run on the UI thread, so
                        // processing needs no locking.
                        processing = false;
                        if (resumed && !done && frameGeneration == generation &&
                                scanned != null) accept(scanned);
                    });
                });
            });
            camera.startPreview();
            // Hidden while the preview runs; the catch shows it again so the user can retry.
            enable.setVisibility(View.GONE);
            status.setText("Center a QR code inside the frame.");
        } catch (Exception fail) {
            releaseCamera(); enable.setVisibility(View.VISIBLE);
            status.setText("Camera unavailable. Choose an image or try again.");
        }
    }

    private void releaseCamera() {
        // The field is cleared first so late frames fail the camera != active check and
        // startCamera can open again.
        Camera current = camera; camera = null;
        if (current != null) {
            try {
                // Errors from stopping the preview are ignored so release always runs.
                current.setPreviewCallback(null); current.stopPreview();
            } catch (RuntimeException ignored) { }
            current.release();
        }
    }

    private void accept(String text) {
        // Frame and image results can both arrive; this makes only the first valid one finish the
        // activity.
        if (done || isFinishing() || isDestroyed()) return;
        try {
            // A payload that fails to parse shows its reason and leaves done false, so scanning
            // continues.
            ScanPayload.parse(text);
            done = true;
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TEXT, text));
            finish();
        } catch (IllegalArgumentException reason) {
            status.setText(reason.getMessage());
        }
    }

    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled pick or a missing URI returns silently.
        if (code != PICTURE || result != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        String scheme = uri.getScheme();
        // Only content URIs from the picker are read; file and other schemes are refused.
        if (!"content".equals(scheme)) {
            status.setText("Choose an image from the document picker.");
            return;
        }
        status.setText("Reading QR from image…");
        // If the activity pauses before decoding ends, the result is discarded.
        int requestGeneration = generation;
        decoder.execute(() -> readPicked(uri, requestGeneration));
    }

    /** Runs on the decoder thread: decodes the picked image and hands its text to accept. */
    void readPicked(Uri uri, int requestGeneration) {
        Bitmap bitmap = null;
        String text = null;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(
                    getContentResolver(), uri);
            bitmap = ImageDecoder.decodeBitmap(source, (imageDecoder, info, imageSource) -> {
                int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                // Sizes are checked from the header before any pixels are allocated; a
                // 4000x3000 image doubles sample from 1 to 4, since 4000/2 = 2000 is still
                // above 1700, decoding at about 1000x750.
                if (width <= 0 || height <= 0 || width > 50_000 || height > 50_000)
                    throw new IllegalArgumentException();
                int sample = 1;
                while (Math.max(width, height) / sample > 1700) sample *= 2;
                imageDecoder.setTargetSampleSize(sample);
                // A software bitmap is required because getPixels cannot read hardware
                // bitmaps.
                imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
            // The long cast keeps the product from overflowing; an image decoded at 1700x1700
            // (2.89 million pixels) passes the 3,000,000 cap.
            if ((long) bitmap.getWidth() * bitmap.getHeight() > 3_000_000)
                throw new IllegalArgumentException();
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            text = Payload.decode(new RGBLuminanceSource(width, height, pixels));
            String found = text;
            runOnUiThread(() -> {
                if (resumed && requestGeneration == generation && !done && !isDestroyed())
                    accept(found);
            });
        } catch (Exception unavailable) {
            // Header rejections, oversize images and decode failures all end here with one
            // generic message.
            runOnUiThread(() -> reportUnreadable(requestGeneration));
        } finally {
            // Pixels have already been copied into the array, so the bitmap is freed whether
            // or not decoding succeeded.
            if (bitmap != null) bitmap.recycle();
        }
    }

    private void reportUnreadable(int requestGeneration) {
        // Uses the same staleness checks as the success path, so the message never lands on a
        // later session.
        if (resumed && requestGeneration == generation && !done && !isDestroyed())
            status.setText("Couldn’t read a QR code. Try the original image.");
    }
}
