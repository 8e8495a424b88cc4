package saschpe.alphaplus.mobile.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.util.Calendar
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.customtabs.CustomTabs

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    /**
     * Covers the single-argument Html.fromHtml, which is the only choice below API 24.
     */
    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.privacy_policy).setOnClickListener {
            CustomTabs.startPrivacyPolicy(view.context)
        }

        requireView().findViewById<TextView>(R.id.terms_of_service).setOnClickListener {
            CustomTabs.startTermsOfService(view.context)
        }

        requireView().findViewById<TextView>(R.id.open_source_licenses).setOnClickListener {
            startActivity(Intent(view.context, OssLicensesMenuActivity::class.java))
        }

        // Load our disclaimer with HTML tags for correct layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY gives the same layout as the older single-argument call in the
            // else branch.
            requireView().findViewById<TextView>(R.id.disclaimer).text =
                Html.fromHtml(getString(R.string.disclaimer_text), Html.FROM_HTML_MODE_LEGACY)
        } else {
            requireView().findViewById<TextView>(R.id.disclaimer).text =
                Html.fromHtml(getString(R.string.disclaimer_text))
        }
        // Without LinkMovementMethod the link spans from the HTML would display but not react to
        // taps.
        requireView().findViewById<TextView>(R.id.disclaimer).movementMethod =
            LinkMovementMethod()

        // Update copyright text with current year
        requireView().findViewById<TextView>(R.id.copyright_text).text =
            getString(R.string.copyright_notice_template, Calendar.getInstance().get(Calendar.YEAR))
    }
}
