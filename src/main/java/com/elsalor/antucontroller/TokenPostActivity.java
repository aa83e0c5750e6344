/*
 * Lets the user request an SMS code for a phone number and then submit the app's public key with
 * that code, showing each outcome as an icon and a message. Button handlers validate input into
 * m_strPhoneNum and m_strPinCode and hand the work to ThreadPoolUtils. The worker methods post a
 * form to PhoneData.php under AllConstants.mStrDomain with OkHttp, whose callbacks push UI changes
 * back through m_thisObject.runOnUiThread. The complete button returns result code 120 with
 * isSuccess and the isExit flag received at launch.
 */
package com.elsalor.antucontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsalor.model.AuthResult;
import com.elsalor.utils.AllConstants;
import com.elsalor.utils.CountDownTimerUtils;
import com.elsalor.utils.StringUtils;
import com.elsalor.utils.ThreadPoolUtils;
import com.elsalor.utils.Utils;
import com.elsalor.utils.WriteLog;
import com.elsalor.utils.base64Utils;
import com.elsalor.utils.commonUtils;
import com.elsalor.utils.md5Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TokenPostActivity extends AppCompatActivity {
    public TextView m_btnComplete;
    public TextView m_btnCommit;
    public TextView m_btnGetCode;
    public ImageView m_btnBack;

    public EditText m_editPhone;
    public EditText m_editCode;
    public TextView m_tvServerDomain;
    public ImageView m_ivClue;
    public TextView m_tvResult;
    /**
     * Written on the UI thread by the click handlers and read later by the worker methods, so a
     * request sends the values captured at the last click.
     */
    public String m_strPinCode = "";
    public String m_strPhoneNum = "";

    /**
     * Set in onCreate; the OkHttp callbacks use it to reach the UI thread, and the handlers pass
     * it to hideKeyboard.
     */
    public static TokenPostActivity m_thisObject;
    /**
     * Copied from the launch intent and handed back unchanged in the result intent.
     */
    public boolean isExit = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token2);
        m_thisObject = this;
        // When the extra is absent, the default false is used.
        isExit = getIntent().getBooleanExtra("isExit", false);
        // Runs after setContentView because every findViewById inside needs the inflated layout.
        initView();
    }

    private void initView() {
        m_btnBack = findViewById(R.id.iv_back);
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        m_btnCommit = findViewById(R.id.btn_commit);
        m_btnComplete = findViewById(R.id.btn_complete);
        m_editPhone = findViewById(R.id.et_phone);
        m_editCode = findViewById(R.id.et_code);
        m_btnGetCode = findViewById(R.id.tv_getcode);
        m_ivClue = findViewById(R.id.iv_clue);
        m_tvResult = findViewById(R.id.tv_result);

        // ★ 服务器名称
        m_tvServerDomain = findViewById(R.id.tv_server_name);
        try
        {
            // Only the host part of the configured domain is shown, so the scheme and path are
            // dropped. A malformed domain throws here and leaves the layout's default text.
            URL url = new URL(AllConstants.mStrDomain);
            String strServerName = url.getHost();

            // A blank host, such as a URL without one, also keeps the default text.
            if (!StringUtils.isBlank(strServerName))
            {
                m_tvServerDomain.setText(strServerName);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Both feedback views start hidden. Each action hides them again before a new request, so
        // an earlier result is not left on screen.
        m_ivClue.setVisibility(View.INVISIBLE);
        m_tvResult.setVisibility(View.INVISIBLE);
        
        m_btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_strPinCode = m_editCode.getText().toString();
                m_strPhoneNum = m_editPhone.getText().toString();

                // The blank check comes first, so isPhoneNumber never sees empty text.
                if(StringUtils.isBlank(m_strPhoneNum) || StringUtils.isBlank(m_strPinCode))
                {
                    MainActivity.showToast("请输入手机号和验证码");
                    return;
                }

                if(!Utils.isPhoneNumber(m_strPhoneNum))
                {
                    MainActivity.showToast("手机号不合法");
                    return;

                }
                m_ivClue.setVisibility(View.INVISIBLE);
                m_tvResult.setVisibility(View.INVISIBLE);

                // Runs StartSendPublicKeyThread only after validation passes; the request itself
                // is built off the UI thread.
                commonUtils.hideKeyboard(m_thisObject);
                // 开始发送公钥
                StartSendPublicKeyThread();
            }
        });
        m_btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSuccess is set to true on this path without looking at any request outcome,
                // and code 120 is the value the caller must match.
                Intent it = new Intent();
                it.putExtra("isSuccess", true);
                it.putExtra("isExit", isExit);
                setResult(120, it);
                finish();
            }
        });

        m_btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone number is needed to ask for a code.
                m_strPhoneNum = m_editPhone.getText().toString();
                if(StringUtils.isBlank(m_strPhoneNum))
                {
                    MainActivity.showToast("请输入手机号");
                    return;
                }
                if(!Utils.isPhoneNumber(m_strPhoneNum))
                {
                    MainActivity.showToast("手机号不合法");
                    return;
                }

                m_ivClue.setVisibility(View.INVISIBLE);
                m_tvResult.setVisibility(View.INVISIBLE);

                // Built with the get-code button, a 60000 ms total and a 1000 ms interval, which
                // gives 60 one-second steps. It starts before the request is sent, so it runs even
                // when the request later fails.
                CountDownTimerUtils timerUtils = new CountDownTimerUtils(m_btnGetCode, 60000L, 1000L);
                timerUtils.start();

                commonUtils.hideKeyboard(m_thisObject);

                StartGetCodeThread();
            }
        });
    }
    
    /**
     * The boolean from GetCodeFromServer is discarded; all feedback arrives through the OkHttp
     * callbacks.
     */
    private void StartGetCodeThread() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                GetCodeFromServer();
            }
        });
    }

    private void StartSendPublicKeyThread() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                SendPublicKey();
            }
        });
    }
    
    /**
     * Posts the form fields data, a JSON object holding phoneNum, and type get_sms_code. It
     * returns true as soon as the call is enqueued and false only if building or enqueueing
     * throws, because the response is handled asynchronously.
     */
    private boolean GetCodeFromServer() {
        String strUrl;
        String strPostData;
        try {
            // Built by string concatenation, so for a validated number N the data field is
            // {"phoneNum":"N"}.
            strPostData = "{\"phoneNum\":\"" + m_strPhoneNum + "\"}";
            strUrl = AllConstants.mStrDomain + "PhoneData.php";
            WriteLog.writeLogs("GetCodeFromServer.strUrl:" + strUrl);
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = new FormBody.Builder()
                    .add("data", strPostData)
                    .add("type", "get_sms_code")
                    .build();
            Request request = new Request.Builder().url(strUrl).post(requestBody).build();
            //发送请求,获取服务端返回结果
            Call call = okHttpClient.newBuilder().addInterceptor(new LogInterceptor()).build().newCall(request);
            // OkHttp calls these methods on its own background thread, which is why every view
            // change is wrapped in runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    m_thisObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //云端网络错误
                            m_ivClue.setImageResource(R.mipmap.error);
                            m_ivClue.setVisibility(View.VISIBLE);
                            m_tvResult.setVisibility(View.VISIBLE);

                            m_tvResult.setText("网络错误");
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // isSuccessful means an HTTP status from 200 to 299.
                    if (response.isSuccessful())//判断网络是否成功
                    {
                        // string() reads the whole body and closes it.
                        String result = response.body().string();
                        try {
                            // Gson fills AuthResult from the reply, and a result of "ok" counts as
                            // success. A body that is not JSON, or one without a result, throws
                            // into the catch below and shows 访问服务器错误.
                            AuthResult authResult = new Gson().fromJson(result, AuthResult.class);
                            if (authResult.getResult().equals("ok")) {
                                m_thisObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                            } else {
                                m_thisObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_ivClue.setImageResource(R.mipmap.error);
                                        m_ivClue.setVisibility(View.VISIBLE);
                                        m_tvResult.setVisibility(View.VISIBLE);

                                        // Any result other than "ok" is shown as the server's
                                        // text, word for word.
                                        m_tvResult.setText(authResult.getResult());
                                    }
                                });
                            }
                        } catch (Exception e)
                        {
                            m_thisObject.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_ivClue.setImageResource(R.mipmap.error);
                                    m_ivClue.setVisibility(View.VISIBLE);
                                    m_tvResult.setVisibility(View.VISIBLE);

                                    m_tvResult.setText("访问服务器错误");
                                }
                            });
                        }
                    }
                    else
                    {
                        // The body is never read on this path, so closing it releases the
                        // connection. response.code() is still readable inside the Runnable
                        // afterwards.
                        response.close();
                        m_thisObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_ivClue.setImageResource(R.mipmap.error);
                                m_ivClue.setVisibility(View.VISIBLE);
                                m_tvResult.setVisibility(View.VISIBLE);

                                // For example, a 404 reply shows 访问失败，错误码404.
                                String strClew = "访问失败，错误码" + String.valueOf(response.code());

                                m_tvResult.setText(strClew);
                            }
                        });
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Reached when building the request throws, for example when the domain plus
            // PhoneData.php is not a valid URL.
            return false;
        }

        return true;
    }

    /**
     * Sends the Base64 public key with a hash, the phone number and the pin code as type
     * commit_cer, and reports the outcome as GetCodeFromServer does. It returns true once the call
     * is enqueued.
     */
    private boolean SendPublicKey() {
        try {
            // getBytes() uses the platform default charset, so the Base64 text depends on that
            // charset.
            String strkeyBase64 = base64Utils.encode(AllConstants.mStrPublicKeyContent.getBytes());

            // The hash input is pin, phone and key joined by commas in that order. For pin 1234,
            // phone P and key K it is md5("1234,P,K"), so reordering the parts changes the hash
            // that is sent.
            String md5From = m_strPinCode + "," + m_strPhoneNum + "," + strkeyBase64;

            String strHash = md5Utils.md5(md5From);

            String strPostData;
            String strUrl;
            // Built by concatenation, so the pubkey, hash, phoneNum and pinCode values go in
            // exactly as computed above.
            strPostData = "{\"pubkey\":\"" + strkeyBase64 + "\",\"hash\":\"" + strHash + "\",\"phoneNum\":\"" + m_strPhoneNum + "\",\"pinCode\":\"" + m_strPinCode + "\"}";
            strUrl = AllConstants.mStrDomain + "PhoneData.php";
            WriteLog.writeLogs("SendPublicKey.strPostData:" + strPostData);
            WriteLog.writeLogs("SendPublicKey.strUrl:" + strUrl);
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = new FormBody.Builder()
                    .add("data", strPostData)
                    .add("type", "commit_cer")
                    .build();
            Request request = new Request.Builder().url(strUrl).post(requestBody).build();
            //发送请求,获取服务端返回结果
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    m_thisObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //云端网络错误
                            m_ivClue.setImageResource(R.mipmap.error);
                            m_ivClue.setVisibility(View.VISIBLE);
                            m_tvResult.setVisibility(View.VISIBLE);

                            m_tvResult.setText("网络错误！");
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful())//判断网络是否成功
                    {
                        String result = response.body().string();
                        try {
                            AuthResult authResult = new Gson().fromJson(result, AuthResult.class);
                            // On "ok" the success icon chenggong is shown with the text 恭喜，提交证书成功.
                            if (authResult.getResult().equals("ok")) {
                                m_thisObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_tvResult.setVisibility(View.VISIBLE);
                                        m_ivClue.setImageResource(R.mipmap.chenggong);
                                        m_ivClue.setVisibility(View.VISIBLE);
                                        m_tvResult.setText("恭喜，提交证书成功");
                                    }
                                });

                            } else {
                                m_thisObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_tvResult.setVisibility(View.VISIBLE);
                                        m_ivClue.setImageResource(R.mipmap.error);
                                        m_ivClue.setVisibility(View.VISIBLE);
                                        m_tvResult.setText(authResult.getResult());
                                    }
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            m_thisObject.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_ivClue.setImageResource(R.mipmap.error);
                                    m_ivClue.setVisibility(View.VISIBLE);
                                    m_tvResult.setVisibility(View.VISIBLE);

                                    m_tvResult.setText("访问服务器错误");
                                }
                            });
                        }
                    }
                    else
                    {
                        // As with the get-code request, the unread body is closed before the
                        // status code is shown.
                        response.close();
                        m_thisObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_ivClue.setImageResource(R.mipmap.error);
                                m_ivClue.setVisibility(View.VISIBLE);
                                m_tvResult.setVisibility(View.VISIBLE);

                                String strClew = "访问失败，错误码" + String.valueOf(response.code());

                                m_tvResult.setText(strClew);
                            }
                        });
                    }
                }
            });
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }
}
