// Stand-in for the TakePhoto library's PermissionManager (not served by the registry): checks and
// requests the storage (and for the camera, camera) permission before a pick, and handles the answer.
package org.devio.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    /** Request code of the permission request made before a pick. */
    public static final int REQUEST_TAKE_PHOTO = 2000;

    public enum TPermissionType {
        NOT_NEED, GRANTED, WAIT, DENIED
    }

    /** GRANTED when the pick may run now, WAIT after requesting what is missing, NOT_NEED for other calls. */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        boolean capture = "onPickFromCaptureWithCrop".equals(method.getName());
        if (!capture && !"onPickFromGalleryWithCrop".equals(method.getName())) {
            return TPermissionType.NOT_NEED;
        }
        Activity activity = contextWrap.getActivity();
        List<String> missing = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (capture && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (missing.isEmpty()) {
            return TPermissionType.GRANTED;
        }
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_TAKE_PHOTO);
        return TPermissionType.WAIT;
    }

    /** NOT_NEED for another request's answer. An empty answer (interrupted request) counts as denied. */
    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return TPermissionType.NOT_NEED;
        }
        if (grantResults.length == 0) {
            return TPermissionType.DENIED;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return TPermissionType.DENIED;
            }
        }
        return TPermissionType.GRANTED;
    }

    /** Granted: makes the waiting call again through the proxy. Denied: reports the failure. */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam,
                                               TakePhoto.TakeResultListener listener) {
        if (TPermissionType.GRANTED.equals(type) && invokeParam != null) {
            try {
                invokeParam.getMethod().invoke(invokeParam.getProxy(), invokeParam.getArgs());
            } catch (Exception e) {
                listener.takeFail(null, e.toString());
            }
        } else if (TPermissionType.DENIED.equals(type)) {
            String msg = "Camera or storage permission denied";
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            listener.takeFail(null, msg);
        }
    }
}
