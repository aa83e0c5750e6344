package com.elsalor.antucontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elsalor.utils.AllConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

public class TokenPostTest extends AppTestBase {

    @Test
    public void registeredKeyIsThenAccepted() throws Exception {
        MainActivity activity = launch();
        scan(activity, "?ip=10.2.2.2");
        fingerprintSucceeds();
        nextTokenPost(activity); // opened by the stand-in's refusal of the unknown key
        activity.findViewById(R.id.iv_scan).performLongClick();
        ShadowActivity.IntentForResult opened = nextTokenPost(activity);
        TokenPostActivity token = Robolectric.buildActivity(TokenPostActivity.class, opened.intent).setup().get();
        assertEquals("127.0.0.1", token.m_tvServerDomain.getText().toString());

        token.m_editPhone.setText("13912345678");
        token.m_btnGetCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(token.m_btnGetCode.isEnabled());
        assertEquals("60s", token.m_btnGetCode.getText().toString());
        String sms = awaitConsole("SMS to 13912345678: ");
        token.m_editCode.setText(sms.substring(sms.length() - 6));
        token.m_btnCommit.performClick();
        await("success", () -> "恭喜，提交证书成功".equals(token.m_tvResult.getText().toString()));
        assertEquals(R.mipmap.chenggong, shadowOf(token.m_ivClue.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(token.m_btnGetCode.isEnabled());
        assertEquals("获取验证码", token.m_btnGetCode.getText().toString());

        token.m_btnComplete.performClick();
        assertEquals(120, shadowOf(token).getResultCode());
        shadowOf(activity).receiveResult(opened.intent, 120, shadowOf(token).getResultIntent());
        fingerprintSucceeds();
        await("row", () -> rows(activity).equals(List.of("10.2.2.2 antu-standin")));
    }

    static ShadowActivity.IntentForResult nextTokenPost(MainActivity activity) {
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        await("TokenPostActivity", () -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 110 && next.intent.getComponent().getClassName().equals(TokenPostActivity.class.getName())) {
                opened[0] = next;
            }
            return opened[0] != null;
        });
        return opened[0];
    }

    @Test
    public void inputErrorsAndAWrongCode() {
        AllConstants.mStrDomain = DOMAIN;
        TokenPostActivity token = Robolectric.buildActivity(TokenPostActivity.class, new Intent()).setup().get();
        token.m_btnGetCode.performClick();
        awaitToast("请输入手机号");
        token.m_editPhone.setText("12345");
        token.m_btnGetCode.performClick();
        awaitToast("手机号不合法");
        token.m_btnCommit.performClick();
        awaitToast("请输入手机号和验证码");

        token.m_editPhone.setText("13912345678");
        token.m_editCode.setText("bad");
        token.m_btnCommit.performClick();
        await("error", () -> "验证码错误".equals(token.m_tvResult.getText().toString()));
        assertEquals(R.mipmap.error, shadowOf(token.m_ivClue.getDrawable()).getCreatedFromResId());

        token.m_btnBack.performClick();
        assertTrue(token.isFinishing());
    }
}
