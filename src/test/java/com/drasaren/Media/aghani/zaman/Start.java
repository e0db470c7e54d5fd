package com.drasaren.Media.aghani.zaman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/*
 * README's start example: does the host's part only. It launches the launcher screen, gives the
 * media player media info for any data source, starts the stand-in server on stubs/www (port
 * 8765), runs the services the screens bind and start, prints the screen, then taps each item
 * named in -Dtap (comma separated, by its text; a menu item by its title; a leading ~ long-presses,
 * for a track's menu; "seek:12" drags the seek bar to 12 s) and prints the screen again, with the
 * latest toast, the playback notification and what the screen asks of the system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to show an album's tracks
public class Start {
    private Activity activity;
    private int toasts;
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        StandInServer server = StandInServer.start(new File("stubs/www"), 8765);
        // Robolectric hands a bound screen no binder by itself: the screens bind AudioService with
        // its START or PLAY intent; any other bind is the cache's.
        Application app = RuntimeEnvironment.getApplication();
        // The user's grant to write files, and a mounted card, so tracks can be set as ringtones.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.drasaren.Media.aghani.zaman.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), service(AudioService.class.getName()).onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class.getName()).onBind(null));
        activity = Robolectric.setupActivity(Activity000.class);
        print();
        String taps = System.getProperty("tap", "");
        for (String name : taps.isEmpty() ? new String[0] : taps.split(",")) {
            System.out.println("> tap " + name);
            if (!tap(name.trim())) {
                System.out.println("  (nothing named \"" + name.trim() + "\" on the screen)");
            }
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(classOf(next), next).setup().get();
            } else if (next != null) {
                System.out.println("  (asks the system: " + next.getAction() + " " + next.getExtras() + ")");
            }
            runServices();
            print();
        }
        server.stop();
    }

    /**
     * Robolectric only records started services: each intent is run here on one instance of its
     * service, a playlist manager's on its worker step, while tasks and the player settle.
     */
    private void runServices() throws Exception {
        for (int quiet = 0; quiet < 20; ) {
            // A little clock time lets the screen lay out again (frames are timed).
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(50);
                continue;
            }
            quiet = 0;
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private Service service(String name) throws ClassNotFoundException {
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private void print() {
        System.out.println("== " + activity.getTitle() + " ==");
        print(top(), "  ");
        // The screens tell results (modes, ringtones, errors) in toasts.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        try {
            AudioService svc = (AudioService) services.get(AudioService.class.getName());
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("playlist"); f.setAccessible(true);
            Playlist sp = (Playlist) f.get(activity);
            android.support.v7.widget.RecyclerView rv = find(activity.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
            java.lang.reflect.Field g = PlaylistAdapter.class.getDeclaredField("playlist"); g.setAccessible(true);
            Playlist ap = rv == null || rv.getAdapter() == null ? null : (Playlist) g.get(rv.getAdapter());
            System.out.println("  DBG screen=" + (sp==null?null:System.identityHashCode(sp)+"/"+sp.getCurrentIndex()+"/"+sp.playerState) + " adapter=" + (ap==null?null:System.identityHashCode(ap)+"/"+ap.getCurrentIndex()+"/"+ap.playerState) + " service=" + (svc.getPlaylist()==null?null:System.identityHashCode(svc.getPlaylist())+"/"+svc.getPlaylist().getCurrentIndex()+"/"+svc.getPlaylist().playerState));
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) { View c = rv.getChildAt(i); android.support.v7.widget.RecyclerView.ViewHolder h = rv.getChildViewHolder(c); System.out.println("  DBG child " + i + " pos=" + h.getAdapterPosition() + " layout=" + h.getLayoutPosition() + " " + h + " vis=" + c.getVisibility()); }
        } catch (Exception e) { System.out.println("DBG " + e); }
        ShadowService player = shadowOf(services.get(AudioService.class.getName()));
        if (player.getLastForegroundNotification() != null && !player.isForegroundStopped()) {
            System.out.println("  [notification] " + player.getLastForegroundNotification().extras.getCharSequence("android.text"));
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private boolean tap(String name) {
        if (name.startsWith("seek:")) {
            // As a user drags the seek bar's thumb to that many seconds.
            SeekBar bar = find(top(), SeekBar.class);
            if (bar == null) {
                return false;
            }
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000 * Integer.parseInt(name.substring(5)), true);
            return true;
        }
        boolean longPress = name.startsWith("~");
        name = longPress ? name.substring(1) : name;
        View view = find(top(), name);
        if (view == null) {
            return tap(shadowOf(activity).getOptionsMenu(), name);
        }
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (longPress && child.isLongClickable()) {
                return child.performLongClick();
            }
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                return list.performItemClick(child, position, list.getItemIdAtPosition(position));
            }
            if (child.isClickable()) {
                return child.performClick();
            }
        }
        return view.performClick();
    }

    // An options-menu item, also inside a submenu (shuffle and repeat modes).
    private boolean tap(Menu menu, String name) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (name.contentEquals(item.getTitle())) {
                // Some screens return false for an item they did act on (shuffle modes).
                activity.onOptionsItemSelected(item);
                return true;
            }
            if (item.hasSubMenu() && tap(item.getSubMenu(), name)) {
                return true;
            }
        }
        return false;
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())
                || name.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
