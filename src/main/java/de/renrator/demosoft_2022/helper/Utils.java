/*
 * Static UI helpers that ignore any exception: one flashes a TextView background during a timed
 * animation, the other plays a beep on a given ToneGenerator.
 */
package de.renrator.demosoft_2022.helper;

import android.graphics.Color;
import android.media.ToneGenerator;
import android.widget.TextView;

public class Utils {

    public static void animateViewBackgroundColorBlink(TextView target, int colorToSet, int timeMs) {
        try {
            target.setBackgroundColor(colorToSet);
            // The colour stays while the view fades to half opacity over timeMs and is reset to
            // transparent only in the end action.
            target.animate()
                    .setDuration(timeMs)
                    .alpha(0.5f)
                    .withEndAction(() -> target.setBackgroundColor(Color.TRANSPARENT));
        } catch (Exception ex) {
            // --- ignore ---
        }
    }

    public static void playBeep(ToneGenerator tg) {
        try {
            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
        } catch (Exception ex) {
            // --- ignore ---
        }
    }

}
