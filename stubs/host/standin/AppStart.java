/*
 * Drives the app under Robolectric as a phone's activity manager would, keeping a stack of
 * activity controllers with the intent that started each. start opens the first screen. settle
 * then advances the main looper in 50 ms slices and calls follow after each slice. follow starts
 * the services and in-package activities the app requested, and pops finished activities, handing
 * each one's result to the activity below it. Every step acts on the activity on top of the stack.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's host: starts the launcher (or -Dactivity=NAME with -Dextras=k=v,k2=i:3,k3=b:true)
 * under Robolectric with the stand-ins of stubs/ attached, follows the activities and services
 * that the app starts, runs -Dsteps, prints the texts on screen and saves a PNG of each screen
 * under target/start/. Steps, separated by ';': click:ID_OR_TEXT, item:LIST_ID:POSITION,
 * seek:SEEKBAR_ID:PROGRESS, hold:ID_OR_TEXT:MS, select:SPINNER_ID:POSITION, menu:ITEM_ID,
 * dialog:positive|negative|neutral, back, start:NAME[:k=v,k2=i:3], wait:MS, shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();
    private int shots;

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "w411dp-h731dp-port-xhdpi");
        RuntimeEnvironment.setQualifiers(qualifiers);
        Application app = RuntimeEnvironment.getApplication();
        StandIns.attach(app);
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : intent(name, System.getProperty("extras", ""));
        launch(intent, -1);
        settle(Long.parseLong(System.getProperty("settle", "1500")));
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) run(step.trim());
        }
        shot();
        StandIns.detach();
    }

    private Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) previous.pause();
        System.out.println(">> start " + cls.getName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        // Every request builds a new instance on top of the stack, and the intent's launch flags
        // and the activity's launch mode are never read, whereas a phone may reuse an existing
        // activity or clear the ones above it.
        stack.push(c);
        requests.push(intent);
        c.setup();
        if (previous != null) previous.stop();
    }

    private Intent intent(String name, String extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app,
                name.matches("(com|belvanor|android)\\..*") ? name : "com.welvara.multimediaplatform." + name);
        for (String kv : extras.split(",")) {
            if (!kv.contains("=")) continue;
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (v.startsWith("i:")) intent.putExtra(k, Integer.parseInt(v.substring(2)));
            else if (v.startsWith("b:")) intent.putExtra(k, Boolean.parseBoolean(v.substring(2)));
            else if (v.startsWith("d:")) intent.putExtra(k, Double.parseDouble(v.substring(2)));
            else intent.putExtra(k, v);
        }
        return intent;
    }

    /** Runs the main looper in step with real time, and follows what the app starts and finishes. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    private void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            if (s.getComponent() == null) continue;
            System.out.println(">> service " + s.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
            // Each started service is built anew and given exactly one start command, whereas a
            // phone passes later starts to the instance already running; this service is never
            // destroyed here.
            Robolectric.buildService(cls, s).create().startCommand(0, 1);
        }
        Activity cur = current();
        if (cur == null) return;
        ShadowActivity.IntentForResult next = shadowOf(cur).getNextStartedActivityForResult();
        if (next != null) {
            if (next.intent.getComponent() != null
                    && app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
                launch(next.intent, next.requestCode);
            } else {
                // An intent for another package, or one with no component, is only printed,
                // whereas a phone would resolve it and open the matching app.
                System.out.println(">> outside intent " + next.intent);
            }
            return;
        }
        if (cur.isFinishing() || cur.isDestroyed()) {
            ActivityController<? extends Activity> done = stack.pop();
            Intent request = requests.pop();
            ShadowActivity sd = shadowOf(done.get());
            System.out.println(">> finish " + cur.getClass().getName() + " result " + sd.getResultCode());
            if (!cur.isDestroyed()) done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                shadowOf(stack.peek().get()).receiveResult(request, sd.getResultCode(), sd.getResultIntent());
                stack.peek().restart().resume();
            }
        }
    }

    private void run(String step) throws Exception {
        System.out.println(">> step " + step);
        String[] p = step.split(":", 3);
        Activity a = current();
        switch (p[0]) {
            case "click":
                View v = find(a.getWindow().getDecorView(), p[1]);
                if (v == null) throw new IllegalArgumentException("no view " + p[1]);
                v.performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(a.getWindow().getDecorView(), p[1]);
                int pos = Integer.parseInt(p[2]);
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
                break;
            case "seek":
                // a drag: the tracking touch starts, the progress moves as from the user, the touch ends
                SeekBar bar = (SeekBar) find(a.getWindow().getDecorView(), p[1]);
                ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
                ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class,
                        Integer.parseInt(p[2])), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
                ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
                break;
            case "hold":
                View h = find(a.getWindow().getDecorView(), p[1]);
                if (h == null) throw new IllegalArgumentException("no view " + p[1]);
                long down = SystemClock.uptimeMillis();
                float x = h.getWidth() / 2f, y = h.getHeight() / 2f;
                h.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                settle(Long.parseLong(p[2]));
                h.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "select":
                // the two-argument form: Robolectric's setSelection(int) also calls the listener itself,
                // ahead of the spinner's own notice after layout, so the app would hear the pick twice
                ((Spinner) find(a.getWindow().getDecorView(), p[1])).setSelection(Integer.parseInt(p[2]), false);
                break;
            case "menu":
                shadowOf(a).clickMenuItem(id(p[1]));
                break;
            case "dialog":
                Dialog d = ShadowDialog.getLatestDialog();
                int which = p[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : p[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
                else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
                break;
            case "back":
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "start":
                // the screen on top starts it, so that it gets the result when the new one finishes
                a.startActivity(intent(p[1], p.length > 2 ? p[2] : ""));
                break;
            case "wait":
                settle(Long.parseLong(p[1]));
                return;
            case "shot":
                shot();
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle(300);
    }

    private int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private View find(View root, String idOrText) {
        int id = id(idOrText);
        View v = id != 0 ? root.findViewById(id) : null;
        return v != null ? v : findText(root, idOrText);
    }

    private View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v.isClickable() && text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("   ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void shot() throws Exception {
        Activity a = current();
        if (a == null) {
            System.out.println(">> no activity on screen");
            return;
        }
        StringBuilder out = new StringBuilder();
        View root = a.getWindow().getDecorView();
        texts(root, out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.append(" dialog:\n");
            texts(d.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append(" toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, (++shots) + "-" + a.getClass().getSimpleName() + ".png");
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream f = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
        }
        System.out.println(">> screen " + a.getClass().getName() + " (" + png + ")\n" + out);
    }
}
