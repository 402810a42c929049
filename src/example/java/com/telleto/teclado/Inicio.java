package com.telleto.teclado;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * A partida do Telleto Teclado no Robolectric, que faz aqui o papel do Android e nada mais:
 * abre a ConfigActivity como o lançador, e o teclado no campo de teste dela como o Android
 * faz quando se toca num campo. Depois cumpre os passos de -Dpassos (separados por |; o
 * partida.sh da raiz os junta) e,
 * depois de cada um, mostra o texto do campo, a linha de estado dos ajustes e o que o
 * teclado anunciou.
 *
 * Passos: um rótulo (toque numa tecla ou botão), longo:RÓTULO (toque longo),
 * acao:RÓTULO (ação do TalkBack), levantar:RÓTULO (modo um toque: o dedo sai da tecla),
 * escrever:DICA=TEXTO (escreve num campo dos ajustes), campo:TIPO (toque num campo vazio de
 * outro app, de um dos tipos de CAMPOS), sem-reconhecedor (daí em diante o Android não tem
 * reconhecedor de voz), parcial:FRASE e final:FRASE (o que o
 * reconhecedor do Android ouviu), wav:ARQUIVO (um WAV de 16 kHz mono tocado no microfone),
 * esperar:SEGUNDOS (a pessoa espera; correm os prazos do app).
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    public ConfigActivity config;
    public EditText campo;
    public TecladoService teclado;
    public ViewGroup vista;
    public final Microfone microfone = new Microfone();
    private int anunciosVistos, alturaVista;
    private Dialog dialogoVisto;

    /** O microfone do aparelho: toca o que se põe nele e, fora isso, dá silêncio em ritmo
     *  quatro vezes mais rápido que o real. */
    public static class Microfone implements ShadowAudioRecord.AudioRecordSource {
        private final java.util.ArrayDeque<short[]> fila = new java.util.ArrayDeque<>();
        private short[] atual;
        private int lido;
        private long lidoEm, silencio;

        public synchronized void tocar(short[] amostras) {
            fila.add(amostras);
        }

        public synchronized boolean tocando() {
            return atual != null || !fila.isEmpty();
        }

        /** Há quantos ms nada lê o microfone. */
        synchronized long semLeitura() {
            return System.currentTimeMillis() - lidoEm;
        }

        /** Quantas amostras de silêncio foram lidas desde o último som. */
        synchronized long silencio() {
            return silencio;
        }

        /** O som passou sem ninguém ouvir. */
        synchronized void calar() {
            fila.clear();
            atual = null;
        }

        @Override
        public int readInShortArray(short[] buf, int inicio, int n, boolean bloqueante) {
            synchronized (this) {
                lidoEm = System.currentTimeMillis();
                if (atual == null) {
                    atual = fila.poll();
                    lido = 0;
                }
                if (atual != null) {
                    int k = Math.min(n, atual.length - lido);
                    System.arraycopy(atual, lido, buf, inicio, k);
                    lido += k;
                    if (lido == atual.length) atual = null;
                    silencio = 0;
                    return k;
                }
                silencio += n;
            }
            java.util.Arrays.fill(buf, inicio, inicio + n, (short) 0);
            dormir(Math.max(1, n / 64)); // n amostras de 16 kHz, em um quarto do tempo
            return n;
        }
    }

    /** Os campos de campo:TIPO, com o tipo de entrada e a ação do Enter. */
    private static final java.util.Map<String, int[]> CAMPOS = java.util.Map.of(
            "texto", new int[] {InputType.TYPE_CLASS_TEXT, 0},
            "senha", new int[] {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0},
            "numero", new int[] {InputType.TYPE_CLASS_NUMBER, 0},
            "telefone", new int[] {InputType.TYPE_CLASS_PHONE, 0},
            "email", new int[] {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0},
            "enviar", new int[] {InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND},
            "buscar", new int[] {InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH},
            "ir", new int[] {InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO},
            "proximo", new int[] {InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT},
            "ok", new int[] {InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE});

    /** Abre os ajustes e o teclado no campo de teste. */
    public static Inicio abrir() {
        Inicio a = new Inicio();
        a.config = Robolectric.buildActivity(ConfigActivity.class).setup()
                .windowFocusChanged(true).get();
        ShadowAudioRecord.setSourceProvider(gravador -> a.microfone);
        AccessibilityManager am = (AccessibilityManager)
                a.config.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        a.campo = (EditText) procurar(a.config.getWindow().getDecorView(), v ->
                v instanceof EditText && "Toque aqui e digite".equals(((EditText) v).getHint()));
        a.teclado = Robolectric.buildService(TecladoService.class).create().get();
        a.vista = (ViewGroup) a.teclado.onCreateInputView();
        a.config.addContentView(a.vista, new ViewGroup.LayoutParams(-1, -2));
        a.comecar();
        return a;
    }

    /** Toca-se noutro campo, vazio e deste tipo, como o de outro app: o teclado termina no
     *  anterior e começa nele. */
    public void focar(int inputType, int imeOptions) {
        esconder();
        campo = new EditText(config);
        campo.setInputType(inputType);
        campo.setImeOptions(imeOptions);
        config.addContentView(campo, new ViewGroup.LayoutParams(-1, -2));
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
        teclado.onFinishInput();
        esperar();
    }

    /** Deixa correr o que o app pôs na fila e o que faz em segundo plano. */
    public void esperar() {
        long limite = System.currentTimeMillis() + 60_000;
        int paradas = 0;
        while (paradas < 2 && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            paradas = trabalhando() ? 0 : paradas + 1;
            dormir(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera em tempo real (o SystemClock do Robolectric só adianta o relógio falso). */
    private static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Alguma linha do app ainda trabalha em segundo plano? A gravação, enquanto espera o som
     *  do microfone, não conta: ela está ouvindo a pessoa. */
    private static boolean trabalhando() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t
                : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            boolean app = false, ouvindo = false;
            for (StackTraceElement e : t.getValue()) {
                app |= e.getClassName().startsWith("com.telleto.teclado.")
                        && !e.getClassName().startsWith(Inicio.class.getName());
                ouvindo |= e.getClassName().equals(Microfone.class.getName());
            }
            if (app && !ouvindo) return true;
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
        } else if (p.startsWith("parcial:") || p.startsWith("final:")) {
            ShadowSpeechRecognizer r = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            Bundle b = new Bundle();
            b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                    new ArrayList<>(List.of(p.substring(p.indexOf(':') + 1))));
            if (p.startsWith("final:")) r.triggerOnResults(b);
            else r.triggerOnPartialResults(b);
        } else if (p.startsWith("esperar:")) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(Long.parseLong(p.substring(8))));
        } else if (p.startsWith("campo:")) {
            int[] tipo = CAMPOS.get(p.substring(6));
            if (tipo == null) throw new IllegalArgumentException("campo desconhecido: " + p);
            focar(tipo[0], tipo[1]);
        } else if (p.equals("sem-reconhecedor")) {
            ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        } else if (p.startsWith("wav:")) {
            tocarWav(p.substring(4));
        } else {
            achar(p).performClick();
        }
        // A pessoa aceita o pedido de permissão do Android.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest pedido =
                shadowOf(config).getLastRequestedPermission();
        if (pedido != null) shadowOf(config.getApplication()).grantPermissions(pedido.requestedPermissions);
        // Um dedo não toca a mesma tecla duas vezes em menos de 110 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        esperar();
    }

    /** Vários passos, em ordem. */
    public void passos(String... passos) {
        for (String p : passos) passo(p);
    }

    /** Toca o WAV no microfone e espera a pausa depois dele. */
    private void tocarWav(String arquivo) {
        short[] amostras;
        try {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get(arquivo))).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int i = 12;
            while (b.getInt(i) != 0x61746164) i += 8 + b.getInt(i + 4); // o pedaço "data"
            amostras = new short[Math.min(b.getInt(i + 4), b.capacity() - i - 8) / 2];
            b.position(i + 8);
            b.asShortBuffer().get(amostras);
            microfone.tocar(amostras);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        // Se nada lê o microfone, o som passa em seu tempo, sem ninguém ouvir.
        long inicio = System.currentTimeMillis();
        while (microfone.tocando()) {
            if (Math.min(microfone.semLeitura(), System.currentTimeMillis() - inicio) > amostras.length / 16) {
                microfone.calar();
                return;
            }
            dormir(10);
        }
        // A pausa depois da fala: 4,5 s de silêncio ouvidos (a gravação de uma vez fecha em 4 s).
        while (microfone.silencio() < 72_000 && microfone.semLeitura() < 500) dormir(10);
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

    public String ultimoAnuncio() {
        List<String> l = anuncios();
        return l.isEmpty() ? "" : l.get(l.size() - 1);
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

    /** A partida: bash partida.sh o i espaço ... */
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
        if (d != null && d.isShowing() && d != dialogoVisto) {
            dialogoVisto = d;
            System.out.println("  diálogo: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        }
        anunciosVistos = an.size();
        if (vista.getHeight() != alturaVista) {
            alturaVista = vista.getHeight();
            System.out.println("  altura do teclado: " + alturaVista + " px");
        }
    }
}
