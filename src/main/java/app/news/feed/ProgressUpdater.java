/*
 * Runnable that, while the player service is bound, writes the track's total and current time into
 * two text views and sets the seek bar percentage. It then reposts the activity's progressRunnable
 * after 1000 ms, so once started the refresh repeats every second whether or not the service is
 * bound. progressRunnable must be assigned before the first run, or it throws.
 */
package app.news.feed;

import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prof.rssparser.sample.kotlin.PlayerService;
import com.relax.d2021y.riversoundsforsleep.R;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressUpdater implements Runnable {
    public final BaseMainActivity activity;

    public ProgressUpdater(BaseMainActivity baseMainActivity) {
        this.activity = baseMainActivity;
    }

    @Override
    public final void run() {
        int duration;
        int currentPosition;
        if (this.activity.isServiceBound) {
            PlayerService playerService = this.activity.getPlayerService();
            // When the player is not prepared, duration 0 and position -1 are used instead of
            // querying mediaPlayer.
            if (playerService.isPrepared) {
                duration = playerService.mediaPlayer.getDuration();
            } else {
                duration = 0;
            }
            if (playerService.isPrepared) {
                currentPosition = playerService.mediaPlayer.getCurrentPosition();
            } else {
                currentPosition = -1;
            }
            TextView totalTimeView = this.activity.findViewById(R.id.total_time);
            Intrinsics.checkNotNullExpressionValue(totalTimeView, "total_time");
            totalTimeView.setText(StorageUtils.formatDuration(duration));
            TextView currentTimeView = this.activity.findViewById(R.id.current_time);
            Intrinsics.checkNotNullExpressionValue(currentTimeView, "current_time");
            currentTimeView.setText(StorageUtils.formatDuration(currentPosition));
            // Both times are cut to whole seconds first: 90,500 ms of 180,000 ms gives 90 / 180 ×
            // 100 = 50. Because the division is done in double, a duration under one second gives
            // a divisor of 0. The result is then NaN for position 0 or -1, which casts to 0, and
            // not an exception.
            int progress = (int) ((double) (currentPosition / 1000) / (duration / 1000) * 100.0d);
            SeekBar seekBar = this.activity.findViewById(R.id.seekingBar_progress);
            Intrinsics.checkNotNullExpressionValue(seekBar, "seekingBar_progress");
            seekBar.setProgress(progress);
            this.activity.updateProgressVisibility();
        }
        Handler handler = this.activity.handler;
        Runnable runnable = this.activity.progressRunnable;
        if (runnable != null) {
            // The post happens even when the service is unbound, so the loop keeps polling until
            // the runnable is removed from the handler.
            handler.postDelayed(runnable, 1000);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressRunnable");
            throw null;
        }
    }
}
