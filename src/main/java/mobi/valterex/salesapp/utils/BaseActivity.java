/*
 * Base activity that sets the action bar title to the app name string on creation, inherited by
 * activities such as StateActivity.
 */
package mobi.valterex.salesapp.utils;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import mobi.valterex.salesapp.R;

public class BaseActivity extends ActionBarActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String actionBartitle = getString(R.string.app_name);

        getSupportActionBar().setTitle(actionBartitle);
    }
}
