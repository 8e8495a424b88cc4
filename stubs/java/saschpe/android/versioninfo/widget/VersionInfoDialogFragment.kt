// Stand-in for the version info library, which can't be had here: only the members this app calls.
package saschpe.android.versioninfo.widget

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Shows the app's icon, name, version and copyright owner.
 */
class VersionInfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setIcon(args.getInt(ARG_ICON))
            .setTitle(args.getString(ARG_NAME))
            .setMessage("Version ${args.getString(ARG_VERSION)}\n© ${args.getString(ARG_OWNER)}")
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_NAME = "name"
        private const val ARG_VERSION = "version"
        private const val ARG_OWNER = "owner"
        private const val ARG_ICON = "icon"

        fun newInstance(name: String, version: String, owner: String, @DrawableRes icon: Int) =
            VersionInfoDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_NAME, name)
                    putString(ARG_VERSION, version)
                    putString(ARG_OWNER, owner)
                    putInt(ARG_ICON, icon)
                }
            }
    }
}
