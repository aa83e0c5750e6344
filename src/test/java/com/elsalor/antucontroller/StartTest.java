package com.elsalor.antucontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.elsalor.utils.AllConstants;
import com.elsalor.utils.FileUtils;
import com.elsalor.utils.rsaUtils;

import org.junit.Test;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartMakesTheKeysAndLaterStartsLoadThem() throws Exception {
        MainActivity activity = launch();
        assertEquals("V1.0.6", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        File privateKey = new File(activity.getFilesDir(), "myprvkey.pem");
        String publicPem = FileUtils.readFile(new File(activity.getFilesDir(), "mypubkey.pem").getPath());
        assertTrue(publicPem, publicPem.startsWith("-----BEGIN PUBLIC KEY-----\n") && publicPem.endsWith("-----END PUBLIC KEY-----\n"));
        assertEquals(AllConstants.mPrivateKey, rsaUtils.loadPrivateKey(FileUtils.readFile(privateKey.getPath())));
        String md5 = AllConstants.mStrPublicKeyMd5;

        freshProcess();
        launch();
        assertEquals(md5, AllConstants.mStrPublicKeyMd5);
        assertEquals(AllConstants.mPrivateKey, rsaUtils.loadPrivateKey(FileUtils.readFile(privateKey.getPath())));
    }

    @Test
    public void savedListShowsOneRowPerRecord() {
        saveList("10.0.0.1 alpha " + DOMAIN + " ", "10.0.0.2 beta " + DOMAIN + " ");
        assertEquals(List.of("10.0.0.1 alpha", "10.0.0.2 beta"), rows(launch()));
    }

    @Test
    public void resumeAsksForPermissionsAndPermanentDenialOpensTheSettingsDialog() {
        MainActivity activity = launch();
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(perms));

        activity.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
