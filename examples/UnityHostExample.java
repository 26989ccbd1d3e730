import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGService;
import ru.qualevo.deeplinking.DeepLinking;
import ru.qualevo.deeplinking.DeepLinkingActivity;

/**
 * The engine's part, and no more: the game activity under Robolectric, UnityPlayer.currentActivity set,
 * then a first call of each part, printing what it returns.
 * Run: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;
        MRGSServer server = new MRGSServer(18080); // the settings' host points here
        MRGService.init(UnityPlayer.currentActivity);
        System.out.println("MRGService.init: app context " + MRGService.getAppContext().getPackageName()
                + ", current activity " + MRGService.instance().getCurrentActivity().getClass().getSimpleName());

        System.out.println("GDPR: agreement must be shown " + MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().shouldShowGDPR());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://promo/spring"));
        DeepLinkingActivity linking = Robolectric.buildActivity(DeepLinkingActivity.class, link).create().get();
        System.out.println("deep link: " + DeepLinking.GetDeepLinkingURL()
                + " -> " + Shadows.shadowOf(linking).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }
}
