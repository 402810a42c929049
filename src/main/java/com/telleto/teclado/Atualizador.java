package com.telleto.teclado;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Atualizador do Telleto Teclado: checa o servidor, baixa o APK novo em segundo
 * plano e o instala pelo PackageInstaller.
 */
public final class Atualizador {

    private Atualizador() {}

    /** Preferências compartilhadas. */
    public static final String PREFS = "astro_teclado";

    /**
     * Preferências de modo, guardadas na área protegida do aparelho.
     */
    public static SharedPreferences prefsModo(Context c) {
        // A área protegida pode ser lida mesmo antes do desbloqueio.
        Context seguro = c.isDeviceProtectedStorage()
                ? c : c.createDeviceProtectedStorageContext();
        return seguro.getSharedPreferences("astro_teclado_modo", Context.MODE_PRIVATE);
    }

    /** Página que informa a versão mais nova. */
    private static final String URL_VERSAO =
            "https://downloads.example/teclado/teclado_version.json";
    /** APK do Telleto Teclado. */
    private static final String URL_APK =
            "https://downloads.example/teclado/TelletoTeclado.apk";

    /** A cada quanto tempo o teclado checa o servidor (6 horas). */
    private static final long INTERVALO_MS = 6L * 60L * 60L * 1000L;

    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static volatile boolean ocupado = false;

    public static File arquivoApk(Context c) {
        File pasta = new File(c.getFilesDir(), "update");
        if (!pasta.exists()) pasta.mkdirs();
        return new File(pasta, "TelletoTeclado.apk");
    }

    /** Versão que está instalada agora. */
    public static int versaoInstalada(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) {
            // On failure this is 0, so any positive server version counts as newer.
            return 0;
        }
    }

    public static String nomeInstalado(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /** Só no Android 12+ e com a permissão de instalar apps concedida. */
    public static boolean podeInstalarSozinho(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && c.getPackageManager().canRequestPackageInstalls();
    }

    /** Versão do APK baixado, lida do próprio arquivo. -1 se ele não serve. */
    private static int versaoDoArquivo(Context c, File apk) {
        PackageInfo p = c.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // An archive that cannot be parsed, or one with another package name, is never offered for
        // install.
        if (p == null || !c.getPackageName().equals(p.packageName)) return -1;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) p.getLongVersionCode() : p.versionCode;
    }

    /** Tem um APK mais novo que a versão instalada esperando para ser instalado? */
    public static boolean temApkPronto(Context c) {
        File apk = arquivoApk(c);
        // This is the same 30,000 byte minimum that baixar uses for a complete download.
        return apk.exists() && apk.length() > 30_000
                && versaoDoArquivo(c, apk) > versaoInstalada(c);
    }

    public interface Resultado {
        /** @param instalaAgora true quando o APK novo já foi baixado. */
        void aoTerminar(String mensagem, boolean instalaAgora);
    }

    /**
     * Checa o servidor e, se houver versão nova, baixa tudo em silêncio. Com
     * forcar = true ignora o intervalo de 6 horas entre checagens.
     */
    public static void verificarEBaixar(Context c, boolean forcar, Resultado callback) {
        final Context app = c.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: a check 5 hours ago gives 18,000,000 ms, under 21,600,000, so it returns here
        // without calling the callback. With no saved time the default 0 always passes.
        if (!forcar && System.currentTimeMillis() - prefs.getLong("ultima_checagem", 0L) < INTERVALO_MS) {
            return;
        }
        // While a check is running, a second call returns with no callback.
        if (ocupado) return;
        ocupado = true;

        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                // The time is saved before the request, so a failed check also waits the full 6
                // hours unless forcar is true.
                prefs.edit().putLong("ultima_checagem", System.currentTimeMillis()).apply();
                // Sem cache: o parâmetro t força uma resposta nova.
                con = (HttpURLConnection) new URL(URL_VERSAO + "?t=" + System.currentTimeMillis())
                        .openConnection();
                con.setConnectTimeout(6000);
                con.setReadTimeout(6000);
                con.setUseCaches(false);
                if (con.getResponseCode() != 200) {
                    throw new RuntimeException("servidor respondeu " + con.getResponseCode());
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    String linha;
                    while ((linha = r.readLine()) != null) sb.append(linha);
                }
                JSONObject info = new JSONObject(sb.toString());
                // A missing versionCode reads as 0, which is never above the installed version, so
                // it is reported as already up to date.
                int versaoServidor = info.optInt("versionCode", 0);
                String nomeVersao = info.optString("versionName", "");
                // Without apkUrl the fixed address is used.
                String urlApk = info.optString("apkUrl", URL_APK);

                if (versaoServidor <= versaoInstalada(app)) {
                    avisar(callback, "O teclado já está na versão mais nova.", false);
                    return;
                }

                // Só aceita endereço https.
                if (!urlApk.startsWith("https://")) {
                    throw new RuntimeException("endereço de atualização inválido");
                }
                baixar(app, urlApk);
                // baixar may have deleted the file, so success is decided by checking the file
                // again.
                if (temApkPronto(app)) {
                    avisar(callback, "Atualização " + nomeVersao + " baixada.", true);
                } else {
                    avisar(callback, "A atualização baixada não é válida.", false);
                }
            } catch (Exception e) {
                avisar(callback, "Não consegui verificar a atualização: " + e.getMessage(), false);
            } finally {
                // This runs on every exit, including the early return at the newest version, so
                // ocupado never stays true.
                ocupado = false;
                if (con != null) con.disconnect();
            }
        }, "AstroAtualiza").start();
    }

    /**
     * Baixa o APK para um arquivo provisório e só o renomeia para definitivo depois de
     * conferir que ele baixou por inteiro — assim nunca fica um APK pela metade para instalar.
     */
    private static void baixar(Context c, String urlApk) throws Exception {
        File destino = arquivoApk(c);
        File provisorio = new File(destino.getParentFile(), "TelletoTeclado.apk.part");
        if (provisorio.exists()) provisorio.delete();

        // Sem cache: o parâmetro t evita receber uma cópia antiga.
        HttpURLConnection con = (HttpURLConnection) new URL(urlApk + "?t=" + System.currentTimeMillis()).openConnection();
        try {
            con.setConnectTimeout(8000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            if (con.getResponseCode() != 200) {
                throw new RuntimeException("download: " + con.getResponseCode());
            }
            long esperado = con.getContentLengthLong();
            long baixado = 0;
            try (InputStream in = con.getInputStream();
                 FileOutputStream out = new FileOutputStream(provisorio)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    baixado += n;
                }
            }
            // Um APK cortado no meio não pode ser instalado.
            if (baixado < 30_000 || (esperado > 0 && baixado != esperado)) {
                provisorio.delete();
                throw new RuntimeException("download incompleto");
            }
        } finally {
            con.disconnect();
        }

        // The old APK is removed before the rename, so if the rename fails there is no final APK
        // and temApkPronto stays false.
        if (destino.exists()) destino.delete();
        if (!provisorio.renameTo(destino)) {
            throw new RuntimeException("não consegui salvar a atualização");
        }
        // Não é mais novo que o instalado: apaga.
        if (versaoDoArquivo(c, destino) <= versaoInstalada(c)) destino.delete();
    }

    /**
     * Instala o APK baixado por uma sessão do PackageInstaller.
     *
     * @return true se a sessão foi enviada com commit.
     *         false se não há APK pronto ou algo falhou; o erro fica em "erro_instalacao".
     */
    public static boolean instalar(Context c, boolean silencioso) {
        final Context app = c.getApplicationContext();
        File apk = arquivoApk(app);
        // Only a complete APK that is newer than the installed version reaches the session.
        if (!temApkPronto(app)) return false;

        PackageInstaller.Session sessao = null;
        try {
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(app.getPackageName());
            params.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Pede para instalar sem confirmação do usuário quando o sistema permitir.
                params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }

            int id = installer.createSession(params);
            sessao = installer.openSession(id);
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = sessao.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                // fsync makes the written bytes durable before the session is committed.
                sessao.fsync(out);
            }

            Intent retorno = new Intent(app, InstalacaoReceiver.class)
                    .setAction(InstalacaoReceiver.ACAO);
            retorno.putExtra("silencioso", silencioso);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android 12 a PendingIntent must declare its mutability; it is mutable here so
            // the installer can add the result status to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // The session id is used as the request code so each session gets its own
            // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of another
            // session still pending.
            PendingIntent ponteiro = PendingIntent.getBroadcast(app, id, retorno, flags);
            sessao.commit(ponteiro.getIntentSender());
            sessao.close();
            return true;
        } catch (Exception e) {
            if (sessao != null) {
                // A failure to abandon is ignored so the saved error is still the original one.
                try { sessao.abandon(); } catch (Exception ignored) {}
            }
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("erro_instalacao", String.valueOf(e.getMessage())).apply();
            return false;
        }
    }

    private static void avisar(Resultado callback, String mensagem, boolean instalaAgora) {
        if (callback == null) return;
        // The callback always runs on the main thread, even though the check runs on a background
        // thread.
        ui.post(() -> callback.aoTerminar(mensagem, instalaAgora));
    }
}
