/*
 * Hosts a WebView that loads the page given in the "url" extra and lets that page reach native
 * features through the webviewJS bridge: opening pages, titles, file choosing, WeChat pay, share
 * and service, voice recording, upload and playback, location, compass, and login state kept in
 * the "data" preferences. Results go back to the page by evaluateJavascript calls to page
 * functions such as payOk, resumeUpdate, voiceUploadOk, setLocation and compassChange. hasError
 * ties the error overlay, progress handling and back navigation together. The static resumeUpdate
 * and payResult are read on every resume. Voice capture expects voiceRecordReady,
 * voiceRecordStart, voiceRecordStop and then voiceUpload, in that order.
 */
package cn.net.dorvevan.liuyao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.net.dorvevan.liuyao.wxapi.Login;
import cn.net.dorvevan.liuyao.wxapi.WeixinApi;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 二级页*/

public class SecondaryActivity extends Activity  {

    private WebView webview;
    private TextView winTitle,errorTV;
    private ImageView backButton;
    private ValueCallback<Uri> mUploadMessage;//定义文件上传估值
    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until onActivityResult
     * answers it with the picked URIs, or with null on cancel; at most one is pending at a time.
     */
    public ValueCallback<Uri[]> uploadMessage;//Android 5.0后的上传回调
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult's
     * switch.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * voiceFileName is the path of the latest recording, set by startRecord and read by
     * uploadVoice; baseUrl is the first page loaded and the reference for the same-site check in
     * shouldOverrideUrlLoading.
     */
    private String voiceFileName,baseUrl;
    /**
     * hasError is 1 while the error text is shown, which keeps onProgressChanged from re-showing
     * the WebView and sends back presses to handleError; isPaying becomes 1 only after a pay
     * request was handed to WeixinApi.
     */
    private int hasError = 0,isPaying = 0;

    private MediaRecorder voiceRecorder;
    /**
     * playStatus is true once mediaPlayer has been started, so voicePlay resets and reuses it;
     * recordStatus is true only after voiceRecorder.start, and stopRecord does nothing while it is
     * false.
     */
    private Boolean playStatus = false,recordStatus = false;
    /**
     * stopSound is a short bundled sound played each time a voice playback completes.
     */
    private MediaPlayer mediaPlayer,stopSound;

    /**
     * Both arrays are requested with request code 2 when the matching runtime permission is
     * missing.
     */
    private static String[] PERMISSIONS_AUDIO = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private static String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private LocationManager locationManager;
    private Location mLocation;
    private String locationProvider;

    /**
     * Compass heading in degrees, rounded to one decimal place before it is sent to the page.
     */
    private float degree;
    private SensorManager sm;
    private Sensor aSensor,mSensor;
    /**
     * Set to 1 by openCompass; onDestroy unregisters the sensor listener only then, since sm is
     * null until openCompass runs.
     */
    private int compassEnabled = 0;
    /**
     * Static, so it is shared by every SecondaryActivity: parentUpdate on one page stores a value
     * that the next instance to resume passes to its page, and then sets back to 0.
     */
    public static int resumeUpdate;
    /**
     * Static flag checked together with isPaying in onResume; both are cleared once payOk has been
     * called.
     */
    public static int payResult;

    private LinearLayout secondLayout;
    private RelativeLayout titleLayout;
    private Loading loading;

    /** 创建 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary);

        setLightMode();

        // Created before the first page loads so playback completion can always play it; it is
        // released in onDestroy.
        stopSound = MediaPlayer.create(this, R.raw.de);

        // Must be read before initWebview, because loadUrl and the same-site check both use
        // baseUrl.
        baseUrl = getIntent().getStringExtra("url");

        secondLayout = findViewById(R.id.secondLayout);
        webview = findViewById(R.id.secondWebview);
        winTitle = findViewById(R.id.secondTitle);
        backButton = findViewById(R.id.backButton);
        titleLayout = findViewById(R.id.secondTitleLayout);

        errorTV = findViewById(R.id.errorTV2);
        errorTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleError();
            }
        });

        // Has to exist before initWebview, since onProgressChanged shows and dismisses it from the
        // first load on.
        loading = new Loading(this, R.style.LoadingDialog);//加载指示器

        initWebViewSettings();
        initWebview();

        // Only warns; the page still loads, and a failure there then shows the error text through
        // occurError.
        if(!NetworkUtil.isNetworkAvailable(this)){
            MyToast.showToast2(getApplicationContext(), "网络不可用，请检查网络");
        }
    }


    private void initWebViewSettings() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setBlockNetworkImage(false);
        // Pins text zoom at 100%, so the system font-size setting does not rescale page text.
        webSettings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With this mode an https page does not load http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }


    private void initWebview() {

        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so WebView's default
                // long-press handling still runs.
                return false;
            }
        });

        class MWebViewDownLoadListener implements DownloadListener {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Downloads are not saved here; the URL is handed to any app that can view it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        webview.setDownloadListener(new MWebViewDownLoadListener());

        webview.setWebChromeClient(new WebChromeClient() {

            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title holding any of these markers is treated as a failed load, e.g. "404 Not
                // Found" calls occurError; other titles are copied to the bar unless they contain
                // "www", which keeps address-like titles out of it.
                if(title.contains("400")||title.contains("404")||title.contains("500")||title.contains("网页无法打开")||title.contains("error")){
                    occurError();
                }else if(!title.contains("www")){
                    winTitle.setText(title);
                }

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one fullscreen view is kept; a second request is dismissed at once through
                // its own callback.
                if (this.mCustomView!= null) {
                    callback.onCustomViewHidden();
                    return;
                }

                this.mCustomView = view;
                // Fullscreen video: the view is added to the root layout, the WebView and title
                // bar are hidden, landscape is forced and the navigation bar is hidden.
                secondLayout.addView(this.mCustomView);
                this.mCustomViewCallback = callback;
                webview.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                secondLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            @Override
            public void onHideCustomView() {
                // The WebView and title bar are restored even when no custom view was being shown.
                webview.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                // 退出全屏
                if (this.mCustomView == null) {
                    return;
                }

                // The view is removed and the callback told before mCustomView is cleared, so a
                // later onShowCustomView is accepted again.
                this.mCustomView.setVisibility(View.GONE);
                secondLayout.removeView(this.mCustomView);
                this.mCustomViewCallback.onCustomViewHidden();
                this.mCustomView = null;

                // 退出横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                super.onHideCustomView();

                secondLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress above 50 counts as loaded: at 80 the indicator is dismissed and the
                // WebView shown unless an error is up; at 30 the indicator is shown.
                if (newProgress > 50) {
                    if(hasError == 0){
                        webview.setVisibility(View.VISIBLE);
                    }
                    loading.dismiss();
                } else {
                    loading.show();
                }
            }

            //For Android 5.0+
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An older pending callback is answered with null first, so the page that asked
                // earlier is not left waiting.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Clearing the callback and returning false tells WebView that no chooser was
                    // opened.
                    uploadMessage = null;
                    MyToast.showToast(getApplicationContext(), "Cannot Open File Chooser");
                    return false;
                }
                return true;
            }

        });

        webview.loadUrl(baseUrl);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // WebViewClient error codes are negative and ERROR_UNKNOWN is -1, so this
                    // accepts every specific main-frame error and ignores failed subresources such
                    // as images.
                    if (error.getErrorCode() < ERROR_UNKNOWN && request.isForMainFrame()) {
                        occurError();
                    }
                }else {
                    occurError();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On API 23+ the newer overload's super call forwards main-frame errors to this
                // one, so the version check stops occurError from running twice for one error.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {//API 23以下只回调此方法
                    occurError();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links go to an external app instead of being loaded as a page.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }else if(!NetworkUtil.isSameSite(url, baseUrl)){
                    //站外页面交给外部应用打开
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }else{
                    // Same-site links load in this WebView; returning true after loading it here
                    // means WebView does not load the URL a second time.
                    view.loadUrl(url);
                    return true;
                }
            }
        });
        // Page scripts see this object as window.webviewJS; its methods run on a WebView
        // background thread, which is why those touching views go through runOnUiThread.
        webview.addJavascriptInterface(new MyJSInterface(), "webviewJS");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape, entered for fullscreen video, hides the status bar; portrait brings it back.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

    /** Webivew 回调*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE:
                if (null == mUploadMessage) {
                    return;
                }
                // A cancelled pick or a missing intent gives null, which still answers the
                // callback.
                Uri result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
            case REQUEST_SELECT_FILE:  //for Android5.0+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage == null) {
                        return;
                    }
                    // parseResult gives null for a cancelled pick; either way the callback is
                    // answered once and cleared so a new chooser can start.
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    uploadMessage = null;
                }
                break;
            default:
                break;
        }
    }

    private void occurError(){
        // The flag keeps later progress events from showing the WebView again and routes back
        // presses to handleError.
        hasError = 1;
        winTitle.setText("返回");
        webview.setVisibility(View.GONE);
        errorTV.setVisibility(View.VISIBLE);
    }

    /** 按钮*/

    public void handleError(){
        // The WebView stays hidden here and is only shown again when the reloaded page passes 50%
        // progress in onProgressChanged.
        hasError = 0;
        errorTV.setVisibility(View.GONE);
        // Leaves the failed page by going back in history, or closes the activity if there is no
        // history.
        if(webview.canGoBack()){
            webview.goBack();
        }else{
            finish();
        }
    }

    private void setLightMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // A light grey status bar with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR makes the status icons
            // dark; that flag needs API 23, hence the check.
            window.setStatusBarColor(Color.parseColor("#f3f3f3"));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public void onBackPressed(){
        // Same three-way choice as goBack: leave the error first, then page history, then close.
        if(hasError == 1){
            handleError();
        }else if(webview.canGoBack()){
            webview.goBack();
        }else{
            finish();
        }
    }

    public void goBack(View v) {
        // The button is hidden and shown again 100 ms later, so a fast second tap lands while it
        // is gone.
        backButton.setVisibility(View.GONE);
        backButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                backButton.setVisibility(View.VISIBLE);
            }
        }, 100);
        if(hasError == 1){
            handleError();
        }else if(webview.canGoBack()){
            webview.goBack();
        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        loading.dismiss();
        // The WebView is destroyed before the player, recorder and location listener are released.
        webview.destroy();
        super.onDestroy();
        if(compassEnabled == 1) {
            sm.unregisterListener(myListener);
        }
        if(mediaPlayer != null){
            mediaPlayer.release();
        }
        if(stopSound != null){
            stopSound.release();
        }
        // Finishes a recording still running; when none is, recordStatus is false and this does
        // nothing.
        stopRecord();
        // locationManager stays null unless getLocation got past the permission check.
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webview.onResume();

        // Both flags are cleared before the script runs, so payOk fires once for each payment.
        if(isPaying ==1&&payResult ==1){
            isPaying = 0;
            payResult = 0;
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    webview.evaluateJavascript("javascript:payOk()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            });
        }

        // On the UI thread runOnUiThread runs the block at once, so the current resumeUpdate goes
        // into the script before the next line resets it; e.g. after parentUpdate(5) the page gets
        // resumeUpdate(5), then the field is 0.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:resumeUpdate("+resumeUpdate+")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
        resumeUpdate = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        webview.onPause();
    }




    /** 支付*/

    private void WXPay(final String trade_no){
        // The trade query is a network call, so it runs off the UI thread that payWX switched to.
        new Thread(new Runnable(){
            public void run() {
                // The query asks for the payment parameters of trade_no.
                String url = "https://pay.example/app/getTrade.php?app=liuyao&trade_no="+trade_no;
                try {
                    String response = HttpUtils.getRequest(url);
                    if (response != null) {
                        try {
                            // All five fields must be present; a missing one throws JSONException
                            // and only the parameter-error toast is shown.
                            JSONObject json = new JSONObject(response);
                            String prepayId = json.getString("prepayId");
                            String partnerId = json.getString("partnerId");
                            String nonceStr = json.getString("nonceStr");
                            String timeStamp = json.getString("timeStamp");
                            String sign = json.getString("sign");

                            new WeixinApi(getApplicationContext()).pay(prepayId, partnerId, nonceStr, timeStamp,sign);
                            // Set after the pay call returns, so onResume only sends payOk for a
                            // pay screen that was actually opened.
                            isPaying = 1;

                        }catch(JSONException e){
                            MyToast.showToast(getApplicationContext(), "参数错误");
                        }
                    }
                } catch (Exception e) {
                    MyToast.showToast(getApplicationContext(), "支付请求失败");
                }

            }
        }).start();
    }

    private void WXService(final String kfid){
        // Opens WeChat customer service for the given kfid.
        new WeixinApi(SecondaryActivity.this).service(kfid);
    }


    /** 分享*/

    private void WXshare(final int shareType,final int shareTo, String miniprogramID,final String title,final String description){
        final WeixinApi wxApi = new WeixinApi(this);

        // The old cached snapshot is dropped before caching is turned on and rebuilt, so the image
        // shows what the WebView shows now.
        webview.destroyDrawingCache();
        webview.setDrawingCacheEnabled(true);
        webview.buildDrawingCache();
        final Bitmap image = webview.getDrawingCache();
        final String url = webview.getUrl().replaceAll("app_","").replaceAll("http://","https://");

        // shareType 1 shares a mini program, 2 a web link and 3 the snapshot as a picture; any
        // other value shares nothing.
        if(shareType == 1){
            wxApi.shareMiniProgram(title,description,url,image,miniprogramID);
        }

        if(shareType == 2) {
            wxApi.shareWeb(shareTo, title, description, url, image);
        }

        if(shareType == 3) {
            wxApi.sharePicture(image, shareTo);
        }

    }

    private void pictureSave(String url){
        ImageUtils.savePicture(this,url);
    }

    private void pictureShare(final String url,final int shareTo){
        final WeixinApi wxApi = new WeixinApi(getApplicationContext());
        new Thread(new Runnable(){
            public void run(){
                // The image is fetched on a background thread; a null bitmap means it failed and
                // only a toast is shown.
                Bitmap bitmap = ImageUtils.getURLimage(url);
                if(bitmap == null){
                    MyToast.showToast(getApplicationContext(), "图片分享失败");
                }else{
                    wxApi.sharePicture(bitmap,shareTo);
                }
            }
        }).start();
    }

/** 录音*/

    private void readyRecord(){
        // Without the record permission this asks for the audio permissions and returns without
        // calling voiceRecordready, so the page hears back only when permission is already held.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int ret = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this , PERMISSIONS_AUDIO,2);
                return;
            }
        }

        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:voiceRecordready()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });

            }
        });
    }

    private void startRecord(){

        new Thread(new Runnable() {
            public void run() {
                // Each recording gets a fresh millisecond-timestamp .amr name in the app's own
                // Music folder, e.g. 1700000000000.amr.
                voiceFileName=getExternalFilesDir(Environment.DIRECTORY_MUSIC)+"/"+System.currentTimeMillis()+".amr";
                voiceRecorder = new MediaRecorder();
                try {
                    voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // Recording stops by itself after 1000*60*5 = 300000 ms, five minutes.
                voiceRecorder.setMaxDuration (1000*60*5);
                // MediaRecorder needs this order: source, format, output file, encoder, then
                // prepare and start.
                voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                voiceRecorder.setOutputFile(voiceFileName);
                voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                try {
                    voiceRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On prepare failure the recorder is released and recordStatus stays false, so
                    // stopRecord will not touch it.
                    voiceRecorder.release();
                    return;
                }
                voiceRecorder.start();
                recordStatus = true;
            }
        }).start();

    }
    private void stopRecord(){
        if(recordStatus){
            // stop, reset and release must run in this order; clearing the fields lets the next
            // startRecord begin fresh.
            voiceRecorder.stop();
            voiceRecorder.reset();
            voiceRecorder.release();
            voiceRecorder =null;
            recordStatus = false;
        }

    }

    private void uploadVoice(final String url){
        if(!NetworkUtil.isNetworkAvailable(this)){
            MyToast.showToast(getApplicationContext(), "网络上传失败");
        }else{
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Uploads the latest recording; the server's reply is placed inside single
                        // quotes in the voiceUploadOk call.
                        final String result  = HttpUtils.uploadFile(url,voiceFileName);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                webview.evaluateJavascript("javascript:voiceUploadOk('"+result+"')", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            }
                        });
                        // The local file is deleted after a successful upload; if the upload
                        // throws, the file is kept.
                        File file=new File(voiceFileName);
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /** 播放*/

    private void voicePlay(final String url){
        if(!NetworkUtil.isNetworkAvailable(this)){
            MyToast.showToast(getApplicationContext(), "网络加载失败");
        }else{
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A GET with 2-second connect and read timeouts checks the URL first;
                        // anything but HTTP 200 shows a toast and skips playback.
                        URL mURL = new URL(url);
                        HttpURLConnection httpConnection = (HttpURLConnection) mURL.openConnection();
                        httpConnection.setConnectTimeout(2000);
                        httpConnection.setReadTimeout(2000);
                        httpConnection.setRequestMethod("GET");
                        int responseCode = httpConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            httpConnection.disconnect();
                        } else {
                            httpConnection.disconnect();
                            MyToast.showToast(getApplicationContext(), "语音加载失败");
                            return;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        MyToast.showToast(getApplicationContext(), "语音加载失败");
                        return;
                    }

                    // After the first playback the same player is reset and reused; otherwise a
                    // new one is created.
                    if(playStatus){
                        mediaPlayer.reset();
                    }else{
                        mediaPlayer = new MediaPlayer();
                    }
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setVolume(1, 1);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // On completion the player is reset, the stop sound plays and the page
                            // gets voicePlayStop.
                            player.reset();
                            stopSound.start();
                            voicePlayStop();
                        }
                    });

                    try {
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepare();
                        // The page is told it is ready once prepare succeeds, just before playback
                        // starts.
                        voicePlayReady();
                    } catch (IOException e) {
                        mediaPlayer.release();
                        e.printStackTrace();
                        // a released player can be neither started nor reset
                        playStatus = false;
                        return;
                    }
                    mediaPlayer.start();
                    playStatus = true;

                }
            }).start();
        }
    }
    private void voicePlayReady(){

        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:voicePlayReady()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }
    private void voicePlayStop(){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:voicePlayStop()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }
    private void voiceStopPlay(){
        if(playStatus){
            // Only stops; playStatus stays true, so the next voicePlay resets this player instead
            // of creating a new one.
            mediaPlayer.stop();
        }
    }


/** 定位*/

    private void getLocation(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int ret1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int ret2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Either location permission is enough; the request is made only when both are
            // missing.
            if (ret1 != PackageManager.PERMISSION_GRANTED && ret2 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,PERMISSIONS_LOCATION,2);
                return;
            }
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers =  locationManager.getProviders(true);
        // The network provider is chosen before GPS; with neither enabled, a dialog offers the
        // location settings and the method returns.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("获取位置失败")
                    .setCancelable(false)
                    .setMessage("未开启位置信息，是否前往开启？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }})
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        }})
                    .show();
            return;
        }

        // A cached fix is sent at once; otherwise both GPS and network updates are asked for every
        // 3000 ms with no minimum distance.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location == null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
        }else{
            setLocation(location);
        }

    }
    LocationListener locationListener = new LocationListener() {
        // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {

        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {

        }

        // 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
        @Override
        public void onLocationChanged(Location location) {
            // The first fix from either provider ends the request, because setLocation removes
            // this listener.
            setLocation(location);
        }
    };
    private void setLocation(Location aLocation){
        // The fix is stored in mLocation and sent to the page as setLocation(latitude,longitude).
        mLocation = aLocation;
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:setLocation("+mLocation.getLatitude()+","+mLocation.getLongitude()+")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
        // Removing the listener makes every location request one-shot.
        locationManager.removeUpdates(locationListener);
    }

    /** 罗盘*/

    float[] accelerometerValues= new float[3];
    float[] magneticFieldValues= new float[3];
    /**
     * The latest values array of each sensor is kept, and each event recomputes the heading from
     * both.
     */
    final SensorEventListener myListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                magneticFieldValues = sensorEvent.values;
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                accelerometerValues = sensorEvent.values;
            calculateOrientation();

            // Keeps one decimal place, e.g. -45.678 becomes round(-456.78) = -457, then -45.7.
            degree = Math.round(degree * 10) / 10f;

            // Sensors registered without a Handler deliver on the main thread, so the WebView is
            // called directly here.
            webview.evaluateJavascript("javascript:compassChange("+degree+")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }
        private void calculateOrientation() {
            float[] values = new float[3];
            float[] R = new float[9];
            // getOrientation's first value is the azimuth in radians from -π to π; converted to
            // degrees it runs from -180 to 180.
            SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
            SensorManager.getOrientation(R, values);
            values[0] = (float)Math.toDegrees(values[0]);

            degree = values[0];
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

/** 接口*/

    class MyJSInterface {

        @JavascriptInterface
        public void openUrl(String aUrl){
            Intent intent = new Intent();
            // Opens the given URL in a new SecondaryActivity stacked over this one.
            intent.setClass(SecondaryActivity.this, SecondaryActivity.class);
            intent.putExtra("url",aUrl);
            startActivity(intent);
        }

        @JavascriptInterface
        public void home(){
            // Closes only this page; earlier pages stay on the back stack.
            finish();
        }

        @JavascriptInterface
        public void setTitle(final String aTitle){
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    winTitle.setText(aTitle);
                }
            });
        }

        @JavascriptInterface
        public void clearWeb(){
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Clears the cache, back history and form data of this WebView only.
                    webview.clearCache(true);
                    webview.clearHistory();
                    webview.clearFormData();
                    MyToast.showToast(getApplicationContext(), "缓存清理成功");
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(String aUrl){
            Uri uri = Uri.parse(aUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void exitLogin(){
            // Removes userid and userkey but keeps unionid; commit writes synchronously before the
            // login screen opens and this page closes.
            SharedPreferences.Editor editor = getSharedPreferences("data",MODE_PRIVATE).edit();
            editor.remove("userid");
            editor.remove("userkey");
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(SecondaryActivity.this, Login.class);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void mobileLogin(String aId,String aUid,String aKey){
            // Stores id, unionid, key and the login time in milliseconds, opens MainActivity and
            // closes the login screen if one is held; this page itself stays open.
            SharedPreferences.Editor editor = getSharedPreferences("data",MODE_PRIVATE).edit();
            editor.putString("userid",aId);
            editor.putString("unionid",aUid);
            editor.putString("userkey",aKey);
            editor.putLong("logintime",System.currentTimeMillis());
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(SecondaryActivity.this, MainActivity.class);
            startActivity(intent);
            if(Login.loginActivity != null){
                Login.loginActivity.finish();
            }
        }


        @JavascriptInterface
        public void openCompass(){
            // Registers one listener for both the accelerometer and the magnetometer at normal
            // rate; compassChange then fires on every sensor event.
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sm.registerListener(myListener, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sm.registerListener(myListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            compassEnabled = 1;
        }

        @JavascriptInterface
        public void location(){
            // Permission checks, provider choice and the one-shot update all happen in
            // getLocation.
            getLocation();
        }


        @JavascriptInterface
        public void playVoice(String url){
            voicePlay(url);
        }

        @JavascriptInterface
        public void stopVoice(){
            voiceStopPlay();
        }

        @JavascriptInterface
        public void voiceRecordReady(){
            readyRecord();
        }

        @JavascriptInterface
        public void voiceRecordStart(){
            startRecord();
        }

        @JavascriptInterface
        public void voiceRecordStop(){
            stopRecord();
        }

        @JavascriptInterface
        public void voiceUpload(String url){
            uploadVoice(url);
        }

        @JavascriptInterface
        public void shareWX(final int shareType,final int shareTo,String miniprogramID,final String title,final String description){
            runOnUiThread(new Runnable() {
                public void run() {
                    // WXshare reads the WebView snapshot and URL, which must happen on the UI
                    // thread.
                    WXshare(shareType,shareTo,miniprogramID,title,description);
                }
            });
        }


        @JavascriptInterface
        public void payWX(final String trade_no){
            runOnUiThread(new Runnable() {
                public void run() {
                    WXPay(trade_no);
                }
            });
        }

        @JavascriptInterface
        public void serviceWX(final String kfid){
            runOnUiThread(new Runnable() {
                public void run() {
                    WXService(kfid);
                }
            });
        }

        @JavascriptInterface
        public void savePicture(final String url){
            runOnUiThread(new Runnable() {
                public void run() {
                    pictureSave(url);
                }
            });
        }

        @JavascriptInterface
        public void sharePicture(final String url,final int shareTo){
            runOnUiThread(new Runnable() {
                public void run() {
                    pictureShare(url,shareTo);
                }
            });
        }

        @JavascriptInterface
        public void parentUpdate(final int id){
            runOnUiThread(new Runnable() {
                public void run() {
                    // Goes into the static field, so the next SecondaryActivity to resume,
                    // normally the page below this one, passes the id to its page.
                    resumeUpdate= id;
                }
            });
        }

    }

}
