/*
 * Hosts the configuration fragment in a single container. Search queries arrive as new intents at
 * the running screen, and this activity hands each query to that fragment's fetchCity.
 */
package ru.brineria.pogodawife.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import ru.brineria.pogodawife.R;
import ru.brineria.pogodawife.fragment.ConfigFragment;

public class ConfigActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // The fragment is added only when the container is empty. After recreation the fragment
        // manager has already restored the previous fragment, and adding another would stack a
        // second copy.
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentById(R.id.fragmentContainer) == null)
            fm.beginTransaction().add(R.id.fragmentContainer, new ConfigFragment()).commit();
    }

    // поиск города приходит в ту же активность (singleTop)
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            ConfigFragment fragment = (ConfigFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
            fragment.fetchCity(intent.getStringExtra(SearchManager.QUERY));
        }
    }
}
