/*
 * Builds an AlertDialog from the timer layout and fills its LinearLayout with one styled TextView
 * per (value, label) pair. Tapping a button passes that pair's Int to the listener and closes the
 * dialog. create must run first. setHighlightedButton finds a button by child position, so it only
 * finds buttons added by setButtons if it runs after it.
 */
package com.telrator.accuradio.ui.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.telrator.accuradio.R

class TimerDialog(val layoutInflater: LayoutInflater, val context: Context) {

  var dialoglayout: View? = null
  var dialog: AlertDialog? = null

  fun create(): TimerDialog {

    dialoglayout = layoutInflater.inflate(R.layout.dialog_timer_view, null)

    val builder = androidx.appcompat.app.AlertDialog.Builder(context)
    builder.setView(dialoglayout)
    dialog = builder.create()
    return this
  }

  fun setTitle(title: String): TimerDialog {
    dialoglayout?.findViewById<TextView>(R.id.title)?.text = title
    return this

  }

  /**
   * Buttons are appended, so calling this twice adds a second set.
   */
  fun setButtons(
    buttonsTitle: List<Pair<Int, String>>,
    listener: (Int) -> Unit
  ): TimerDialog {
    val container = dialoglayout?.findViewById<LinearLayout>(R.id.timer_buttons)

    /* add new buttons */
    buttonsTitle.forEach {
      val button = TextView(
        ContextThemeWrapper(context, R.style.TimerDialogButtons), null, 0
      ).apply {
        text = it.second
        setOnClickListener { _ ->
          listener(it.first)
          dialog?.cancel()
        }
      }
      container?.addView(button)
    }

    return this
  }

  fun setHighlightedButton(
    index: Int
  ): TimerDialog {
    val container = dialoglayout?.findViewById<LinearLayout>(R.id.timer_buttons)

    // An out-of-range index, or a missing container (which counts as 0 children), leaves the
    // dialog unchanged.
    if (index < 0 || index >= (container?.childCount ?: 0) ) {
      return this
    }

    val button = container?.getChildAt(index) as? TextView
    button?.apply {
      // Only restyles the chosen button; repeated calls do not clear an earlier highlight.
      background = context.getDrawable(R.drawable.sleep_timer_chosen_value)
      setTextColor(resources.getColor(android.R.color.white))
    }

    return this
  }

  fun show() {
    dialog?.show()
  }

}
