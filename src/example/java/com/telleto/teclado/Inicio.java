package com.telleto.teclado;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A partida do Telleto Teclado no Robolectric, que faz aqui o papel do Android e nada mais:
 * abre a ConfigActivity como o lançador, e o teclado no campo de teste dela como o Android
 * faz quando se toca num campo. Depois cumpre os passos de -Dpassos (separados por |) e,
 * depois de cada um, mostra o texto do campo, a linha de estado dos ajustes e o que o
 * teclado anunciou.
 *
 * Passos: um rótulo (toque numa tecla ou botão), longo:RÓTULO (toque longo),
 * acao:RÓTULO (ação do TalkBack), levantar:RÓTULO (modo um toque: o dedo sai da tecla),
 * escrever:DICA=TEXTO (escreve num campo dos ajustes).
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    public ConfigActivity config;
    public EditText campo;
    public TecladoService teclado;
    public ViewGroup vista;
    private int anunciosVistos;

    /** Abre os ajustes e o teclado no campo de teste. */
    public static Inicio abrir() {
        Inicio a = new Inicio();
        a.config = Robolectric.buildActivity(ConfigActivity.class).setup()
                .windowFocusChanged(true).get();
        AccessibilityManager am = (AccessibilityManager)
                a.config.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        a.campo = (EditText) a.procurar(a.config.getWindow().getDecorView(), v ->
                v instanceof EditText && "Toque aqui e digite".equals(((EditText) v).getHint()));
        a.teclado = Robolectric.buildService(TecladoService.class).create().get();
        a.vista = (ViewGroup) a.teclado.onCreateInputView();
        a.config.addContentView(a.vista, new ViewGroup.LayoutParams(-1, -2));
        a.comecar();
        return a;
    }

    /** O campo passa a ser deste tipo e recebe o toque de novo. */
    public void focar(int inputType, int imeOptions) {
        campo.setInputType(inputType);
        campo.setImeOptions(imeOptions);
        comecar();
    }

    /** O campo recebe o toque: o teclado começa nele. */
    private void comecar() {
        campo.requestFocus();
        EditorInfo ei = new EditorInfo();
        InputConnection ic = campo.onCreateInputConnection(ei);
        ((InputMethod) teclado.onCreateInputMethodInterface()).startInput(ic, ei);
        teclado.onStartInputView(ei, false);
        esperar();
    }

    /** O teclado sai da tela. */
    public void esconder() {
        teclado.onFinishInputView(true);
        ((InputMethodService) teclado).onFinishInput();
        esperar();
    }

    /** Deixa correr o que o app pôs na fila e o que faz em segundo plano. */
    public void esperar() {
        long limite = System.currentTimeMillis() + 60_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!trabalhando()) break;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < limite);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean trabalhando() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String n = t.getName();
            if (n.startsWith("Astro") && !n.equals("AstroVozContinua") && t.isAlive()) return true;
        }
        return false;
    }

    /** Um passo, como descrito no topo. */
    public void passo(String p) {
        if (p.startsWith("longo:")) {
            achar(p.substring(6)).performLongClick();
        } else if (p.startsWith("acao:")) {
            String rotulo = p.substring(5);
            View v = procurar(vista, x -> acao(x, rotulo) != 0);
            if (v == null) throw new IllegalArgumentException("sem a ação " + rotulo);
            v.performAccessibilityAction(acao(v, rotulo), null);
        } else if (p.startsWith("levantar:")) {
            View k = achar(p.substring(9));
            int[] a = new int[2], b = new int[2];
            k.getLocationInWindow(a);
            vista.getLocationInWindow(b);
            float x = a[0] - b[0] + k.getWidth() / 2f, y = a[1] - b[1] + k.getHeight() / 2f;
            pairar(MotionEvent.ACTION_HOVER_ENTER, x, y);
            pairar(MotionEvent.ACTION_HOVER_EXIT, x, y);
        } else if (p.startsWith("escrever:")) {
            String[] d = p.substring(9).split("=", 2);
            ((EditText) procurar(config.getWindow().getDecorView(), v -> v instanceof EditText
                    && d[0].equals(String.valueOf(((EditText) v).getHint())))).setText(d[1]);
        } else {
            achar(p).performClick();
        }
        // Um dedo não toca a mesma tecla duas vezes em menos de 110 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        esperar();
    }

    private void pairar(int acao, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), acao, x, y, 0);
        e.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        vista.dispatchGenericMotionEvent(e);
        e.recycle();
    }

    private static int acao(View v, String rotulo) {
        AccessibilityNodeInfo info = v.createAccessibilityNodeInfo();
        for (AccessibilityNodeInfo.AccessibilityAction a : info.getActionList()) {
            if (rotulo.equals(String.valueOf(a.getLabel()))) return a.getId();
        }
        return 0;
    }

    /** A tecla, o botão do diálogo ou o botão dos ajustes com este rótulo. */
    public View achar(String rotulo) {
        List<View> raizes = new ArrayList<>();
        android.widget.PopupWindow faixa = shadowOf(config.getApplication()).getLatestPopupWindow();
        if (faixa != null && faixa.isShowing()) raizes.add(faixa.getContentView());
        raizes.add(vista);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) raizes.add(d.getWindow().getDecorView());
        raizes.add(config.getWindow().getDecorView());
        for (View r : raizes) {
            View v = procurar(r, x -> x.isShown() && x instanceof TextView
                    && rotulo.equals(String.valueOf(((TextView) x).getText())));
            if (v == null) v = procurar(r, x -> x.isShown()
                    && rotulo.equals(String.valueOf(x.getContentDescription())));
            if (v == null) v = procurar(r, x -> x.isShown() && x instanceof TextView
                    && rotulo.equalsIgnoreCase(String.valueOf(((TextView) x).getText())));
            if (v != null) return v;
        }
        throw new IllegalArgumentException("nada com o rótulo " + rotulo);
    }

    public static View procurar(View v, java.util.function.Predicate<View> teste) {
        if (teste.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View achado = procurar(g.getChildAt(i), teste);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /** Tudo o que o teclado anunciou ao leitor de tela. */
    public List<String> anuncios() {
        AccessibilityManager am = (AccessibilityManager)
                config.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<String> out = new ArrayList<>();
        for (AccessibilityEvent e : shadowOf(am).getSentAccessibilityEvents()) {
            if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                out.add(String.valueOf(e.getText().isEmpty() ? "" : e.getText().get(0)));
            }
        }
        return out;
    }

    /** A linha de estado dos ajustes. */
    public TextView linhaDeEstado() {
        return (TextView) procurar(config.getWindow().getDecorView(), v ->
                v.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    public String estado() {
        return String.valueOf(linhaDeEstado().getText());
    }

    public String texto() {
        return campo.getText().toString();
    }

    /** A partida: mvn test -Dtest=Inicio -Dpassos='o|i|espaço|...'. */
    @Test
    public void partida() {
        Inicio a = abrir();
        a.mostrar("aberto");
        for (String p : System.getProperty("passos", "").split("\\|")) {
            if (p.isEmpty()) continue;
            a.passo(p);
            a.mostrar(p);
        }
    }

    private void mostrar(String passo) {
        List<String> an = anuncios();
        System.out.println("» " + passo + "\n  campo: " + texto() + "\n  estado: " + estado()
                + "\n  anunciou: " + an.subList(anunciosVistos, an.size()));
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("  diálogo: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        }
        anunciosVistos = an.size();
    }
}
