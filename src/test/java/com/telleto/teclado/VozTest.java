/*
 * Tests dictation from the microphone key with RECORD_AUDIO granted, along two paths. The Android
 * recognizer is shadowed and fed by "parcial:" and "final:" steps. The always-open microphone and
 * the local engine are fed synthetic 16 kHz audio through a.microfone, so those tests wait in real
 * time with Thread.sleep and polling, not just main-looper idling. Dictation state lives on
 * between tests, which is why each test ends by cancelling VozRapida.
 */
package com.telleto.teclado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** O ditado, pela tecla do microfone, com a permissão dada pelo Android. */
@RunWith(RobolectricTestRunner.class)
public class VozTest {
    private static final int TEXTO = InputType.TYPE_CLASS_TEXT;

    /** Os ajustes e o teclado, com o microfone permitido e o microfone sempre aberto assim. */
    private static Inicio abrir(boolean micAberto) {
        Inicio a = Inicio.abrir();
        // Grants the permission first, then stores the always-open choice; SharedPreferences apply
        // updates memory at once.
        shadowOf(a.config.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Atualizador.prefsModo(a.config).edit().putBoolean("mic_aberto", micAberto).apply();
        // Focuses with the send action so the spoken "enviar" command has an action to fire.
        a.focar(TEXTO, EditorInfo.IME_ACTION_SEND);
        return a;
    }

    /** O processo do app segue vivo entre os testes: nenhum ditado fica ligado para o próximo. */
    @After
    public void desligarOMicrofone() {
        VozRapida.cancelar();
    }

    private static ShadowSpeechRecognizer reconhecedor() {
        // Re-fetched on each call because a retry after an error creates a new recognizer.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Um tom de 220 Hz, ou silêncio, de tantos milissegundos a 16 kHz. */
    private static short[] som(int ms, double volume) {
        // 16 samples per millisecond at 16 kHz, so 1000 ms gives 16000 samples.
        short[] s = new short[ms * 16];
        for (int i = 0; i < s.length; i++) {
            // Peak amplitude is volume × 32767, about 9830 for 0.3; volume 0 gives silence.
            s[i] = (short) (volume * 32767 * Math.sin(2 * Math.PI * 220 * i / 16000.0));
        }
        return s;
    }

    /** O texto do motor de voz, sem o espaço que MotorVoz.limpar põe entre as letras. */
    private static String semEspacado(String t) {
        // Only runs matching this exact literal are removed; shorter gaps stay.
        return t.replace("       ", "");
    }

    @Test
    public void ditadoDoAndroidMostraOParcialTrocaPeloFinalEParaNoSegundoToque() {
        Inicio a = abrir(false);
        a.passo("Ditar por voz");
        a.passo("parcial:bom");
        // The partial is shown as composing text starting at 0, not committed yet.
        assertEquals("bom", a.texto());
        assertEquals(0, BaseInputConnection.getComposingSpanStart(a.campo.getText()));
        // The final replaces the partial, and the next partial goes after it.
        a.passo("final:bom dia");
        a.passo("parcial:tudo");
        assertEquals("bom dia tudo", a.texto());
        a.passo("final:tudo bem");
        assertEquals("bom dia tudo bem", a.texto());
        // With only finals written, no composing span remains (-1).
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(a.campo.getText()));
        a.passo("Parar o ditado");
        // Stopping is not immediate: listening is still on right after, and off within 2.5 s.
        assertTrue(VozRapida.estaOuvindo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(VozRapida.estaOuvindo());
        // The closing announcement repeats everything written in the session.
        assertEquals("Ditado encerrado. Escrito: bom dia tudo bem", a.ultimoAnuncio());
    }

    @Test
    public void erroDeRedeTentaDeNovoEFaltaDePermissaoAvisa() {
        Inicio a = abrir(false);
        a.passo("Ditar por voz");
        SpeechRecognizer primeiro = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        reconhecedor().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // A network error leads to a retry within 300 ms with a new recognizer, and listening
        // stays on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotSame(primeiro, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(VozRapida.estaOuvindo());
        // A permission error stops listening at once, without idling the looper.
        reconhecedor().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertFalse(VozRapida.estaOuvindo());
        assertEquals("O teclado precisa da permissão do microfone.", a.ultimoAnuncio());

        shadowOf(a.config.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied, the key announces how to grant it and opens the settings
        // screen.
        a.passo("Ditar por voz");
        assertTrue(a.ultimoAnuncio().startsWith("O teclado precisa da permissão do microfone. Abra"));
        assertEquals(ConfigActivity.class.getName(), shadowOf(a.config.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void microfoneSempreAbertoMandaCadaFraseAoServidorEEscreveAsDuas() throws Exception {
        // The log path is relative to the working directory; each "transcrever" line counts one
        // request to the server.
        File log = new File("stubs/run/servidor.log");
        long antes = Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("transcrever")).count();
        Inicio a = abrir(true);
        a.passo("Ditar por voz");
        // 800 ms tone, 1500 ms silence, 1400 ms tone: 3700 ms or 59200 samples, the second tone
        // starting at 2300 × 16 = 36800.
        short[] fala = new short[(800 + 1500 + 1400) * 16];
        System.arraycopy(som(800, 0.3), 0, fala, 0, 800 * 16);
        System.arraycopy(som(1400, 0.3), 0, fala, 2300 * 16, 1400 * 16);
        a.microfone.tocar(fala);
        while (a.microfone.tocando()) Thread.sleep(10);
        // Extra real-time wait for the second phrase to come back after playback ends.
        Thread.sleep(1000);
        a.esperar();
        a.passo("Parar o ditado");
        assertEquals("Ditado encerrado.", a.ultimoAnuncio());
        Matcher m = Pattern.compile("fala de (\\d),(\\d) segundos fala de (\\d),(\\d) segundos")
                .matcher(semEspacado(a.texto()));
        assertTrue(a.texto(), m.matches());
        // Durations are read as tenths, e.g. 0,8 → 8 and 1,4 → 14, so the second phrase must be
        // more than half a second longer.
        assertTrue(Integer.parseInt(m.group(1) + m.group(2)) + 5 < Integer.parseInt(m.group(3) + m.group(4)));
        long depois = Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("transcrever")).count();
        // The silence split the audio into exactly two requests.
        assertEquals(antes + 2, depois);
    }

    @Test
    public void campoDeSenhaDesligaOMicrofoneSempreAbertoENadaDoDitadoEscreveNele() throws Exception {
        Inicio a = abrir(true);
        a.passo("Ditar por voz");
        assertTrue(MotorVoz.estaGravando());
        // Moving to a password field stops recording, so audio played afterwards writes nothing.
        a.passo("campo:senha");
        a.microfone.tocar(som(1000, 0.3));
        Thread.sleep(1500);
        a.esperar();
        assertFalse(MotorVoz.estaGravando());
        assertEquals("", a.texto());
        // O trecho ao vivo do ditado do Android também não vai para a senha.
        Atualizador.prefsModo(a.config).edit().putBoolean("mic_aberto", false).apply();
        a.focar(TEXTO, 0);
        // A partial already shown is not left in the password field either.
        a.passos("Ditar por voz", "parcial:bom", "campo:senha");
        assertEquals("", a.texto());
    }

    @Test
    public void semReconhecedorOMotorLocalReconheceUmaFalaEAvisaOSilencio() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        Inicio a = abrir(false);
        // Sizes the model file to MODELO_TAMANHO before dictation starts.
        try (RandomAccessFile f = new RandomAccessFile(MotorVoz.arquivoModelo(a.config), "rw")) {
            f.setLength(MotorVoz.MODELO_TAMANHO);
        }
        // Audio is queued before the key is pressed so the recording hears it from the start.
        a.microfone.tocar(som(1000, 0.3));
        a.passo("Ditar por voz");
        ateOFimDaGravacao(a);
        // One second of tone is reported as "fala de 1,x segundos".
        assertTrue(semEspacado(a.texto()), semEspacado(a.texto()).matches("fala de 1,\\d segundos"));
        assertEquals("Digitado: " + a.texto(), a.ultimoAnuncio());
        // The second press has no audio queued, so it ends in the silence message.
        a.passo("Ditar por voz");
        ateOFimDaGravacao(a);
        assertEquals("Não ouvi nada. Tente de novo.", a.ultimoAnuncio());
    }

    /** A gravação de uma vez ouve até a pausa depois da fala, ou até desistir. */
    private static void ateOFimDaGravacao(Inicio a) throws InterruptedException {
        while (MotorVoz.estaGravando()) Thread.sleep(10);
        // Once recording ends, a.esperar() runs before the text and announcement are read.
        a.esperar();
    }

    @Test
    public void pontuacaoEComandosFaladosMexemNoCampo() {
        Inicio a = abrir(false);
        List<Integer> acoes = new ArrayList<>();
        a.campo.setOnEditorActionListener((v, id, e) -> acoes.add(id));
        a.passo("Ditar por voz");
        // Spoken punctuation becomes marks attached to the previous word: "oi, tudo bem?".
        a.passo("final:oi vírgula tudo bem ponto de interrogação");
        assertEquals("oi, tudo bem?", a.texto());
        // The command removes "bem?" with its mark, and "desfazer" restores it.
        a.passo("final:apagar palavra");
        assertEquals("oi, tudo ", a.texto());
        a.passo("final:desfazer");
        assertEquals("oi, tudo bem?", a.texto());
        a.passo("final:selecionar tudo");
        // Select all covers the 13 characters of "oi, tudo bem?".
        assertEquals(List.of(0, 13), List.of(a.campo.getSelectionStart(), a.campo.getSelectionEnd()));
        a.passo("final:copiar");
        ClipboardManager cm = (ClipboardManager) a.config.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("oi, tudo bem?", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The cursor is set back to the end before clearing, so the later paste restores the
        // copied text.
        a.campo.setSelection(13);
        a.passo("final:apagar tudo");
        assertEquals("", a.texto());
        a.passo("final:colar");
        a.passo("final:inserir data");
        a.passo("final:inserir hora");
        assertEquals("oi, tudo bem?" + Dicionario.dataDeHoje() + Dicionario.horaAgora(), a.texto());
        a.passo("final:ler tudo");
        assertEquals(a.texto(), a.ultimoAnuncio());
        a.passo("final:apagar tudo");
        a.passo("final:voce nao viu a agua");
        // The correct command fixes accents and capitalizes the start.
        a.passo("final:corrigir o texto");
        assertEquals("Você não viu a água", a.texto());
        a.passo("final:enviar");
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), acoes);

        // With both toggles off, command and punctuation words are written as plain text.
        a.passo("Ligar ou desligar os comandos de voz (apagar palavra, enviar, desfazer)");
        a.passo("Ligar ou desligar a pontuação falada (diga vírgula, ponto final, nova linha)");
        a.passo("final:apagar tudo vírgula");
        assertEquals("Você não viu a água apagar tudo vírgula", a.texto());
    }

    @Test
    public void microfoneEsquecidoParaQuinzeSegundosDepoisDeOTecladoSumir() {
        Inicio a = abrir(false);
        a.passo("Ditar por voz");
        // After the keyboard is hidden, listening lasts 14 s and has stopped by 15 s.
        a.esconder();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(VozRapida.estaOuvindo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(VozRapida.estaOuvindo());
    }
}
