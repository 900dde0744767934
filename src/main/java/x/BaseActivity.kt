/*
 * Base activity that shows the payment layout and stores the application context in ObjectFactory,
 * for code that has no Context of its own.
 */
package x

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import f.ObjectFactory
import fb.R

open class BaseActivity : FragmentActivity(R.layout.activity_b2b_pg) {
    fun objectFactory() = ObjectFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which recreates saved fragments, so those fragments already
        // find it; the application context does not hold on to the activity.
        ObjectFactory.context = applicationContext
        super.onCreate(savedInstanceState)
    }
}
