// Stand-in for the deadline helper DeadlineChecker (stub): compares the device's local date with a yyyy-MM-dd date.
package com.deadline;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DeadlineChecker {
    private DeadlineChecker() {}

    public static boolean isBeforeDeadline(String deadline) {
        if (deadline == null || deadline.isEmpty()) return false;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date last = fmt.parse(deadline, pos);
        if (last == null || pos.getIndex() != deadline.length()) return false; // unparsable or trailing text
        Date today;
        try {
            today = fmt.parse(fmt.format(new Date()));
        } catch (ParseException e) {
            return false;
        }
        return !today.after(last);
    }
}
