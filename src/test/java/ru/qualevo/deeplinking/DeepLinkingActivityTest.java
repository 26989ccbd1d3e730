package ru.qualevo.deeplinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingActivityTest {
    @Test
    public void storesTheLinkAndOpensTheGame() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://promo/spring"));
        // Resolving through the package manager proves that the manifest's intent filter claims
        // the link.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(DeepLinkingActivity.class.getName(), resolved.activityInfo.name);
        // Makes the intent explicit so the activity is built with the component that was resolved.
        view.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        DeepLinkingActivity activity = Robolectric.buildActivity(DeepLinkingActivity.class, view).create().get();

        assertEquals("mygame://promo/spring", DeepLinking.GetDeepLinkingURL());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());

        // A MAIN intent carries no data, so the stored URL is expected to become null.
        Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        assertNull(DeepLinking.GetDeepLinkingURL());
    }
}
