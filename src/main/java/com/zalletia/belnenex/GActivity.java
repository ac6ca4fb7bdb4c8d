/*
 * Closes itself right after creation, so it never shows anything.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;

public class GActivity extends Activity{
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	finish();
};
}
