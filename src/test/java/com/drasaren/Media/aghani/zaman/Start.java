package com.drasaren.Media.aghani.zaman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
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
 * latest toast, the playback notification, a default sound that changed and what the screen asks
 * of the system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", // tall enough to show an album's tracks
        shadows = Start.ShadowManagedDialogs.class)
public class Start {
    private static final int[] SOUND_TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] SOUND_NAMES = {"ringtone", "notification sound", "alarm sound"};

    private Activity activity;
    private int toasts;
    private final Map<String, Service> services = new HashMap<>();
    private final Uri[] sounds = new Uri[SOUND_TYPES.length];

    /**
     * Android prepares a managed dialog on every showDialog, ShadowActivity only when it creates
     * it: a re-shown dialog (track info) is prepared here, as on a device, before it shows.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                try {
                    Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                    prepare.setAccessible(true);
                    prepare.invoke(realActivity, id, dialog, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.showDialog(id, args);
        }
    }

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
        // A default sound that a tap changed, by the title of the media-store entry it points at.
        for (int i = 0; i < SOUND_TYPES.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, SOUND_TYPES[i]);
            if (sound != null && !sound.equals(sounds[i])) {
                sounds[i] = sound;
                try (Cursor entry = activity.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
                    System.out.println("  [" + SOUND_NAMES[i] + "] " + (entry != null && entry.moveToFirst() ? entry.getString(0) : sound));
                }
            }
        }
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
