/*
 * Displays a single FAQ entry in a WebView. The entry key ("lien") and title are taken from saved
 * state when present, otherwise from the launching intent. The key is resolved through
 * CloudContentLoader, and the entry's content is wrapped in an HTML page that links a bundled
 * stylesheet. Back navigation reopens the FAQ list in FaqsActivity.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.parsers.CloudContentLoader;
import com.orange.fr.cloudorange.common.parsers.FaqDOM;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

public class FaqActivity extends BaseActivity {

    private WebView webView;
    String title;
    String link;

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public void handleTopicMessage(TopicMessage msg) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent so a recreated activity shows the same entry;
        // onSaveInstanceState writes the same two keys.
        if (savedInstanceState != null) {
            link = savedInstanceState.getString("lien");
            title = savedInstanceState.getString("title");
        }else if (getIntent() != null){
            link = getIntent().getStringExtra("lien");
            title = getIntent().getStringExtra("title");
        }

        setContentView(R.layout.activity_faq);
        if (title != null) {
            // The title is shown lowercased, and it is left unset when no title was supplied.
            setTitle(title.toLowerCase());
        }

        CloudContentLoader contentLoader = new CloudContentLoader();
        // A missing key is still passed to the loader; a null result only shows an error toast and
        // leaves the page empty.
        FaqDOM.faq faq = contentLoader.getFaq(link);

        if (faq != null) {


            webView = (WebView) findViewById(R.id.webview);


            String text = "<html><head>"
                    + "<link rel=stylesheet href='file:///android_asset/faq/faq_android.css'/>" +
                    "</head>"
                    + "<body>"
                    + faq.Contenu_Faq.__content
                    + "</body></html>";
            // The base URL resolves relative links inside the FAQ content against the help site,
            // while the stylesheet uses an absolute asset URL.
            webView.loadDataWithBaseURL("http://assistance.example/", text, "text/html", "UTF-8", null);


        } else {
            CloudUtils.showToastMessage(getString(R.string.errorLabel), Toast.LENGTH_LONG);
        }

        configureActionBarDefault();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lien", link);
        outState.putString("title", title);

    }

    @Override
    public boolean canGoBack() {

        // Back always rebuilds the list screen and finishes this one rather than popping the task
        // stack.
        startActivity(new Intent(this, FaqsActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
        return false;
    }
}
