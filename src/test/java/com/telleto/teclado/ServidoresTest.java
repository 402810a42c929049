/*
 * Runs the update, voice model, log upload and AI correction jobs against the stub server. Each
 * test checks what the job leaves in the status line, announcements, files and SharedPreferences.
 * Installer results come back the way the system delivers them: by firing the app's own
 * PendingIntent to InstalacaoReceiver and idling the main looper. Opening Inicio already downloads
 * and offers the update APK, which several tests rely on.
 */
package com.telleto.teclado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Os trabalhos que chamam os servidores, contra o substituto de stubs/ em execução. */
@RunWith(RobolectricTestRunner.class)
public class ServidoresTest {
    private static final int TEXTO = InputType.TYPE_CLASS_TEXT;

    /**
     * The preference file Atualizador keeps; installer errors, the confirmation flag and the last
     * check time live here.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(Atualizador.PREFS, Context.MODE_PRIVATE);
    }

    /** O resultado do instalador do sistema (a parte do Android): o PendingIntent do app. */
    private static void resultadoDoInstalador(Context c, int sessao, Intent resultado) throws Exception {
        // The intent must match the app's in component, action and request code, the session id.
        // FLAG_NO_CREATE makes getBroadcast return null rather than create one, so a missing
        // PendingIntent fails here. FLAG_MUTABLE lets send add the status extras.
        Intent retorno = new Intent(c, InstalacaoReceiver.class).setAction(InstalacaoReceiver.ACAO);
        PendingIntent.getBroadcast(c, sessao, retorno,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(c, 0, resultado);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int ultimaSessao(Context c) {
        // Takes the last session in the list; throws if there is none.
        List<PackageInstaller.SessionInfo> s = c.getPackageManager().getPackageInstaller().getMySessions();
        return s.get(s.size() - 1).getSessionId();
    }

    @Test
    public void procurarAgoraBaixaOfereceInstalaERecebeCadaResultado() throws Exception {
        Inicio a = Inicio.abrir();
        // The offer dialog is already showing after abrir, since opening downloaded version 2.0.
        AlertDialog oferta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nova versão do teclado", shadowOf(oferta).getTitle());
        assertEquals("Atualização 2.0 baixada.\nQuer atualizar agora?", shadowOf(oferta).getMessage());
        a.passo("Depois");
        a.passo("Procurar atualização agora");
        // Without permission to install from this source, the APK stays downloaded and the status
        // line asks for that permission.
        assertEquals("Atualização baixada. Toque em Permitir atualizar sozinho, "
                + "ative a chave e volte aqui.", a.estado());
        a.passo("Permitir atualizar sozinho (Permitir desta fonte)");
        Intent ajuste = shadowOf(a.config).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.getAction());
        assertEquals("package:com.telleto.teclado", ajuste.getDataString());

        shadowOf(a.config.getPackageManager()).setCanRequestPackageInstalls(true);
        a.passo("Procurar atualização agora");
        assertEquals("Instalando a atualização…", a.estado());
        Context app = a.config.getApplicationContext();
        int sessao = ultimaSessao(app);
        // The stored error is Falha, the status code and, when given, the installer's message, as
        // Falha 6 for STATUS_FAILURE_STORAGE shows below.
        assertEquals("Falha 1", prefs(app).getString("erro_instalacao", null));

        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        resultadoDoInstalador(app, sessao, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        // With the settings screen open, a pending user action starts the confirmation with
        // FLAG_ACTIVITY_NEW_TASK and leaves precisa_confirmar false.
        Intent aberta = shadowOf(a.config.getApplication()).getNextStartedActivity();
        assertEquals(confirmar.getAction(), aberta.getAction());
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(prefs(app).getBoolean("precisa_confirmar", false));

        resultadoDoInstalador(app, sessao, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço"));
        assertEquals("Falha 6: sem espaço", prefs(app).getString("erro_instalacao", null));
        resultadoDoInstalador(app, sessao, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertNull(prefs(app).getString("erro_instalacao", null));
    }

    @Test
    public void versaoMaisNovaJaInstaladaNaoBaixaNada() {
        Inicio a = Inicio.abrir();
        // With the installed version code raised to 2, the check finds nothing newer and downloads
        // nothing.
        shadowOf(a.config.getPackageManager()).getInternalMutablePackageInfo("com.telleto.teclado")
                .setLongVersionCode(2);
        a.passo("Procurar atualização agora");
        assertEquals("O teclado já está na versão mais nova.", a.estado());
    }

    @Test
    public void tecladoChecaAoAbrirNoMaximoACada6HorasEInstalaCaladoAoFechar() throws Exception {
        Inicio a = Inicio.abrir();
        Context app = a.config.getApplicationContext();
        File apk = Atualizador.arquivoApk(app);
        // Deleting must succeed, which proves abrir left an APK; removing ultima_checagem makes
        // the next keyboard start check as if it never had.
        assertTrue(apk.delete());
        prefs(app).edit().remove("ultima_checagem").apply();
        a.focar(TEXTO, 0);
        assertTrue(Atualizador.temApkPronto(app));
        assertTrue(apk.delete());
        // Five hours since the last check is within the six-hour interval, so no APK appears;
        // seven hours is past it, and it downloads again.
        prefs(app).edit().putLong("ultima_checagem", System.currentTimeMillis() - 5 * 3600_000L).apply();
        a.focar(TEXTO, 0);
        assertFalse(apk.exists());
        prefs(app).edit().putLong("ultima_checagem", System.currentTimeMillis() - 7 * 3600_000L).apply();
        a.focar(TEXTO, 0);
        assertTrue(Atualizador.temApkPronto(app));

        shadowOf(a.config.getPackageManager()).setCanRequestPackageInstalls(true);
        // Closing the keyboard opens no install session at once; one exists after four seconds of
        // fake clock.
        a.esconder();
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        int sessao = ultimaSessao(app);
        // Clearing the started activities first means a null below proves the pending action
        // started nothing.
        shadowOf(a.config.getApplication()).clearNextStartedActivities();
        resultadoDoInstalador(app, sessao, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        // With the keyboard closed, a pending user action only sets precisa_confirmar; success
        // then removes the key entirely, not just sets it false.
        assertTrue(prefs(app).getBoolean("precisa_confirmar", false));
        assertNull(shadowOf(a.config.getApplication()).getNextStartedActivity());
        resultadoDoInstalador(app, sessao, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(prefs(app).contains("precisa_confirmar"));
    }

    @Test
    public void baixaOModeloComProgressoRetomaConfereOTamanhoEAvisaOErro() throws Exception {
        Inicio a = Inicio.abrir();
        List<String> avisos = new ArrayList<>();
        // Records every text the status line takes, so the whole progress sequence is compared,
        // not just the last message.
        a.linhaDeEstado().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int d) { }
            @Override public void onTextChanged(CharSequence s, int i, int c, int d) { }
            @Override public void afterTextChanged(Editable s) { avisos.add(s.toString()); }
        });
        String baixar = "Baixar o reconhecimento de voz (uma vez, usa internet)";
        a.passo(baixar);
        List<String> esperados = new ArrayList<>();
        for (int p = 0; p <= 100; p += 10) {
            esperados.add("Baixando o reconhecimento de voz, " + p + " por cento");
        }
        esperados.add("Reconhecimento de voz pronto. Toque no microfone para ditar.");
        assertEquals(esperados, avisos);
        File modelo = MotorVoz.arquivoModelo(a.config);
        assertEquals(MotorVoz.MODELO_TAMANHO, modelo.length());
        a.passo(baixar);
        assertEquals("O reconhecimento de voz já está baixado.", a.estado());

        assertTrue(modelo.delete());
        File parte = new File(modelo.getParentFile(), "modelo_voz.bin.part");
        try (RandomAccessFile f = new RandomAccessFile(parte, "rw")) {
            // A partial file of 95 percent, computed with the multiplication first, makes the
            // download resume, so progress starts at 95 instead of 0.
            f.setLength(MotorVoz.MODELO_TAMANHO * 95 / 100);
        }
        avisos.clear();
        a.passo(baixar);
        assertEquals(List.of("Baixando o reconhecimento de voz, 95 por cento",
                "Baixando o reconhecimento de voz, 100 por cento",
                "Reconhecimento de voz pronto. Toque no microfone para ditar."), avisos);
        assertEquals(MotorVoz.MODELO_TAMANHO, modelo.length());

        // With a complete file under the partial name, the stub answers 416; that code reaches the
        // status line and the partial file is kept.
        assertTrue(modelo.renameTo(parte));
        a.passo(baixar);
        assertEquals("Não consegui baixar o reconhecimento de voz: o servidor respondeu 416", a.estado());
        assertTrue(parte.exists());
    }

    @Test
    public void registroEnviadoFicaNoServidorERecusaDizOCodigo() throws Exception {
        // The stub stores each received log in this file, so it is removed first to compare only
        // this test's upload.
        File guardados = new File("stubs/run/registros.txt");
        Files.deleteIfExists(guardados.toPath());
        Inicio a = Inicio.abrir();
        a.passo("Ligar ou desligar o registro de toques (para achar letra dobrada)");
        a.focar(TEXTO, 0);
        a.passo("k");
        String registro = Diag.texto(a.config);
        a.passo("Enviar registro para o servidor");
        // The count comes from Diag.quantos, and the file must hold the log text plus one line
        // break.
        assertEquals("Registro enviado (" + Diag.quantos() + " eventos). Obrigado!", a.estado());
        assertEquals(registro + "\n", new String(Files.readAllBytes(guardados.toPath()),
                StandardCharsets.UTF_8));
        try {
            // A directory in place of the file makes the stub fail to store the log, and the
            // status line must show 507; finally removes the empty directory.
            Files.delete(guardados.toPath());
            assertTrue(guardados.mkdir());
            a.passo("Enviar registro para o servidor");
            assertEquals("O servidor não aceitou o registro (507).", a.estado());
        } finally {
            Files.deleteIfExists(guardados.toPath());
        }
    }

    private static void ouvido(String frase, boolean fim) {
        // Fires a final or partial speech result with this phrase on the latest recognizer, as the
        // parcial: and final: steps of Inicio do.
        ShadowSpeechRecognizer r = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(frase)));
        if (fim) r.triggerOnResults(b);
        else r.triggerOnPartialResults(b);
    }

    @Test
    public void corrigirComIaDitoAoTecladoTrocaOTextoDoCampo() {
        Inicio a = Inicio.abrir();
        shadowOf(a.config.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Atualizador.prefsModo(a.config).edit().putBoolean("mic_aberto", false).apply();
        a.focar(TEXTO, 0);
        a.passo("Ditar por voz");
        ouvido("corrigir com ia", true);
        // esperar waits until no thread runs app code, so the background AI call has finished
        // before the announcements are read.
        a.esperar();
        assertTrue(a.anuncios().contains("Nada para corrigir."));
        a.campo.setText("oi   tudo bem ,certo? sim");
        // The command matches in any case. The expected text has collapsed spaces and sentence
        // capitals, and keeps bem,certo unspaced.
        ouvido("corrigir com IA", true);
        a.esperar();
        assertEquals("Oi tudo bem,certo? Sim", a.texto());
        assertTrue(a.anuncios().contains("Texto corrigido com a IA."));
        ouvido("corrigir com ia", true);
        a.esperar();
        assertTrue(a.anuncios().contains("A IA não achou nada para corrigir."));
        ouvido("corrigir com ia", false);
        // Only a partial result precedes the move to a password field, where the refusal must be
        // announced.
        a.focar(TEXTO | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        assertTrue(a.anuncios().contains("Não corrijo campos de senha."));
    }
}
