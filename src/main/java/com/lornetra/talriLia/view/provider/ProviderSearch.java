/*
 * Shows a provider search box. Pressing the search button, or a matching editor action, rejects an
 * empty query with a toast. Otherwise it forwards the query to SearchResultsList by reusing the
 * intent that opened this screen, so the caller's extras pass through along with "SEARCH_TERM".
 * Leaving with back records a search-cancelled event.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;

public class ProviderSearch extends TalriliaBaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.provider_search);

    final TextView mSearchText = (TextView) findViewById(R.id.provider_search_text);
    final Button searchButton = (Button) findViewById(R.id.provider_search_button);

    mSearchText.setOnEditorActionListener(new OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false lets the default editor handling run after the click is triggered.
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == KeyEvent.KEYCODE_ENTER) {
          searchButton.performClick();
        }
        return false;
      }
    });

    searchButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        String query = mSearchText.getText().toString();
        if (TextUtils.isEmpty(query)) {
          Toast.makeText(mContext,
              "Please enter at least one character", Toast.LENGTH_SHORT).show();
        } else {
          // Reusing the launching intent keeps the caller's extras when redirecting to
          // SearchResultsList.
          Intent i = getIntent();
          i.setClass(mContext, SearchResultsList.class);
          i.putExtra("SEARCH_TERM", query);
          startActivity(i);
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The cancel event is recorded after the default back handling has run.
    captureData(ProviderClicks.GOTO_FIND_A_PROVIDER, 0, "search_cancelled");
  }
}
