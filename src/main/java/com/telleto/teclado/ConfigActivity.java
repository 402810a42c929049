/*
 * Builds a settings and practice screen in code: a scrolling column of headings, explanations and
 * buttons, with no layout file. Most buttons write one key to the shared preferences returned by
 * Atualizador.prefsModo. Every result goes through status() into one text view that screen readers
 * announce. The same screen offers text shortcuts stored through Dicionario, voice permission and
 * model download, update checks on each resume, and a diagnostic log from Diag that can be copied
 * or posted over HTTPS. A test field at the bottom lets the keyboard be tried in place.
 */
package com.telleto.teclado;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Tela de acessibilidade: passo a passo para ativar e ensaiar o teclado. */
public class ConfigActivity extends Activity {

    /**
     * Single message area shared by every button. It is created early so the click handlers can
     * refer to it, but it is placed in the layout only after the update section.
     */
    private TextView estado;
    /**
     * Kept so that a second update prompt is not stacked on top of a visible one, and so that
     * onPause can close it.
     */
    private AlertDialog dialogoAtualizar;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("Telleto Teclado");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0B1020"));
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels so the margin has the same physical size on any screen; at
        // density 2.0 this gives 40 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        l.setPadding(pad, pad, pad, pad);
        // Full width, and height grows to fit so the ScrollView can scroll.
        scroll.addView(l, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        l.addView(t("Telleto Teclado", 26, true));
        l.addView(t("Teclado em português feito para o TalkBack. "
                + "Nada do que você digita sai do celular.", 16, false));

        l.addView(t("Passo 1: ativar o teclado", 20, true));
        l.addView(b("Abrir configurações de teclados", v -> startActivity(
                new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))));
        // Created here but added to the layout much lower down, so status messages appear below
        // the update buttons rather than at the top.
        estado = t("", 16, false);

        l.addView(t("Passo 2: escolher o Telleto Teclado", 20, true));
        l.addView(b("Escolher o teclado agora", v -> {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showInputMethodPicker();
        }));

        l.addView(t("Modo de digitação com o TalkBack", 20, true));
        l.addView(t("Dois toques: toque na tecla para ouvir e dê dois toques "
                + "para digitar. Um toque: passe o dedo pelas teclas para "
                + "ouvir e levante o dedo para digitar. No modo um toque, "
                + "deixe o TalkBack em Digitação padrão.", 15, false));
        // One preferences object captured by every toggle below. Diag.texto reads modo_um_toque
        // from the same place when it builds its header.
        SharedPreferences p = Atualizador.prefsModo(this);
        l.addView(b("Usar dois toques", v -> {
            p.edit().putBoolean("modo_um_toque", false).apply();
            status("Modo dois toques ligado.");
        }));
        l.addView(b("Usar um toque", v -> {
            p.edit().putBoolean("modo_um_toque", true).apply();
            status("Modo um toque ligado.");
        }));

        l.addView(t("Aparência e sensações", 20, true));
        l.addView(b("Teclas normais", v -> {
            // Stores a bare number, 54 for normal and 68 for large keys. The unit is whatever the
            // code that reads altura_tecla applies.
            p.edit().putInt("altura_tecla", 54).apply();
            status("Teclas normais.");
        }));
        l.addView(b("Teclas grandes", v -> {
            p.edit().putInt("altura_tecla", 68).apply();
            status("Teclas grandes.");
        }));
        l.addView(b("Ligar ou desligar a vibração", v -> {
            // Toggle pattern used throughout: read the current value with its default, invert it,
            // write it with apply(), which saves in the background. With a default of true, the
            // first press on a fresh install switches the feature off. For falar_palavra,
            // confirmar_envio and diag, which default to false, the first press switches it on.
            boolean novo = !p.getBoolean("vibrar", true);
            p.edit().putBoolean("vibrar", novo).apply();
            status(novo ? "Vibração ligada." : "Vibração desligada.");
        }));
        l.addView(b("Ligar ou desligar o som das teclas", v -> {
            boolean novo = !p.getBoolean("som", true);
            p.edit().putBoolean("som", novo).apply();
            status(novo ? "Som das teclas ligado." : "Som das teclas desligado.");
        }));
        l.addView(b("Esquecer as palavras que o teclado aprendeu", v -> {
            // Removes the saved key and also notifies Dicionario. The message tells the user the
            // change takes effect from now on.
            p.edit().remove("aprendidas").apply();
            Dicionario.esquecerAprendidas();
            status("Palavras aprendidas apagadas. Vale a partir de agora.");
        }));

        l.addView(t("Escrita", 20, true));
        l.addView(b("Ligar ou desligar a correção automática (voce vira você)", v -> {
            boolean novo = !p.getBoolean("autocorrigir", true);
            p.edit().putBoolean("autocorrigir", novo).apply();
            status(novo ? "Correção automática ligada." : "Correção automática desligada.");
        }));
        l.addView(b("Ligar ou desligar a leitura da palavra ao dar espaço", v -> {
            boolean novo = !p.getBoolean("falar_palavra", false);
            p.edit().putBoolean("falar_palavra", novo).apply();
            status(novo ? "O teclado vai falar cada palavra que você escrever."
                        : "Leitura da palavra desligada.");
        }));
        l.addView(b("Ligar ou desligar a pontuação falada "
                + "(diga vírgula, ponto final, nova linha)", v -> {
            boolean novo = !p.getBoolean("pontuacao_voz", true);
            p.edit().putBoolean("pontuacao_voz", novo).apply();
            status(novo ? "Pontuação falada ligada." : "Pontuação falada desligada.");
        }));
        l.addView(b("Microfone sempre aberto no ditado (ligado: não fecha nas pausas; "
                + "desligado: usa o reconhecimento do Android)", v -> {
            boolean novo = !p.getBoolean("mic_aberto", true);
            p.edit().putBoolean("mic_aberto", novo).apply();
            status(novo ? "Microfone sempre aberto ligado. O texto aparece depois de "
                        + "cada pausa na sua fala. Na primeira vez baixa o "
                        + "reconhecimento de voz."
                        : "Microfone sempre aberto desligado. Volta o ditado do "
                        + "Android, com palavras ao vivo.");
        }));
        l.addView(b("Ditado com IA, mais preciso (ligado: manda o áudio de cada frase "
                + "para a IA; desligado: só o reconhecimento do aparelho)", v -> {
            boolean novo = !p.getBoolean("ia_voz", true);
            p.edit().putBoolean("ia_voz", novo).apply();
            status(novo ? "Ditado com IA ligado. Precisa de internet; sem internet "
                        + "usa o reconhecimento do aparelho, se estiver baixado."
                        : "Ditado com IA desligado. O áudio não sai do celular.");
        }));
        l.addView(b("Ligar ou desligar os comandos de voz (apagar palavra, enviar, "
                + "desfazer)", v -> {
            boolean novo = !p.getBoolean("comandos_voz", true);
            p.edit().putBoolean("comandos_voz", novo).apply();
            status(novo ? "Comandos de voz ligados. Diga: apagar palavra, apagar tudo, "
                        + "desfazer, enviar, ler tudo, inserir data, inserir hora."
                        : "Comandos de voz desligados.");
        }));
        l.addView(b("Ligar ou desligar a conferência antes de enviar", v -> {
            boolean novo = !p.getBoolean("confirmar_envio", false);
            p.edit().putBoolean("confirmar_envio", novo).apply();
            status(novo ? "Ao tocar em enviar, o teclado lê a mensagem e só envia "
                        + "no segundo toque." : "Conferência antes de enviar desligada.");
        }));

        l.addView(t("Atalhos de texto", 20, true));
        l.addView(t("Escreva uma abreviação e o texto que ela vira. "
                + "Ao dar espaço depois da abreviação, o teclado troca pelo texto. "
                + "Dentro do texto você pode usar {data} e {hora}.", 15, false));
        final EditText atalhoSigla = new EditText(this);
        atalhoSigla.setHint("Abreviação, por exemplo bd");
        atalhoSigla.setTextColor(Color.WHITE);
        atalhoSigla.setHintTextColor(Color.parseColor("#9AA3C7"));
        atalhoSigla.setSingleLine(true);
        l.addView(atalhoSigla);
        final EditText atalhoTexto = new EditText(this);
        atalhoTexto.setHint("Texto completo, por exemplo Bom dia, tudo bem?");
        atalhoTexto.setTextColor(Color.WHITE);
        atalhoTexto.setHintTextColor(Color.parseColor("#9AA3C7"));
        l.addView(atalhoTexto);
        l.addView(b("Salvar atalho", v -> {
            String sigla = atalhoSigla.getText().toString().trim();
            String textoCompleto = atalhoTexto.getText().toString().trim();
            // Both inputs are trimmed first, so " bd " is stored as "bd". The abbreviation is
            // refused if it is empty or contains a space or '=', so "b d" and "a=b" fail. The full
            // text may contain inner spaces.
            if (sigla.isEmpty() || textoCompleto.isEmpty()
                    || sigla.contains("=") || sigla.contains(" ")) {
                status("Escreva uma abreviação sem espaços e o texto completo.");
                return;
            }
            Dicionario.salvarAtalho(this, sigla, textoCompleto);
            // The inputs are cleared only after a successful save, so a rejected entry stays on
            // screen to be corrected.
            atalhoSigla.setText("");
            atalhoTexto.setText("");
            status("Atalho salvo: " + sigla + " vira " + textoCompleto);
        }));
        l.addView(b("Ler meus atalhos", v -> {
            java.util.List<String> lista = Dicionario.listarAtalhos(this);
            // The entries are joined with ". ", so entries a and b are spoken as "a. b", with a
            // pause between them.
            status(lista.isEmpty()
                    ? "Você ainda não tem atalhos."
                    : TextUtils.join(". ", lista));
        }));
        l.addView(b("Apagar todos os atalhos", v -> {
            Dicionario.apagarAtalhos(this);
            status("Atalhos apagados.");
        }));

        l.addView(t("Passo 3: ditado por voz", 20, true));
        l.addView(t("Toque no microfone e fale: as palavras aparecem "
                + "enquanto você fala. Ele não para nas pausas; toque "
                + "de novo no microfone para terminar. O ditado usa o "
                + "reconhecimento de voz do Android. Para funcionar "
                + "sem internet, baixe o português nas configurações "
                + "de voz do Google.", 15, false));
        l.addView(b("Permitir o microfone", v -> {
            // If the permission is already granted, the button only reports that. Otherwise it
            // opens the system permission dialog with request code 1.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                status("O microfone já está permitido.");
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }));
        l.addView(b("Baixar o reconhecimento de voz (uma vez, usa internet)", v -> {
            // The download is skipped when the model is already present. In the listener, status
            // and error messages both go to the message area, and recognized text is ignored
            // because nothing is dictated on this screen.
            if (MotorVoz.modeloPronto(this)) {
                status("O reconhecimento de voz já está baixado.");
            } else {
                MotorVoz.baixarModelo(this, new MotorVoz.Ouvinte() {
                    @Override
                    public void aoStatus(String msg) { status(msg); }
                    @Override
                    public void aoTexto(String t) { }
                    @Override
                    public void aoErro(String msg) { status(msg); }
                });
            }
        }));

        l.addView(t("Atualização do teclado", 20, true));
        l.addView(t("Versão instalada: " + Atualizador.nomeInstalado(this), 15, false));
        l.addView(b("Procurar atualização agora", v -> {
            status("Procurando atualização…");
            // Each message from the check is shown as it arrives. When the callback reports
            // pronto, installation starts at once without a prompt.
            Atualizador.verificarEBaixar(this, true, (msg, pronto) -> {
                status(msg);
                if (pronto) instalarAtualizacao();
            });
        }));
        // Abre o ajuste do sistema que permite a este app instalar atualizações.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The per-app "install unknown apps" setting exists only from API 26. The package: URI
            // opens this app's own entry instead of the general list.
            l.addView(b("Permitir atualizar sozinho (Permitir desta fonte)", v ->
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())))));
        }
        // A polite live region makes accessibility services read each new status text when it
        // changes, without moving focus away from the pressed button.
        estado.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        l.addView(estado);

        // Registro para diagnóstico. Fica desligado até a pessoa ligar.
        l.addView(t("Registro para achar problemas", 20, true));
        l.addView(b("Ligar ou desligar o registro de toques (para achar letra dobrada)", v -> {
            boolean novo = !p.getBoolean("diag", false);
            p.edit().putBoolean("diag", novo).apply();
            // Sets the volatile flag that Diag.log checks, so logging starts or stops at once
            // without rereading preferences. Clearing on enable means the log holds only events
            // from this session onward. Diag keeps at most 600 lines and drops the oldest.
            Diag.ligado = novo;
            if (novo) Diag.limpar();
            status(novo
                ? "Registro ligado. Digite normalmente até o problema acontecer, "
                  + "depois toque em Copiar registro. O registro não guarda as letras."
                : "Registro desligado.");
        }));
        // Envio direto para o servidor, por HTTPS.
        l.addView(b("Enviar registro para o servidor", v -> {
            status("Enviando o registro…");
            // The log text and its count are captured on the main thread before the worker starts.
            // They come from two separate synchronized calls, so an event logged in between can
            // make the count differ from the text.
            final String registro = Diag.texto(this);
            final int quantos = Diag.quantos();
            // Network access runs on its own thread because Android throws
            // NetworkOnMainThreadException for network calls on the main thread.
            new Thread(() -> {
                String resultado;
                java.net.HttpURLConnection c = null;
                try {
                    java.net.URL url = new java.net.URL(
                            "https://registro.example/teclado-ia/registro");
                    c = (java.net.HttpURLConnection) url.openConnection();
                    c.setRequestMethod("POST");
                    // Waits up to 8 seconds to connect and 15 seconds for the response before the
                    // catch below handles the failure.
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(15000);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    // try-with-resources closes the request body before getResponseCode() sends it
                    // and waits for the reply.
                    try (java.io.OutputStream os = c.getOutputStream()) {
                        os.write(registro.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    int codigo = c.getResponseCode();
                    // Only HTTP 200 counts as success. Any other code, such as 500, is shown to
                    // the user with its number.
                    resultado = codigo == 200
                            ? "Registro enviado (" + quantos + " eventos). Obrigado!"
                            : "O servidor não aceitou o registro (" + codigo + ").";
                } catch (Throwable t) {
                    // Any failure, including timeouts and missing network, produces the same plain
                    // message. The finally block still disconnects.
                    resultado = "Não consegui enviar o registro. Verifique a internet.";
                } finally {
                    if (c != null) c.disconnect();
                }
                final String finalResultado = resultado;
                // The result is handed back to the main thread because views may only be changed
                // there.
                runOnUiThread(() -> status(finalResultado));
            }, "AstroRegistro").start();
        }));
        l.addView(b("Copiar registro (para colar numa conversa)", v -> {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                // The copied text is Diag.texto: a header with the installed version, device,
                // Android release, touch exploration state and one-touch mode, followed by one
                // timestamped line per event.
                cm.setPrimaryClip(android.content.ClipData.newPlainText(
                        "Registro do teclado", Diag.texto(this)));
            }
            status("Registro copiado: " + Diag.quantos()
                    + " eventos. Cole numa conversa para enviar.");
        }));
        l.addView(b("Limpar registro", v -> {
            Diag.limpar();
            status("Registro limpo.");
        }));

        l.addView(t("Teste aqui", 20, true));
        // Campo simples para testar o teclado.
        final EditText campo = new EditText(this);
        campo.setHint("Toque aqui e digite");
        campo.setTextColor(Color.WHITE);
        campo.setHintTextColor(Color.parseColor("#9AA3C7"));
        campo.setMinLines(3);
        campo.setGravity(Gravity.TOP);
        // Multi-line text with sentence capitalization, so the keyboard can be tried with these
        // common field flags.
        campo.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        l.addView(campo);

        // The whole tree is attached in one step, after all views and handlers exist.
        setContentView(scroll);
    }

    private void status(String s) {
        // The null check covers any call made before onCreate has created the message area.
        if (estado != null) estado.setText(s);
    }

    /** Instala a atualização baixada. Se o sistema pedir permissão, avisa: o
     *  botão "Permitir desta fonte" resolve, depois basta voltar aqui. */
    private void instalarAtualizacao() {
        // From API 26, this app needs the user's per-app permission to install packages. Without
        // it, the method only explains which button to use and stops. On older versions it goes
        // straight to installing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            status("Atualização baixada. Toque em Permitir atualizar sozinho, "
                    + "ative a chave e volte aqui.");
            return;
        }
        // The boolean returned by Atualizador.instalar chooses the message. The outcome of the
        // installation itself arrives later in InstalacaoReceiver, which records errors or pending
        // confirmation in Atualizador.PREFS.
        status(Atualizador.instalar(this, false)
                ? "Instalando a atualização…"
                : "Não consegui instalar a atualização.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ao voltar à tela, procura atualização e pergunta se quer instalar.
        Atualizador.verificarEBaixar(this, true, (msg, pronto) -> {
            if (pronto) perguntarAtualizar(msg);
        });
    }

    private void perguntarAtualizar(String msg) {
        // Skipping a closing activity avoids showing a dialog on a window that is about to be
        // destroyed.
        if (isFinishing()) return;
        // The callback can report a ready update again while the earlier prompt is still open;
        // this keeps it to one dialog.
        if (dialogoAtualizar != null && dialogoAtualizar.isShowing()) return;
        dialogoAtualizar = new AlertDialog.Builder(this)
                .setTitle("Nova versão do teclado")
                .setMessage(msg + "\nQuer atualizar agora?")
                .setPositiveButton("Atualizar agora",
                        (d, w) -> instalarAtualizacao())
                .setNegativeButton("Depois", null)
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fecha o aviso de atualização ao sair da tela.
        if (dialogoAtualizar != null && dialogoAtualizar.isShowing()) {
            dialogoAtualizar.dismiss();
        }
    }

    /**
     * Text size is set in sp, so it follows the user's font scale. The padding of 18 above and 8
     * below is in raw pixels and is not scaled by density.
     */
    private TextView t(String s, float sp, boolean destaque) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(Color.WHITE);
        if (destaque) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, 18, 0, 8);
        return tv;
    }

    private Button b(String s, View.OnClickListener c) {
        Button bt = new Button(this);
        bt.setText(s);
        // Keeps labels in their written case instead of the theme's capitals, so they look as
        // written and are read as ordinary text.
        bt.setAllCaps(false);
        bt.setOnClickListener(c);
        return bt;
    }
}
