package unnamed;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnovik.sdk.BuildConfig;
import com.elnovik.sdk.OBTUserAuthorizationListener;
import com.elnovik.sdk.R;

/**
 * Shows the cloud's consent page. The page ends by sending the browser to BuildConfig.MOBILE with
 * the user token, or an error, in the query; that address is not loaded but ends the screen.
 */
public class WebFragment extends Fragment {

    private String url;
    private WebView webView;

    /**
     * May be called before the fragment is shown; the url is loaded once the WebView exists.
     */
    public void loadUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.obt_web_fragment, container, false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String address) {
                if (!address.startsWith(BuildConfig.MOBILE)) {
                    return false;
                }
                onRedirect(Uri.parse(address).getQueryParameter("token"));
                return true;
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    private void onRedirect(String userToken) {
        if (userToken != null && userToken.length() > 0) {
            Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, userToken);
            ApiClient.getInstance().notifyAuthorizationSuccess();
        } else {
            ApiClient.getInstance().notifyAuthorizationFailed(OBTUserAuthorizationListener.APPLICATION_UNAUTHORIZED);
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
