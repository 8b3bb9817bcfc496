/*
 * Runs a full-screen player that stacks three layers in one frame: a surface the playback engine
 * draws into, a home view showing status text, and a chrome layer for menu, settings, status and
 * about panels. A saved profile drives a PlayerSession, which talks to the CMS, and a
 * PlaybackEngine, and both report back through callbacks. Those callbacks update the shared fields
 * status, displayed and playbackMessage, and updateMessage turns them into the home text and home
 * visibility. setupScreen must run before startSession, because startSession replaces the home
 * view inside the frame.
 */
package br.com.zaltania.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import br.com.zaltania.player.content.PlaybackEngine;
import br.com.zaltania.player.control.XmrCommand;
import br.com.zaltania.player.net.EndpointPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class PlayerActivity extends Activity {
  /**
   * Tracks which overlay chrome holds; NONE means chrome is hidden and touches reach the content.
   */
  private enum Panel { NONE, MENU, SETTINGS, STATUS, ABOUT }

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single worker thread for JPEG compression of screenshots; onDestroy shuts it down, and encode
   * checks that before submitting work.
   */
  private final ExecutorService screenshots = Executors.newSingleThreadExecutor();
  private FrameLayout frame;
  private FrameLayout surface;
  private FrameLayout chrome;
  private View home;
  private PlayerScreens screens;
  private PlayerSettings settings;
  private PlayerSettings.Profile profile;
  private PlayerSession session;
  private PlaybackEngine playback;
  /**
   * Latest snapshot from the session, or null when there is nothing to play; it gates touches and
   * commands and is replayed by onStart.
   */
  private AssetStore.Snapshot displayed;
  private Panel panel = Panel.NONE;
  private PlayerStatus status = PlayerStatus.initial("Informe os dados do CMS para começar.");
  private boolean foreground;
  /**
   * Non-empty while the engine waits for a layout; it then overrides the status text and keeps
   * home visible.
   */
  private String playbackMessage = "";
  private String version = "";
  /**
   * Reads the profile field when it runs, not when it is posted.
   */
  private final Runnable delayedStart = new Runnable() {
    @Override public void run() { startSession(profile); }
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    settings = new PlayerSettings(this);
    profile = settings.read();
    // versionName is shown in the about and status panels; a missing package falls back to a dash.
    try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (PackageManager.NameNotFoundException ignored) { version = "—"; }
    // Orientation is requested before any view exists, and views before startSession, which needs
    // frame, home and screens.
    applyOrientation();
    setupScreen();
    // The boot delay extra is clamped to 0..300 seconds, so 500 becomes 300 and -5 becomes 0, then
    // it is converted to milliseconds when posted.
    int delay = Math.min(300, Math.max(0, getIntent().getIntExtra(BootReceiver.START_DELAY, 0)));
    // An unconfigured profile starts at once, since startSession then only shows the setup
    // message.
    if (delay > 0 && profile.configured()) {
      status = PlayerStatus.initial("O player iniciará em " + delay + " segundos.");
      updateMessage();
      main.postDelayed(delayedStart, delay * 1000L);
    } else startSession(profile);
    // Reopens the status panel after recreation, paired with onSaveInstanceState.
    if (state != null && state.getBoolean("showStatus")) showPanel(Panel.STATUS);
  }

  @Override protected void onStart() {
    super.onStart();
    foreground = true;
    immersive();
    // session.show plays only in the foreground and onStop stops playback, so the last snapshot is
    // replayed on return.
    if (displayed != null && playback != null) playback.show(displayed.directory(), displayed.schedule());
    updateMessage();
  }

  @Override protected void onStop() {
    foreground = false;
    // Only playback stops here; the session stays open until onDestroy or a restart.
    if (playback != null) playback.stop();
    super.onStop();
  }

  @Override protected void onDestroy() {
    // Cancels a pending delayed start so it cannot build a session on a destroyed activity.
    main.removeCallbacks(delayedStart);
    disposeSession();
    screenshots.shutdown();
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("showStatus", panel == Panel.STATUS);
    super.onSaveInstanceState(outState);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) immersive();
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    int key = event.getKeyCode();
    // Acts on key release only, so one press toggles once. INFO always opens status, while MENU
    // and ESCAPE switch between the menu and no panel.
    if (event.getAction() == KeyEvent.ACTION_UP && (key == KeyEvent.KEYCODE_MENU
        || key == KeyEvent.KEYCODE_INFO || key == KeyEvent.KEYCODE_ESCAPE)) {
      if (key == KeyEvent.KEYCODE_INFO) showPanel(Panel.STATUS);
      else if (panel == Panel.NONE) showPanel(Panel.MENU);
      else showPanel(Panel.NONE);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override public void onBackPressed() {
    // Back never leaves the activity; it toggles the menu instead.
    if (panel == Panel.NONE) showPanel(Panel.MENU);
    else showPanel(Panel.NONE);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // Child views get the touch first. On release with no panel, content shown and no waiting
    // message, the engine may claim the tap, and the menu opens only if nothing handled it.
    boolean handled = super.dispatchTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_UP && panel == Panel.NONE
        && playback != null && displayed != null && playbackMessage.isEmpty()) {
      if (playback.touchAt(event.getX(), event.getY())) return true;
      if (!handled) {
        showPanel(Panel.MENU);
        return true;
      }
    }
    return handled;
  }

  private void setupScreen() {
    frame = new FrameLayout(this);
    frame.setBackgroundColor(Color.BLACK);
    surface = new FrameLayout(this);
    frame.addView(surface, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    screens = new PlayerScreens(this, new PlayerScreens.Actions() {
      @Override public void settings() { showPanel(Panel.SETTINGS); }
      @Override public void status() { showPanel(Panel.STATUS); }
      @Override public void about() { showPanel(Panel.ABOUT); }
      @Override public void system() { openSystemSettings(); }
      @Override public void close() { showPanel(Panel.NONE); }
      @Override public void collect() { collectNow(); }
      @Override public void save(PlayerSettings.Profile draft) throws IOException {
        saveProfile(draft);
      }
    });
    home = screens.home(profile.configured(), status.message());
    frame.addView(home, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Added last so panels sit above home, which sits above the playback surface.
    chrome = new FrameLayout(this);
    chrome.setVisibility(View.GONE);
    frame.addView(chrome, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(frame);
    updateMessage();
  }

  private void startSession(PlayerSettings.Profile selected) {
    // The old session and engine are closed first so their callbacks stop touching the new state.
    disposeSession();
    profile = selected;
    displayed = null;
    playbackMessage = "";
    status = PlayerStatus.initial(profile.configured()
        ? "Preparando conexão com o CMS…" : "Informe os dados do CMS para começar.");
    // Home is re-added at its old index to keep it between surface and chrome.
    int position = frame.indexOfChild(home);
    frame.removeView(home);
    home = screens.home(profile.configured(), status.message());
    frame.addView(home, position, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    updateMessage();
    // Without configuration, playback and session stay null after disposeSession.
    if (!profile.configured()) return;
    // One policy, built from the profile's allowHttp flag, is shared by the engine and the
    // session.
    EndpointPolicy policy = new EndpointPolicy(profile.allowHttp());
    playback = new PlaybackEngine(this, surface, policy, new PlaybackEngine.Observer() {
      @Override public void played(long layoutId, String widgetId, String type,
          long startedAt, long endedAt) {
        // The short form records the play with schedule id 0.
        played(layoutId, 0L, widgetId, type, startedAt, endedAt);
      }
      @Override public void played(long layoutId, long scheduleId, String widgetId, String type,
          long startedAt, long endedAt) {
        // The engine is created before session is assigned, and disposeSession clears it, so plays
        // outside that window are dropped.
        if (session != null) {
          session.recordPlay(layoutId, scheduleId, widgetId, type, startedAt, endedAt);
        }
      }
      @Override public void fault(String message) { if (session != null) session.reportFault(message); }
      @Override public void waitingForLayout(String message) { playbackMessage = message; updateMessage(); }
      @Override public void layoutStarted(long layoutId) {
        playbackMessage = "";
        if (session != null) session.layoutStarted(layoutId);
        updateMessage();
      }
    }, profile.surfaceVideo(), profile.hardwareWebView());
    session = new PlayerSession(this, profile, policy, new PlayerSession.View() {
      @Override public void status(PlayerStatus next) { status = next; updateMessage(); }
      @Override public void show(AssetStore.Snapshot content) {
        displayed = content; updateMessage();
        // In the background the snapshot is only stored; onStart plays it later.
        if (foreground) playback.show(content.directory(), content.schedule());
      }
      @Override public void stop() {
        displayed = null; playback.stop(); playbackMessage = ""; updateMessage();
      }
      @Override public void command(XmrCommand command) {
        // Lowercasing with ROOT makes the action match case-insensitive under any default locale.
        String name = command.action().toLowerCase(Locale.ROOT);
        // Criteria updates apply even in the background or with nothing displayed.
        if (name.equals("criteriaupdate")) {
          for (XmrCommand.Criterion item : command.criteria()) {
            playback.setCriterion(item.metric(), item.value(), item.ttlSeconds());
          }
          return;
        }
        // Every other command is dropped silently while backgrounded or without content.
        if (!foreground || displayed == null) return;
        // Seconds are clamped to 0..86400 and turned into milliseconds: 90 becomes 90000, -3
        // becomes 0, and 100000 becomes 86400000.
        long duration = Math.max(0, Math.min(86400, command.durationSeconds())) * 1000L;
        switch (name) {
          case "changelayout" -> playback.changeLayout(command.layoutId(), duration);
          case "overlaylayout" -> playback.overlayLayout(command.layoutId(), duration);
          case "reverttoschedule" -> playback.revertToSchedule();
          case "triggerwebhook" -> playback.triggerWebhook(command.triggerCode());
          // Unknown actions are reported to the CMS as a fault instead of being ignored.
          default -> session.reportFault("Comando XMR sem implementação: " + command.action());
        }
      }
      @Override public void screenshot(Consumer<byte[]> result) { capture(result); }
    });
    // Started only after both engine and session fields are assigned, so callbacks find them.
    session.start();
  }

  private void disposeSession() {
    // The session closes before the engine so it stops issuing show or stop calls to it.
    if (session != null) { session.close(); session = null; }
    if (playback != null) { playback.close(); playback = null; }
  }

  private void updateMessage() {
    String message = playbackMessage.isEmpty() ? status.message() : playbackMessage;
    screens.updateHome(message);
    // Home hides only when content exists and the engine is not waiting for a layout.
    home.setVisibility(displayed != null && playbackMessage.isEmpty() ? View.GONE : View.VISIBLE);
    // The status panel is refreshed on every update; -1 stands for no engine.
    if (panel == Panel.STATUS) {
      screens.updateStatus(profile, status, playback == null ? -1L : playback.currentLayoutId(),
          playbackMessage, version, network(),
          frame.getWidth() + " × " + frame.getHeight());
    }
  }

  private void showPanel(Panel selected) {
    // Ignores panel requests once the activity is finishing.
    if (isFinishing()) return;
    // Close the software keyboard left open by the settings panel.
    if (panel == Panel.SETTINGS) {
      InputMethodManager input = getSystemService(InputMethodManager.class);
      if (input != null) input.hideSoftInputFromWindow(chrome.getWindowToken(), 0);
    }
    panel = selected;
    // Panel content is rebuilt on each call rather than reused.
    chrome.removeAllViews();
    chrome.setVisibility(selected == Panel.NONE ? View.GONE : View.VISIBLE);
    // While a panel is open, the views under it are hidden from accessibility services.
    int focusable = selected == Panel.NONE ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
    home.setImportantForAccessibility(focusable);
    surface.setImportantForAccessibility(focusable);
    if (selected == Panel.NONE) {
      immersive();
      return;
    }
    View content = switch (selected) {
      case MENU -> screens.menu();
      case SETTINGS -> screens.settings(profile);
      case STATUS -> screens.status(profile);
      case ABOUT -> screens.about(version);
      // Unreachable, because NONE returned above.
      case NONE -> throw new IllegalStateException();
    };
    // The menu wraps its content at top centre with a 12 dp margin; the other panels fill the
    // screen.
    FrameLayout.LayoutParams layout = selected == Panel.MENU
        ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL)
        : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    if (selected == Panel.MENU) layout.topMargin = dp(12);
    chrome.addView(content, layout);
    // A tap on the chrome outside the menu closes it; the other panels get no click listener.
    chrome.setOnClickListener(selected == Panel.MENU ? view -> showPanel(Panel.NONE) : null);
    // Fills the status panel with live data right after it is built.
    updateMessage();
  }

  private void saveProfile(PlayerSettings.Profile draft) throws IOException {
    // If save throws, the exception reaches the caller before the panel closes or anything
    // restarts.
    PlayerSettings.Profile saved = settings.save(draft);
    showPanel(Panel.NONE);
    // The session restarts only if the saved profile differs or none is running, so resaving an
    // unchanged running profile just closes the panel.
    if (!saved.equals(profile) || session == null) {
      main.removeCallbacks(delayedStart);
      startSession(saved);
      applyOrientation();
    }
  }

  private void collectNow() {
    // With no session, a configured profile starts one and cancels any pending delayed start; with
    // no session and no configuration, nothing happens.
    if (session == null && profile.configured()) {
      main.removeCallbacks(delayedStart);
      startSession(profile);
    } else if (session != null) session.collectNow();
  }

  private void openSystemSettings() {
    try {
      showPanel(Panel.NONE);
      startActivity(new Intent(Settings.ACTION_SETTINGS));
    } catch (ActivityNotFoundException error) {
      Toast.makeText(this, "Configurações do Android indisponíveis.", Toast.LENGTH_SHORT).show();
    }
  }

  private void applyOrientation() {
    // Any unrecognised value, including landscape itself, maps to landscape.
    int requested = switch (profile.orientation()) {
      case "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      case "reverseLandscape" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      case "reversePortrait" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      default -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    };
    // Requesting only on a change avoids a needless orientation request, which can trigger a
    // configuration change.
    if (getRequestedOrientation() != requested) setRequestedOrientation(requested);
  }

  /**
   * Returns the first IPv4 address of the active network, "Sem rede" when there is no network, and
   * "Conectada" when it has no IPv4 address.
   */
  private String network() {
    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
    Network active = manager == null ? null : manager.getActiveNetwork();
    if (active == null) return "Sem rede";
    LinkProperties properties = manager.getLinkProperties(active);
    if (properties != null) {
      for (LinkAddress address : properties.getLinkAddresses()) {
        if (address.getAddress() instanceof Inet4Address) {
          return address.getAddress().getHostAddress();
        }
      }
    }
    return "Conectada";
  }

  private void capture(Consumer<byte[]> result) {
    // The capture is scaled so its longer side is at most 1920 pixels.
    if (!foreground || panel != Panel.NONE || frame.getWidth() < 1 || frame.getHeight() < 1) {
      result.accept(null);
      return;
    }
    // A 3840 × 2160 frame gives scale 0.5 and a 1920 × 1080 bitmap, while 1280 × 720 keeps scale
    // 1.
    float scale = Math.min(1f, 1_920f / Math.max(frame.getWidth(), frame.getHeight()));
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(frame.getWidth() * scale)),
        Math.max(1, Math.round(frame.getHeight() * scale)), Bitmap.Config.ARGB_8888);
    // On O and later, PixelCopy reads the window with its callback on the main handler; a failure
    // code or IllegalArgumentException falls back to drawing the view tree.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        PixelCopy.request(getWindow(), bitmap, code -> {
          if (code == PixelCopy.SUCCESS) {
            encode(bitmap, result);
          } else {
            drawAndEncode(bitmap, scale, result);
          }
        }, main);
        return;
      } catch (IllegalArgumentException ignored) { }
    }
    drawAndEncode(bitmap, scale, result);
  }

  private void drawAndEncode(Bitmap bitmap, float scale, Consumer<byte[]> result) {
    Canvas canvas = new Canvas(bitmap);
    // The canvas is scaled so the full-size frame fits the reduced bitmap.
    canvas.scale(scale, scale);
    frame.draw(canvas);
    encode(bitmap, result);
  }

  private void encode(Bitmap bitmap, Consumer<byte[]> result) {
    // Activity callbacks run on the main looper, so this shutdown check is
    // ordered with onDestroy before the executor rejects a new task.
    if (screenshots.isShutdown()) { bitmap.recycle(); result.accept(null); return; }
    screenshots.execute(() -> {
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 90; a failed compress yields null, and result runs on the executor
        // thread, not the main thread.
        byte[] bytes = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
            ? output.toByteArray() : null;
        result.accept(bytes);
      } finally { bitmap.recycle(); }
    });
  }

  private void immersive() {
    // R and later use the insets controller, while older versions use the deprecated immersive
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        // A swipe shows the bars temporarily, and regaining focus calls immersive again to hide
        // them.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
      }
    } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  private int dp(int value) {
    // Converts density-independent units to pixels, for example 12 at density 2.0 gives 24.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
