/*
 * Settings screen showing the app's version name from DensityUtil.getVersionName. Tapping the
 * check-version row runs AppUpdater.checkUpdate, and the header back button closes the screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.AppUpdater;
import com.ixtarex.zmyd.unit.DensityUtil;

public class UserSettingActivity extends BaseHeadActivity {
    private LinearLayout checkVersionLayout;
    private TextView versionView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        setHeadTitle("设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        checkVersionLayout=(LinearLayout)findViewById(R.id.check_version);
        versionView=(TextView)findViewById(R.id.version);
        // The version label is filled once, when the screen is created; it does not change while
        // the screen is open.
        versionView.setText("当前版本："+ DensityUtil.getVersionName(context));
        checkVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new AppUpdater is built on every tap, so each tap starts its own check.
                new AppUpdater().checkUpdate(context);
            }
        });
    }
}
