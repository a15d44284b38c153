/*
 * Shows one of four live-video stream alerts, chosen by the "showMode" intent extra. Each static
 * starter stores its AlertType value minus one in that extra, and onCreate maps it back through
 * AlertType.values(). The connection alert can be suppressed through a "do not show" checkbox.
 * That checkbox is offered only from the second showing onward, tracked by the
 * "live_video_stream_showed" preference. The OK button just finishes the activity.
 */
package cz.sollaria.mobiusactioncam.uvc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.R;

import unnamed.ScreenSizeResolver;
import unnamed.UiUtils;

public class LiveVideoStreamAlertActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private SharedPreferences preferences;

    /** Alert kinds as 1-based int constants; the intent extra holds the value minus one. */
    static final class AlertType {
        public static final int connection = 1;
        public static final int info = 2;
        public static final int mode = 3;
        public static final int port = 4;
        /**
         * Ordered by value, so values()[v - 1] == v; port (4) is stored in the extra as 3, and
         * values()[3] gives back 4.
         */
        private static final int[] allValues = new int[]{connection, info, mode, port};

        public static int[] values() {
            return AlertType.allValues.clone();
        }

        protected AlertType() {
        }
    }

    public static void startInfoAlert(Context context) {
        Intent intent = new Intent(context, LiveVideoStreamAlertActivity.class);
        intent.putExtra("showMode", AlertType.info - 1);
        context.startActivity(intent);
    }

    public static void startPortAlert(Context context, int port) {
        Intent intent = new Intent(context, LiveVideoStreamAlertActivity.class);
        intent.putExtra("showMode", AlertType.port - 1);
        intent.putExtra("port", port);
        context.startActivity(intent);
    }

    public static void startConnectionAlert(Context context, String ssid, String ip) {
        // Only this starter checks the suppression flag; the other three always start the
        // activity.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("live_video_stream_not_show", false)) {
            return;
        }
        Intent intent = new Intent(context, LiveVideoStreamAlertActivity.class);
        intent.putExtra("showMode", AlertType.connection - 1);
        intent.putExtra("ssid", ssid);
        intent.putExtra("ip", ip);
        context.startActivity(intent);
    }

    public static void startModeAlert(Context context) {
        Intent intent = new Intent(context, LiveVideoStreamAlertActivity.class);
        intent.putExtra("showMode", AlertType.mode - 1);
        context.startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Written on every toggle, so unchecking the box clears the suppression again.
        preferences.edit().putBoolean("live_video_stream_not_show", checked).apply();
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.live_video_stream_alert);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        final TextView textView = (TextView) findViewById(R.id.text_view);
        CheckBox checkBox = (CheckBox) findViewById(R.id.not_show_check);
        checkBox.setOnCheckedChangeListener(this);
        // Hidden by default; only the connection case can make it visible.
        checkBox.setVisibility(View.INVISIBLE);
        bundle = getIntent().getExtras();
        // An index outside 0..3 would throw here; the starters always put a value in that range.
        switch (AlertType.values()[bundle.getInt("showMode")]) {
            case AlertType.connection:
                textView.setText(Html.fromHtml(getString(R.string.live_video_stream_info, new Object[]{bundle.getString("ssid"), bundle.getString("ip")})));
                // On the first connection alert the flag is still false, so the checkbox stays
                // hidden and the flag is then set; from the second alert on, the checkbox is
                // shown.
                if (preferences.getBoolean("live_video_stream_showed", false)) {
                    checkBox.setVisibility(View.VISIBLE);
                }
                preferences.edit().putBoolean("live_video_stream_showed", true).apply();
                break;
            case AlertType.info:
                textView.setText(R.string.live_video_stream_warning);
                return;
            case AlertType.mode:
                textView.setText(getString(R.string.live_video_stream_mode, new Object[]{
                        getString(ScreenSizeResolver.getScreenSize(this) == ScreenSizeResolver.ScreenSize.SMALL ? R.string.mode_stop : R.string.capture_stop).toLowerCase()}));
                return;
            case AlertType.port:
                textView.setText(getString(R.string.live_video_stream_port, new Object[]{Integer.valueOf(bundle.getInt("port"))}));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume, not only at creation.
        UiUtils.hideSystemUi(this);
    }
}
