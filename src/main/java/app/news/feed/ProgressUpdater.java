package app.news.feed;

import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prof.rssparser.sample.kotlin.PlayerService;
import com.relax.d2021y.riversoundsforsleep.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Refreshes the time labels and seek bar, then reposts the activity's runnable after 1000 ms. It
 * reposts even while the service is unbound.
 */
public final class ProgressUpdater implements Runnable {
    public final BaseMainActivity activity;

    public ProgressUpdater(BaseMainActivity baseMainActivity) {
        this.activity = baseMainActivity;
    }

    @Override
    public final void run() {
        int duration;
        int currentPosition;
        BaseMainActivity baseMainActivity = this.activity;
        if (baseMainActivity.isServiceBound) {
            PlayerService playerService = baseMainActivity.getPlayerService();
            if (playerService.isPrepared) {
                duration = playerService.mediaPlayer.getDuration();
            } else {
                // Before the player is prepared, duration is 0 and position is -1.
                duration = 0;
            }
            PlayerService playerService2 = this.activity.getPlayerService();
            if (playerService2.isPrepared) {
                currentPosition = playerService2.mediaPlayer.getCurrentPosition();
            } else {
                currentPosition = -1;
            }
            TextView textView = this.activity.findViewById(R.id.total_time);
            Intrinsics.checkNotNullExpressionValue(textView, "total_time");
            textView.setText(StorageUtils.formatDuration((long) duration));
            TextView textView2 = this.activity.findViewById(R.id.current_time);
            Intrinsics.checkNotNullExpressionValue(textView2, "current_time");
            textView2.setText(StorageUtils.formatDuration((long) currentPosition));
            // Both values are cut to whole seconds before dividing: 90,500 of 180,000 ms gives
            // 90/180*100 = 50. An unprepared player gives 0/0, which is NaN and casts to 0.
            int i2 = (int) (((double) ((long) ((int) (((long) currentPosition) / 1000)))) / ((double) ((long) ((int) (((long) duration) / 1000)))) * 100.0d);
            SeekBar seekBar = this.activity.findViewById(R.id.seekingBar_progress);
            Intrinsics.checkNotNullExpressionValue(seekBar, "seekingBar_progress");
            seekBar.setProgress(i2);
            this.activity.updateProgressVisibility();
        }
        BaseMainActivity baseMainActivity2 = this.activity;
        Handler handler = baseMainActivity2.handler;
        // Throws when runnable is unset, which ends the update loop.
        Runnable runnable = baseMainActivity2.progressRunnable;
        if (runnable != null) {
            handler.postDelayed(runnable, 1000);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressRunnable");
            throw null;
        }
    }
}
