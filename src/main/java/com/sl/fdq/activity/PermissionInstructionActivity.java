/*
 * Shows a permission explanation screen with agree and disagree buttons. Agreeing records the
 * confirmation through SharePreferecnceUtils, requests a version-dependent set of runtime
 * permissions, then opens MainActivity and closes, whatever the user granted. Disagreeing just
 * closes the screen. The back key is ignored, so the screen can be left only through a button. The
 * status bar is made translucent and the content is padded below it.
 */
package com.sl.fdq.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sl.fdq.R;
import com.sl.fdq.utils.SetPromptInstance;
import com.sl.fdq.utils.SharePreferecnceUtils;
import com.sl.fdq.utils.TitleBarUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionInstructionActivity extends AppCompatActivity {
    /**
     * Launcher helper; a non-Activity context would need FLAG_ACTIVITY_NEW_TASK, which is not set
     * here.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, PermissionInstructionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_instruction);
        ScrollView rootView = findViewById(R.id.lay_root);
        Button btnAgree = findViewById(R.id.btn_agree);
        TextView readandagree = findViewById(R.id.tv_readandagree);
        btnAgree.setOnClickListener(v -> {
            SharePreferecnceUtils.setPermissionConfirm();
            checkPermission();
        });
        findViewById(R.id.btn_disagree).setOnClickListener(v -> {
            finish();
        });
        initTitle(rootView, true);
        SetPromptInstance.getInstance(PermissionInstructionActivity.this).setPrompt(readandagree);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The subscriber ignores the granted flag, so MainActivity opens even if some permissions were
     * refused, and MainActivity then requests its Bluetooth and location permissions again.
     * Bluetooth scan and connect are added only on API 31 (S) and later, where they are runtime
     * permissions.
     */
    private void checkPermission() {
        String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                :
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        new RxPermissions(this).request(permissions)
                .subscribe(granted -> {
                    startActivity(new Intent(PermissionInstructionActivity.this, MainActivity.class));
                    finish();
                });
    }

    /**
     * Below API 23 (M) it uses TitleBarUtil.setTitleBar. From M on it applies a translucent title
     * bar in light or dark mode and pads the root's top by the value that createStatusView
     * returns.
     */
    protected void initTitle(View rootView, boolean isLightMode) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TitleBarUtil.setTitleBar(this);
        } else {
            TitleBarUtil.setTranslucentTitleBar(this, isLightMode);
            rootView.setPadding(0, TitleBarUtil.createStatusView(this), 0, 0);
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
