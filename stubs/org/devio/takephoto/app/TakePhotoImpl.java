// Stand-in for the TakePhoto library's TakePhotoImpl (not served by the registry): picks from the
// gallery or the camera by intent, then crops, compresses and writes the JPEG to the output Uri in code.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop is a centred cut at the output size, made in code with no crop screen, whereas the
 * library opens a crop activity for the user.
 */
public class TakePhotoImpl implements TakePhoto {

    public static final int RC_PICK_FROM_GALLERY_CROP = 1001;
    public static final int RC_PICK_FROM_CAPTURE_CROP = 1002;
    /** The camera writes here (the app's external cache dir) before the crop. */
    public static final String CAPTURE_FILE_NAME = "takephoto_capture.jpg";

    private final Activity activity;
    private final TakeResultListener listener;
    private CompressConfig compressConfig;
    private TakePhotoOptions takePhotoOptions;
    private Uri outPutUri;
    private CropOptions cropOptions;
    private File captureFile;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Nothing to restore: the caller never saves this object's state. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The compression runs at once in onActivityResult, so no progress dialog is shown. */
    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.takePhotoOptions = options;
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        start(intent, RC_PICK_FROM_GALLERY_CROP);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        captureFile = new File(activity.getExternalCacheDir(), CAPTURE_FILE_NAME);
        captureFile.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
        start(intent, RC_PICK_FROM_CAPTURE_CROP);
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            listener.takeFail(null, e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PICK_FROM_GALLERY_CROP && requestCode != RC_PICK_FROM_CAPTURE_CROP) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        boolean capture = requestCode == RC_PICK_FROM_CAPTURE_CROP;
        if (outPutUri == null || (capture ? captureFile == null : data == null || data.getData() == null)) {
            listener.takeFail(null, "No image was picked");
            return;
        }
        try {
            InputStream in = capture ? new FileInputStream(captureFile)
                    : activity.getContentResolver().openInputStream(data.getData());
            byte[] bytes = readAll(in);
            if (capture && compressConfig != null && !compressConfig.isReserveRaw()) {
                captureFile.delete();
            }
            File out = new File(outPutUri.getPath());
            writeJpeg(crop(bytes), out);
            listener.takeSuccess(new TResult(new TImage(out.getPath())));
        } catch (IOException e) {
            listener.takeFail(null, e.toString());
        }
    }

    /** Decodes (sampled down while still covering the crop size), corrects the orientation, centre-crops and scales. */
    private Bitmap crop(byte[] bytes) throws IOException {
        int outX = cropOptions.getOutputX();
        int outY = cropOptions.getOutputY();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= outX && opts.outHeight / (sample * 2) >= outY) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (src == null) {
            throw new IOException("Not an image");
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = new Matrix();
        if (takePhotoOptions != null && takePhotoOptions.isCorrectImage()) {
            int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            matrix.postRotate(degrees);
            if (degrees % 180 != 0) {
                w = src.getHeight();
                h = src.getWidth();
            }
        }
        // Largest centred region of the output's aspect, in the rotated image's coordinates.
        int cw = w;
        int ch = h;
        if ((long) w * outY > (long) h * outX) {
            cw = (int) ((long) h * outX / outY);
        } else {
            ch = (int) ((long) w * outY / outX);
        }
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        Bitmap region = Bitmap.createBitmap(rotated, (w - cw) / 2, (h - ch) / 2, cw, ch);
        return Bitmap.createScaledBitmap(region, outX, outY, true);
    }

    /** Scales down to the longest side allowed, then lowers the JPEG quality until the size fits. */
    private void writeJpeg(Bitmap bitmap, File out) throws IOException {
        int maxPixel = compressConfig == null ? 0 : compressConfig.getMaxPixel();
        int maxSize = compressConfig == null ? 0 : compressConfig.getMaxSize();
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxPixel > 0 && longest > maxPixel) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxPixel / longest,
                    bitmap.getHeight() * maxPixel / longest, true);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        while (maxSize > 0 && jpeg.size() > maxSize && quality > 10) {
            quality -= 10;
            jpeg.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        }
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            jpeg.writeTo(os);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = is.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        }
    }
}
