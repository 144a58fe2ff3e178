// Stand-in for androidx.appcompat (served only as AARs that Maven can't put on a class path):
// AppCompatActivity is a plain Activity, and AlertDialog hands on to android.app.AlertDialog.
package androidx.appcompat.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

open class AppCompatActivity : Activity()

class AlertDialog(private val dialog: android.app.AlertDialog) {

    fun dismiss() = dialog.dismiss()

    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence) = apply { builder.setTitle(title) }

        fun setView(view: android.view.View) = apply { builder.setView(view) }

        fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener) =
            apply { builder.setPositiveButton(text, listener) }

        fun setNeutralButton(textId: Int, listener: DialogInterface.OnClickListener) =
            apply { builder.setNeutralButton(textId, listener) }

        fun show() = AlertDialog(builder.show())
    }
}
