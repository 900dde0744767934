/*
 * Hosts the PG page in a WebView with JavaScript on and registers the fragment itself as the
 * page's bridge. The page pulls its context string from the shared ObjectFactory store. It then
 * pushes the final result, which reaches the activity's view model as an ExitEvent.
 */
package y

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import f.ObjectFactory
import s.ExitEvent
import w.B2bPgV2ViewModel

// Shows the PG's page, which reaches the SDK through the JavaScript interface "B2bPg".
class WebViewFragment : Fragment() {
    /**
     * newInstance sets this field directly rather than through arguments; after recreation the
     * field keeps its default, which is the same singleton.
     */
    private var objectFactory = ObjectFactory

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(this@WebViewFragment, "B2bPg")
            // The !! throws if the fragment was created without a url argument; newInstance always
            // supplies one.
            loadUrl(requireArguments().getString("url")!!)
        }

    @JavascriptInterface
    fun getPayPageContext() = objectFactory.get("payPageContext") as String?

    // Called on the JavaScript thread, hence postValue.
    @JavascriptInterface
    fun onTransactionResult(result: String?, cancelled: Boolean) =
        ViewModelProvider(requireActivity())[B2bPgV2ViewModel::class.java].eventLiveData.postValue(ExitEvent(result, cancelled, null))

    companion object {
        fun newInstance(url: String, objectFactory: ObjectFactory) = WebViewFragment().apply {
            arguments = Bundle().apply { putString("url", url) }
            this.objectFactory = objectFactory
        }
    }
}
