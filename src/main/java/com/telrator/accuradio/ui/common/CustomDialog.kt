/*
 * Fluent wrapper that puts an AlertDialog around an inflated custom layout. create must run first:
 * it inflates dialoglayout and builds dialog. Setters called before create find a null layout and
 * do nothing. Each setter looks up one view by id, fills it and returns this for chaining, and
 * show displays the result.
 */
package com.telrator.accuradio.ui.common

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.telrator.accuradio.R

class CustomDialog(val layoutInflater: LayoutInflater, val context: Context) {

  var dialoglayout: View? = null
  var dialog: AlertDialog? = null

  fun create(isVerticalButtons: Boolean = true): CustomDialog {

    // Picks between a layout whose buttons are stacked vertically and one whose buttons sit side
    // by side.
    if (isVerticalButtons)
      dialoglayout = layoutInflater.inflate(R.layout.dialog_view, null)
    else
      dialoglayout = layoutInflater.inflate(R.layout.dialog_view_horizontal_buttons, null)

    val builder = AlertDialog.Builder(context)
    builder.setView(dialoglayout)
    dialog = builder.create()
    return this
  }

  fun setTitle(title: String): CustomDialog {
    dialoglayout?.findViewById<TextView>(R.id.title)?.text = title
    return this

  }

  fun setSubTitle(sub_title: String): CustomDialog {
    dialoglayout?.findViewById<TextView>(R.id.sub_title)?.text = sub_title
    return this
  }

  /**
   * Attaches LinkMovementMethod so clickable spans in the text respond to taps.
   */
  fun setSubTitle(sub_title: SpannableString): CustomDialog {
    dialoglayout?.findViewById<TextView>(R.id.sub_title)?.apply {
      text = sub_title
      movementMethod = LinkMovementMethod.getInstance()
    }
    return this
  }

  fun setPositiveButton(
    _text: String,
    shouldCancel: Boolean = true,
    clickListener: () -> Unit
  ): CustomDialog {
    dialoglayout?.findViewById<TextView>(R.id.positive)?.apply {
      // A button becomes visible only when its setter runs, so a button that is never set keeps
      // the layout's own visibility.
      visibility = View.VISIBLE
      text = _text
      setOnClickListener {
        clickListener()
        // The listener runs before the dialog closes, and shouldCancel set to false keeps the
        // dialog open after the tap.
        if (shouldCancel) dialog?.cancel()
      }
    }
    return this
  }

  fun setNegativeButton(
    _text: String,
    shouldCancel: Boolean = true,
    clickListener: () -> Unit
  ): CustomDialog {
    dialoglayout?.findViewById<TextView>(R.id.negative)?.apply {
      visibility = View.VISIBLE
      text = _text
      setOnClickListener {
        clickListener()
        if (shouldCancel) dialog?.cancel()
      }
    }
    return this
  }

  fun setCancelButton(
    _text: String,
    clickListener: () -> Unit
  ): CustomDialog {
    dialoglayout?.findViewById<TextView>(R.id.cancel)?.apply {
      visibility = View.VISIBLE
      text = _text
      setOnClickListener {
        clickListener()
        // Unlike the other buttons, this one always closes the dialog after its listener runs.
        dialog?.cancel()
      }
    }
    return this
  }

  fun show() {
    dialog?.show()
  }

}
