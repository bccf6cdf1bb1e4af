// Stands in for the views the old kotlin-android-extensions plugin generated for
// R.layout.activity_second_web_view: one property per view id SecondWebViewActivity uses.
package kotlinx.android.synthetic.main.activity_second_web_view

import android.app.Activity
import android.view.View
import com.galnovel.library.WerkzWebView
import com.galnovel.pagewerkz.R

/**
 * Each read calls findViewById again. Before the layout is set it throws, because the property
 * type is not nullable.
 */
val Activity.cl_root_layout: View
    get() = findViewById(R.id.cl_root_layout)

val Activity.rl_button_group: View
    get() = findViewById(R.id.rl_button_group)

val Activity.btn_close_wv: View
    get() = findViewById(R.id.btn_close_wv)

val Activity.wv_second: WerkzWebView
    get() = findViewById(R.id.wv_second)
