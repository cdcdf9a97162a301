/*
 * Shows the app's installed version name on an about screen, with buttons to close it or to ask
 * Bugly's Beta module for an upgrade check.
 */
package com.rallevel.zuanke8;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_about)
public class AboutMeActivity extends BaseActivity {

    @ViewInject(R.id.a_a_version)
    TextView versionText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, since the base class's xUtils injection is what fills
        // versionText.
        versionText.setText(getVersionText());
    }

    @Event(R.id.close)
    private void onCloseClick(View view) {
        finish();
    }

    @Event(R.id.update)
    private void onUpgradeClick(View view) {
        // 检查时显示检查升级的进度条
        Beta.checkUpgrade(true, false);
    }

    private String getVersionText() {
        String verName = "";
        // Any lookup failure is swallowed, so the label is left empty rather than crashing the
        // screen.
        try {
            String pkName = this.getPackageName();
            String versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
            int verCode = getPackageManager().getPackageInfo(pkName, 0).versionCode;
            // For a versionName of "1.2", the label reads "版本:v1.2".
            verName = "版本:v" + versionName;
        } catch (Exception e) {
        }
        return verName;
    }
}
