/*
 * Stand-in for the device (screen, touch and keys) that runs the app inside Robolectric. It keeps
 * the activity stack the way the system would: started activities are launched, finished ones
 * are destroyed and the one below resumes. Like the screen's renderer, it hands each shown
 * TextureView its SurfaceTexture. The console host and the tests drive the app through it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Device {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Bitmap frameBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    /**
     * A TextureView gets a SurfaceTexture only once while it is in this weak set, even if it is
     * detached and attached again. On a device, a TextureView's surface is destroyed on detach and
     * made available again when it is next drawn.
     */
    private final Set<TextureView> texturesGiven = Collections.newSetFromMap(new WeakHashMap<>());

    public <T extends Activity> T launch(Class<T> activityClass) {
        launch(new Intent(RuntimeEnvironment.getApplication(), activityClass));
        return activityClass.cast(current());
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Launches what the app started and removes what it finished, until nothing changes. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                launch(next);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean top = i == stack.size() - 1;
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    if (top) {
                        finished.pause().stop();
                    }
                    finished.destroy();
                    if (top && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume().visible().windowFocusChanged(true);
                    }
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void launch(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        // Here the previous activity is paused and stopped before the new one is created. On a
        // device it is paused first, the new activity is created, started and resumed, and only
        // then is the previous one stopped.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        while (clearTask && !stack.isEmpty()) {
            ActivityController<? extends Activity> cleared = stack.remove(stack.size() - 1);
            cleared.get().finish();
            cleared.destroy();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(controller);
        controller.setup().windowFocusChanged(true);
    }

    /** The home key and back to the app: the current activity is stopped, then resumed again. */
    public void home() {
        // Unlike a home press on a device, pause() and stop() here do not call onUserLeaveHint or
        // onSaveInstanceState, and the activity resumes with no time spent in the background.
        stack.get(stack.size() - 1).pause().stop().restart().resume().visible().windowFocusChanged(true);
        settle();
    }

    /** Finishes and destroys every activity, as when the app's task is removed. */
    public void closeAll() {
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> closed = stack.remove(stack.size() - 1);
            closed.get().finish();
            if (top) {
                closed.pause().stop();
                top = false;
            }
            closed.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and its clock for the given time while real network work completes. */
    public void waitFor(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            settle();
            frame();
        }
    }

    /**
     * Draws one frame of the window, as the screen does: running animations (a sliding drawer) go on,
     * and each shown, laid-out TextureView with a listener gets its SurfaceTexture once.
     */
    private void frame() {
        if (current() != null) {
            View decor = current().getWindow().getDecorView();
            decor.draw(new Canvas(frameBitmap));
            giveSurfaceTextures(decor);
        }
    }

    private void giveSurfaceTextures(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            if (listener != null && textureView.isLaidOut() && textureView.getWidth() > 0
                    && textureView.getHeight() > 0 && texturesGiven.add(textureView)) {
                // Only onSurfaceTextureAvailable is ever called. A real TextureView also reports
                // onSurfaceTextureUpdated for new frames, size changes and
                // onSurfaceTextureDestroyed.
                listener.onSurfaceTextureAvailable(new SurfaceTexture(false), textureView.getWidth(), textureView.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                giveSurfaceTextures(group.getChildAt(i));
            }
        }
    }

    /** Waits up to the given time until the condition holds; true when it does. */
    public boolean waitUntil(double seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitFor(0.05);
        }
        return true;
    }

    public int id(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }

    /** The visible views with that id, in the current window and a showing dialog. */
    public List<View> views(String name) {
        int id = id(name);
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, id, found);
        }
        return found;
    }

    public View view(String name, int n) {
        List<View> found = views(name);
        if (n >= found.size()) {
            throw new IllegalArgumentException("no visible view " + name + " number " + (n + 1));
        }
        return found.get(n);
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(current().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    public void type(String name, String text) {
        ((EditText) view(name, 0)).setText(text);
        settle();
    }

    public void click(String name, int n) {
        view(name, n).performClick();
        settle();
    }

    public void item(String name, int position) {
        AdapterView<?> list = (AdapterView<?>) view(name, 0);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    public void key(int keyCode) {
        leaveTouchMode();
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same event time, and the up goes only to an activity still shown
        // after the down. On a device the up event has its own, later time.
        current().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        settle();
        if (current() != null) {
            current().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        }
        settle();
    }

    /** A key press takes the window out of touch mode, as the system's input path does. */
    private void leaveTouchMode() {
        try {
            Object root = current().getWindow().getDecorView().getViewRootImpl();
            java.lang.reflect.Method ensureTouchMode = root.getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
            ensureTouchMode.setAccessible(true);
            ensureTouchMode.invoke(root, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: the activity, each visible text with its view id, a web page's URL, the toast and a dialog. */
    public String show() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("activity: ").append(activity == null ? "(none)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), out);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("toast: ").append(toast).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        if (view instanceof WebView) {
            out.append("  web: ").append(((WebView) view).getUrl()).append('\n');
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = String.valueOf(text.getText());
            if ((text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && view instanceof EditText) {
                value = value.replaceAll(".", "*");
            }
            out.append("  ").append(name).append(": ");
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
            }
            out.append('"').append(value).append('"');
            if (view.isFocused()) {
                out.append(" (focused)");
            }
            out.append('\n');
        } else if (view.isFocused()) {
            out.append("  ").append(name).append(" (focused)\n");
        } else if (view instanceof ImageView && view.getId() > 0) {
            out.append("  ").append(name).append(" (image)\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the window, and a showing dialog over it, into a PNG file. */
    public void shot(String file) throws IOException {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs one console command; false for quit. */
    public boolean command(String line, java.io.PrintStream out) throws IOException {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "":
                return true;
            case "show":
                out.print(show());
                break;
            case "type":
                type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "click":
                click(words[1], words.length > 2 ? Integer.parseInt(words[2]) - 1 : 0);
                break;
            case "item":
                item(words[1], Integer.parseInt(words[2]));
                break;
            case "key":
                key(KeyEvent.keyCodeFromString(words[1]));
                break;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "home":
                home();
                break;
            case "wait":
                waitFor(Double.parseDouble(words[1]));
                break;
            case "shot":
                shot(words[1]);
                out.println("wrote " + words[1]);
                break;
            case "quit":
                return false;
            default:
                out.println("commands: show, type <id> <text>, click <id> [n], item <id> <position>, key <KEYCODE_NAME>, back, home, wait <seconds>, shot <file.png>, quit");
        }
        if (current() == null) {
            out.println("(the app has closed)");
            return false;
        }
        return true;
    }
}
