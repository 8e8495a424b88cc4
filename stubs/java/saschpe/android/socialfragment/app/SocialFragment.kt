// Stand-in for the social fragment library, which can't be had here: only the members this app
// calls.
package saschpe.android.socialfragment.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment

/**
 * Rows that rate and share the app, mail its contact address and open its Twitter profile; each
 * row only when [Builder] was given the value it needs.
 */
class SocialFragment : Fragment() {

    class Builder {
        private val arguments = Bundle()

        fun setApplicationId(applicationId: String) = apply { arguments.putString(ARG_APPLICATION_ID, applicationId) }

        fun setApplicationName(applicationName: String) = apply { arguments.putString(ARG_APPLICATION_NAME, applicationName) }

        fun setContactEmailAddress(address: String) = apply { arguments.putString(ARG_CONTACT_EMAIL_ADDRESS, address) }

        fun setTwitterProfile(profile: String) = apply { arguments.putString(ARG_TWITTER_PROFILE, profile) }

        fun setHeaderTextColor(@ColorRes color: Int) = apply { arguments.putInt(ARG_HEADER_TEXT_COLOR, color) }

        fun setIconTint(@ColorRes color: Int) = apply { arguments.putInt(ARG_ICON_TINT, color) }

        fun build(): SocialFragment = SocialFragment().also { it.arguments = Bundle(arguments) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val args = arguments ?: Bundle()
        val applicationId = args.getString(ARG_APPLICATION_ID)
        val applicationName = args.getString(ARG_APPLICATION_NAME) ?: applicationId
        val address = args.getString(ARG_CONTACT_EMAIL_ADDRESS)
        val profile = args.getString(ARG_TWITTER_PROFILE)

        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        fun header(text: String) {
            list.addView(row(text, 0).apply {
                args.getInt(ARG_HEADER_TEXT_COLOR).takeIf { it != 0 }?.let {
                    setTextColor(ContextCompat.getColor(context, it))
                }
            })
        }

        fun entry(text: String, icon: Int, onClick: () -> Unit) {
            list.addView(row(text, icon).apply {
                setOnClickListener { onClick() }
                args.getInt(ARG_ICON_TINT).takeIf { it != 0 }?.let {
                    TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, it)))
                }
            })
        }

        if (applicationId != null) {
            header("Feedback")
            entry("Rate $applicationName", android.R.drawable.btn_star_big_off) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$applicationId")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(applicationId))))
                }
            }
            entry("Share $applicationName", android.R.drawable.ic_menu_share) {
                val share = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, applicationName)
                    .putExtra(Intent.EXTRA_TEXT, storeUrl(applicationId))
                startActivity(Intent.createChooser(share, "Share $applicationName"))
            }
        }
        if (address != null || profile != null) {
            header("Contact")
        }
        if (address != null) {
            entry("Mail $address", android.R.drawable.ic_dialog_email) {
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
                    .putExtra(Intent.EXTRA_SUBJECT, applicationName))
            }
        }
        if (profile != null) {
            entry("Follow @$profile on Twitter", android.R.drawable.ic_menu_send) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/$profile")))
            }
        }

        return ScrollView(context).apply { addView(list) }
    }

    private fun row(text: String, icon: Int): TextView = TextView(requireContext()).apply {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        compoundDrawablePadding = padding
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        this.text = text
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    }

    private fun storeUrl(applicationId: String) = "https://play.google.com/store/apps/details?id=$applicationId"

    private companion object {
        const val ARG_APPLICATION_ID = "application_id"
        const val ARG_APPLICATION_NAME = "application_name"
        const val ARG_CONTACT_EMAIL_ADDRESS = "contact_email_address"
        const val ARG_TWITTER_PROFILE = "twitter_profile"
        const val ARG_HEADER_TEXT_COLOR = "header_text_color"
        const val ARG_ICON_TINT = "icon_tint"
    }
}
