/*
 * Shows a help page in a WebView, choosing between bundled assets and remote pages by the
 * "title_name" extra. "user_privacy" and "user_agreement" load a local asset page in Chinese or
 * English. Any other title loads a remote help page whose URL joins the firmware code, the
 * app_lang string resource and the page type. For remote pages, tapped links stay inside the
 * WebView. A page title that looks like a server error swaps in the DEFAULT page of the same type.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.Locale;

public class HtmlContentHelpActivity extends BleFragmentActivity {
    private WebView wvContent;
    private String title_name;
    /**
     * Defaults only. Both fields are overwritten from the extras in the remote-page branch.
     */
    private int type = 1;
    private String fw = "S1__";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bStopService = false;
        setContentView(R.layout.activity_html_content_help);
        LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                HtmlContentHelpActivity.this.finish();
            }
        });
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(title_name);
        wvContent = (WebView) findViewById(R.id.wvContent);
        WebSettings webSettings=wvContent.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        Bundle bundle=getIntent().getExtras();
        title_name = bundle.getString("title_name");

        Locale locale = Locale.getDefault(); // 获取系统的语系
        String lang = locale.getLanguage(); // 获取语系的标识串

        if ("user_privacy".equalsIgnoreCase(title_name)) {
            tvTitle.setText(R.string.user_privacy);
            // Every language other than Chinese falls back to English, so a French device loads
            // web/en/privacy.html.
            if (!lang.equalsIgnoreCase("zh")) lang = "en";
            String url = String.format("file:///android_asset/web/%s/privacy.html", lang);

            wvContent.loadUrl(url);
        } else if ("user_agreement".equalsIgnoreCase(title_name)) {
            tvTitle.setText(R.string.user_agreement);
            if (!lang.equalsIgnoreCase("zh")) lang = "en";
            String url = String.format("file:///android_asset/web/%s/agreement.html", lang);

            wvContent.loadUrl(url);
        } else {
            // JavaScript stays on for the local asset pages and is turned off only for remote
            // pages.
            webSettings.setJavaScriptEnabled(false);
            type = bundle.getInt("type");
            fw = bundle.getString("fw");
            // A type outside 1 to 4 matches no case, so the title text set earlier stays as it is.
            switch (type) {
                case 1:
                    tvTitle.setText(getResources().getString(R.string.user_manual));
                    break;
                case 2:
                    tvTitle.setText(getResources().getString(R.string.Solution_Text1));
                    break;
                case 3:
                    tvTitle.setText(getResources().getString(R.string.Solution_Text2));
                    break;
                case 4:
                    tvTitle.setText(getResources().getString(R.string.Solution_Text3));
                    break;
            }
            // Type 4 ignores the firmware code and always requests the DEFAULT page.
            if (type == 4) {
                wvContent.loadUrl("http://download.wristband-docs.example:8181/docs/smartwristband/swan_DEFAULT_" + getString(R.string.app_lang) + this.type);
            } else {
                // "+" becomes "PLUS" after upper-casing. For example, fw "ab+c" with app_lang "en"
                // and type 2 ends the URL in "swan_ABPLUSC_en2".
                wvContent.loadUrl("http://download.wristband-docs.example:8181/docs/smartwristband/swan_" + fw.toUpperCase().replace("+", "PLUS") + "_" + getString(R.string.app_lang) + this.type);
            }


            wvContent.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            wvContent.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    Log.i("onReceivedTitle", "onReceivedTitle=" + title);
                    // Title matching is by substring, so any title containing "Error", "404",
                    // "500" or the Chinese text for "server error" triggers the fallback.
                    // about:blank is loaded first to clear the failed page before the DEFAULT page
                    // for the current type is requested.
                    if (title.contains("服务器异常") || title.contains("Error") || title.contains("404") || title.contains("500")) {
                        view.loadUrl("about:blank");
                        view.loadUrl("http://download.wristband-docs.example:8181/docs/smartwristband/swan_DEFAULT_" + getString(R.string.app_lang) + type);
                        Log.i("onReceivedTitle", "type=" + type);
                    }
                    super.onReceivedTitle(view, title);
                }
            });
        }
    }
}
