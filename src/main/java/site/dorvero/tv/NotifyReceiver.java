package site.dorvero.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarm and boot entry point. All state is in SharedPreferences and every path
 *  returns immediately when the TV flag is set. */
public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        // The application context stays valid for the background work after onReceive returns.
        final Context app = ctx.getApplicationContext();
        final String action = intent.getAction() == null ? "" : intent.getAction();
        // This also skips the boot re-arm below.
        if (Notifier.isTv(app)) return;

        // Game alarms are shown directly, without network work.
        if (Notifier.A_GAME.equals(action)) {
            Notifier.gameAlarm(app, intent);
            return;
        }
        // Reboot/update wipe alarms: re-arm only for devices where the app was
        // opened before.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            if (!Notifier.prefs(app).contains("lastOpen")) return;
            // The code falls through to the sync below, which re-arms game alarms from scratch.
            Notifier.prefs(app).edit().remove("planned").apply(); // alarms are gone
            Notifier.startSyncing(app);
            Notifier.scheduleBack(app);
        }

        // goAsync keeps the broadcast alive after onReceive returns. finish() must run on every
        // path, hence the finally.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() { @Override public void run() {
            try {
                if (Notifier.A_BACK.equals(action)) Notifier.backAlarm(app);
                else {
                    // Every action except the nudge runs a sync, including boot, package
                    // replacement and manual requests.
                    Notifier.sync(app);
                    // Refresh the home-screen widget after the plan is rebuilt.
                    GamesWidget.update(app);
                }
            } catch (Throwable ignored) {
                // Errors on this background thread must not crash the process.
            } finally {
                pr.finish();
            }
        } }).start();
    }
}
