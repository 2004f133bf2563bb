package com.quadetec.osm.android.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends AppCompatActivity implements
        View.OnClickListener {
    private static final String TAG = AboutActivity.class.getSimpleName();
    private static final boolean DBG = true;
    /**
     * Shared across instances and cleared in onDestroy, so any code that reads it sees the screen
     * as closed once it has been destroyed.
     */
    public static boolean sOpen = false;
    private Context mContext;
    private Resources mRes;
    private TextView tvDate, tvVersion, tvInfo, tvClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        mContext = getApplicationContext();
        mRes = getResources();
        initView();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        sOpen = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_close:
                finish();
                break;
        }
    }

    private void initView() {
        Log.i(TAG, "initView()");
        tvDate = findViewById(R.id.textView_date);
        // The year is taken from the device clock each time the screen is built, so the line
        // always shows the current four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        Date curDate = new Date(System.currentTimeMillis());
        String dateString = formatter.format(curDate);
        String text = "©" + dateString + " Sensorco";
        tvDate.setText(text);
        tvVersion = findViewById(R.id.textView_version);
        String version = "1.0.6";
        // The version text is inserted into the format_version resource string, which therefore
        // needs exactly one string placeholder for it.
        tvVersion.setText(String.format(mRes.getString(R.string.format_version), version));
        tvInfo = findViewById(R.id.textView_info);
        // Without a LinkMovementMethod, the anchor inside the HTML text would be drawn but would
        // not respond to taps.
        tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
        String info = "<font color=\"#696969\">More information </font>"
                + "<a href=\"https://sensorco.example/mm8003\"><font color=\"#009688\">MM8003</font></a>";
        // fromHtml turns the font-colour and anchor tags into styled and clickable spans.
        tvInfo.setText(Html.fromHtml(info));
        tvClose = findViewById(R.id.textView_close);
        tvClose.setOnClickListener(this);
        WebView sw1 = findViewById(R.id.webView_sw1);
        WebSettings settings = sw1.getSettings();
        settings.setDefaultFontSize(12);
        // Zero margin and padding remove the WebView body's default inset around the paragraph.
        String software = "<html><body style=\"margin: 0; padding: 0\"><p style=\"color:gray;\" align=\"justify\">";
        software += "Licensed under the Apache License, Version 2.0 (the \"License\");"
                + " you may not use this file except in compliance with the License."
                + " You may obtain a copy of the License at<br>";
        // The page goes in as a non-base64 data URL, where a bare '#' would end it: %23 stands for it.
        software += "<a style=\"color:%23009688\" href=\"http://www.apache.org/licenses/LICENSE-2.0\">http://www.apache.org/licenses/LICENSE-2.0</a><br>";
        software += "Unless required by applicable law or agreed to in writing, software"
                + " distributed under the License is distributed on an \"AS IS\" BASIS,"
                + " WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied."
                + " See the License for the specific language governing permissions and"
                + " limitations under the License.";
        software += "</p></body></html>";
        // Because the encoding argument is not "base64", the markup is read as plain
        // percent-encoded data rather than decoded from base64.
        sw1.loadData(software, "text/html", "utf-8");
    }
}
