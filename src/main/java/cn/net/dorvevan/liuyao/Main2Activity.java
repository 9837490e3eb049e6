/*
 * Hosts one WebView that loads a fixed start page, shows a loading dialog while pages load, and
 * swaps the page for a tappable error text when a load fails. The WebChromeClient drives the title
 * bar text, the loading dialog and the full-screen video view. The WebViewClient sends tel: and
 * off-site links to other apps and reports main-frame errors. The hasError flag, set by occurError
 * and cleared by handleError, decides whether reaching progress 100 reveals the WebView and
 * whether Back leaves the activity or goes to the home screen.
 */
package cn.net.dorvevan.liuyao;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Main2Activity extends Activity {

    private String appTitle = "热卜";
    private String baseUrl = "https://www.app-host.example/appIndex.php?android=1.9";

    private Loading loading;
    private LinearLayout mainLayout;
    private TextView winTitle;
    private RelativeLayout titleLayout;
    private WebView webview;
    private TextView errorTV;
    /**
     * Only ever 0 or 1; while it is 1 the WebView stays hidden even after a page finishes, and
     * Back finishes the activity normally.
     */
    private int hasError = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        setLightMode();
        mainLayout = findViewById(R.id.mainLayout1);
        webview = findViewById(R.id.webview);
        winTitle = findViewById(R.id.mainTitle1);
        titleLayout = findViewById(R.id.titleLayout1);
        errorTV = findViewById(R.id.errorTV);
        // Tapping the error text is the only retry path: handleError clears the flag and then goes
        // back or reloads.
        errorTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleError();
            }
        });
        // Shown at once so the dialog covers the page until onProgressChanged reports 100.
        loading = new Loading(this, R.style.LoadingDialog);
        loading.show();
        // Settings are applied before initWebview calls loadUrl, so the first page already loads
        // with them.
        initWebViewSettings();
        initWebview();
    }

    private void initWebViewSettings() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);//允许使用js
        //设置缓存模式
        //LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
        //LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
        //LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
        //LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setBlockNetworkImage(false);
        // Fixing text zoom at 100 keeps the page font size independent of the system font scale.
        webSettings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 an https page will not load any http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

    }

    private void initWebview() {

        // Android setOnLongClickListener 监听器实现全屏页面长按禁用方法
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes every long press, so no text-selection or context menu
                // appears over the page.
                return true;
            }
        });

        // Downloads are not saved by the app; the URL is handed to whichever app handles
        // ACTION_VIEW for it.
        class MWebViewDownLoadListener implements DownloadListener {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        webview.setDownloadListener(new MWebViewDownLoadListener());

        webview.setWebChromeClient(new WebChromeClient() {

            private CustomViewCallback mCustomViewCallback;
            private View mCustomView;

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Matching is by plain substring: a title such as "404 Not Found" switches to the
                // error view, while any other title replaces the title bar text.
                if (title.contains("400") || title.contains("404") || title.contains("500") || title.contains("网页无法打开") || title.contains("error")) {
                    occurError();
                } else {
                    winTitle.setText(title);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                super.onShowCustomView(view, customViewCallback);
                // Only one custom view is shown at a time; a second request is declined at once by
                // reporting it hidden.
                if (mCustomView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }
                //添加自定义的全屏效果View并隐藏自己的View
                mCustomView = view;
                mainLayout.addView(mCustomView);
                mCustomViewCallback = customViewCallback;
                // The page and title bar are hidden so the video view fills mainLayout; the forced
                // landscape then reaches onConfigurationChanged, which adds FLAG_FULLSCREEN.
                webview.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                //强制横屏
                Main2Activity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                //隐藏导航栏
                mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            @Override
            public void onHideCustomView() {
                //恢复网页和标题栏
                webview.setVisibility(View.VISIBLE);
                // The page and title bar are restored before the null check, so even a call with
                // no custom view showing makes them visible again.
                titleLayout.setVisibility(View.VISIBLE);
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(View.GONE);
                //移除自定义的View
                mainLayout.removeView(mCustomView);
                // Telling the WebView the view is gone lets the page leave its full-screen state;
                // clearing the field lets the next onShowCustomView be accepted.
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                //恢复竖屏
                Main2Activity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                super.onHideCustomView();
                mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // For example, at 40 the dialog is shown; at 100 it is dismissed and the WebView
                // is revealed only when no error was recorded, so a failed page stays hidden
                // behind errorTV.
                if (progress == 100) {
                    if (hasError == 0) webview.setVisibility(View.VISIBLE);
                    loading.dismiss();
                } else {
                    loading.show();
                }
            }
        });
        webview.loadUrl(baseUrl);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Error codes are negative and ERROR_UNKNOWN is -1, so a specific failure such
                    // as ERROR_HOST_LOOKUP (-2) on the main frame shows the error view, while a
                    // failing image or script does not.
                    if (error.getErrorCode() < ERROR_UNKNOWN && request.isForMainFrame()) occurError();

                } else {
                    occurError();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) occurError(); //API 23以下只回调此方法
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Phone links open in the dialer through ACTION_VIEW and are never loaded in the
                // page.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Whether a link is off-site is decided by NetworkUtil.isSameSite against baseUrl;
                // if no app can open it, the exception is only logged and the WebView stays where
                // it is.
                if (!NetworkUtil.isSameSite(url, baseUrl)) {
                    //站外页面交给外部应用打开
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Same-site links are loaded in this WebView, and returning true stops the WebView
                // from also handling them itself.
                view.loadUrl(url);
                return true;
            }

        });
        // Page scripts reach these methods as window.webviewJS; they are called off the UI thread,
        // which is why the ones that touch views post their work through runOnUiThread.
        webview.addJavascriptInterface(new MyJSInterface(), "webviewJS");

    }

    class MyJSInterface {

        @JavascriptInterface
        public void openUrl(String url) {
            Intent intent = new Intent();
            // The link opens in SecondaryActivity, passed as the "url" extra, not in this WebView.
            intent.setClass(Main2Activity.this, SecondaryActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void clearWeb() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Passing true also deletes the disk cache files, not only the in-memory
                    // cache.
                    webview.clearCache(true);
                    webview.clearHistory();
                    webview.clearFormData();
                    MyToast.showToast(getApplicationContext(), "缓存清理成功");
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            runOnUiThread(new Runnable() {
                public void run() {
                    winTitle.setText(title);
                }
            });
        }

        @JavascriptInterface
        public void hideTitle() {
            runOnUiThread(new Runnable() {
                public void run() {
                    titleLayout.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void showTitle() {
            runOnUiThread(new Runnable() {
                public void run() {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(String url) {
            // Like downloads, the URL is handed to an external app rather than loaded here.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * History is kept, so handleError can step back to the page that came before the failing one.
     */
    private void occurError() {
        hasError = 1;
        winTitle.setText(appTitle);
        webview.setVisibility(View.GONE);
        errorTV.setVisibility(View.VISIBLE);
    }

    public void handleError() {
        hasError = 0;
        errorTV.setVisibility(View.GONE);
        // For example, after moving from page A to a failing page B, goBack returns to A; on the
        // first page there is no history, so reload retries the current URL.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            webview.reload();
        }
    }

    // 设置浅色（明亮）模式
    // Android 6.0 或更高开始支持切换浅色/深色主题
    private void setLightMode() {
        // 切换浅色主题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Window window = getWindow();
            // The system bar background must be drawn by the window and translucent status
            // cleared, or setStatusBarColor has no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor("#f3f3f3"));

            // Light status bar mode draws dark icons so they stay visible on the light grey bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //当屏幕方向变化的时候进行处理
        switch (newConfig.orientation) {
            // Portrait is requested when the video view closes; clearing FLAG_FULLSCREEN here
            // brings the status bar back.
            case Configuration.ORIENTATION_PORTRAIT:
                //当前为竖屏时
                //清除FLAG_FULLSCREEN，否则退出全屏无法显示状态栏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                //强制非全屏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            // Landscape is requested by onShowCustomView; the status bar is hidden for the video.
            case Configuration.ORIENTATION_LANDSCAPE:
                //当前为横屏时
                //设置全屏，隐藏状态栏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                //全屏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // After an error Back acts as usual; otherwise the home screen is brought up and the
        // activity stays alive, keeping the loaded page.
        if (hasError == 1) {
            super.onBackPressed();
        } else {
            showDesktop();
        }
    }

    private void showDesktop() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away, so its window does not outlive
        // the activity.
        loading.dismiss();
        webview.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarding resume and pause lets the WebView pause and resume its page work, such as
        // timers and media, along with the activity.
        webview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webview.onPause();
    }

}
