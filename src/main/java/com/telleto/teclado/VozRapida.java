package com.telleto.teclado;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Motor de VOZ PARA TEXTO em tempo real, dentro do próprio teclado.
 *
 * Mantém a escuta ligada enquanto o usuário não apertar parar. Quando uma
 * frase termina, as palavras já ditas são entregues na hora e a escuta
 * volta a funcionar sozinha.
 *
 * Usa o reconhecedor DO PRÓPRIO APARELHO quando ele existe, e o reconhecedor
 * padrão do sistema como reserva.
 */
final class VozRapida {

    /**
     * A session that ends calls exactly one of aoFim or aoErro.
     */
    interface Ouvinte {
        /**
         * Palavras já confirmadas (frase terminada). Entregadas na hora de cada
         * trecho reconhecido, para entrar no texto ao mesmo tempo em que a fala
         * acontece.
         */
        void aoFinal(String texto);

        /** Prévia do que está sendo ouvido agora, ainda sem garantia. */
        void aoParcial(String texto);

        void aoFim();
        void aoErro(String motivo);
    }

    // Depois de parar, o aparelho ainda entrega a última palavra. Esperar mais um
    // pouco evita cortar o fim do que foi dito.
    private static final long ESPERA_FINAL_MS = 2500L;

    // Dez minutos de silêncio.
    private static final long SILENCIO_MAXIMO_MS = 10 * 60 * 1000L;

    private static final Handler h = new Handler(Looper.getMainLooper());

    private static SpeechRecognizer rec;
    private static Ouvinte ouvinte;
    private static Context ctxApp;

    private static boolean ativo = false;
    private static boolean parando = false;

    // Qual reconhecedor está em uso agora. O do aparelho é o preferido; o padrão
    // do sistema é o caminho de reserva, usado quando o do aparelho não serve.
    private static boolean usandoNoAparelho = false;
    private static boolean desistiuDoNoAparelho = false;

    /**
     * Último rascunho recebido. Serve de reserva se o fim definitivo da frase não
     * chegar.
     */
    private static String ultimoParcial = "";

    // Guarda o instante da última fala, só para informação.
    private static long ultimaFalaMs = 0L;

    // Quantas falhas vieram em sequência. Cada uma espera um pouco mais antes de
    // tentar de novo, até um teto.
    private static int errosSeguidos = 0;

    private VozRapida() {}

    /**
     * Diz se o reconhecimento de voz está disponível.
     *
     * Tudo aqui é capturado por dentro, e a função SEMPRE devolve um
     * resultado, sim ou não, em vez de lançar exceção para quem chamou.
     */
    static boolean disponivel(Context ctx) {
        try {
            // isOnDeviceRecognitionAvailable exists only from API 31, so the version check must
            // come first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) {
                return true;
            }
            return SpeechRecognizer.isRecognitionAvailable(ctx);
        } catch (Throwable ignorado) {
            // Não saber é o mesmo que não ter.
            return false;
        }
    }

    static void comecar(Context ctx, Ouvinte o) {
        // A second call while active is ignored, and the new listener is not installed.
        if (ativo) return;
        // The application context is kept for later re-creation of the recognizer.
        ctxApp = ctx.getApplicationContext();
        ouvinte = o;
        ativo = true;
        parando = false;
        errosSeguidos = 0;
        ultimoParcial = "";
        ultimaFalaMs = System.currentTimeMillis();

        // If creation fails, rec stays null and ouvir reports the error.
        criarReconhecedor(ctx);
        ouvir();
    }

    /** Pede para terminar. Ainda entrega as últimas palavras se chegarem limpas. */
    static void parar() {
        if (!ativo) return;
        parando = true;
        try {
            if (rec != null) rec.stopListening();
        } catch (Throwable ignorado) {}

        // Rede de segurança: se o fim definitivo nunca chegar, a escuta ficaria
        // presa. Depois da espera, encerra do mesmo jeito e aproveita a última
        // prévia, se houver.
        h.postDelayed(VozRapida::encerrarSeAindaEsperando, ESPERA_FINAL_MS);
    }

    /** Para na hora. Entrega a prévia pendente como final, se houver. */
    static void cancelar() {
        if (!ativo) return;
        // Entrega a prévia como final antes de ir embora, para não perder a fala.
        String reserva = ultimoParcial;
        // This is cleared before the callback, so nothing can deliver the same preview twice.
        ultimoParcial = "";
        if (!reserva.isEmpty() && ouvinte != null) {
            ouvinte.aoFinal(reserva);
        }
        terminar();
    }

    /**
     * This runs ESPERA_FINAL_MS after parar. It does nothing if the session already ended, or if a
     * newer session started, because comecar sets parando back to false.
     */
    private static void encerrarSeAindaEsperando() {
        if (!ativo || !parando) return;
        cancelar();
    }

    private static void criarReconhecedor(Context ctx) {
        destruirReconhecedor();
        usandoNoAparelho = false;
        try {
            // Prefere o reconhecedor do aparelho enquanto ele não tiver falhado
            // por falta do idioma.
            if (!desistiuDoNoAparelho
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) {
                rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
                usandoNoAparelho = true;
            } else {
                rec = SpeechRecognizer.createSpeechRecognizer(ctx);
            }
            rec.setRecognitionListener(escuta);
        } catch (Throwable ignorado) {
            rec = null;
        }
    }

    private static void destruirReconhecedor() {
        if (rec != null) {
            // Each call has its own try, so a failing cancel still lets destroy run.
            try { rec.cancel(); } catch (Throwable ignorado) {}
            try { rec.destroy(); } catch (Throwable ignorado) {}
            rec = null;
        }
    }

    private static void ouvir() {
        if (!ativo) return;
        if (rec == null) {
            // Nenhum reconhecedor disponível. Não tentar de novo.
            falhar("O reconhecimento de voz do aparelho não está disponível.");
            return;
        }

        final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pt-BR");
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Prefere o reconhecimento sem rede.
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        // Only the first hypothesis is ever read, by primeiro.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        // "Pausa entre palavras": por quanto tempo o aparelho espera depois de a
        // pessoa parar de falar antes de considerar a frase terminada.
        final long SILENCIO_MS = 5000L;
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, SILENCIO_MS);
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
                SILENCIO_MS);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctxApp.getPackageName());

        try {
            rec.startListening(i);
        } catch (Throwable ignorado) {
            // Não conseguiu ligar o microfone agora. Não fica repetindo em
            // silêncio: avisa o usuário, que ainda pode tentar de novo sozinho.
            falhar("Não consegui ligar o microfone.");
        }
    }

    /** Liga a próxima escuta logo depois que a anterior terminou. */
    private static void continuar() {
        if (!ativo) return;
        if (parando) {
            terminar();
            return;
        }
        // This is posted rather than called, so the next listen starts only after the current
        // recognizer callback has returned.
        h.post(VozRapida::ouvir);
    }

    /**
     * Destrói o reconhecedor atual e cria outro, depois de alguns milissegundos.
     */
    private static void recomecarDoZero(long espera) {
        // The session may have ended during the delay.
        h.postDelayed(() -> {
            if (!ativo) return;
            if (ctxApp != null) criarReconhecedor(ctxApp);
            ouvir();
        }, espera);
    }

    private static void falhar(String motivo) {
        final Ouvinte o = ouvinte;
        terminarSemAviso();
        if (o != null) o.aoErro(motivo);
    }

    private static void terminar() {
        // The listener is read before the state is reset, and it is notified only afterwards. A
        // listener that calls comecar from inside aoFim or aoErro therefore starts a fresh session
        // instead of hitting the ativo guard.
        final Ouvinte o = ouvinte;
        terminarSemAviso();
        if (o != null) o.aoFim();
    }

    private static void terminarSemAviso() {
        ativo = false;
        parando = false;
        ultimoParcial = "";
        // With a null token every pending post on h is removed: the fallback from parar and any
        // delayed restart.
        h.removeCallbacksAndMessages(null);
        destruirReconhecedor();
    }

    private static final RecognitionListener escuta = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {
            ultimaFalaMs = System.currentTimeMillis();
        }
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onPartialResults(Bundle partial) {
            if (!ativo) return;
            String t = primeiro(partial);
            if (t.isEmpty()) return;
            ultimoParcial = t;
            ultimaFalaMs = System.currentTimeMillis();
            // Any partial that gets through resets the backoff for network and other errors.
            errosSeguidos = 0;
            if (ouvinte != null) ouvinte.aoParcial(t);
        }

        @Override
        public void onResults(Bundle results) {
            if (!ativo) return;
            String t = primeiro(results);
            // An empty final falls back to the last preview.
            if (t.isEmpty()) t = ultimoParcial;
            // This is cleared so that the same preview is not delivered again by cancelar or
            // onError.
            ultimoParcial = "";
            errosSeguidos = 0;
            if (!t.isEmpty()) {
                ultimaFalaMs = System.currentTimeMillis();
                if (ouvinte != null) ouvinte.aoFinal(t);
            }
            continuar();
        }

        @Override
        public void onError(int error) {
            if (!ativo) return;

            // Words already previewed are delivered as final before the error is handled, so an
            // interrupted phrase still reaches the text.
            String reserva = ultimoParcial;
            ultimoParcial = "";
            if (!reserva.isEmpty() && ouvinte != null) ouvinte.aoFinal(reserva);

            // While stopping, any error ends the session instead of retrying.
            if (parando) { terminar(); return; }

            switch (error) {
                // Problemas de rede ou de servidor: tenta de novo, esperando um
                // pouco mais a cada vez, até um teto.
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_SERVER:
                case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                    errosSeguidos++;
                    // Waits 300, 600, 900 ms and so on, up to 2400 ms on the 8th failure in a row;
                    // from the 9th on it stays at 2500 ms.
                    recomecarDoZero(Math.min(300L * errosSeguidos, 2500L));
                    break;

                // Silêncio ou nada reconhecido: comum, volta a ouvir logo.
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                case SpeechRecognizer.ERROR_NO_MATCH:
                    errosSeguidos = 0;
                    recomecarDoZero(40);
                    break;

                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    falhar("O teclado precisa da permissão do microfone.");
                    break;

                // O idioma não está disponível. Se era o reconhecedor do aparelho,
                // passa para o padrão do sistema; senão, não tem mais o que tentar.
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    if (usandoNoAparelho) {
                        // This flag is never cleared, not even by comecar, so every later
                        // recognizer uses the system default.
                        desistiuDoNoAparelho = true;
                        recomecarDoZero(50);
                        break;
                    }
                    falhar("O português não está disponível no reconhecimento de voz deste aparelho.");
                    break;

                default:
                    // Qualquer outro erro: tenta de novo, devagar no começo e até
                    // um teto.
                    errosSeguidos++;
                    // Waits 120, 240 ms and so on, reaching the 1200 ms cap on the 10th failure in
                    // a row.
                    recomecarDoZero(Math.min(120L * errosSeguidos, 1200L));
                    break;
            }
        }
    };

    /**
     * Returns the trimmed first hypothesis, or "" when there is none. It never returns null.
     */
    private static String primeiro(Bundle b) {
        if (b == null) return "";
        ArrayList<String> r =
                b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (r == null || r.isEmpty() || r.get(0) == null) return "";
        return r.get(0).trim();
    }

    static boolean estaOuvindo() { return ativo; }
}
