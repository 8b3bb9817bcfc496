/*
 * Builds the player's screens as Android views created in code: the home page, a horizontal menu
 * bar, a settings form, a status page and an about page, all sharing small helpers for layout,
 * buttons and styled text. Every button forwards to a callback on the Actions object supplied by
 * the activity. home() keeps its summary view so updateHome can change the text later. status()
 * keeps five cards and an error line, which updateStatus fills in without rebuilding the page.
 * Settings input is checked inside the Save handler, and any IOException from that check or from
 * actions.save is shown in the form's red status line.
 */
package br.com.zaltania.player;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class PlayerScreens {
    /**
     * Callbacks the activity provides; each one is bound to a button. save may throw IOException,
     * and the settings form shows that exception's message to the user instead of closing.
     */
    interface Actions {
        void collect();
        void settings();
        void status();
        void about();
        void system();
        void close();
        void save(PlayerSettings.Profile draft) throws IOException;
    }

    /**
     * ARGB palette constants. INK, PAPER, SURFACE and HAIRLINE are used on the light pages, while
     * ON_DARK and BRIGHT are used for text and borders on dark backgrounds.
     */
    private static final int INK = 0xFF101927;
    private static final int PAPER = 0xFFF4F6F9;
    private static final int SURFACE = 0xFFFFFFFF;
    private static final int HAIRLINE = 0xFFDBE3EC;
    private static final int MUTED = 0xFF45576C;
    private static final int ACCENT = 0xFF164BBB;
    private static final int BRIGHT = 0xFF93B9FF;
    private static final int ON_DARK = 0xFFC5D2E3;

    private final PlayerActivity activity;
    private final Actions actions;
    /**
     * These views come from the most recently built home or status screen, so the update methods
     * can rewrite text in place. They are assigned again each time home() or status() runs.
     */
    private TextView summary;
    private TextView authorization;
    private TextView collection;
    private TextView telemetry;
    private TextView schedule;
    private TextView storage;
    private TextView error;

    PlayerScreens(PlayerActivity activity, Actions actions) {
        this.activity = activity;
        this.actions = actions;
    }

    /**
     * The configured flag selects the title, and the status text is limited to four lines. The two
     * buttons are added in order, so Settings is child 0 of the controls row.
     */
    View home(boolean configured, String status) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_VERTICAL);
        // Screens narrower than 600dp get 24dp of side padding and wider ones get 56dp. For
        // example, screenWidthDp 960 gives 56dp, or 112 px at a density of 2.0.
        int horizontal = activity.getResources().getConfiguration().screenWidthDp < 600 ? 24 : 56;
        page.setPadding(dp(horizontal), dp(28), dp(horizontal), dp(28));
        page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF101E34, 0xFF152B51, 0xFF10203B}));

        page.addView(text("ZaltaNia", 19, BRIGHT, true));
        gap(page, 12);
        page.addView(text(configured ? "Reprodução" : "Conectar o display",
                40, 0xFFFFFFFF, true));
        gap(page, 12);
        summary = text(status, 17, ON_DARK, false);
        summary.setMaxLines(4);
        page.addView(summary);
        gap(page, 24);

        LinearLayout controls = new LinearLayout(activity);
        page.addView(controls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        action(controls, "Configurações", actions::settings, true, true);
        action(controls, "Status", actions::status, false, true);
        // Focus moves to Settings only while the display is unconfigured, so a remote or D-pad
        // user starts on setup. When configured, focus is left at its default.
        if (!configured) {
            controls.getChildAt(0).requestFocus();
        }
        return page;
    }

    /**
     * Does nothing until home() has created summary.
     */
    void updateHome(String status) {
        if (summary != null) {
            summary.setText(status);
        }
    }

    /**
     * Five dark buttons in a row. Status is the primary button and gets focus first, because it is
     * child 0.
     */
    View menu() {
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(background(0xFF101E34, 16, 0xFF45648F));
        action(row, "Status", actions::status, true, true);
        action(row, "Configurações", actions::settings, false, true);
        action(row, "Sobre", actions::about, false, true);
        action(row, "Sistema", actions::system, false, true);
        action(row, "Ocultar", actions::close, false, true);
        row.getChildAt(0).requestFocus();
        return row;
    }

    /**
     * The form is filled from the profile. Its controls are read back only when Save is pressed,
     * so edits have no effect until then.
     */
    View settings(PlayerSettings.Profile profile) {
        LinearLayout root = page("Configurações", profile.displayName());
        LinearLayout body = body(root);

        section(body, "Conexão com o CMS");
        EditText cms = field(body, "URL do CMS", profile.cmsUrl(), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        EditText key = field(body, "Chave do CMS", profile.serverKey(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText displayName = field(body, "Nome do display", profile.displayName(),
                InputType.TYPE_CLASS_TEXT);
        EditText hardware = field(body, "Identificação do display", profile.hardwareKey(),
                InputType.TYPE_CLASS_TEXT);
        hardware.setHint("Gerada automaticamente");
        hardware.setSelectAllOnFocus(true);
        EditText collectionSeconds = field(body, "Intervalo de coleta local (segundos)",
                Integer.toString(profile.collectionSeconds()), InputType.TYPE_CLASS_NUMBER);
        body.addView(text("O intervalo do perfil no CMS tem prioridade.", 13, MUTED, false));
        CheckBox allowHttp = check(body, "Permitir HTTP e WS", profile.allowHttp());
        CheckBox stats = check(body, "Registrar Proof of Play", profile.collectStats());

        section(body, "Exibição e inicialização");
        String[] values = {"landscape", "portrait", "reverseLandscape", "reversePortrait"};
        String[] labels = {"Paisagem", "Retrato", "Paisagem invertida", "Retrato invertido"};
        // Single-element holder so the dialog callback can update the selection.
        int[] choice = {0};
        // An orientation string that matches none of the values leaves choice at 0 (landscape).
        // Save then writes landscape back if the user never opens the dialog.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(profile.orientation())) {
                choice[0] = i;
            }
        }
        Button orientationButton = button("Orientação · " + labels[choice[0]], false, false);
        // Picking an item updates choice and the button label at once and closes the dialog.
        // Cancel keeps the previous choice.
        orientationButton.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("Orientação da tela")
                .setSingleChoiceItems(labels, choice[0], (dialog, selected) -> {
                    choice[0] = selected;
                    orientationButton.setText("Orientação · " + labels[selected]);
                    dialog.dismiss();
                })
                .setNegativeButton("Cancelar", null)
                .show());
        body.addView(orientationButton);
        CheckBox startOnBoot = check(body, "Abrir ao ligar o dispositivo", profile.startOnBoot());
        EditText bootDelay = field(body, "Atraso ao ligar (segundos)",
                Integer.toString(profile.bootDelaySeconds()), InputType.TYPE_CLASS_NUMBER);

        section(body, "Renderização");
        CheckBox surface = check(body, "Usar SurfaceView para vídeo", profile.surfaceVideo());
        CheckBox hardwareWebView = check(body, "Acelerar HTML por hardware", profile.hardwareWebView());
        // Holds validation and save errors. The polite live region lets screen readers announce
        // changes.
        TextView status = text("", 15, 0xFFA32020, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);

        LinearLayout footer = footer(root);
        // The interval is checked before the boot delay, so only the first invalid field is
        // flagged and focused. Allowed ranges are 10–86400 s and 0–300 s. Text fields are passed
        // untrimmed. The Profile constructor's argument order (…, allowHttp, startOnBoot, boot,
        // orientation, interval, stats, …) differs from the order of controls on screen, so keep
        // both in step when editing.
        action(footer, "Salvar", () -> {
            try {
                int interval = number(collectionSeconds, 10, 86400, "Intervalo de coleta");
                int boot = number(bootDelay, 0, 300, "Atraso ao ligar");
                actions.save(new PlayerSettings.Profile(value(cms), value(key), value(displayName),
                        value(hardware), allowHttp.isChecked(), startOnBoot.isChecked(), boot,
                        values[choice[0]], interval, stats.isChecked(), surface.isChecked(),
                        hardwareWebView.isChecked()));
            } catch (IOException invalid) {
                status.setText(invalid.getMessage());
                status.announceForAccessibility(invalid.getMessage());
            }
        }, true, false);
        action(footer, "Voltar", actions::close, false, false);
        // Initial focus is on Back, the second footer button, not on Save.
        footer.getChildAt(1).requestFocus();
        return root;
    }

    /**
     * Creates empty cards and stores them in fields; updateStatus fills them. The collect button
     * is disabled while the profile is not configured.
     */
    View status(PlayerSettings.Profile profile) {
        LinearLayout root = page("Status", profile.displayName());
        LinearLayout body = body(root);

        section(body, "Conexão e registro");
        authorization = card(body);
        section(body, "Coleta e downloads");
        collection = card(body);
        error = text("", 15, 0xFFA32020, true);
        body.addView(error);
        section(body, "Reprodução e agenda");
        schedule = card(body);
        section(body, "Dispositivo e armazenamento");
        storage = card(body);
        section(body, "Proof of Play e logs");
        telemetry = card(body);

        LinearLayout footer = footer(root);
        action(footer, "Coletar agora", actions::collect, true, false);
        footer.getChildAt(0).setEnabled(profile.configured());
        action(footer, "Configurações", actions::settings, false, false);
        action(footer, "Voltar", actions::close, false, false);
        // The last footer child is Back, which was added third.
        footer.getChildAt(footer.getChildCount() - 1).requestFocus();
        return root;
    }

    /**
     * Returns early until status() has run. Checking authorization is enough, because status()
     * assigns all six views together.
     */
    void updateStatus(PlayerSettings.Profile profile, PlayerStatus state, long displayedLayout,
                      String playback, String version, String network, String resolution) {
        if (authorization == null) {
            return;
        }
        // rows() takes alternating label and value arguments. An XMDS version of zero or below is
        // shown as a dash.
        authorization.setText(rows(
                "CMS", profile.configured() ? profile.cmsUrl() : "Não configurado",
                "Autorização", state.authorized() ? "Display autorizado" : "Aguardando registro ou autorização",
                "XMDS", state.xmdsVersion() > 0 ? "v" + state.xmdsVersion() : "—",
                "XMR", present(state.xmr()), "Rede", network, "Último contato", time(state.lastContact())));
        collection.setText(rows(
                "Estado", present(state.message()),
                "Última coleta", time(state.lastCollection()), "Próxima coleta", time(state.nextCollection()),
                "Arquivos solicitados", Integer.toString(state.required()),
                "Arquivos coletados", Integer.toString(state.cached()),
                "Downloads pendentes", Integer.toString(state.pending())));
        // If playback is empty, the text depends on whether a layout id above zero is displayed:
        // 42 gives "Em andamento" and 0 gives "Aguardando conteúdo".
        schedule.setText(rows(
                "Layout em exibição", id(displayedLayout),
                "Layout padrão", id(state.defaultLayout()),
                "Layouts na agenda", Integer.toString(state.layouts()),
                "Sobreposições", Integer.toString(state.overlays()),
                "Reprodução", playback.isEmpty() ? (displayedLayout > 0 ? "Em andamento" : "Aguardando conteúdo") : playback));
        // A negative freeBytes is shown as a dash. Otherwise the platform formats the size, for
        // example 1536000 bytes as about 1.5 MB.
        storage.setText(rows(
                "Versão", version, "Aparelho", Build.MANUFACTURER + " " + Build.MODEL,
                "Android", Build.VERSION.RELEASE, "Tela", resolution,
                "Armazenamento disponível", state.freeBytes() < 0 ? "—"
                        : Formatter.formatFileSize(activity, state.freeBytes())));
        telemetry.setText(rows(
                "Coleta de estatísticas", state.statsEnabled() ? "Ativa" : "Desativada",
                "Agregação do CMS", present(state.aggregation()),
                "Estatísticas na fila", count(state.stats()),
                "Logs na fila", count(state.logs())));
        // The error line is hidden with GONE when lastError is empty, so it takes no space.
        error.setText(state.lastError().isEmpty() ? "" : "Última ocorrência · " + state.lastError());
        error.setVisibility(state.lastError().isEmpty() ? View.GONE : View.VISIBLE);
    }

    View about(String version) {
        LinearLayout root = page("Sobre", "ZaltaNia Player");
        LinearLayout body = body(root);
        section(body, "Aplicativo");
        TextView card = card(body);
        card.setText(rows(
                "Versão", version, "Pacote", activity.getPackageName(),
                "Integração", "CMS próprio com XMDS e XMR"));
        LinearLayout footer = footer(root);
        action(footer, "Voltar", actions::close, true, false);
        footer.getChildAt(0).requestFocus();
        return root;
    }

    /**
     * Returns a vertical root that holds only the header. Callers must append body() and then
     * footer() in that order, so the footer sits below the scroll area.
     */
    private LinearLayout page(String title, String detail) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAPER);
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(24), dp(12), dp(24), dp(12));
        header.setBackgroundColor(INK);
        header.addView(text(title, 26, 0xFFFFFFFF, true));
        TextView subtitle = text(detail, 14, ON_DARK, false);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(subtitle);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private LinearLayout body(LinearLayout root) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // A height of 0 with weight 1 makes the scroll view take all space left between header and
        // footer. fillViewport stretches short content to fill it.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), dp(18));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return body;
    }

    /**
     * Buttons are aligned to the end edge. Callers find them by child index in the order they were
     * added.
     */
    private LinearLayout footer(LinearLayout root) {
        LinearLayout footer = new LinearLayout(activity);
        footer.setPadding(dp(24), dp(8), dp(16), dp(8));
        footer.setGravity(Gravity.END);
        footer.setBackgroundColor(SURFACE);
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return footer;
    }

    /**
     * Adds a 16dp gap, an accent heading, then a 7dp gap.
     */
    private void section(LinearLayout body, String value) {
        gap(body, 16);
        body.addView(text(value, 17, ACCENT, true));
        gap(body, 7);
    }

    /**
     * An empty rounded card that fills the width. Its text is set later by the caller.
     */
    private TextView card(LinearLayout body) {
        TextView card = text("", 16, INK, false);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setLineSpacing(dp(3), 1f);
        card.setBackground(background(SURFACE, 10, HAIRLINE));
        body.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * Adds a bold label and then a single-line input of the given input type. The label also
     * becomes the content description, so it is read aloud for the input.
     */
    private EditText field(LinearLayout body, String label, String value, int type) {
        gap(body, 6);
        body.addView(text(label, 15, INK, true));
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setText(value);
        input.setTextColor(INK);
        input.setTextSize(17);
        input.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
        input.setContentDescription(label);
        input.setPadding(dp(10), dp(6), dp(10), dp(6));
        input.setMinimumHeight(dp(46));
        body.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * The 48dp minimum height gives each checkbox a touch-sized row.
     */
    private CheckBox check(LinearLayout body, String label, boolean checked) {
        CheckBox input = new CheckBox(activity);
        input.setText(label);
        input.setTextColor(INK);
        input.setTextSize(16);
        input.setButtonTintList(ColorStateList.valueOf(ACCENT));
        input.setChecked(checked);
        input.setMinHeight(dp(48));
        body.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * Wraps the Runnable in a click listener and adds the button with an 8dp end margin. Child
     * indexes used by callers follow the order of these calls.
     */
    private void action(LinearLayout parent, String label, Runnable run, boolean primary, boolean dark) {
        Button button = button(label, primary, dark);
        button.setOnClickListener(v -> run.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(8));
        parent.addView(button, params);
    }

    /**
     * Text is grey when disabled; otherwise it is white for primary or dark buttons and INK for
     * the rest.
     */
    private Button button(String label, boolean primary, boolean dark) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]
        }, new int[]{0xFF788394, primary || dark ? 0xFFFFFFFF : INK}));
        button.setTextSize(15);
        button.setMinWidth(dp(72));
        button.setMinHeight(dp(48));
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        // The resting fill is ACCENT for primary buttons, dark blue for dark buttons, and PAPER
        // for the rest.
        int normal = primary ? ACCENT : dark ? 0xFF203758 : PAPER;
        // StateListDrawable uses the first state that matches, so disabled wins over focused,
        // focused over pressed, and the empty state set must come last as the default.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, background(0xFFE7EBF0, 9, HAIRLINE));
        states.addState(new int[]{android.R.attr.state_focused},
                background(primary ? 0xFF1E57D4 : dark ? 0xFF304D79 : 0xFFDAE6FF,
                        9, dark ? BRIGHT : ACCENT));
        states.addState(new int[]{android.R.attr.state_pressed}, background(normal, 9, BRIGHT));
        states.addState(new int[0], background(normal, 9, dark ? 0xFF45648F : HAIRLINE));
        button.setBackground(states);
        return button;
    }

    /**
     * Radius is given in dp and the stroke is always 1dp wide.
     */
    private GradientDrawable background(int fill, int radius, int border) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radius));
        value.setStroke(dp(1), border);
        return value;
    }

    /**
     * Size is in sp. The strong flag picks the medium font family rather than a bold style.
     */
    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    /**
     * Adds a fixed vertical spacer: 1 px wide and height dp tall.
     */
    private void gap(LinearLayout body, int height) {
        body.addView(new Space(activity), new ViewGroup.LayoutParams(1, dp(height)));
    }

    /**
     * Converts dp to pixels using the current density, rounded to the nearest pixel. For example,
     * 24dp at density 2.625 gives 63 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static String value(EditText input) {
        return input.getText().toString();
    }

    /**
     * Input is trimmed before parsing. A value that is out of range or not a number marks the
     * field with an error, focuses it and throws. For example, " 45 " in 10..86400 returns 45,
     * while "5" or "abc" throws with the label.
     */
    private static int number(EditText input, int min, int max, String label)
            throws IOException {
        try {
            int value = Integer.parseInt(value(input).trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        input.setError(label + " deve ficar entre " + min + " e " + max + " segundos.");
        input.requestFocus();
        throw new IOException(label + " inválido.");
    }

    /**
     * Needs an even number of arguments. Each label and value pair becomes one line separated by a
     * middle dot. For example, rows("A","1","B","2") gives "A  ·  1" and "B  ·  2" on two lines.
     */
    private static String rows(String... values) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < values.length; i += 2) {
            if (i > 0) {
                value.append('\n');
            }
            value.append(values[i]).append("  ·  ").append(values[i + 1]);
        }
        return value.toString();
    }

    /**
     * Zero or a negative value means the event never happened and shows a dash. Otherwise the time
     * is shown as a short date and medium time in the default locale.
     */
    private static String time(long millis) {
        return millis > 0
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(millis))
                : "—";
    }

    /**
     * A negative count shows a dash. Otherwise digits are grouped for the default locale, for
     * example 12345 as "12,345" in US English.
     */
    private static String count(long count) {
        return count >= 0 ? String.format(Locale.getDefault(), "%,d", count) : "—";
    }

    /**
     * Ids of zero or below are shown as a dash.
     */
    private static String id(long value) {
        return value > 0 ? Long.toString(value) : "—";
    }

    /**
     * An empty string becomes a dash. A non-empty value is returned unchanged.
     */
    private static String present(String value) {
        return value.isEmpty() ? "—" : value;
    }
}
