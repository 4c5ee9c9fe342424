/*
 * Static one-line wrappers around API 26 calls: the channel-bound notification builder, the
 * notification channel, the picture-in-picture params builder and the picture-in-picture request.
 * Each returns exactly what the wrapped platform call returns, and no state is kept between calls.
 */
package one.uplay.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.Context;

public final class MainActivityApi26Impl {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * Returns the platform's answer; false means picture-in-picture was not entered.
     */
    public static boolean enterPictureInPictureMode(MainActivity mainActivity, PictureInPictureParams pictureInPictureParams) {
        return mainActivity.enterPictureInPictureMode(pictureInPictureParams);
    }
}
