package one.uplay.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.Context;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ PictureInPictureParams.Builder m() {
        return new PictureInPictureParams.Builder();
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ boolean m(MainActivity mainActivity, PictureInPictureParams pictureInPictureParams) {
        return mainActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
