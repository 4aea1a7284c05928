package com.scoreloop.client.android.ui.component.base;

import android.app.Activity;

/**
 * Base of the library's screens; list items take it as their context.
 */
public class ComponentActivity extends Activity {
}
