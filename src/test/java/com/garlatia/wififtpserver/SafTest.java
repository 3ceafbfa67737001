/*
 * Drives the app's Storage Access Framework path end to end in Robolectric. setUp registers the
 * documents provider and creates the Shared folder that the tree URI names, so every result can be
 * checked straight on disk. pickedTreeIsServed forces API 29, presses Start, answers the folder
 * picker with the tree and then uses a real FTP client on port 2221 to list, read, upload, append,
 * make folders, rename and delete inside that folder. It then restarts the server with the
 * read-only preference set, where writes must fail. pathRules checks SafContentFile's path
 * normalising, and that a move is refused without write permission.
 */
package com.garlatia.wififtpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.garlatia.wififtpserver.activity.MainActivity;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import app.storage.saf.SafContentFile;
import app.storage.saf.SafUtils;

/** The Storage Access Framework path, which FTPService takes on API 29. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentsQueryShadow.class)
public class SafTest {
    @Rule
    public final Host host = new Host();

    /**
     * Through the stub provider, the document ID "primary:Shared" maps to the Shared folder below
     * external storage, which is the folder that setUp creates.
     */
    private final Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Shared");
    private File root;

    @Before
    public void setUp() {
        // Runs before each test so that the tree's authority resolves to a provider before any
        // content resolver call is made on it.
        host.registerDocumentsProvider();
        root = new File(Environment.getExternalStorageDirectory(), "Shared");
        // The root folder must exist, because the provider throws FileNotFoundException for any
        // document whose file is missing.
        root.mkdirs();
    }

    @Test
    public void pickedTreeIsServed() throws Exception {
        Files.write(new File(root, "a.txt").toPath(), "a".getBytes());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Set before the activity opens, so every check of the API level made during this test
        // sees 29 and the SAF branch is taken.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        MainActivity activity = host.open();
        activity.findViewById(R.id.btnStartStop).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 40 is the request code the activity passes when it starts the folder picker on the first
        // start.
        assertEquals(40, picker.requestCode);
        // Answers the picker as a user would, with the tree URI as the result's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        host.deliver();
        // Both the saved preference and the persisted grant are needed by the later restart, which
        // must not show the picker again.
        assertEquals(tree.toString(), prefs.getString("pref_custom_uri", ""));
        assertEquals(tree, host.app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        FTPClient client = Host.connect(2221);
        assertTrue(client.login("android", "android"));
        client.enterLocalPassiveMode();
        // At this point the tree root holds only a.txt, so index 0 is that file.
        assertEquals("a.txt", client.listFiles()[0].getName());
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        boolean ok = client.retrieveFile("a.txt", download);
        assertTrue(client.getReplyString(), ok);
        assertEquals("a", download.toString());
        // Neither new nor new/sub exists yet, so this store succeeds only if the server creates
        // both parent folders inside the tree.
        assertTrue(client.storeFile("new/sub/up.txt", new ByteArrayInputStream("up".getBytes())));
        assertEquals("up", new String(Files.readAllBytes(new File(root, "new/sub/up.txt").toPath())));
        assertTrue(client.appendFile("new/sub/up.txt", new ByteArrayInputStream("+".getBytes())));
        assertEquals("up+", new String(Files.readAllBytes(new File(root, "new/sub/up.txt").toPath())));
        // Moves below the root so the next retrieve shows that an absolute path ignores the
        // working directory.
        assertTrue(client.changeWorkingDirectory("new"));
        download.reset();
        assertTrue(client.retrieveFile("/a.txt", download)); // an absolute path starts at the tree's root
        assertEquals("a", download.toString());
        assertTrue(client.changeWorkingDirectory("/"));
        assertTrue(client.makeDirectory("made"));
        assertTrue(new File(root, "made").isDirectory());
        assertTrue(client.rename("a.txt", "b.txt"));
        assertTrue(new File(root, "b.txt").exists());
        assertTrue(client.deleteFile("b.txt"));
        assertFalse(new File(root, "b.txt").exists());
        assertTrue(client.storeFile("../above.txt", new ByteArrayInputStream("x".getBytes())));
        assertFalse(new File(root.getParentFile(), "above.txt").exists()); // ".." stops at the tree's root
        assertTrue(new File(root, "above.txt").exists());
        client.disconnect();

        // the next start skips the picker; read-only refuses writes
        activity.findViewById(R.id.btnStartStop).performClick();
        host.deliver();
        // The click just above stopped the running server, so this preference is committed while
        // it is stopped and is read by the start below.
        prefs.edit().putBoolean("pref_read_only", true).commit();
        activity.findViewById(R.id.btnStartStop).performClick();
        host.deliver();
        client = Host.connect(2221);
        assertTrue(client.login("android", "android"));
        client.enterLocalPassiveMode();
        assertTrue(client.retrieveFile("above.txt", new ByteArrayOutputStream()));
        // With read-only on, both the store and the delete must fail, while the read just above
        // still succeeds.
        assertFalse(client.storeFile("c.txt", new ByteArrayInputStream("c".getBytes())));
        assertFalse(client.deleteFile("above.txt"));
        client.disconnect();
    }

    @Test
    public void pathRules() throws Exception {
        BaseUser user = new BaseUser();
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // Empty segments and "." are dropped, "b" is removed by "..", and the trailing slash goes,
        // so "//a/./b/../c/" becomes "/a/c".
        assertEquals("/a/c", new SafContentFile(host.app, user, tree.toString(), "//a/./b/../c/").getAbsolutePath());
        // A ".." at the root stays at the root, so both are used up and only "x" is left.
        assertEquals("/x", new SafContentFile(host.app, user, tree.toString(), "../../x").getAbsolutePath());
        assertEquals("/", new SafContentFile(host.app, user, tree.toString(), null).getAbsolutePath());

        // The path does not exist yet, and the checks show that resolving it creates m and m/n as
        // folders and new.txt as a file.
        assertTrue(SafUtils.findDocumentFile(host.app, tree.toString(), "m/n/new.txt", false).isFile());
        assertTrue(new File(root, "m/n/new.txt").isFile());
        // Only the source's user below lacks WritePermission, so the refused move is down to that
        // user alone.
        SafContentFile target = new SafContentFile(host.app, user, tree.toString(), "m/n/moved.txt");
        assertFalse(new SafContentFile(host.app, new BaseUser(), tree.toString(), "m/n/new.txt").move(target));
        assertTrue(new File(root, "m/n/new.txt").isFile()); // no write permission, no rename
    }
}
