// Stand-in for the device WebView's own measuring and placing, which Robolectric's WebView lacks
// (it stays 0 × 0): like any view, it takes the size and place its parent gives it.
package host

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class MeasuredWebView : ShadowWebView() {
    private val access get() = (realView as WebView).PrivateAccess()

    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) =
        access.setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec))

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = access.super_setFrame(left, top, right, bottom)
}
