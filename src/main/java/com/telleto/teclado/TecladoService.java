package com.telleto.teclado;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TecladoService extends InputMethodService {

    /* Três estados do shift:
     *  - OFF: próxima letra minúscula
     *  - UMA: próxima letra maiúscula, e volta para minúscula (toque simples)
     *  - FIXO: todas maiúsculas até desligar (caps lock, por dois toques rápidos) */
    private static final int SHIFT_OFF = 0;
    private static final int SHIFT_UMA = 1;
    private static final int SHIFT_FIXO = 2;
    private int shift = SHIFT_OFF;
    private long ultimoToqueShiftMs = 0;
    private final List<Button> teclasLetra = new ArrayList<>();

    /** ✏️ Ajuste estas cores se quiser. Formato: "#RRGGBB". */
    private static final int COR_FUNDO = Color.parseColor("#0B1020");
    private static final int COR_TECLA = Color.parseColor("#1C2444");
    private static final int COR_TECLA_APERTADA = Color.parseColor("#4338CA");
    private static final int COR_ESPECIAL = Color.parseColor("#312E81");
    private static final int COR_ENTER = Color.parseColor("#7C3AED");
    private static final int COR_VOZ = Color.parseColor("#0F766E");

    /** ✏️ Linhas da camada de letras. Teclas com acentos os mostram ao
     *  pressionar e segurar. */
    private static final String[][] LETRAS = {
            {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l", "ç"},
            {"SHIFT", "z", "x", "c", "v", "b", "n", "m", "BACK"},
    };

    /** ✏️ Números e símbolos mais usados (camada de símbolos). */
    private static final String[][] SIMBOLOS = {
            {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
            {"@", "#", "$", "%", "&", "-", "+", "(", ")", "/"},
            {"*", "\"", "'", ":", ";", "!", "?", "_", "=", "~"},
            {"\\", "[", "]", "{", "}", "<", ">", "€", "BACK"},
    };

    /** Emojis comuns. 10 por linha, como o resto do teclado. */
    private static final String[][] EMOJIS = {
            {"😀", "😂", "🥰", "😍", "😘", "😊", "😉", "😎", "🤗", "😢"},
            {"😭", "😡", "😱", "🤔", "😴", "🙄", "😅", "🤣", "😇", "🥳"},
            {"👍", "👎", "👏", "🙏", "💪", "👋", "🤝", "✌", "👌", "🙌"},
            {"❤", "💔", "🔥", "⭐", "🎉", "🎁", "☀", "🌙", "🚀", "BACK"},
    };

    /** ✏️ Acentos e sinais que aparecem com PRESSIONAR E SEGURAR na tecla. */
    private static final Map<String, String[]> ACENTOS = new HashMap<>();

    static {
        ACENTOS.put("a", new String[]{"á", "à", "â", "ã", "ä"});
        ACENTOS.put("e", new String[]{"é", "è", "ê", "ë"});
        ACENTOS.put("i", new String[]{"í", "ì", "î", "ï"});
        ACENTOS.put("o", new String[]{"ó", "ò", "ô", "õ", "ö"});
        ACENTOS.put("u", new String[]{"ú", "ù", "û", "ü"});
        ACENTOS.put("c", new String[]{"ç"});
        ACENTOS.put("n", new String[]{"ñ"});
        ACENTOS.put("y", new String[]{"ý", "ÿ"});

        // Nos números e sinais, os toques longos dão expoentes e sinais parecidos.
        ACENTOS.put("1", new String[]{"¹"});
        ACENTOS.put("2", new String[]{"²"});
        ACENTOS.put("3", new String[]{"³"});
        ACENTOS.put("0", new String[]{"°"});
        ACENTOS.put(".", new String[]{",", "?", "!", ":", ";", "…", "\"", "'"});
        ACENTOS.put("-", new String[]{"_", "–", "—"});
        ACENTOS.put("$", new String[]{"€", "£", "¥"});
    }

    private static final int R_ID_MODO = 2131689473;
    private static final int R_ID_APAGAR_PALAVRA = 2131689474;
    private static final int R_ID_APAGAR_TUDO = 2131689475;
    private static final int R_ID_DESFAZER = 2131689476;
    private static final int R_ID_PALAVRA_ANT = 2131689477;
    private static final int R_ID_PALAVRA_PROX = 2131689478;
    private static final int R_ID_INICIO = 2131689479;
    private static final int R_ID_FIM = 2131689480;
    private static final int R_ID_CONFIG = 2131689481;
    private static final int R_ID_LER_PALAVRA = 2131689482;
    private static final int R_ID_LER_FRASE = 2131689483;
    private static final int R_ID_LER_TUDO = 2131689484;
    private static final int R_ID_CONTAR = 2131689485;

    private android.widget.LinearLayout raiz;
    private android.widget.Button teclaCamada;
    private android.widget.Button teclaEnter;
    private Button teclaShift;

    private Button teclaVoz;

    private PopupWindow popupAcentos;

    private boolean camadaEmoji = false;
    private long ultimoEspacoMs = 0;

    private final android.os.Handler handler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    private boolean camadaSimbolos = false;

    private boolean campoSenha = false;
    private boolean repetindoApagar = false;
    private String envioConferido = null;
    private long envioConferidoMs = 0;
    private boolean sugestoesAtivas = false;
    private final Button[] botoesSugestao = new Button[3];

    /** Altura-base da tecla em dp, lida das opções. */
    private int alturaTecla = 54;
    private boolean vibrarTeclas = true;
    private boolean somTeclas = true;

    /** Último texto apagado, para o "desfazer apagar".
     *  Acumula apagadas muito próximas — um toque longo de apagar
     *  chama o apagar muitas vezes seguidas. */
    private String apagadoRecente = "";
    private long apagadoMs = 0;

    /** Voz que ficou ligada com o teclado fora da tela é encerrada
     *  15 segundos depois de o teclado sumir. */
    private final Runnable encerrarMicParado = () -> {
        if (isInputViewShown()) return; // ainda está à vista, tudo normal
        if (VozRapida.estaOuvindo()) VozRapida.cancelar();
        if (MotorVoz.estaGravando()) MotorVoz.parar();
    };

    /** Assinatura da forma já montada; o teclado só é remontado
     *  quando a forma muda de fato. */
    private String assinaturaMontada = "";
    /** Estado de maiúscula aplicado por último aos rótulos; -1 força reaplicar. */
    private int rotulosMaiuscula = -1;

    /** Modo um toque, lido das preferências a cada exibição do teclado. */
    private boolean modoUmToqueCache = false;
    private String sugestaoAnterior = "\u0000";
    /** Uma correção pela IA de cada vez. */
    private volatile boolean corrigindoIa = false;
    /** Última tecla que digitou e quando, para barrar clique duplo. */
    private View ultimaTeclaDigitada = null;
    private long ultimaTeclaMs = 0;

    @Override
    public android.view.View onCreateInputView() {
        montarTeclado();
        return raiz;
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    @Override
    public void onStartInputView(android.view.inputmethod.EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        handler.removeCallbacks(encerrarMicParado);
        try { Diag.ligado = prefsModo().getBoolean("diag", false); }
        catch (Throwable ignorado) {}
        Diag.log("teclado aberto");
    
        int classe = info.inputType & android.text.InputType.TYPE_MASK_CLASS;
        int variacao = info.inputType & android.text.InputType.TYPE_MASK_VARIATION;

        campoSenha = classe == android.text.InputType.TYPE_CLASS_TEXT
                && (variacao == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variacao == android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variacao == android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

        // Sem sugestões em senha, e-mail, endereço, filtro ou campo que as dispensa.
        sugestoesAtivas = classe == android.text.InputType.TYPE_CLASS_TEXT
                && !campoSenha
                && variacao != android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                && variacao != android.text.InputType.TYPE_TEXT_VARIATION_URI
                && variacao != android.text.InputType.TYPE_TEXT_VARIATION_FILTER
                && (info.inputType & android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0;

        boolean temNumero = classe == android.text.InputType.TYPE_CLASS_NUMBER
                || classe == android.text.InputType.TYPE_CLASS_PHONE;
        // Em campo de senha o ditado em andamento é cancelado.
        if (campoSenha && VozRapida.estaOuvindo()) VozRapida.cancelar();
        if (campoSenha && MotorVoz.estaGravando()) MotorVoz.parar();
        camadaSimbolos = temNumero;
        camadaEmoji = false;
        shift = SHIFT_OFF;

        carregarOpcoes();
        modoUmToqueCache = lerModoUmToque();
        String assinaturaAtual = camadaSimbolos + "|" + sugestoesAtivas + "|"
                + campoSenha + "|" + alturaTecla;

        // Só remonta quando a forma muda; senão apenas reaplica os rótulos.
        if (raiz != null && !assinaturaAtual.equals(assinaturaMontada)) montarTeclado();
        else if (raiz != null) rotulosMaiuscula = -1; // o campo novo começa de novo
        atualizarMaiusculaAutomatica();
        atualizarTeclaEnter();
        atualizarTeclaVoz();

        if (aparelhoDesbloqueado())
            Atualizador.verificarEBaixar(this, false, null);
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        fecharPopup();
        repetindoApagar = false;
        // Com a tela trancada não se grava, não se reconhece nem se instala nada.
        if (!aparelhoDesbloqueado()) return;

        limparComposicaoVoz(false); // nada de trecho provisório preso no campo
        // Voz em segundo plano não pode ficar ligada depois do teclado.
        handler.removeCallbacks(encerrarMicParado);
        if (VozRapida.estaOuvindo() || MotorVoz.estaGravando())
            handler.postDelayed(encerrarMicParado, 15_000);

        // Só se instala depois de o teclado já ter saído da tela.
        Context contexto = getApplicationContext();
        handler.postDelayed(() -> {
            if (MotorVoz.estaGravando() || MotorVoz.estaOcupado()
                    || VozRapida.estaOuvindo()) return;
            if (!Atualizador.podeInstalarSozinho(contexto)) return;
            if (!Atualizador.temApkPronto(contexto)) return;
            if (getWindow() == null || isInputViewShown()) return;
            Atualizador.instalar(contexto, true);
        }, 4000);
    }

    @Override
    public void onDestroy() {
        VozRapida.cancelar();
        MotorVoz.descarregar();
        super.onDestroy();
    }

    // ================== teclado na tela ==================

    /** Converte dp em pixels. */
    private int dp(float medida) {
        return Math.round(medida * getResources().getDisplayMetrics().density);
    }

    /** Constrói ou reconstrói o teclado inteiro conforme a camada atual. */
    private void montarTeclado() {
        if (raiz == null) {
            raiz = new RaizTeclado(this);
            raiz.setOrientation(android.widget.LinearLayout.VERTICAL);
            raiz.setBackgroundColor(COR_FUNDO);
            raiz.setPadding(dp(2), dp(3), dp(2), dp(5));
            raiz.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        raiz.removeAllViews();
        teclasLetra.clear();
        teclaShift = null;
        rotulosMaiuscula = -1; // botões novos começam na minúscula
        sugestaoAnterior = "\u0000"; // as sugestões voltam em branco
        carregarOpcoes();

        // A forma deste teclado: camada, sugestões, senha e tamanho.
        assinaturaMontada = camadaSimbolos + "|" + sugestoesAtivas + "|"
                + campoSenha + "|" + alturaTecla;

        // Linhas de teclas, escolhidas pela camada atual.
        String[][] planilha = camadaEmoji ? EMOJIS : camadaSimbolos ? SIMBOLOS : LETRAS;
        assinaturaMontada += camadaEmoji ? "|emoji" : "";
        raiz.addView(barraDeSugestoes());

        raiz.addView(barraDeEdicao());
        for (String[] linhaTeclas : planilha) {
            android.widget.LinearLayout linha = novaLinha();
            for (String letra : linhaTeclas) linha.addView(criarTecla(letra));
            raiz.addView(linha);
        }
        raiz.addView(linhaDeBaixo());
        atualizarRotulos();
    }

    private android.content.SharedPreferences prefsModo() {
        return Atualizador.prefsModo(this);
    }

    /** Até o desbloqueio do aparelho, preferências e arquivos protegidos
     *  ficam de fora. */
    private boolean aparelhoDesbloqueado() {
        android.os.UserManager um =
                (android.os.UserManager) getSystemService(Context.USER_SERVICE);
        return um == null || um.isUserUnlocked();
    }

    /** Lê a escolha da pessoa: um toque para escrever ou dois toques. */
    private boolean lerModoUmToque() {
        try {
            return prefsModo().getBoolean("modo_um_toque", false);
        } catch (Throwable ignorado) {
            return false;
        }
    }

    /** Gira o interruptor do jeito de escrever: dois toques, ou passa-se
     *  o dedo e levanta-se onde estiver a letra. */
    private void alternarModo() {
        boolean atual = modoUmToque();
        modoUmToqueCache = !atual;
        prefsModo().edit().putBoolean("modo_um_toque", !atual).apply();

        anunciar(!atual
                ? "Modo um toque: passe o dedo para ouvir a tecla e levante o dedo para digitar."
                : "Modo dois toques: toque para ouvir a tecla e dê dois toques para digitar.");
    }

    private android.widget.LinearLayout novaLinha() {
        android.widget.LinearLayout linha = new android.widget.LinearLayout(this);
        linha.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        linha.setGravity(android.view.Gravity.CENTER);
        linha.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return linha;
    }

    /** Executa um comando reconhecido na fala. */
    private void executarComandoFalado(String comando) {
        switch (comando) {
            case "selecionar_tudo":
                menuDeTexto(android.R.id.selectAll, "Tudo selecionado");
                break;
            case "copiar":
                menuDeTexto(android.R.id.selectAll, "Tudo selecionado");
                menuDeTexto(android.R.id.copy, "Copiado");
                break;
            case "enviar":
                aoTocarEnter();
                break;
            case "apagar_palavra":
                apagarPalavra();
                break;
            case "corrigir":
                corrigirTudo();
                break;
            case "ler":
                lerTudo();
                break;
            case "data":
                inserirTexto(Dicionario.dataDeHoje());
                break;
            case "hora":
                inserirTexto(Dicionario.horaAgora());
                break;
            case "colar":
                menuDeTexto(android.R.id.paste, "Colado");
                break;
            case "apagar_tudo":
                apagarTudo();
                break;
            case "corrigir_ia":
                corrigirComIa();
                break;
            case "desfazer":
                desfazerApagar();
                break;
            default:
                break;
        }
    }

    private void inserirTexto(String t) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.commitText(t, 1);
        anunciar("Digitado: " + t);
        atualizarMaiusculaAutomatica();
    }

    /** O texto do campo, antes e depois do cursor. Vazio em campo de senha. */
    private String textoTodo() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || campoSenha) return "";
        CharSequence antes = ic.getTextBeforeCursor(3000, 0);
        CharSequence depois = ic.getTextAfterCursor(3000, 0);
        return (antes == null ? "" : antes.toString())
                + (depois == null ? "" : depois.toString());
    }

    private void lerTudo() {
        if (campoSenha) {
            anunciar("Não leio campos de senha.");
            return;
        }
        String todo = textoTodo();
        anunciar(todo.trim().isEmpty() ? "O campo está vazio." : todo);
    }

    private void lerUltimaPalavra() {
        if (campoSenha) {
            anunciar("Não leio campos de senha.");
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        CharSequence antes = ic == null ? null : ic.getTextBeforeCursor(80, 0);
        String t = antes == null ? "" : antes.toString().trim();
        int inicio = Math.max(t.lastIndexOf(' '), t.lastIndexOf('\n')) + 1;
        anunciar(t.isEmpty() ? "Nada escrito antes do cursor." : t.substring(inicio));
    }

    private void lerUltimaFrase() {
        if (campoSenha) {
            anunciar("Não leio campos de senha.");
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        CharSequence antes = ic == null ? null : ic.getTextBeforeCursor(600, 0);
        String t = antes == null ? "" : antes.toString().trim();
        if (t.isEmpty()) {
            anunciar("Nada escrito antes do cursor.");
            return;
        }
        // Ignora a pontuação final da própria frase ao procurar o começo dela.
        String semFinal = t.substring(0, t.length() - 1);
        int inicio = Math.max(Math.max(semFinal.lastIndexOf('.'), semFinal.lastIndexOf('!')),
                Math.max(semFinal.lastIndexOf('?'), semFinal.lastIndexOf('\n'))) + 1;
        anunciar(t.substring(inicio).trim());
    }

    private void contarTexto() {
        if (campoSenha) {
            anunciar("Não conto campos de senha.");
            return;
        }
        String t = textoTodo().trim();
        int palavras = t.isEmpty() ? 0 : t.split("\\s+").length;
        anunciar(t.length() + " caracteres e " + palavras
                + (palavras == 1 ? " palavra." : " palavras."));
    }

    private void abrirConfiguracoes() {
        if (!aparelhoDesbloqueado()) {
            anunciar("Desbloqueie o aparelho para abrir as configurações.");
            return;
        }
        try {
            startActivity(new Intent(this, ConfigActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            anunciar("Não consegui abrir as configurações.");
        }
    }

    /** Lê altura das teclas, vibração e som das preferências. */
    private void carregarOpcoes() {
        try {
            SharedPreferences prefs = prefsModo();
            alturaTecla = prefs.getInt("altura_tecla", 54);
            vibrarTeclas = prefs.getBoolean("vibrar", true);
            somTeclas = prefs.getBoolean("som", true);
        } catch (Throwable ignorado) {}
    }

    /** Faixa de três sugestões acima das teclas. */
    private android.widget.LinearLayout barraDeSugestoes() {
        android.widget.LinearLayout barra = novaLinha();
        for (int i = 0; i < 3; i++) {
            Button b = tecla("", 1.0f, COR_TECLA, 16);
            b.setVisibility(View.INVISIBLE);
            b.setOnClickListener(v -> {
                feedback(v);
                aplicarSugestao(String.valueOf(b.getText()));
            });
            botoesSugestao[i] = b;
            barra.addView(b);
        }
        if (!sugestoesAtivas) barra.setVisibility(View.GONE);
        return barra;
    }

    /** ✏️ A área de edição de texto: setas, selecionar, copiar, colar, ler
     *  e emojis. Ações extras do TalkBack movem por palavra, vão aos extremos
     *  e leem partes do texto. */
    private android.widget.LinearLayout barraDeEdicao() {
        android.widget.LinearLayout barra = novaLinha();
        android.widget.Button palavraAntes = botaoEdicao("◀", "Cursor para a esquerda", 1.0f,
                () -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT));
        acoesExtras(palavraAntes,
                new int[]{R_ID_PALAVRA_ANT, R_ID_INICIO},
                new String[]{"Palavra anterior", "Ir para o início do texto"},
                new Runnable[]{() -> moverPalavra(false), () -> irParaExtremo(false)});
        barra.addView(palavraAntes);
        android.widget.Button palavraDepois = botaoEdicao("▶", "Cursor para a direita", 1.0f,
                () -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT));
        acoesExtras(palavraDepois,
                new int[]{R_ID_PALAVRA_PROX, R_ID_FIM},
                new String[]{"Próxima palavra", "Ir para o fim do texto"},
                new Runnable[]{() -> moverPalavra(true), () -> irParaExtremo(true)});
        barra.addView(palavraDepois);
        barra.addView(botaoEdicao("tudo", "Selecionar tudo", 1.2f,
                () -> menuDeTexto(android.R.id.selectAll, "Tudo selecionado")));
        barra.addView(botaoEdicao("copiar", "Copiar", 1.4f,
                () -> menuDeTexto(android.R.id.copy, "Copiado")));
        barra.addView(botaoEdicao("colar", "Colar", 1.2f,
                () -> menuDeTexto(android.R.id.paste, "Colado")));
        android.widget.Button ler = botaoEdicao("ler", "Ler o texto que já escrevi", 1.1f, this::lerTexto);
        acoesExtras(ler, new int[]{R_ID_LER_PALAVRA, R_ID_LER_FRASE, R_ID_LER_TUDO, R_ID_CONTAR},
                new String[]{"Ler a última palavra", "Ler a última frase",
                        "Ler o texto todo", "Contar palavras e caracteres"},
                new Runnable[]{this::lerUltimaPalavra, this::lerUltimaFrase,
                        this::lerTudo, this::contarTexto});
        barra.addView(ler);

        // Alterna entre emojis e letras.
        boolean jaEmoji = camadaEmoji;
        barra.addView(botaoEdicao(jaEmoji ? "ABC" : "😀",
                jaEmoji ? "Voltar para as letras" : "Emojis", 1.1f,
                () -> {
                    camadaEmoji = !camadaEmoji;
                    camadaSimbolos = false;
                    montarTeclado();
                    anunciar(camadaEmoji ? "Emojis" : "Letras");
                }));
        return barra;
    }

    /** Um botão da barra de edição, com descrição para o leitor de tela. */
    private android.widget.Button botaoEdicao(String rotulo, String descricao,
                                              float peso, Runnable acao) {
        android.widget.Button b = tecla(rotulo, peso, COR_ESPECIAL,
                rotulo.length() > 2 ? 13 : 17);
        b.setContentDescription(descricao);
        b.setOnClickListener(v -> { feedback(v); acao.run(); });
        return b;
    }

    /** Executa um item de menu de texto (selecionar tudo, copiar, colar)
     *  na caixa onde se está escrevendo. */
    private void menuDeTexto(int idMenu, String anuncio) {
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.performContextMenuAction(idMenu);
        anunciar(anuncio);
        handler.postDelayed(this::atualizarMaiusculaAutomatica, 100);
    }

    /** Lê o que já foi escrito antes do cursor. Em campo de senha, nada. */
    private void lerTexto() {
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        if (campoSenha) {
            anunciar("Não leio campos de senha.");
            return;
        }
        CharSequence antes = ic.getTextBeforeCursor(400, 0);
        if (antes == null || antes.toString().trim().isEmpty()) {
            anunciar("Nada escrito antes do cursor.");
        } else {
            anunciar(antes.toString());
        }
    }

    /** A linha de baixo - camada, troca de teclado, microfone, espaço, enter. */
    private android.widget.LinearLayout linhaDeBaixo() {
        android.widget.LinearLayout linha = novaLinha();

        teclaCamada = tecla(camadaSimbolos ? "ABC" : "?123", 1.5f, COR_ESPECIAL, 15);
        teclaCamada.setContentDescription(
                camadaSimbolos ? "Voltar para as letras" : "Números e símbolos");
        teclaCamada.setOnClickListener(v -> {
            feedback(v);
            camadaEmoji = false;
            camadaSimbolos = !camadaSimbolos;
            montarTeclado();
            anunciar(camadaSimbolos ? "Números e símbolos" : "Letras");
        });
        linha.addView(teclaCamada);
        android.widget.Button teclaGlobo = tecla("🌐", 1.1f, COR_ESPECIAL, 18);
        teclaGlobo.setContentDescription("Trocar de teclado. Toque longo muda o modo "
                + "de digitação entre um toque e dois toques. Nas ações do TalkBack há também "
                + "abrir as configurações do teclado");
        teclaGlobo.setOnLongClickListener(v -> {
            alternarModo();
            return true;
        });
        // Ações do TalkBack: mudar o modo de digitação e abrir as configurações.
        teclaGlobo.setAccessibilityDelegate(new android.view.View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(android.view.View host,
                                                          android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo
                        .AccessibilityAction(R_ID_MODO, "Mudar modo de digitação"));
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo
                        .AccessibilityAction(R_ID_CONFIG, "Abrir configurações do teclado"));
            }

            @Override
            public boolean performAccessibilityAction(android.view.View host, int action, Bundle args) {
                if (action == R_ID_MODO) {
                    alternarModo();
                    return true;
                }
                if (action == R_ID_CONFIG) {
                    abrirConfiguracoes();
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        teclaGlobo.setOnClickListener(v -> {
            feedback(v);
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showInputMethodPicker();
        });
        linha.addView(teclaGlobo);

        // Em campo de senha o microfone some.
        teclaVoz = tecla("🎙", 1.3f, COR_VOZ, 20);
        teclaVoz.setContentDescription("Ditar por voz");
        teclaVoz.setOnClickListener(v -> {
            feedback(v);
            aoTocarVoz();
        });
        teclaVoz.setVisibility(campoSenha ? android.view.View.GONE : android.view.View.VISIBLE);
        linha.addView(teclaVoz);

        linha.addView(criarTecla(","));

        android.widget.Button espaco = tecla("espaço", 4.0f, COR_TECLA, 15);
        espaco.setContentDescription("Espaço");
        espaco.setOnClickListener(v -> {
            feedback(v);
            long agora = System.currentTimeMillis();
            android.view.inputmethod.InputConnection ic = getCurrentInputConnection();

            // Correção e aprendizado da palavra só com sugestões ativas.
            if (sugestoesAtivas && ic != null) {
                String palavra = palavraAtual();
                boolean autocorrigir = true;
                boolean falarPalavra = false;
                try {
                    autocorrigir = prefsModo().getBoolean("autocorrigir", true);
                    falarPalavra = prefsModo().getBoolean("falar_palavra", false);
                } catch (Throwable ignorado) {}
                String trocada = palavra.isEmpty() ? null
                        : Dicionario.corrigir(this, palavra, autocorrigir);
                if (trocada != null) {
                    ic.deleteSurroundingText(palavra.length(), 0);
                    ic.commitText(trocada, 1);
                    anunciar("Corrigido para " + trocada);
                } else {
                    Dicionario.aprender(this, palavra);
                    if (falarPalavra && !palavra.isEmpty()) anunciar(palavra);
                }
            }

            // Dois espaços seguidos viram um ponto e um espaço.
            CharSequence antes = (ic == null || campoSenha)
                    ? null : ic.getTextBeforeCursor(2, 0);
            if (antes != null && antes.length() == 2
                    && agora - ultimoEspacoMs < 700  // os dois espaços
                    && antes.charAt(1) == ' '
                    && Character.isLetterOrDigit(antes.charAt(0))) {
                ic.deleteSurroundingText(1, 0);
                ic.commitText(". ", 1);
                ultimoEspacoMs = 0; // não encadeia trio de pontos
                atualizarMaiusculaAutomatica();
            } else {
                texto(" ");
                ultimoEspacoMs = agora;
            }
        });
        linha.addView(espaco);

        linha.addView(criarTecla("."));

        teclaEnter = tecla("↵", 1.5f, COR_ENTER, 20);
        teclaEnter.setOnClickListener(v -> {
            feedback(v);
            aoTocarEnter();
        });
        linha.addView(teclaEnter);
        atualizarTeclaEnter();

        return linha;
    }

    /** Cria uma teclinha já com estilo e peso de tamanho. */
    private android.widget.Button tecla(String rotulo, float peso, int cor, float tamanho) {
        Tecla b = new Tecla(this);
        b.setAllCaps(false);
        b.setText(rotulo);
        b.setTextSize(tamanho);
        b.setTextColor(Color.WHITE);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(android.view.Gravity.CENTER);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setStateListAnimator(null);   // sem animação de estado

        b.setBackground(fundoTecla(cor));

        android.widget.LinearLayout.LayoutParams p =
                new android.widget.LinearLayout.LayoutParams(
                        0, dp(alturaTecla + 6), peso);
        b.setLayoutParams(p);
        return b;
    }

    private Drawable fundoTecla(int cor) {
        int recuo = dp(2);
        return new android.graphics.drawable.InsetDrawable(
                fundoTeclaBase(cor), recuo, dp(3), recuo, dp(3));
    }

    private android.graphics.drawable.StateListDrawable fundoTeclaBase(int cor) {
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(cor);
        normal.setCornerRadius(dp(10));

        GradientDrawable apertada = new GradientDrawable();
        apertada.setColor(COR_TECLA_APERTADA);
        apertada.setCornerRadius(dp(10));

        android.graphics.drawable.StateListDrawable sd =
                new android.graphics.drawable.StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, apertada);
        sd.addState(new int[]{}, normal);
        return sd;
    }

    /** Uma teclinha de letra, número, shift ou apagar.
     *  Letra/número: TOCAR escreve. Pressionar-e-segurar mostra os acentos.
     *  Apagar: toca apaga; segurar apaga sem parar; TalkBack ganha "ações"
     *  pensadas para texto longo (apagar palavra, tudo, desfazer). */
    private android.widget.Button criarTecla(String valor) {
        if ("SHIFT".equals(valor)) {
            Button bShift = tecla("⇧", 1.5f, COR_ESPECIAL, 20);
            teclaShift = bShift;
            bShift.setOnClickListener(v -> {
                feedback(v);
                aoTocarShift();
            });
            return bShift;
        }
        if ("BACK".equals(valor)) {
            Button apagar = tecla("⌫", 1.5f, COR_ESPECIAL, 20);
            apagar.setContentDescription("Apagar");
            apagar.setOnClickListener(v -> {
                feedback(v);
                apagar();
            });
            apagar.setOnLongClickListener(v -> {
                comecarRepeticaoApagar(v);
                return true;
            });
            // Soltar o dedo encerra a repetição do apagar.
            apagar.setOnTouchListener((v, e) -> {
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                    repetindoApagar = false;
                return false; // o toque segue seu caminho normal
            });

            acoesExtras(apagar,
                    new int[]{R_ID_APAGAR_PALAVRA, R_ID_APAGAR_TUDO, R_ID_DESFAZER},
                    new String[]{"Apagar a última palavra", "Apagar todo o texto",
                            "Desfazer o que apaguei"},
                    new Runnable[]{this::apagarPalavra, this::apagarTudo, this::desfazerApagar});
            return apagar;
        }

        // Letra (ou ç): fica guardada para a maiúscula automática e o SHIFT.
        boolean ehLetra = valor.length() == 1
                && Character.isLetter(valor.charAt(0));

        Button b = tecla(valor, 1.0f, COR_TECLA, 21);
        // A tecla se apresenta ao leitor de tela como View, não como botão.
        ((Tecla) b).semPapel = true;
        if (ehLetra || valor.equals("ç")) teclasLetra.add(b);
        b.setTag(valor); // rótulo original, para a maiúscula e os acentos

        b.setAccessibilityDelegate(new android.view.View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(android.view.View host,
                                                          android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.view.View.class.getName());
            }

            @Override
            public boolean performAccessibilityAction(android.view.View host, int action, Bundle args) {
                if (Diag.ligado) Diag.log("leitor-de-tela acao=" + action + " " + Diag.idTecla(host));
                return super.performAccessibilityAction(host, action, args);
            }
        });
        b.setOnTouchListener((v, e) -> {
            if (Diag.ligado) {
                int acao = e.getActionMasked();
                if (acao == MotionEvent.ACTION_DOWN || acao == MotionEvent.ACTION_UP
                        || acao == MotionEvent.ACTION_CANCEL)
                    Diag.log("dedo " + (acao == MotionEvent.ACTION_DOWN ? "desceu"
                            : acao == MotionEvent.ACTION_UP ? "subiu" : "cancelado")
                            + " " + Diag.idTecla(v));
            }
            return false;
        });
        b.setOnClickListener(v -> {
            // Ignora um segundo clique no mesmo botão em menos de 110 ms.
            long agora = android.os.SystemClock.uptimeMillis();
            if (v == ultimaTeclaDigitada && agora - ultimaTeclaMs < 110) {
                Diag.log("clique IGNORADO (duplo, " + (agora - ultimaTeclaMs) + " ms) "
                        + Diag.idTecla(v));
                return;
            }
            Diag.log("clique digitou " + Diag.idTecla(v));
            ultimaTeclaDigitada = v;
            ultimaTeclaMs = agora;
            feedback(v);
            texto(textoDaTecla(b));
        });
        String[] acentos = ACENTOS.get(valor);
        if (acentos != null) {
            b.setOnLongClickListener(v -> {
                mostrarAcentos(b, acentos);
                return true;
            });
            // Os mesmos acentos também como ações do TalkBack, na mesma ordem.
            instalarAcoesDoTalkBack(b, acentos);
        }
        return b;
    }
    /** O que a tecla digita AGORA, levando em conta o SHIFT e o Caps Lock. */
    private String textoDaTecla(Button b) {
        String valor = (String) b.getTag();
        if (valor == null) return String.valueOf(b.getText());
        if (shift != SHIFT_OFF && valor.length() == 1
                && Character.isLetter(valor.charAt(0))) {
            return valor.toUpperCase();
        }
        return valor;
    }

    /** Dá ao TalkBack a lista de acentos como "ações" da tecla. */
    private void instalarAcoesDoTalkBack(Button b, String[] acentos) {
        final int[] ids = new int[acentos.length];
        for (int i = 0; i < ids.length; i++) ids[i] = android.view.View.generateViewId();

        b.setAccessibilityDelegate(new android.view.View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(android.view.View host,
                                                          android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.view.View.class.getName());
                for (int i = 0; i < acentos.length; i++) {
                    String s = shift != SHIFT_OFF ? acentos[i].toUpperCase() : acentos[i];
                    info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                            ids[i], "Digitar " + s));
                }
            }

            @Override
            public boolean performAccessibilityAction(android.view.View host, int action, Bundle args) {
                for (int i = 0; i < ids.length; i++) {
                    if (action == ids[i]) {
                        String s = shift != SHIFT_OFF ? acentos[i].toUpperCase() : acentos[i];
                        texto(s);
                        return true;
                    }
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    /** Mostra, acima da tecla, uma faixa com os acentos dela. */
    private void mostrarAcentos(android.widget.Button base, String[] acentos) {
        fecharPopup();
        android.widget.LinearLayout caixa = new android.widget.LinearLayout(this);
        caixa.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        caixa.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable fundoPopup = new GradientDrawable();
        fundoPopup.setColor(Color.parseColor("#26305C"));
        fundoPopup.setCornerRadius(dp(12));
        caixa.setBackground(fundoPopup);

        for (String acento : acentos) {
            String a = shift != SHIFT_OFF ? acento.toUpperCase() : acento;
            Button t = tecla(a, 1.0f, COR_TECLA, 22);
            android.widget.LinearLayout.LayoutParams p =
                    new android.widget.LinearLayout.LayoutParams(dp(48), dp(52));
            p.setMargins(dp(2), 0, dp(2), 0);
            t.setLayoutParams(p);
            t.setContentDescription(a);
            t.setOnClickListener(v -> {
                feedback(v);
                texto(a);
                fecharPopup();
            });
            caixa.addView(t);
        }

        popupAcentos = new PopupWindow(caixa,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupAcentos.setOutsideTouchable(true);
        popupAcentos.showAsDropDown(base, 0, -(base.getHeight() + dp(58)));
    }

    private void fecharPopup() {
        if (popupAcentos != null) {
            try {
                popupAcentos.dismiss();
            } catch (Exception ignorado) {
            }
            popupAcentos = null;
        }
    }

    // ================== mexer no texto ==================

    private void texto(String t) {
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // Registra quantos caracteres foram escritos, nunca quais.
        Diag.log("escreveu " + t.length() + " caractere(s)");
        ic.commitText(t, 1);
        // Após a PRÓXIMA letra, a maiúscula desliga sozinha. O caps lock
        // (SHIFT_FIXO) é que fica ligado até alguém desligar.
        if (shift == SHIFT_UMA) shift = SHIFT_OFF;
        ultimoToqueShiftMs = 0; // o que se digita separa dois toques no shift
        atualizarMaiusculaAutomatica();
    }

    private void apagar() {
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence selecao = ic.getSelectedText(0);
        if (selecao != null && selecao.length() > 0) {
            guardarApagado(selecao.toString());
            ic.commitText("", 1);
        } else {
            // Em campo de senha o caractere apagado não é lido nem guardado.
            if (!campoSenha) {
                CharSequence um = ic.getTextBeforeCursor(1, 0);
                if (um != null) guardarApagado(um.toString());
            }
            ic.deleteSurroundingText(1, 0);
        }
        atualizarMaiusculaAutomatica();
    }

    /** Acumula o texto apagado para o "desfazer apagar"; de campo de senha, nada. */
    private void guardarApagado(String novo) {
        if (novo == null || novo.isEmpty() || campoSenha) return;
        long agora = System.currentTimeMillis();
        // Apagadas em rajada (menos de 3 s entre elas) se acumulam numa só.
        if (agora - apagadoMs < 3_000) {
            novo = novo + apagadoRecente;
        }
        apagadoRecente = novo;
        if (apagadoRecente.length() > 2_000)
            apagadoRecente = apagadoRecente.substring(0, 2_000);
        apagadoMs = agora;
    }

    /** Apaga a palavra antes do cursor, com os espaços depois dela. */
    private void apagarPalavra() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence antes = ic.getTextBeforeCursor(60, 0);
        if (antes == null || antes.length() == 0) {
            anunciar("Nada para apagar.");
            return;
        }
        int fim = antes.length();
        int inicio = fim;
        while (inicio > 0 && Character.isWhitespace(antes.charAt(inicio - 1))) inicio--;
        while (inicio > 0 && !Character.isWhitespace(antes.charAt(inicio - 1))) inicio--;
        String palavra = antes.subSequence(inicio, fim).toString();
        apagadoMs = 0; // começa um apagado novo
        guardarApagado(palavra);
        ic.deleteSurroundingText(fim - inicio, 0);
        anunciar(campoSenha ? "Palavra apagada." : "Palavra apagada: " + palavra.trim());
        atualizarMaiusculaAutomatica();
    }

    private void apagarTudo() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence antes = ic.getTextBeforeCursor(2000, 0);
        CharSequence depois = ic.getTextAfterCursor(2000, 0);
        String todo = (antes == null ? "" : antes.toString())
                + (depois == null ? "" : depois.toString());
        if (todo.isEmpty()) {
            anunciar("Nada para apagar.");
            return;
        }
        apagadoMs = 0;
        guardarApagado(todo);
        ic.deleteSurroundingText(2000, 2000);
        anunciar(campoSenha ? "Texto apagado."
                : "Texto apagado. Use desfazer apagar se foi sem querer.");
        atualizarMaiusculaAutomatica();
    }

    /** Manda o texto do campo ao serviço de correção e troca pelo corrigido,
     *  se o campo não mudou nesse meio-tempo. */
    private void corrigirComIa() {
        if (getCurrentInputConnection() == null || campoSenha) {
            anunciar("Não corrijo campos de senha.");
            return;
        }
        if (corrigindoIa) {
            anunciar("Já estou corrigindo, aguarde.");
            return;
        }
        String original = textoTodo();
        if (original.trim().isEmpty()) {
            anunciar("Nada para corrigir.");
            return;
        }
        if (original.length() > 3000) {
            anunciar("Texto grande demais para a IA. Use corrigir texto.");
            return;
        }
        corrigindoIa = true;
        anunciar("Corrigindo com a IA…");
        new Thread(() -> {
            String corrigido = null;
            String erro;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL("https://servidor-ia.example/teclado-ia/corrigir")
                        .openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(8000);
                con.setReadTimeout(30000);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] corpo = new JSONObject().put("texto", original).toString().getBytes("UTF-8");
                try (OutputStream saida = con.getOutputStream()) {
                    saida.write(corpo);
                }
                int codigo = con.getResponseCode();
                InputStream entrada = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
                StringBuilder resposta = new StringBuilder();
                if (entrada != null) {
                    try (BufferedReader leitor = new BufferedReader(
                            new InputStreamReader(entrada, "UTF-8"))) {
                        String linha;
                        while ((linha = leitor.readLine()) != null) {
                            resposta.append(linha).append('\n');
                        }
                    }
                }
                JSONObject json = new JSONObject(resposta.toString());
                if (codigo == 200 && json.has("texto")) {
                    corrigido = json.getString("texto");
                    erro = null;
                } else {
                    erro = json.optString("erro", "a IA não respondeu");
                }
            } catch (Throwable e) {
                erro = "sem conexão com a IA";
            } finally {
                if (con != null) con.disconnect();
            }
            final String resultado = corrigido;
            final String motivo = erro;
            handler.post(() -> {
                corrigindoIa = false;
                if (resultado == null) {
                    anunciar("Não consegui corrigir com a IA: " + motivo + ". Use corrigir texto.");
                    return;
                }
                InputConnection ic = getCurrentInputConnection();
                if (ic == null) return;
                if (!textoTodo().equals(original)) {
                    anunciar("O texto mudou enquanto eu corrigia. Tente de novo.");
                    return;
                }
                if (resultado.equals(original)) {
                    anunciar("A IA não achou nada para corrigir.");
                    return;
                }
                ic.deleteSurroundingText(3000, 3000);
                ic.commitText(resultado, 1);
                anunciar("Texto corrigido com a IA.");
                atualizarMaiusculaAutomatica();
            });
        }, "AstroIA").start();
    }

    /** Corrige o texto do campo com o dicionário do teclado. */
    private void corrigirTudo() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || campoSenha) {
            anunciar("Não corrijo campos de senha.");
            return;
        }
        CharSequence antes = ic.getTextBeforeCursor(2000, 0);
        CharSequence depois = ic.getTextAfterCursor(2000, 0);
        String todo = (antes == null ? "" : antes.toString())
                + (depois != null ? depois.toString() : "");
        if (todo.trim().isEmpty()) {
            anunciar("Nada para corrigir.");
            return;
        }
        String corrigido = Dicionario.corrigirTexto(this, todo);
        if (corrigido.equals(todo)) {
            anunciar("Não achei nada para corrigir.");
            return;
        }
        ic.deleteSurroundingText(2000, 2000);
        ic.commitText(corrigido, 1);
        anunciar("Texto corrigido.");
        atualizarMaiusculaAutomatica();
    }

    private void desfazerApagar() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || apagadoRecente.isEmpty()) {
            anunciar("Nada para desfazer.");
            return;
        }
        ic.commitText(apagadoRecente, 1);
        anunciar("Desfeito: " + apagadoRecente.trim());
        apagadoRecente = "";
        atualizarMaiusculaAutomatica();
    }

    /** Leva o cursor ao começo da palavra anterior ou ao fim da próxima. */
    private void moverPalavra(boolean frente) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        if (!frente) {
            CharSequence antes = ic.getTextBeforeCursor(80, 0);
            if (antes == null || antes.length() == 0) return;
            int pos = antes.length();
            while (pos > 0 && Character.isWhitespace(antes.charAt(pos - 1))) pos--;
            while (pos > 0 && !Character.isWhitespace(antes.charAt(pos - 1))) pos--;
            for (int i = 0; i < antes.length() - pos; i++) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
            }
        } else {
            CharSequence depois = ic.getTextAfterCursor(80, 0);
            if (depois == null || depois.length() == 0) return;
            int pos = 0;
            while (pos < depois.length() && Character.isWhitespace(depois.charAt(pos))) pos++;
            while (pos < depois.length() && !Character.isWhitespace(depois.charAt(pos))) pos++;
            for (int i = 0; i < pos; i++) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
        }
    }

    /** Leva o cursor ao início ou ao fim do texto. */
    private void irParaExtremo(boolean fim) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence antes = ic.getTextBeforeCursor(5000, 0);
        CharSequence depois = ic.getTextAfterCursor(5000, 0);
        int tamAntes = antes == null ? 0 : antes.length();
        int tamDepois = depois == null ? 0 : depois.length();
        int pos = fim ? tamAntes + tamDepois : 0;
        ic.setSelection(pos, pos);
        anunciar(fim ? "Fim do texto" : "Início do texto");
    }

    /** Segurar o apagar: repete cada vez mais rápido, até 40 ms, enquanto o dedo estiver na tecla. */
    private void comecarRepeticaoApagar(View v) {
        // Sem dedo na tecla (toque longo pelo TalkBack) nada encerraria a repetição: apaga um.
        if (!v.isPressed()) {
            apagar();
            return;
        }
        repetindoApagar = true;
        long[] intervalo = {120};
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!repetindoApagar) return;
                apagar();
                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                intervalo[0] = Math.max(40, intervalo[0] - 8);
                handler.postDelayed(this, intervalo[0]);
            }
        });
    }

    // ================== shift ==================

    /** Toque simples = uma maiúscula. Dois toques rápidos = maiúsculas fixas.
     * Com as maiúsculas ligadas, um toque as desliga. */
    private void aoTocarShift() {
        long agora = System.currentTimeMillis();
        if (shift == SHIFT_FIXO) {
            shift = SHIFT_OFF;
        } else if (agora - ultimoToqueShiftMs < 450) {
            shift = SHIFT_FIXO;
        } else {
            shift = shift == SHIFT_OFF ? SHIFT_UMA : SHIFT_OFF;
        }
        ultimoToqueShiftMs = agora;
        atualizarRotulos();
        anunciar(shift == SHIFT_FIXO ? "Todas maiúsculas ligadas"
                : shift == SHIFT_UMA ? "Próxima letra maiúscula" : "Maiúsculas desligadas");
    }

    /** Liga a maiúscula quando o campo pede (getCursorCapsMode), exceto
     * com o shift fixo. Também atualiza as sugestões. */
    private void atualizarMaiusculaAutomatica() {
        atualizarSugestoes();
        if (shift == SHIFT_FIXO) {
            atualizarRotulos();
            return;
        }
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        android.view.inputmethod.EditorInfo info = getCurrentInputEditorInfo();
        boolean deveMaiuscula = ic != null && info != null && info.inputType != 0
                && ic.getCursorCapsMode(info.inputType) != 0;
        if (deveMaiuscula != (shift != SHIFT_OFF)) {
            shift = deveMaiuscula ? SHIFT_UMA : SHIFT_OFF;
        }
        atualizarRotulos();
    }

    // Os rótulos das teclas de letra seguem o shift, e as descrições dizem
    // exatamente a letra que sai da tecla.
    private void atualizarRotulos() {
        boolean maiusculas = shift != SHIFT_OFF;
        // Só troca os rótulos quando o estado do shift muda.
        if (rotulosMaiuscula == shift) return;
        rotulosMaiuscula = shift;
        for (android.widget.Button b : teclasLetra) {
            String valor = (String) b.getTag();
            if (valor == null) continue;
            String mostrado = maiusculas ? valor.toUpperCase() : valor;
            b.setText(mostrado);
            b.setContentDescription(maiusculas ? mostrado + " maiúsculo" : mostrado);
        }
        if (teclaShift != null) {
            teclaShift.setText(shift == SHIFT_FIXO ? "⇪" : "⇧");
            teclaShift.setContentDescription(
                    shift == SHIFT_FIXO ? "Maiúsculas fixas ligadas. Toque para desligar"
                            : shift == SHIFT_UMA ? "Maiúscula ligada para a próxima letra"
                            : "Maiúsculas desligadas. Toque duas vezes rápido para fixar");
            // Shift ligado ganha a cor do Enter.
            teclaShift.setBackground(fundoTecla(shift == SHIFT_OFF ? COR_ESPECIAL : COR_ENTER));
        }
    }

    // ================== Enter e ações do editor ==================
    private void aoTocarEnter() {
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        android.view.inputmethod.EditorInfo info = getCurrentInputEditorInfo();
        if (ic == null || info == null) return;

        int acao = info.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        boolean semAcao = (info.imeOptions & android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0;

        // "Confirmar envio": o primeiro toque em enviar lê a mensagem;
        // o envio se confirma com um segundo toque em até 20 segundos.
        if (!semAcao && acao == android.view.inputmethod.EditorInfo.IME_ACTION_SEND
                && !campoSenha) {
            boolean confirmar = false;
            try {
                confirmar = prefsModo().getBoolean("confirmar_envio", false);
            } catch (Throwable ignorado) {}
            String mensagem = textoTodo();
            if (confirmar && !mensagem.trim().isEmpty()) {
                long agora = System.currentTimeMillis();
                if (!mensagem.equals(envioConferido)
                        || agora - envioConferidoMs > 20_000) {
                    envioConferido = mensagem;
                    envioConferidoMs = agora;
                    anunciar("Mensagem: " + mensagem
                            + ". Toque em enviar de novo para enviar.");
                    return;
                }
                envioConferido = null; // segundo toque: envia de uma vez
            }
        }

        if (semAcao || acao == android.view.inputmethod.EditorInfo.IME_ACTION_NONE
                || acao == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED) {
            // Sem ação do editor: Enter comum (nova linha).
            sendDownUpKeyEvents(android.view.KeyEvent.KEYCODE_ENTER);

        } else {
            ic.performEditorAction(acao);
        }
    }

    /** Rótulo e descrição do Enter conforme a ação do campo. */
    private void atualizarTeclaEnter() {
        if (teclaEnter == null) return;
        android.view.inputmethod.EditorInfo info = getCurrentInputEditorInfo();
        String rotulo = "↵";
        String descricao = "Nova linha";
        if (info != null
                && (info.imeOptions & android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
            int acao = info.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
            if (acao == android.view.inputmethod.EditorInfo.IME_ACTION_GO) {
                rotulo = "ir";
                descricao = "Ir";
            } else if (acao == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                rotulo = "buscar";
                descricao = "Buscar";
            } else if (acao == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
                rotulo = "enviar";
                descricao = "Enviar";
            } else if (acao == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT) {
                rotulo = "próx.";
                descricao = "Próximo campo";
            } else if (acao == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                rotulo = "ok";
                descricao = "Concluído";
            }
        }
        teclaEnter.setText(rotulo);
        teclaEnter.setTextSize(rotulo.length() > 1 ? 14 : 20);
        teclaEnter.setContentDescription(descricao);
    }

    // ================== ditado por voz ==================

    /** O trecho parcial do ditado vai como composição e é trocado pelo final. */
    private boolean compondoVoz = false;
    private String espacoTrechoVoz = "";
    /** Tudo que já foi escrito neste ditado, para o anúncio final. */
    private final StringBuilder textoDitado = new StringBuilder();

    /** Ouvinte do motor de voz próprio do teclado. */
    private final MotorVoz.Ouvinte ouvinteVoz = new MotorVoz.Ouvinte() {
        @Override
        public void aoStatus(String mensagem) {
            anunciar(mensagem);
            atualizarTeclaVoz();
        }

        @Override
        public void aoTexto(String falado) {
            boolean gravando = MotorVoz.estaGravando();
            escreverFalado(falado, !gravando);
            // Com o microfone aberto, uma vibração marca cada trecho escrito.
            if (gravando && teclaVoz != null)
                teclaVoz.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK,
                        android.view.HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }

        @Override
        public void aoErro(String mensagem) {
            anunciar(mensagem);
            atualizarTeclaVoz();
        }
    };

    /** Ouvinte do reconhecedor do Android: escreve o trecho parcial ao vivo
     *  e o final no lugar dele. */
    private final VozRapida.Ouvinte ouvinteRapido = new VozRapida.Ouvinte() {
        @Override
        public void aoParcial(String trecho) {
            android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
            if (ic == null) return;
            if (!compondoVoz) {
                // O espaço entra UMA vez, antes da primeira palavra.
                CharSequence antes = ic.getTextBeforeCursor(1, 0);
                espacoTrechoVoz = (antes != null && antes.length() == 1
                        && !Character.isWhitespace(antes.charAt(0))) ? " " : "";
                compondoVoz = true;
            }
            ic.setComposingText(espacoTrechoVoz + trecho, 1);
        }

        @Override
        public void aoFinal(String trecho) {
            limparComposicaoVoz(true); // some o trecho ao vivo...
            String escrito = escreverFalado(trecho, false); // ...e vai o certo no lugar
            if (escrito != null && !escrito.isEmpty()) {
                if (textoDitado.length() > 0) textoDitado.append(' ');
                textoDitado.append(escrito);
            }
        }

        @Override
        public void aoErro(String mensagem) {
            limparComposicaoVoz(false); // erro não pode deixar trecho ao vivo preso
            anunciar(mensagem);
            atualizarTeclaVoz();
        }

        @Override
        public void aoFim() {
            limparComposicaoVoz(false);
            anunciar(textoDitado.length() == 0
                    ? "Ditado encerrado. Nada foi escrito."
                    : "Ditado encerrado. Escrito: " + textoDitado);
            textoDitado.setLength(0);
            atualizarTeclaVoz();
        }
    };

    /** Encerra a composição do ditado; com limpar, apaga o trecho provisório. */
    private void limparComposicaoVoz(boolean limpar) {
        if (!compondoVoz) return;
        compondoVoz = false;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        if (limpar) ic.setComposingText("", 1);
        ic.finishComposingText();
    }

    /** Escreve o que foi falado: executa comandos, aplica a pontuação falada
     *  e põe espaço antes quando preciso. Devolve o que foi escrito, ou null
     *  se foi um comando. */
    private String escreverFalado(String falado, boolean anunciarDigitado) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            boolean pontuacao = true;
            boolean comandos;
            try {
                pontuacao = prefsModo().getBoolean("pontuacao_voz", true);
                comandos = prefsModo().getBoolean("comandos_voz", true);
            } catch (Throwable ignorado) {
                comandos = true;
            }
            String comando = comandos ? Dicionario.comandoFalado(falado) : null;
            if (comando != null) {
                executarComandoFalado(comando);
                atualizarTeclaVoz();
                return null;
            }
            if (pontuacao) falado = Dicionario.pontuacaoFalada(falado);
            if (falado.isEmpty() || campoSenha) { // fala não é escrita em campo de senha
                atualizarTeclaVoz();
                return "";
            }
            CharSequence antes = ic.getTextBeforeCursor(1, 0);
            boolean espaco = antes != null && antes.length() == 1
                    && !Character.isWhitespace(antes.charAt(0))
                    && ",.;:!?\n".indexOf(falado.charAt(0)) < 0;
            ic.commitText((espaco ? " " : "") + falado, 1);
            atualizarMaiusculaAutomatica();
            if (anunciarDigitado) anunciar("Digitado: " + falado);
        }
        atualizarTeclaVoz();
        return falado;
    }

    private void aoTocarVoz() {
        if (!aparelhoDesbloqueado()) {
            anunciar("Desbloqueie o aparelho para usar a voz.");
            return;
        }
        // Se já está ouvindo, outro toque encerra.
        if (VozRapida.estaOuvindo()) { VozRapida.parar(); return; }
        if (MotorVoz.estaGravando()) { MotorVoz.parar(); return; }
        if (MotorVoz.estaOcupado()) { anunciar("Aguarde um instante."); return; }

        // Sem a permissão do microfone, abre o app para a pessoa permitir.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            anunciar("O teclado precisa da permissão do microfone. Abra o app "
                    + "Telleto Teclado e toque em permitir o microfone.");
            Intent permissao = new Intent(this, ConfigActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(permissao);
            } catch (Exception ignorado) {}
            return;
        }

        // Microfone SEMPRE aberto: um toque liga e só encerra quando a
        // pessoa toca de novo. É interruptor, ligado de fábrica.
        if (microfoneSempreAberto()) {
            boolean iaVoz;
            try { iaVoz = prefsModo().getBoolean("ia_voz", true); }
            catch (Throwable ignorado) { iaVoz = true; }
            if (MotorVoz.modeloPronto(this) || iaVoz) {
                // Vibração curta = o microfone abriu, mesmo com a vibração das teclas desligada.
                if (teclaVoz != null)
                    teclaVoz.performHapticFeedback(
                            android.view.HapticFeedbackConstants.LONG_PRESS,
                            android.view.HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                MotorVoz.comecarContinuo(this, ouvinteVoz);
                handler.postDelayed(this::atualizarTeclaVoz, 150);
            } else {
                anunciar("Para o microfone ficar sempre aberto, vou baixar o "
                        + "reconhecimento de voz agora. É só uma vez e precisa de internet.");
                MotorVoz.baixarModelo(this, ouvinteVoz);
            }
            return;
        }

        // O reconhecedor do Android, quando o aparelho o tem: a frase vai
        // aparecendo enquanto é falada.
        if (VozRapida.disponivel(this)) {
            textoDitado.setLength(0); // começa outro ditado
            compondoVoz = false;
            if (teclaVoz != null)
                teclaVoz.performHapticFeedback(
                        android.view.HapticFeedbackConstants.LONG_PRESS,
                        android.view.HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            VozRapida.comecar(this, ouvinteRapido);
            atualizarTeclaVoz();
            return;
        }

        if (!MotorVoz.modeloPronto(this)) {
            anunciar("Vou baixar o reconhecimento de voz agora. "
                    + "É só uma vez e precisa de internet.");
            MotorVoz.baixarModelo(this, ouvinteVoz);
            return;
        }
        MotorVoz.comecar(this, ouvinteVoz);
        handler.postDelayed(this::atualizarTeclaVoz, 150);
    }

    private boolean microfoneSempreAberto() {
        try { return prefsModo().getBoolean("mic_aberto", true); }
        catch (Throwable ignorado) { return true; }
    }

    /** Muda a aparência do botão de voz conforme o microfone está aberto. */
    private void atualizarTeclaVoz() {
        if (teclaVoz == null) return;
        // Reconhecedor do Android também conta como microfone aberto:
        // botão vermelho com "Parar" enquanto estiver ouvindo.
        boolean aberto = aparelhoDesbloqueado()
                && (MotorVoz.estaGravando() || VozRapida.estaOuvindo());
        teclaVoz.setText(aberto ? "⏹" : "🎙");
        teclaVoz.setContentDescription(aberto ? "Parar o ditado"
                : MotorVoz.estaOcupado() ? "Entendendo a fala"
                : "Ditar por voz");
        teclaVoz.setBackground(fundoTecla(aberto ? Color.parseColor("#B91C1C") : COR_VOZ));
    }


    // ================== sugestões e substituição ==================

    /** A palavra que está sendo digitada agora, lida do texto antes do cursor. */
    private String palavraAtual() {
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        if (ic == null) return "";
        CharSequence antes = ic.getTextBeforeCursor(30, 0);
        if (antes == null) return "";
        int fim = antes.length(), inicio = fim;
        while (inicio > 0 && Character.isLetter(antes.charAt(inicio - 1))) inicio--;
        return antes.subSequence(inicio, fim).toString();
    }

    private void atualizarSugestoes() {
        if (botoesSugestao[0] == null) return; // teclado ainda não foi montado
        java.util.List<String> sugs = sugestoesAtivas
                ? Dicionario.sugerir(this, palavraAtual(), 3)
                : new java.util.ArrayList<>();
        // Os botões só são mexidos quando as sugestões mudam.
        String assinatura = String.join("\u0001", sugs);
        if (assinatura.equals(sugestaoAnterior)) return;
        sugestaoAnterior = assinatura;
        for (int i = 0; i < botoesSugestao.length; i++) {
            android.widget.Button b = botoesSugestao[i];
            if (b == null) continue;
            if (i < sugs.size()) {
                b.setText(sugs.get(i));
                b.setContentDescription("Sugestão: " + sugs.get(i));
                b.setVisibility(android.view.View.VISIBLE);
            } else {
                b.setVisibility(android.view.View.INVISIBLE);
            }
        }
    }

    /** Substitui a palavra que está sendo digitada pela sugestão escolhida. */
    private void aplicarSugestao(String sugestao) {
        android.view.inputmethod.InputConnection ic = getCurrentInputConnection();
        if (ic == null || sugestao.isEmpty()) return;
        int tam = palavraAtual().length();
        ic.deleteSurroundingText(tam, 0);
        ic.commitText(sugestao + " ", 1); // o espaço já vem junto
        Dicionario.aprender(this, sugestao);
        // O espaço da sugestão não conta para o "dois espaços = ponto".
        ultimoEspacoMs = 0;
        anunciar("Escreveu " + sugestao);
        atualizarMaiusculaAutomatica();
    }

    /** Liga ao botão ações extras do TalkBack. */
    private void acoesExtras(android.widget.Button b, int[] ids,
                             String[] descricoes, Runnable[] acoes) {
        b.setAccessibilityDelegate(new android.view.View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(android.view.View host,
                                                          android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                for (int i = 0; i < ids.length; i++) {
                    info.addAction(new android.view.accessibility.AccessibilityNodeInfo
                            .AccessibilityAction(ids[i], descricoes[i]));
                }
            }

            @Override
            public boolean performAccessibilityAction(android.view.View host, int action, Bundle args) {
                for (int i = 0; i < ids.length; i++) {
                    if (action == ids[i]) {
                        acoes[i].run();
                        return true;
                    }
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    /** Vibração e som de tecla, conforme as opções. */
    private void feedback(View v) {
        MotorVoz.aoTecla();
        if (vibrarTeclas) v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        if (somTeclas) v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
    }

    /** Fala pelo leitor de tela, silenciando o motor de voz enquanto isso. */
    private void anunciar(String mensagem) {
        if (mensagem != null) MotorVoz.silenciarPor(mensagem.length() * 60L + 500L);
        if (raiz != null) raiz.announceForAccessibility(mensagem);
    }

    private boolean modoUmToque() {
        return modoUmToqueCache;
    }

    /** Botão que, com semPapel, se apresenta ao leitor de tela como View. */
    private static class Tecla extends android.widget.Button {
        boolean semPapel = false;

        Tecla(Context context) {
            super(context);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return semPapel ? android.view.View.class.getName()
                    : super.getAccessibilityClassName();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(
                android.view.accessibility.AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            if (semPapel) info.setClassName(android.view.View.class.getName());
        }
    }

    /** Raiz do teclado: no modo um toque, levantar o dedo explorando
     *  a tela digita a tecla mais próxima. */
    private class RaizTeclado extends LinearLayout {
        RaizTeclado(Context context) {
            super(context);
        }

        private float ultX, ultY;
        private boolean temToque = false;

        @Override
        public boolean dispatchHoverEvent(MotionEvent e) {
            boolean tratou = super.dispatchHoverEvent(e);
            if (!modoUmToque()) return tratou;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_MOVE:
                    ultX = e.getX();
                    ultY = e.getY();
                    temToque = true;
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    if (temToque) {
                        temToque = false;
                        View tecla = teclaEm(ultX, ultY);
                        if (tecla != null) {
                            Diag.log("modo-um-toque: dedo saiu, dispara clique " + Diag.idTecla(tecla));
                            tecla.performClick();
                        }
                    }
                    break;
            }
            return tratou;
        }

        /** A tecla mais próxima do ponto: acha a linha pela altura (com
         * folga de 20 dp) e, nela, o botão visível mais próximo na horizontal. */
        private View teclaEm(float x, float y) {
            LinearLayout linha = null;
            float bestV = Float.MAX_VALUE;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (!(v instanceof LinearLayout)) continue;
                float d = y < v.getTop() ? v.getTop() - y
                        : y > v.getBottom() ? y - v.getBottom() : 0;
                if (d < bestV) {
                    bestV = d;
                    linha = (LinearLayout) v;
                }
            }
            if (linha == null || bestV > dp(20)) return null; // folga vertical
            View melhor = null;
            float bestH = Float.MAX_VALUE;
            for (int i = 0; i < linha.getChildCount(); i++) {
                View k = linha.getChildAt(i);
                if (k.getVisibility() != View.VISIBLE) continue;
                float d = x < k.getLeft() ? k.getLeft() - x
                        : x > k.getRight() ? x - k.getRight() : 0;
                if (d < bestH) {
                    bestH = d;
                    melhor = k;
                }
            }
            return melhor;
        }
    }
}
