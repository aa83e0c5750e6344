/*
 * Main screen of a client that registers this device's RSA public key with servers and keeps a
 * list of the server and IP pairs it has authorized. On creation it restores the saved record list
 * and key pair from app storage, generating and saving a 2048-bit pair when loading fails. It then
 * either starts a self-authorization from the url parameter of a browser link or runs an update
 * check. QR text comes from the scan screen, from a downloaded QR image, or is kept for a retry
 * after the token screen; each path builds a fingerprint prompt, and only its success callback
 * posts signed data to the server's auth.php. Server replies add, replace or remove entries in the
 * shared record list, which is saved as JSON and redrawn on the UI thread, while the static
 * bBrowseGo flag decides whether an outcome sends the task to the background.
 */
package com.elsalor.antucontroller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import com.elsalor.adapter.MainAdapter;
import com.elsalor.model.AuthParam;
import com.elsalor.model.AuthRecord;
import com.elsalor.model.AuthResult;
import com.elsalor.model.SendDataBean;
import com.elsalor.utils.AllConstants;
import com.elsalor.utils.AntuSelfLog;
import com.elsalor.utils.FileUtils;
import com.elsalor.utils.StringUtils;
import com.elsalor.utils.ThreadPoolUtils;
import com.elsalor.utils.ToastUtils;
import com.elsalor.utils.Utils;
import com.elsalor.utils.WriteLog;
import com.elsalor.utils.base64Utils;
import com.elsalor.utils.md5Utils;
import com.elsalor.utils.rsaUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellero.biometricprompt.fingerprint.FingerprintCallback;
import com.ellero.biometricprompt.fingerprint.FingerprintVerifyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;// 相机权限请求
    /**
     * Static reference to the most recently created instance; worker threads and network callbacks
     * use it to reach runOnUiThread.
     */
    public static MainActivity m_thisObject = null;
    private RecyclerView lv;
    private MainAdapter mContractAdapter;

    /**
     * Path of the JSON file holding the record list; onCreate assigns it before InitData reads it,
     * so the order there matters.
     */
    private String mStrSavePath = "";
    private String mStrPublicKeyPath = "";
    private String mStrPrivateKeyPath = "";
    /**
     * True while the flow was started from a browser link, or when the token screen returns isExit
     * true; ExitCurrentApp acts only when it is set, and onNoneEnrolled uses it to choose between
     * the enrollment dialog and exiting.
     */
    public static boolean bBrowseGo = false;
    /**
     * Written by SelfAuth just before it returns false and read by StartSelfAuthThread to tell the
     * user why.
     */
    public static String m_strSelfAuthError = "";
    /**
     * The adapter is given this same list instance in initView, so InitData must replace it before
     * initView runs or the adapter would keep showing the old empty list. It is changed from
     * OkHttp callback threads, and redraws are posted to the UI thread.
     */
    private List<AuthRecord> m_AuthRecordList = new ArrayList<AuthRecord>();
    public String m_strBrowsUrl = "";
    /**
     * Last QR text obtained by any path; the fingerprint success path parses it, so it must be set
     * before a prompt is built.
     */
    private String QRCodeData = "";
    /**
     * Static time in milliseconds of the last scan launch, used to ignore repeated taps.
     */
    private static long scanTime = 0;
    /**
     * Only onSucceeded moves on to the network step; every other outcome shows a toast and calls
     * ExitCurrentApp, which does nothing unless bBrowseGo is set.
     */
    private final FingerprintCallback fingerprintCallback = new FingerprintCallback() {

        @Override
        public void onSucceeded() {
            WriteLog.writeLogs("fingerprintCallback.onSucceeded:指纹识别通过");
            // Parsing and posting run on a pool thread, and they read QRCodeData as it stands when
            // the fingerprint is accepted.
            StartSendDataThread();
        }

        @Override
        public void onFailed() {
            Toast.makeText(MainActivity.this, getString(R.string.biometricprompt_verify_failed), Toast.LENGTH_SHORT).show();
            ExitCurrentApp();
        }

        @Override
        public void onUsepwd() {
            Toast.makeText(MainActivity.this, getString(R.string.fingerprint_usepwd), Toast.LENGTH_SHORT).show();
            ExitCurrentApp();
        }

        @Override
        public void onCancel() {
            Toast.makeText(MainActivity.this, getString(R.string.fingerprint_cancel), Toast.LENGTH_SHORT).show();
            ExitCurrentApp();
        }

        @Override
        public void onHwUnavailable() {
            Toast.makeText(MainActivity.this, getString(R.string.biometricprompt_finger_hw_unavailable), Toast.LENGTH_SHORT).show();
            ExitCurrentApp();
        }

        @Override
        public void onNoneEnrolled() {
            // Outside browser mode the user is offered the enrollment settings; in browser mode
            // there is nobody waiting on this screen, so it shows a toast and backgrounds the task
            // instead.
            if (!bBrowseGo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.biometricprompt_tip))
                        .setMessage(getString(R.string.biometricprompt_finger_add))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.biometricprompt_finger_add_confirm), (dialog, which) -> {
                            // System settings action that opens fingerprint enrollment.
                            Intent intent = new Intent("android.settings.FINGERPRINT_ENROLL");
                            startActivity(intent);
                        })
                        .setPositiveButton(getString(R.string.biometricprompt_cancel), (dialog, which) -> dialog.dismiss())
                        .create().show();
            } else {
                Toast.makeText(MainActivity.this, "请添加指纹再自授权", Toast.LENGTH_SHORT).show();
                ExitCurrentApp();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        m_thisObject = this;
        // All three files live under the app's internal files directory, and these paths must be
        // set before InitData reads them.
        mStrSavePath = getFileDir(this) + "/auth.txt";
        mStrPublicKeyPath = getFileDir(this) + "/" + AllConstants.MY_PUBLIC_KEY_FILE_NAME;
        mStrPrivateKeyPath = getFileDir(this) + "/" + AllConstants.MY_PRIVATE_KEY_FILE_NAME;

        // On failure initView is skipped, so the scan button and list never get their listeners.
        if (!InitData()) {
            showToast("初始化失败");
            return;
        }
        initView();
        // Both fields are reset on every creation because the static flag outlives earlier
        // instances; parseBrowserUrl then sets them again only when a data URI is present.
        m_strBrowsUrl = "";
        bBrowseGo = false;
        parseBrowserUrl();


    }

    /**
     * Normalizes the link's url parameter into a base ending in a slash and derives the QR image
     * address from it; for example "host/app?k=1" is cut at '?' to "host/app", gets a slash to
     * "host/app/", and becomes "host/app/antucontrol/qrcode.php".
     */
    private void parseBrowserUrl() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            m_strBrowsUrl = uri.getQueryParameter("url");
            // Set as soon as any data URI exists, even when the url parameter turns out to be
            // blank.
            bBrowseGo = true;
            if (!StringUtils.isBlank(m_strBrowsUrl)) {
                int indexParamFlag = m_strBrowsUrl.indexOf("?");
                if (indexParamFlag != -1) {
                    m_strBrowsUrl = m_strBrowsUrl.substring(0, indexParamFlag);
                }
                // substring(length - 1) is the last character, so the slash is added only when it
                // is missing.
                if (!m_strBrowsUrl.substring(m_strBrowsUrl.length() - 1).equals("/")) {
                    m_strBrowsUrl += "/";
                }
                AllConstants.mStrQRCodeUrl = m_strBrowsUrl + "antucontrol/qrcode.php";
                AntuSelfLog.getInstance().saveLog("antu controller self auth start, url is " + AllConstants.mStrQRCodeUrl);
                StartSelfAuthThread();
            } else {
                AntuSelfLog.getInstance().saveLog("antu controller self auth start, url is null");
            }
        } else {
            AntuSelfLog.getInstance().saveLog("antu controller is start");
            // Without a data URI the app was opened normally, so it checks for an update against
            // its own version code and reports only errors.
            Update update = new Update(this);
            update.setOnCheckCompleteListener(new OnCheckCompleteListener() {
                @Override
                public void onNotNeedUpdate() {

                }

                @Override
                public void onNeedUpdate() {

                }

                @Override
                public void onError() {
                    ShowMessageOnUI("检测升级失败!");
                }

                @Override
                public void onInstallError() {
                    ShowMessageOnUI("检测升级失败!");
                }
            });
            update.checkUpdate(Utils.getVersionCode(this));
        }
    }

    private void initView() {
        ImageView tvScanCode = findViewById(R.id.iv_scan);
        // Long press opens the token screen with request code 110, but only after a successful
        // send has stored a domain and a public key has been loaded.
        tvScanCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Manual actions clear browser mode so their outcomes do not send the task to the
                // background.
                bBrowseGo = false;
                if (StringUtils.isBlank(AllConstants.mStrDomain)) {
                    MainActivity.showToast("请先扫描二维码");
                    return true;
                }
                if (StringUtils.isBlank(AllConstants.mStrPublicKeyContent)) {
                    MainActivity.showToast("key不存在");
                    return true;
                }
                startActivityForResult(new Intent(m_thisObject, TokenPostActivity.class), 110);
                return true;
            }
        });
        tvScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bBrowseGo = false;
                if (StringUtils.isBlank(AllConstants.mStrPublicKeyContent)) {
                    MainActivity.showToast("key不存在");
                    return;
                }
                // Debounces taps: with a launch at 0 ms, a tap at 1500 ms is ignored and one at
                // 2500 ms launches again and resets the time.
                if (System.currentTimeMillis() - scanTime > 2000) {
                    scanTime = System.currentTimeMillis();
                    startActivityForResult(new Intent(m_thisObject, ScanActivity.class), 100);
                }
            }
        });

        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(Utils.getVersionName(this));
        lv = findViewById(R.id.id_listview);
        mContractAdapter = new MainAdapter(m_AuthRecordList);
        mContractAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, final int position) {
                // Guards against a position beyond the current list, since the list can shrink
                // from a network callback.
                if (m_AuthRecordList != null && m_AuthRecordList.size() > position) {
                    longClickListener(m_AuthRecordList.get(position));
                }
                return true;
            }
        });
        mContractAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the delete child view starts revocation; clicks on other child views are
                // ignored.
                if (view.getId() == R.id.item_tv_delete) {
                    StartAuthEndThread(position);
                }
            }
        });
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lv.setLayoutManager(mLayoutManager);
        lv.setAdapter(mContractAdapter);
    }

    /**
     * Repeats self-authorization for an existing record by pointing the QR address at the record's
     * domain plus "qrcode.php", relying on the stored domain already ending where auth.php was
     * appended.
     */
    private void longClickListener(AuthRecord beanTemp) {
        if (beanTemp == null) {
            ShowMessageOnUI("item数据为空");
        }
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AllConstants.mStrQRCodeUrl = beanTemp.getDomain() + "qrcode.php";
                    StartSelfAuthThread();
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowMessageOnUI("信息分析错误");
                    ExitCurrentApp();
                }
            }
        });

    }


    /**
     * Lets worker threads and OkHttp callbacks show a toast, which must happen on the UI thread.
     */
    private void ShowMessageOnUI(final String strMsg) {
        m_thisObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(strMsg);
            }
        });
    }

    /**
     * The QR image is downloaded and decoded on a pool thread because getPic makes a blocking
     * network call; on failure the reason in m_strSelfAuthError is shown and the app exits in
     * browser mode.
     */
    private void StartSelfAuthThread() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!SelfAuth()) {
                    ShowMessageOnUI(m_strSelfAuthError);
                    ExitCurrentApp();
                }
            }
        });
    }

    /**
     * Downloads the image at mStrQRCodeUrl, decodes it into QRCodeData and builds the fingerprint
     * prompt; it returns true only when decoding yields non-blank text, and each failure records
     * its own message in m_strSelfAuthError.
     */
    private boolean SelfAuth() {
        Bitmap qr_bitmap = getPic(AllConstants.mStrQRCodeUrl);
        if (qr_bitmap != null) {
            QRCodeData = QRCodeDecoder.syncDecodeQRCode(qr_bitmap);
            if (!StringUtils.isBlank(QRCodeData)) {
                FingerprintVerifyManager.Builder builder = new FingerprintVerifyManager.Builder(this);
                builder.callback(fingerprintCallback)
                        .fingerprintColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .build();
                AntuSelfLog.getInstance().saveLog("antu controller self auth ,qrcode info is  " + QRCodeData);
                return true;
            } else {
                m_strSelfAuthError = "二维码图片识别失败";
                AntuSelfLog.getInstance().saveLog("antu controller self auth ,qrcode recognition fail ");
                return false;
            }

        } else {
            m_strSelfAuthError = "下载二维码图片失败";
            AntuSelfLog.getInstance().saveLog("antu controller self auth ,download qrcode fail ");
        }
        return false;
    }


    /**
     * Performs a GET with 5-second connect and read timeouts and joins the body lines without
     * separators; a non-200 status or any exception leaves the result empty.
     */
    private String GetContent() {
        String result = "";
        BufferedReader in = null;
        try {
            URL url = new URL("http://test.example/getip.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            if (connection.getResponseCode() == 200) {
                //返回流的缓冲区数据
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Blocking download, so callers must be off the main thread; an exception returns null, and
     * decodeStream also returns null when the bytes are not an image, both of which SelfAuth
     * reports as a download failure.
     */
    private Bitmap getPic(String url) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            InputStream in = body.byteStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The bitmap is fully decoded before the response is closed, which releases the
            // connection.
            response.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the internal files directory path, creating it first if it does not yet exist.
     */
    public String getFileDir(Context context) {
        String filePath = context.getFilesDir().getPath();
        File file = new File(filePath);
        if (!file.exists()) {//判断文件目录是否存在
            file.mkdir();
        }
        return filePath;
    }

    /**
     * The whole list is serialized and overwrites the file on each change, so the file always
     * mirrors the in-memory list.
     */
    private void SaveAuthRecordList() {
        FileUtils.saveContentToFile(mStrSavePath, new Gson().toJson(m_AuthRecordList));
    }

    /**
     * 文件中加载秘钥
     */
    private boolean loadKeys() {
        // Results go into static fields in AllConstants, and the method returns true only when
        // both a private key object and a public key MD5 are present afterwards.
        try {
            String strPrivateKey = FileUtils.readFile(mStrPrivateKeyPath);
            if (!TextUtils.isEmpty(strPrivateKey)) {
                AllConstants.mPrivateKey = (RSAPrivateKey) rsaUtils.loadPrivateKey(strPrivateKey);
                WriteLog.writeLogs("LoadKeys.m_privateKey:" + AllConstants.mPrivateKey.getAlgorithm() + ",format:" + AllConstants.mPrivateKey.getFormat());
            }
            String strPublicKey = FileUtils.readFile(mStrPublicKeyPath);
            if (!TextUtils.isEmpty(strPublicKey)) {
                // The MD5 of the PEM text is what sendData passes along with the auth data as the
                // key identifier.
                AllConstants.mStrPublicKeyMd5 = md5Utils.md5(strPublicKey.getBytes());
                AllConstants.mStrPublicKeyContent = strPublicKey;
                WriteLog.writeLogs("LoadKeys.m_strPublickeyContent:" + AllConstants.mStrPublicKeyContent);
            }
            return AllConstants.mPrivateKey == null || StringUtils.isBlank(AllConstants.mStrPublicKeyMd5) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 初始化加载数据（秘钥开码、授权列表等）
     */
    private boolean InitData() {
        // A missing or empty file leaves the list empty; otherwise it is replaced by the parsed
        // JSON array of records.
        String strBean = FileUtils.readFile(mStrSavePath);
        if (!TextUtils.isEmpty(strBean)) {
            WriteLog.writeLogs("InitData.result:" + strBean);
            Type type = new TypeToken<List<AuthRecord>>() {
            }.getType();
            m_AuthRecordList = new Gson().fromJson(strBean, type);
        }
        // Tries the stored keys first; when they cannot be loaded a new pair is created and loaded
        // again, and a failure at either step aborts initialization.
        if (!loadKeys()) {
            WriteLog.writeLogs("InitData.LoadKeys");
            if (!CreateRSAKeyPair()) {
                WriteLog.writeLogs("InitData.CreateRSAKeyPair.false");
                return false;
            }
            if (!loadKeys()) {
                WriteLog.writeLogs("InitData.LoadKeys.false");
                return false;
            }
        }
        return true;
    }

    /**
     * 随机生成加密秘钥
     */
    private boolean CreateRSAKeyPair() {
        // The private key is stored as base64 of its PKCS#8 encoding, and the public key as PEM
        // text around the base64 of its X.509 encoding.
        try {
            // KeyPairGenerator类用于生成公钥和私钥对，基于RSA算法生成对象
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // 初始化密钥对生成器
            kpg.initialize(2048);
            // 生成一个密钥对，保存在keyPair中
            KeyPair keyPair = kpg.generateKeyPair();
            // 得到公钥
            String publicKey = base64Utils.encode(keyPair.getPublic().getEncoded());
            // 得到私钥
            String privateKey = base64Utils.encode(keyPair.getPrivate().getEncoded());
            WriteLog.writeLogs("CreateRSAKeyPair.publicKey:" + publicKey);
            String publicPem = "-----BEGIN PUBLIC KEY-----\n";
            // Replacing '_' with '/' and '-' with '+' maps URL-safe base64 characters to the
            // standard alphabet that PEM bodies use.
            publicPem += Utils.formatKey(publicKey.replace("_", "/").replace("-", "+"));
            publicPem += "-----END PUBLIC KEY-----\n";
            WriteLog.writeLogs("CreateRSAKeyPair.publicPem:" + publicPem);
            FileUtils.saveContentToFile(mStrPrivateKeyPath, privateKey);
            FileUtils.saveContentToFile(mStrPublicKeyPath, publicPem);
        } catch (Exception e) {
            // Any failure reports false, and a private key file written before the failure is left
            // on disk.
            return false;
        }
        return true;
    }

    /**
     * Results are routed by result code alone: 101 carries scanned text in the Qrcode extra, and
     * 120 comes back from the token screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 101) {
            QRCodeData = data.getStringExtra("Qrcode");
            FingerprintVerifyManager.Builder builder = new FingerprintVerifyManager.Builder(this);
            builder.callback(fingerprintCallback)
                    .fingerprintColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .build();
        } else if (resultCode == 120) {
            // After a successful token step, browser mode is restored from isExit, which sendData
            // sets to true when it opened that screen, and the fingerprint prompt is rebuilt only
            // if earlier QR text is still held.
            if (data.getBooleanExtra("isSuccess", false)) {
                bBrowseGo = data.getBooleanExtra("isExit", false);
                if (!TextUtils.isEmpty(QRCodeData)) {
                    FingerprintVerifyManager.Builder builder = new FingerprintVerifyManager.Builder(this);
                    builder.callback(fingerprintCallback)
                            .fingerprintColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .build();
                }
            }
        }
    }

    /**
     * Parses QRCodeData into domain, uuid, IP and server name; storing the domain is what later
     * enables the long-press token screen, and a null result does nothing.
     */
    private void StartSendDataThread() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SendDataBean bean = Utils.formatSendDate(QRCodeData);
                    if (bean != null) {
                        AllConstants.mStrDomain = bean.getmStrDomain();
                        WriteLog.writeLogs("StartSendDataThread.Thread:m_strDomain：" + AllConstants.mStrDomain);
                        sendData(AllConstants.mStrDomain, bean.getmUuid(), bean.getmIp(), bean.getmServerName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowMessageOnUI("二维码信息分析错误");
                    ExitCurrentApp();
                }
            }
        });
    }

    /**
     * Runs the revocation on a pool thread; the failure toast covers only errors before the
     * request is queued, since server outcomes are reported by the callback.
     */
    private void StartAuthEndThread(int nPosition) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!AuthEnd(nPosition)) {
                    m_thisObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("删除失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true once the request is queued. A blank stored port keeps the domain as it is;
     * otherwise the URL is rebuilt from the stored port and the host parsed from the domain before
     * auth.php is appended.
     */
    private boolean AuthEnd(final int nPostion) {
        try {
            // A stale position throws here, which the catch turns into false and the delete-failed
            // toast.
            AuthRecord authRecord = m_AuthRecordList.get(nPostion);
            if (authRecord == null) {
                return false;
            }
            WriteLog.writeLogs("AuthEnd.authRecord:" + authRecord.toString());
            String strPostData = AuthRecord.formatRemoveData(authRecord);
            WriteLog.writeLogs("AuthEnd.strPostData:" + strPostData);
            String srcUrl = authRecord.getDomain();
            WriteLog.writeLogs("AuthEnd.srcUrl:" + srcUrl);
            String strCovUrl = "";
            if (StringUtils.isBlank(authRecord.getPort())) {
                WriteLog.writeLogs("AuthEnd.strCovUrl1");
                strCovUrl = srcUrl;
            } else {
                URL url = new URL(srcUrl);
                strCovUrl = Utils.replaceDomainAndPort(authRecord.getPort(), url.getHost(), srcUrl);
            }
            WriteLog.writeLogs("AuthEnd.strCovUrl:" + strCovUrl);
            // 最终连接的地址
            String strUrl = strCovUrl + "auth.php";
            // 1.创建OkHttpClient对象
            OkHttpClient okHttpClient = new OkHttpClient();
            // 3.创建RequestBody,传递数据
            RequestBody requestBody = new FormBody.Builder()
                    .add("data", strPostData)
                    .build();
            final Request request = new Request.Builder().url(strUrl).post(requestBody).build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ShowMessageOnUI("network error, delete fail");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        WriteLog.writeLogs("AuthEnd.onResponse:" + result);
                        try {
                            final AuthResult authResult = new Gson().fromJson(result, AuthResult.class);
                            if (authResult.getResult().equals("ok")) {
                                authResult.getLastip();
                                // An ok reply removes the record locally, saves the file and
                                // redraws.
                                m_AuthRecordList.remove(authRecord);
                                SaveAuthRecordList();
                                m_thisObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContractAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                // Any other reply also removes and saves the record, and in
                                // addition shows the server's result text.
                                m_AuthRecordList.remove(authRecord);
                                SaveAuthRecordList();
                                m_thisObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(authResult.getResult());
                                        mContractAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            ShowMessageOnUI("服务器返回数据错误");
                        }
                    } else {
                        response.close();
                        ShowMessageOnUI("访问失败，错误码" + response.code());
                    }
                }
            });
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Uses the application context so it can be called statically from any screen.
     */
    public static void showToast(String msg) {
        ToastUtils.showShort(AppApplication.getContext(), msg);
    }

    /**
     * Builds post data from the IP, uuid, public key MD5 and private key, and posts it as the form
     * field "data" to domain plus auth.php. An ok reply records the server, a "no access" reply
     * opens the token screen, and other text is shown to the user.
     */
    private void sendData(String domain, final String uuid, final String ip, final String serverName) throws Exception {
        String strPostData = AuthParam.formatSendData(ip, uuid, AllConstants.mStrPublicKeyMd5, AllConstants.mPrivateKey);
        WriteLog.writeLogs("sendData.strPostData：" + strPostData);
        // 最终连接的地址
        final String strUrl = domain + "auth.php";
        // 1.创建OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        // 3.创建RequestBody,传递数据
        RequestBody requestBody = new FormBody.Builder()
                .add("data", strPostData)
                .build();
        final Request request = new Request.Builder().url(strUrl).post(requestBody).build();
        Call call = okHttpClient.newBuilder().addInterceptor(new LogInterceptor()).build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ShowMessageOnUI("auth fail");
                ExitCurrentApp();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String result = response.body().string();
                    WriteLog.writeLogs("sendData.onResponse.result：" + result);
                    try {
                        final AuthResult authResult = new Gson().fromJson(result, AuthResult.class);
                        if (authResult.getResult().equals("ok")) {
                            AuthRecord authRecord = new AuthRecord();
                            authRecord.setIp(ip);
                            authRecord.setDomain(domain);
                            authRecord.setServer_name(serverName);
                            authRecord.setUuid(uuid);
                            // The port comes from the shared constant, not from the QR text.
                            authRecord.setPort(AllConstants.mStrPort);
                            // Stored in seconds since the epoch.
                            authRecord.setTime(System.currentTimeMillis() / 1000);
                            // The server may report the previous IP for this server; that record
                            // is removed before the new one is checked and added, so each server
                            // keeps at most the latest IP.
                            final String oldIp = authResult.getLastip();
                            if (!StringUtils.isBlank(oldIp)) {
                                String strClue = oldIp + "将被删除";
                                ShowMessageOnUI(strClue);
                                DelAuthRecord(oldIp, serverName);
                            }
                            // Duplicates are judged by IP and server name together, so a second
                            // scan of the same pair is not added twice.
                            if (!FindAuthRecord(authRecord)) {
                                m_AuthRecordList.add(authRecord);
                                SaveAuthRecordList();
                                m_thisObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContractAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                ShowMessageOnUI("已经在列表中");
                            }
                        } else if (authResult.getResult().equals("授权失败无权访问")) {
                            // Clearing browser mode keeps the ExitCurrentApp call after this
                            // branch from backgrounding the task while the token screen opens.
                            if (bBrowseGo) {
                                bBrowseGo = false;
                            }
                            startActivityForResult(new Intent(m_thisObject, TokenPostActivity.class).putExtra("isExit", true), 110);
                        } else {
                            ShowMessageOnUI(authResult.getResult());
                        }
                    } catch (Exception e) {
                        ShowMessageOnUI("服务器返回数据错误");
                    }
                } else {
                    response.close();
                    ShowMessageOnUI("访问失败，错误码" + response.code());
                }
                // Runs after every response branch, including errors, so a browser-started flow
                // always ends here.
                ExitCurrentApp();
            }
        });
    }

    /**
     * Acts only in browser mode: it waits 3 seconds on a pool thread so the last toast can be
     * seen, then moves the task to the back rather than finishing the activity.
     */
    private void ExitCurrentApp() {
        if (bBrowseGo) {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                    m_thisObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveTaskToBack(true);
                        }
                    });
                }
            });
        }

    }

    //查找授权列表中是否已有该记录
    private boolean FindAuthRecord(AuthRecord authRecord) {
        //查找是否有相同的服务器名字和IP
        for (AuthRecord node : m_AuthRecordList) {
            // A match needs both the IP and the server name to be equal.
            if (node.getIp().equals(authRecord.getIp()) && node.getServer_name().equals(authRecord.getServer_name())) {
                return true;
            }
        }
        return false;
    }

    //删除授权列表
    private void DelAuthRecord(String strIp, String strServerName) {
        // Removing through the iterator avoids a ConcurrentModificationException; only the first
        // match is removed, and saving is left to the caller.
        Iterator<AuthRecord> iterator = m_AuthRecordList.iterator();
        while (iterator.hasNext()) {
            AuthRecord node = iterator.next();
            if (node.getIp().equals(strIp) && node.getServer_name().equals(strServerName)) {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked on every resume; when all permissions are already held nothing happens.
        requestCodeQRCodePermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to EasyPermissions, which dispatches to the callbacks below and to the
        // annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only permanent denials lead to the settings dialog; an ordinary denial is asked again on
        // the next resume.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQRCodePermissions() {
        // Camera plus external storage read and write, requested together under one request code.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和闪光灯的权限", REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        }
    }
}
