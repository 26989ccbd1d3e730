/*
 * Builds an MRGS user from a Google Play Games Player and loads that player's icon as the avatar.
 * fromPlayer copies the id and display name, plus the icon URI as the avatar URL when the player
 * has one. loadAvatar reads that URI through the app's ContentResolver on a background thread and
 * can scale the result. It then hands back a drawable or an error on the UI thread.
 */
package ru.pelraro.mrgservice.googlegames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.games.Player;

import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

public class GoogleGamesUser extends MRGSUser {

    interface LoadAvatarCallback {
        void onLoaded(Drawable drawable);

        void onError(MRGSError error);
    }

    private GoogleGamesUser() {
        super(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames);
    }

    static GoogleGamesUser fromPlayer(Player player) {
        GoogleGamesUser user = new GoogleGamesUser();
        user.setId(player.getPlayerId());
        user.setName(player.getDisplayName());
        if (player.getIconImageUri() != null) {
            user.setAvatarUrl(player.getIconImageUri().toString());
        }
        return user;
    }

    /**
     * Загружает картинку игрока в фоне; результат приходит в главном потоке.
     * Размер 0 x 0 - исходный размер картинки.
     */
    void loadAvatar(final int width, final int height, final LoadAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Any failure to open or decode the stream is only logged and leaves bitmap null,
                // which becomes onError below.
                try (InputStream in = MRGService.getAppContext().getContentResolver().openInputStream(Uri.parse(getAvatarUrl()))) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    MRGSLog.error("GoogleGamesUser loadAvatar failed: " + e);
                }
                // Scaling happens only when both sizes are positive. For example, 128 x 128
                // resizes the bitmap, while 0 x 0 or 128 x 0 keeps the decoded size.
                final Bitmap avatar = bitmap != null && width > 0 && height > 0
                        ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (avatar != null) {
                            // The drawable is built with the app's Resources, so it takes on the
                            // device's display density.
                            callback.onLoaded(new BitmapDrawable(MRGService.getAppContext().getResources(), avatar));
                        } else {
                            callback.onError(new MRGSError(55, "Can not load avatar of player " + userId()));
                        }
                    }
                });
            }
        });
    }
}
