/*
 * Countdown timer for sleep mode. Each tick writes the remaining time as two-digit minutes and
 * seconds into the countdown_time view of the activity's timerDialog. When the countdown ends, it
 * stops prepared playback and closes the activity with finishAffinity. timerDialog must be
 * assigned and built with a custom view before the first tick, or onTick throws.
 */
package app.news.feed;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.relax.d2021y.riversoundsforsleep.R;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.internal.Intrinsics;

public final class SleepTimer extends CountDownTimer {
    public final BaseMainActivity activity;

    public SleepTimer(BaseMainActivity baseMainActivity, long millisInFuture, long countDownInterval) {
        // CountDownTimer calls onTick every countDownInterval ms until millisInFuture has passed,
        // then calls onFinish.
        super(millisInFuture, countDownInterval);
        this.activity = baseMainActivity;
    }

    @Override
    public void onFinish() {
        // Only a prepared player is stopped; the activity is closed either way.
        if (this.activity.getPlayerService().isPrepared) {
            this.activity.getPlayerService().stopPlaybackAndForeground();
        }
        Log.d(this.activity.TAG, "finishAffinity");
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity.
        this.activity.finishAffinity();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        MaterialDialog timerDialog = this.activity.timerDialog;
        if (timerDialog != null) {
            View customView = timerDialog.getView().getContentLayout().getCustomView();
            if (customView != null) {
                View countdownView = customView.findViewById(R.id.countdown_time);
                Intrinsics.checkNotNullExpressionValue(countdownView, "timerDialog.getCustomVie…ById(R.id.countdown_time)");
                // The view is looked up again and stored in timerView on every tick, so it follows
                // whatever custom view the dialog holds at that moment.
                this.activity.timerView = (TextView) countdownView;
                TextView textView = this.activity.timerView;
                if (textView != null) {
                    // Milliseconds are truncated: 125,400 ms gives 125 s, shown as "02:05".
                    long seconds = millisUntilFinished / 1000;
                    long minutes = seconds / 60;
                    StringBuilder builder = new StringBuilder();
                    builder.append(this.activity.formatTwoDigits(minutes));
                    builder.append(":");
                    // Seconds left over after whole minutes are removed; 125 s gives 2 minutes and
                    // 5 seconds.
                    builder.append(this.activity.formatTwoDigits(seconds - 60 * minutes));
                    textView.setText(builder.toString());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("timerView");
                    throw null;
                }
            } else {
                throw new IllegalStateException("You have not setup this dialog as a customView dialog.");
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("timerDialog");
            throw null;
        }
    }
}
