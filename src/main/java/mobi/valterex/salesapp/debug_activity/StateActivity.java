/*
 * Empty activity that only inherits BaseActivity's action bar title setup.
 */
package mobi.valterex.salesapp.debug_activity;

import mobi.valterex.salesapp.utils.BaseActivity;

public class StateActivity extends BaseActivity {
}
