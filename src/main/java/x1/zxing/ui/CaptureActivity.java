package x1.zxing.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import ppt.cam.Main.DevListView;

import x.ppt.cam.R;

/**
 * QR code scanner. The camera is open while the screen is resumed, and each NV21 preview frame is
 * decoded as a QR code. The first hit is returned as RESULT_OK with its text under
 * DevListView.DataTransportKEY.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback
{
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private QRCodeReader reader = new QRCodeReader();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture);

        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {
            camera = Camera.open();
        }
        catch (RuntimeException e) {
            // No camera, or it is in use: the screen stays up with nothing to scan.
            e.printStackTrace();
            camera = null;
        }
        if (camera != null) {
            // Registered here and not in surfaceCreated, so frames are decoded whenever the
            // camera delivers them.
            camera.setPreviewCallback(this);
            if (hasSurface) {
                startPreview();
            }
        }
    }

    @Override
    protected void onPause()
    {
        closeCamera();

        super.onPause();
    }

    private void startPreview()
    {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera()
    {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        hasSurface = false;
    }

    /**
     * Decodes one NV21 frame: its first width*height bytes are the luminance plane. Frames with no
     * readable QR code are ignored.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam)
    {
        if (data == null || camera == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        if (data.length < size.width * size.height) {
            return;
        }

        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
                    size.height, 0, 0, size.width, size.height, false);
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        }
        catch (ReaderException e) {
            return;
        }
        finally {
            reader.reset();
        }

        // Later frames are not decoded once a code has been read.
        closeCamera();

        Intent intent = new Intent();
        intent.putExtra(DevListView.DataTransportKEY, result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
