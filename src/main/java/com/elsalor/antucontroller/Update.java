/*
 * Checks the server for a newer app version, asks the user whether to update, downloads the APK
 * into the cache directory behind a progress dialog and then launches the package installer.
 * checkUpdate parses the JSON reply on a pool thread and compares app_version_num with the
 * caller's version code. When the server is newer it posts CHECK_UPDATE to handler, whose dialog
 * calls downloadfile; the download runnable writes tmpAntu.apk and calls installAPK. Outcomes go
 * to the listener from setOnCheckCompleteListener, which must be set before checkUpdate or a
 * download runs, because it is called without a null check.
 */
package com.elsalor.antucontroller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elsalor.utils.StringUtils;
import com.elsalor.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {
    private ProgressDialog progressDialog;
    /**
     * Prevents a second download from starting. It is written both by the UI thread and by the
     * download runnable.
     */
    private boolean isDownLoading;
    private Context context;
    public String region;
    public String appurl;
    public String appname;
    private OnCheckCompleteListener checkCompleteListener;
    /**
     * These defaults apply when the reply lacks the fields. With serverNumber 0, any client
     * version of 0 or more means no update.
     */
    private String serverVerName = "V1.0";
    private int serverNumber = 0;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so Update must be
     * created on a thread that has one, such as the main thread. The dialog then shows on that
     * thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CommanType.CHECK_UPDATE:
                    // The dialog is built on MainActivity.m_thisObject, not on context. The
                    // negative button, labelled 更新, starts downloadfile, and the positive one, 取消,
                    // only dismisses.
                    new AlertDialog.Builder(MainActivity.m_thisObject)
                            .setTitle("更新提示")
                            .setMessage("检测到有新版本，是否更新！")
                            .setCancelable(false)
                            .setNegativeButton("更新", (dialog, which) -> downloadfile()
                            ).setPositiveButton("取消", (dialog, which) -> dialog.dismiss()
                    ).create().show();
                    break;
            }
        }
    };
    public Update(Context context) {
        this.context=context;
    }
    public String strHost = "https://updates.example/app/upgrade/";

    // 检测是否需要更新
    public void checkUpdate(int nClientVer) {
        ThreadPoolUtils.execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = HttpRequest.httpget(strHost+"/checkupdate.php","UA");
                    JSONObject jsonObject = new JSONObject(json);
                    // optString returns "" for a missing name, which gives an APK path ending in
                    // /apk/.apk.
                    serverVerName = jsonObject.optString("app_version_name");
                    // The number is parsed only when it is not blank; otherwise serverNumber keeps
                    // its previous value.
                    if(!StringUtils.isBlank(jsonObject.optString("app_version_num"))) {
                        serverNumber = Integer.parseInt(jsonObject.optString("app_version_num"));
                    }
                    appurl=strHost+"/apk/"+serverVerName+".apk";
                    Log.d("info","下载链接："+appurl);
                    // For example, client 106 against server 107 asks for an update, while 106
                    // against 106 does not.
                    if (nClientVer < serverNumber) {
                        // The dialog is posted to the Handler's thread, while the listener runs
                        // right away on this worker thread.
                        handler.sendEmptyMessage(CommanType.CHECK_UPDATE);
                        checkCompleteListener.onNeedUpdate();
                    } else {
                        checkCompleteListener.onNotNeedUpdate();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    checkCompleteListener.onError();
                }
            }
        }));
    }
    public void setOnCheckCompleteListener(OnCheckCompleteListener checkCompleteListener) {
        this.checkCompleteListener = checkCompleteListener;
    }
    /**
     * While a download is running, this only shows the existing dialog again instead of starting a
     * second download.
     */
    public void downloadfile(){
        if(isDownLoading){
            if(progressDialog != null){
                progressDialog.show();
            }
        }
        else {
            isDownLoading=true;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMax(100);
            progressDialog.setTitle("正在更新软件");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("正在下载，请等待！");
            progressDialog.incrementProgressBy(0);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The dialog is set up and shown here on the calling thread before the worker starts
            // updating it.
            ThreadPoolUtils.execute(new download() );
        }
    }
    private class download implements Runnable{
        @Override
        public void run() {
            URL url = null;
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try{
                url = new URL(appurl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Asking for uncompressed data makes getContentLength match the bytes actually
                // read, so the percentage can reach 100.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.connect();
                // The name is fixed, so each download overwrites the previous file in the cache
                // directory; installAPK opens the same name.
                File file = new File(context.getCacheDir(),"tmpAntu.apk");
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                if (file.isFile())
                    file.createNewFile();
                inputStream = urlConnection.getInputStream();
                outputStream = new FileOutputStream(file);
                byte []data = new byte[1024];
                int total = 0, count;
                // getContentLength returns -1 when the server sends no length.
                int filelength = urlConnection.getContentLength();
                while ( (count = inputStream.read(data) ) != -1){
                    outputStream.write(data,0,count);
                    total+=count;
                    // 服务器未给出长度时不更新进度
                    if (filelength > 0)
                        progressDialog.setProgress((int) (total*100L/filelength));
                }
                isDownLoading = false;
                // The dialog is dismissed before the installer is launched.
                progressDialog.dismiss();
                installAPK();
            } catch (Exception e){
                e.printStackTrace();
                progressDialog.dismiss();
                isDownLoading = false;
                // Any failure in the connection, the file or the copy is reported as onError, not
                // as onInstallError.
                checkCompleteListener.onError();
            } finally {
                // Runs on success and on failure alike, so the streams and the connection are
                // released either way.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {}
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
    }
    private void installAPK() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String type = "application/vnd.android.package-archive";
            File file = new File(context.getCacheDir(),"tmpAntu.apk");
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                fileUri = Uri.fromFile(file);
            }
            intent.setDataAndType(fileUri, type);
            context.startActivity(intent);
        } catch (Exception e) {
            e.toString();
            // Any failure while building or starting the install intent is reported through
            // onInstallError.
            checkCompleteListener.onInstallError();
        }
    }
}
