/*
 * Tests the GDPR flow against a local MRGSServer. Init fetches the server's agreement version and
 * time into the mrgsgdpr preferences. shouldShowGDPR compares these with what has been accepted.
 * acceptGDPR sends a /gdpr request carrying device ids and reports the outcome to a callback. Each
 * test starts the server on the configured host port before init, and start waits until the stored
 * version matches the one given to the server. The ids come from ANDROID_ID when no id service
 * answers, or from binders the test registers for the Google and Huawei id service intents.
 */
package ru.pelraro.mrgservice.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSSettings;
import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRTest {
    private MRGSServer server;
    private SharedPreferences prefs;
    /**
     * Kept so that the failure test can hold this port once the server is stopped.
     */
    private int port;

    @Before
    public void startServer() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(app);
        port = Uri.parse(settings.getOptions().getString("host")).getPort();
        server = new MRGSServer(port);
        // The GDPR code stores ServerVersion and ServerTime in this preferences file, and the
        // tests read it directly.
        prefs = app.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The same 10 s limit as elsewhere: 500 rounds of main-looper idling with a 20 ms sleep,
        // then a final check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The game's start; waits until VersionHandler has stored the server's version. */
    private MRGSGDPR start(int serverVersion) throws InterruptedException {
        // Each call builds a new activity and runs init again, so a second call in the same test
        // picks up the server's changed version as a restart would.
        MRGService.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Waits on the stored preference, because the version is only stored once the server's
        // answer has been handled.
        await(() -> prefs.getInt("ServerVersion", 0) == serverVersion);
        return MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
    }

    @Test
    public void serverVersionIsStoredAndAcceptedOnFirstStart() throws Exception {
        // setGDPR takes the version first and then the time, as the stored values 1700000000 and
        // 1690000000 show.
        server.setGDPR(1700000000, 1690000000);
        final MRGSGDPR gdpr = start(1700000000);
        assertEquals(1690000000, prefs.getInt("ServerTime", 0));
        // On a first start the server's version counts as accepted, so nothing needs showing.
        assertFalse(gdpr.shouldShowGDPR());
        // The first request the server sees is init's GDPRVersion query.
        assertEquals("GDPRVersion", server.received().get(0).get.get("action"));
    }

    @Test
    public void newerServerVersionMustBeShownUntilAccepted() throws Exception {
        server.setGDPR(1700000000, 1690000000);
        start(1700000000);
        // A newer version from the server must be shown until acceptGDPR records it.
        server.setGDPR(1800000000, 1790000000);
        final MRGSGDPR gdpr = start(1800000000);
        assertTrue(gdpr.shouldShowGDPR());
        gdpr.acceptGDPR();
        assertFalse(gdpr.shouldShowGDPR());
    }

    @Test
    public void acceptSendsOpenGDPRWithTheFallbackIdAndReportsTheAnswer() throws Exception {
        // No advertising id service is bound here, so the ANDROID_ID set here is the id that gets
        // sent.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server.setGDPR(1700000000, 1690000000);
        final MRGSGDPRImpl gdpr = (MRGSGDPRImpl) start(1700000000);
        final AtomicReference<Boolean> result = new AtomicReference<>();
        // The callback form reports true once the server answers the /gdpr request.
        gdpr.acceptGDPR(result::set);
        await(() -> result.get() != null);
        assertTrue(result.get());
        final MRGSServer.Received request = server.received().get(server.received().size() - 1);
        assertEquals("/gdpr", request.path);
        assertEquals("a1b2c3d4e5f60718", request.get.get("openUDID"));
        // With no Huawei service, the Huawei id is sent as an empty parameter rather than left
        // out.
        assertEquals("", request.get.get("huaweiOpenUDID"));

        // the server is down: its port stays held here (no other run's server may answer), each connection dropped
        server.stop();
        server = null;
        // Binding is retried every 100 ms for up to about 60 s, because the stopped server's port
        // may not be free at once.
        try (ServerSocket down = new ServerSocket()) {
            for (int i = 0; !down.isBound(); i++) {
                try {
                    down.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                } catch (IOException e) {
                    if (i > 600) throw e;
                    Thread.sleep(100);
                }
            }
            // A background thread accepts and closes each connection until try-with-resources
            // closes the socket, which makes accept throw and ends the loop.
            new Thread(() -> {
                try {
                    while (true) down.accept().close();
                } catch (IOException closed) {
                }
            }).start();
            result.set(null);
            gdpr.acceptGDPR(result::set);
            await(() -> result.get() != null);
            // A dropped connection must be reported as false through the same callback.
            assertFalse(result.get());
        }
    }

    @Test
    public void advertisingIdsAreReadFromTheDevicesServices() throws Exception {
        // Both id services are bound before start, so the ids sent come from them rather than from
        // ANDROID_ID.
        bindIdService("com.google.android.gms", "com.google.android.gms.ads.identifier.service.START",
                "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService", "google-ad-id");
        bindIdService("com.huawei.hwid", "com.uodis.opendevice.OPENIDS_SERVICE",
                "com.uodis.opendevice.aidl.OpenDeviceIdentifierService", "huawei-oaid");
        server.setGDPR(1700000000, 1690000000);
        final MRGSGDPRImpl gdpr = (MRGSGDPRImpl) start(1700000000);
        final AtomicReference<Boolean> result = new AtomicReference<>();
        gdpr.acceptGDPR(result::set);
        await(() -> result.get() != null);
        final MRGSServer.Received request = server.received().get(server.received().size() - 1);
        assertEquals("google-ad-id", request.get.get("openUDID"));
        assertEquals("huawei-oaid", request.get.get("huaweiOpenUDID"));
    }

    /** Installs the package and lets binding the action reach a binder answering its id. */
    private static void bindIdService(String pkg, String action, String descriptor, String id) {
        // The package is installed first; binding the action to that package then reaches the
        // given binder.
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        final Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface checks the caller's interface token against the descriptor; the
                // first transaction answers with the id and any other with null.
                data.enforceInterface(descriptor);
                // The reply begins with writeNoException, which is the layout AIDL proxies read
                // before the result.
                reply.writeNoException();
                reply.writeString(code == FIRST_CALL_TRANSACTION ? id : null);
                return true;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(pkg), new ComponentName(pkg, "IdService"), binder);
    }
}
