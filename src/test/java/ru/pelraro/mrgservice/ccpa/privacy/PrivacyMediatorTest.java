/*
 * Tests that PrivacyMediator passes the user's data-sharing choice on to the ad SDKs found at
 * runtime. Before each test, the setup starts the local server on the configured host port, stores
 * a UnityPlayerActivity as Unity's current activity and inits MRGService with it. It also resets
 * IronSource metadata, myTarget consent and the captured logs, so each result comes only from the
 * mediator built in that test. The mediator's work shows through the values it sets on those SDK
 * classes and through log lines under MRGSLog's tag.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.my.target.common.MyTargetPrivacy;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSettings;
import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class PrivacyMediatorTest {
    private MRGSServer server;
    private Activity game;

    @Before
    public void startTheGame() throws Exception {
        MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(RuntimeEnvironment.getApplication());
        // The port comes from the host in the settings file, so the service's requests reach this
        // server.
        server = new MRGSServer(Uri.parse(settings.getOptions().getString("host")).getPort());
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        MRGService.init(UnityPlayer.currentActivity);
        game = UnityPlayer.currentActivity;
        // Static SDK state lasts across tests in one process, so it is cleared here.
        IronSource.metaData.clear();
        MyTargetPrivacy.ccpaUserConsent = null;
        ShadowLog.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Counts log lines under the service's tag at the given level whose message contains the text;
     * an empty text matches every line at that level.
     */
    private static long logged(int level, String text) {
        return ShadowLog.getLogsForTag(MRGSLog.LOG_TAG).stream()
                .filter(log -> log.type == level && log.msg.contains(text)).count();
    }

    @Test
    public void ironSourceGetsTheChoiceAlsoForTheSdkItsAdapterCovers() {
        PrivacyMediator mediator = new PrivacyMediator(game);
        String adMob = AdMobilePrivacy.class.getName();
        // Because IronSource's adapter covers AdMob, the AdMob library is skipped once during
        // construction and never created.
        assertEquals(1, logged(Log.VERBOSE, "skip creation PrivacyLibrary " + adMob));
        assertEquals(0, logged(Log.VERBOSE, "PrivacyLibrary CREATED: " + adMob));

        mediator.preventShareData();
        // The choice goes into IronSource's do_not_sell metadata as text: "true" when sharing is
        // prevented, "false" when it is allowed.
        assertEquals("true", IronSource.metaData.get("do_not_sell"));
        mediator.allowShareData();
        assertEquals("false", IronSource.metaData.get("do_not_sell"));
    }

    @Test
    public void myTargetGetsTheChoiceBesideIronSource() {
        PrivacyMediator mediator = new PrivacyMediator(game);
        mediator.preventShareData();
        // myTarget's consent is the inverse: preventing sets FALSE and allowing sets TRUE.
        assertEquals(Boolean.FALSE, MyTargetPrivacy.ccpaUserConsent);
        mediator.allowShareData();
        assertEquals(Boolean.TRUE, MyTargetPrivacy.ccpaUserConsent);
    }

    @Test
    public void absentSdksAreLookedUpAndLeftAlone() {
        PrivacyMediator mediator = new PrivacyMediator(game);
        // тринадцать адаптеров: AdMob покрыт адаптером IronSource, MyTarget есть, остальные одиннадцать отсутствуют
        assertEquals(11, logged(Log.VERBOSE, " not found"));

        // Sending both choices must log no error, even with eleven SDKs absent.
        mediator.preventShareData();
        mediator.allowShareData();
        assertEquals(0, logged(Log.ERROR, ""));
    }
}
