/*
 * Shows a time picker and reports the picked time as a Date no earlier than the moment the
 * fragment was created. sleepTime holds that moment, seeds the dialog's hour and minute, and
 * follows the device's 12- or 24-hour setting. When the user confirms, onTimeSet adjusts the date,
 * sets the hour and minute, and passes the result to the optional callback.
 */
package saschpe.alphaplus.mobile.app

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Date

class SleepTimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    /**
     * Seconds and milliseconds keep their captured values, since only hour and minute are
     * overwritten.
     */
    private val sleepTime: Calendar = Calendar.getInstance()
    var onTimeSet: ((Date) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(
            activity, this,
            sleepTime.get(Calendar.HOUR_OF_DAY),
            sleepTime.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(activity)
        )

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // A time before now is the next day's. At 23:10, picking 06:30 or 23:05 gives that time the
        // next day, while picking 23:15 keeps today's date.
        if (hourOfDay < sleepTime.get(Calendar.HOUR_OF_DAY) ||
            hourOfDay == sleepTime.get(Calendar.HOUR_OF_DAY) && minute < sleepTime.get(Calendar.MINUTE)) {
            sleepTime.add(Calendar.DATE, 1)
        }
        sleepTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
        sleepTime.set(Calendar.MINUTE, minute)
        onTimeSet?.invoke(sleepTime.time)
    }
}
