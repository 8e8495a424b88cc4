/*
 * Runs a three-page onboarding pager in which each page is a fragment built from its index. As the
 * user swipes, the pager background blends between three theme colors, and three dot indicators
 * mark the current page. The activity keeps currentPage in step with the pager: the next button
 * moves it forward, and the page-change listener updates it along with the indicators, the
 * background and whether next or done is shown. Skip and done both record onboarding as finished,
 * open the channels screen and close this activity.
 */
package saschpe.alphaplus.mobile.app

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.utils.PreferenceHelper

class OnBoardingActivity : AppCompatActivity() {
    private val argbEvaluator = ArgbEvaluator()
    private var currentPage = 0
    private var pageColors: IntArray? = null
    private var indicators: Array<ImageView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_on_boarding)

        // Saved state wins when it exists, giving 0 if it lacks "page"; the activity's private
        // preferences are read only when there is no saved state at all.
        currentPage = savedInstanceState?.getInt("page", 0) ?: getPreferences(Context.MODE_PRIVATE).getInt("page", 0)

        // Color order matches page order (0 accent, 1 primary, 2 primary_dark), because the
        // listener indexes this array directly with the pager position.
        pageColors = intArrayOf(
            ContextCompat.getColor(this, R.color.accent),
            ContextCompat.getColor(this, R.color.primary),
            ContextCompat.getColor(this, R.color.primary_dark)
        )

        // Indicator i is drawn selected when i equals the position, so this array's order must
        // also match page order.
        indicators = arrayOf(
            findViewById<ImageView>(R.id.indicator_one),
            findViewById<ImageView>(R.id.indicator_two),
            findViewById<ImageView>(R.id.indicator_three)
        )

        findViewById<ImageButton>(R.id.next).setOnClickListener {
            currentPage += 1
            // Setting the item makes the pager fire onPageSelected, which copies the real position
            // back into currentPage; next is hidden on page 2, so presses stop at the last page.
            findViewById<ViewPager>(R.id.pager).currentItem = currentPage
        }
        // Skip and done share one listener so both exits behave the same; finish() drops
        // onboarding from the back stack, so back does not return to it.
        val finishClickListener = View.OnClickListener {
            PreferenceHelper.setOnBoardingFinished(this@OnBoardingActivity, true)
            startActivity(Intent(this@OnBoardingActivity, ChannelsActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.skip).setOnClickListener(finishClickListener)
        findViewById<Button>(R.id.done).setOnClickListener(finishClickListener)

        findViewById<ViewPager>(R.id.pager).adapter = OnBoardingPagerAdapter(supportFragmentManager)
        // The restored page is set before the listener is attached, so onPageSelected does not run
        // for it, which is why onCreate ends by calling updateIndicators itself.
        findViewById<ViewPager>(R.id.pager).currentItem = currentPage
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (pageColors != null) {
                    // Blends from the current page's color toward the next one; on page 2, both
                    // ends are the same color. Example: position 0 with offset 0.5 gives halfway
                    // between accent and primary.
                    val newPosition = if (position == 2) position else position + 1
                    val pageColor = argbEvaluator.evaluate(
                        positionOffset, pageColors!![position], pageColors!![newPosition]
                    ) as Int
                    findViewById<ViewPager>(R.id.pager).setBackgroundColor(pageColor)
                }
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
                updateIndicators(position)
                if (pageColors != null) {
                    // Once a page settles, the background snaps to that page's exact color,
                    // replacing any partial blend left from scrolling.
                    findViewById<ViewPager>(R.id.pager).setBackgroundColor(pageColors!![position])
                }
                // Page 2 is the last of the adapter's three pages, so next is swapped for done
                // there.
                findViewById<ImageButton>(R.id.next).visibility = if (position == 2) View.GONE else View.VISIBLE
                findViewById<Button>(R.id.done).visibility = if (position == 2) View.VISIBLE else View.GONE
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        updateIndicators(currentPage)
    }

    internal fun updateIndicators(position: Int) {
        if (indicators != null) {
            for (i in indicators!!.indices) {
                indicators!![i].setBackgroundResource(
                    if (i == position) R.drawable.indicator_selected else R.drawable.indicator_unselected
                )
            }
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches the
     * resumed state; neighbouring pages stay started.
     */
    class OnBoardingPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(
        fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        /**
         * Return the [Fragment] to be displayed at `position`.
         *
         * This function pass along position info to the new [Fragment] via a
         * [Bundle] and it is up to that [Fragment] to interpret the data.
         *
         * @param position Position index of the [Fragment] to be returned
         * @return The [Fragment] to be displayed at `position`
         */
        override fun getItem(position: Int): OnBoardingFragment {
            return OnBoardingFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Must agree with the three colors, the three indicators and the literal 2 checks in
            // the activity, or the color and indicator arrays would be indexed out of range.
            return 3
        }
    }

    class OnBoardingFragment : Fragment() {
        private var page = 0

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A missing arguments bundle makes requireNotNull throw, while a bundle without "page"
            // yields 0 from getInt.
            page = requireNotNull(arguments?.getInt("page"))
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.fragment_on_boarding, container, false)
            view.tag = page
            return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Pages 0 and 1 have explicit content; any other value, including 2, shows the sync
            // page.
            when (page) {
                0 -> {
                    requireView().findViewById<ImageView>(R.id.image).setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_launcher_192dp, null)
                    )

                    requireView().findViewById<TextView>(R.id.title).setText(R.string.listen)
                    requireView().findViewById<TextView>(R.id.description).setText(R.string.listen_claim)
                }
                1 -> {
                    requireView().findViewById<ImageView>(R.id.image).setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_android_192dp, null)
                    )

                    requireView().findViewById<TextView>(R.id.title).setText(R.string.access_everywhere)
                    requireView().findViewById<TextView>(R.id.description)
                        .setText(R.string.all_platforms_claim)
                }

                else -> {
                    requireView().findViewById<ImageView>(R.id.image).setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_sync_192dp, null)
                    )

                    requireView().findViewById<TextView>(R.id.title).setText(R.string.sync)
                    requireView().findViewById<TextView>(R.id.description).setText(R.string.sync_claim)
                }
            }
        }

        companion object {
            /**
             * Create a new instance of [OnBoardingFragment].
             *
             * @param page the slide number for this [OnBoardingFragment]
             * @return a new instance of [OnBoardingFragment]
             */
            fun newInstance(page: Int): OnBoardingFragment {
                // The page travels in the arguments bundle because the framework restores
                // arguments when it recreates the fragment through its no-argument constructor.
                val onBoardingFragment = OnBoardingFragment()

                val args = Bundle()
                args.putInt("page", page)
                onBoardingFragment.arguments = args

                return onBoardingFragment
            }
        }
    }
}
