/*
 * Screen for stepping the base rotation added to captured frames and for opting out of the
 * notification that opens it. Both settings are stored in the "settings" preferences, which
 * ScreenCapService reads: base_rotate when the service is created, and no_show_rotate before it
 * posts that notification.
 */
package com.zalletia.escreen;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.zalletia.wiselink.R;

public class RotateActivity extends Activity implements OnClickListener,
        OnCheckedChangeListener {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rotate_activity);
        findViewById(R.id.right).setOnClickListener(this);
        CheckBox checkBox = (CheckBox)findViewById(R.id.base_rotate_show);
        checkBox.setOnCheckedChangeListener(this);
        // The listener is attached first, so restoring a stored true fires onCheckedChanged and
        // writes the same value back.
        checkBox.setChecked(isNoShowRotate(this));
    }

    @Override
    public void finish() {
        NotificationManager mn = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Closing the screen also removes the notification that launched it.
        mn.cancel(R.string.fix_rotate);
        super.finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setNoShowRotate(this, isChecked);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.right:
                // Steps by 90 degrees and wraps at 360, so 270 becomes 0. The static field changes
                // a running capture at once, and the preference keeps the value for the next
                // service start.
                int rotate = ScreenCapService.baseRotate + 90;
                if (rotate >= 360) {
                    rotate = 0;
                }
                ScreenCapService.baseRotate = rotate;
                saveBaseRotate();
                break;
            default:
                break;
        }
    }
    
    private void saveBaseRotate() {
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("base_rotate", ScreenCapService.baseRotate).commit();
    }
    
    private void setNoShowRotate(Context context, boolean isNotShow) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("no_show_rotate", isNotShow).commit();
    }

    private boolean isNoShowRotate(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("no_show_rotate", false);
    }
    
}
