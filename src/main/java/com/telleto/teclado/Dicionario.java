package com.telleto.teclado;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Autocompletar e correção simples: lista fixa de palavras comuns do português
 * conversacional + palavras aprendidas com o que a pessoa digita. Também cuida
 * de atalhos, acentos, pontuação falada e comandos falados.
 */
final class Dicionario {

    private static final String BASE_TEXTO =
        // artigos, preposições, conjunções, pronomes
        "de a o que e do da em um para é com não uma os no se na por mais as dos como mas "
      + "foi ao ele das tem à seu sua ou ser quando muito há nos já está eu também só pelo pela até "
      + "isso ela entre era depois sem mesmo aos ter seus quem nas me esse eles estão você tinha "
      + "foram essa num nem suas meu às minha têm numa pelos elas havia seja qual será nós tenho "
      + "lhe deles essas esses pelas este fosse dele tu te vocês vos lhes meus minhas teu tua teus tuas "
      + "nosso nossa nossos nossas dela delas esta estes estas aquele aquela aqueles aquelas isto aquilo "
        // saudações e verbos do dia a dia
      + "olá oi tchau obrigado obrigada bom boa dia tarde noite tudo bem beleza "
      + "certo certeza claro talvez agora hoje amanhã ontem sempre nunca ainda depois "
      + "antes logo cedo aqui ali lá onde porque porquê pois então assim também "
      + "além apenas somente fazer fazendo feito faço faz fez posso pode podemos podem "
      + "preciso precisa precisamos quero quer queremos querem vou vai vamos vão estou "
      + "estamos estão estava estavam fui foi fomos vim veio vir ir indo voltar voltei volto "
      + "chegar cheguei chego sair saí saio entrar entrei falar falando falei fala falou "
      + "conversar conversa mensagem mensagens áudio ligação ligar ligue chamar chamada "
      + "responder resposta pergunta perguntar enviar enviei envie mandar mandei mande "
      + "receber recebi recebeu ver vi vejo veja olhar olha olhe ouvir ouvi ouço ouça "
      + "escutar escuta saber sei sabe sabemos soube entender entendi entendo entende "
      + "pensar penso acho achei achar gostar gosto gosta gostei amar amo amor "
      + "querido querida amigo amiga família pai mãe filho filha irmão irmã namorado "
      + "namorada marido esposa casa trabalho escola igreja loja mercado farmácia hospital "
        // lugares, transporte, tecnologia, comida, estados
      + "rua cidade bairro carro ônibus metrô aplicativo celular telefone internet wifi senha "
      + "conta número endereço comer comida almoço jantar café água pão leite carne frango "
      + "arroz feijão fruta suco doce comprar comprei compra pagar paguei pagamento dinheiro "
      + "preço dormir acordar acordei cansado cansada feliz triste preocupado preocupada "
      + "tranquilo tranquila ocupado ocupada pronto pronta disponível desculpa desculpe "
      + "perdão por favor com licença parabéns precisando ajuda ajudar ajudou problema "
      + "problemas funcionar funciona funcionou erro certo errado novo nova velho velha "
      + "grande pequeno pequena melhor pior mesmo outra outro outros outras todos todas "
      + "cada algum alguma alguém ninguém nada tudo algo "
        // tempo, números, meses
      + "semana mês ano anos dias horas minutos segundos hora minuto "
      + "segunda terça quarta quinta sexta sábado domingo "
      + "janeiro fevereiro março abril maio junho julho agosto setembro outubro novembro dezembro "
      + "um dois três quatro cinco seis sete oito nove dez cem mil primeiro segundo terceiro "
        // comunicação cotidiana
      + "aguardando aguarde espere esperando esperei combinado combinamos marcado marcar "
      + "encontro encontrar encontramos reunião compromisso verdade mentira pessoal pessoas "
      + "gente tempo vez vezes coisa coisas lugar parte forma modo caso fim começo meio "
      + "lado vida mundo país governo atualização atualizar versão baixar instalar "
      + "instalado abrir aberto fechar fechado salvar salvei apagar apaguei teclado texto voz";

    private static final List<String> BASE = new ArrayList<>();
    private static final Set<String> APRENDIDAS = new HashSet<>();
    private static boolean carregada;

    /** Correções simples de erro de digitação → palavra correta (com acento). */
    private static final Map<String, String> CORRECOES = new HashMap<>();
    static {
        for (String p : BASE_TEXTO.split(" ")) {
            // The List keeps first-occurrence order without duplicates; that order is the priority
            // of base suggestions. Phrases like "por favor" are split into separate words.
            if (!p.isEmpty() && !BASE.contains(p)) BASE.add(p);
        }
        String[] pares = {
            "nao","não", "voce","você", "voces","vocês", "tambem","também",
            "ja","já", "entao","então", "mae","mãe", "pao","pão", "irmao","irmão",
            "ola","olá", "ate","até", "vc","você", "vcs","vocês", "tbm","também",
            "pq","porque", "blz","beleza", "msg","mensagem", "obg","obrigado",
            "vlw","valeu", "fds","fim de semana", "hj","hoje", "amanha","amanhã",
            "so","só", "esta","está", "voce","você", "numero","número",
            "ligacao","ligação", "audio","áudio"
        };
        // Entries are read in pairs (typo, correct); an unpaired trailing entry is ignored, and a
        // repeated key keeps the last value.
        for (int i = 0; i + 1 < pares.length; i += 2) {
            CORRECOES.put(pares[i], pares[i + 1]);
        }
        // Added and then removed, so "esta", "ate" and "so" are never autocorrected; "esta" is
        // itself a word in BASE.
        CORRECOES.remove("esta");
        CORRECOES.remove("ate");
        CORRECOES.remove("so");
    }

    private Dicionario() {}

    private static synchronized void carregar(Context ctx) {
        // The flag is set before reading, so a failed read is never retried and the learned set
        // starts from whatever was loaded.
        if (carregada) return;
        carregada = true;
        try {
            Set<String> s = Atualizador.prefsModo(ctx).getStringSet("aprendidas", null);
            if (s != null) APRENDIDAS.addAll(s);
        } catch (Throwable ignored) {}
    }

    /** Guarda uma palavra nova digitada pela pessoa. */
    static synchronized void aprender(Context ctx, String palavra) {
        carregar(ctx);
        if (palavra == null) return;
        palavra = palavra.toLowerCase(Locale.ROOT);
        // Only words of 4 to 24 characters are learned, after lowercasing.
        if (palavra.length() < 4 || palavra.length() > 24) return;
        if (BASE.contains(palavra) || APRENDIDAS.contains(palavra)) return;
        // só palavras "normais" (letras, sem números/pontuação)
        for (int i = 0; i < palavra.length(); i++) {
            // Character.isLetter accepts accented letters but rejects digits, apostrophes and
            // hyphens.
            if (!Character.isLetter(palavra.charAt(i))) return;
        }
        // Once 3000 words are stored, new words are ignored; nothing is evicted.
        if (APRENDIDAS.size() >= 3000) return;     // evita crescer sem limite
        APRENDIDAS.add(palavra);
        try {
            SharedPreferences sp = Atualizador.prefsModo(ctx);
            // A fresh copy is stored so the persisted set is not the live APRENDIDAS that keeps
            // changing.
            sp.edit().putStringSet("aprendidas", new HashSet<>(APRENDIDAS))
                     .apply();
        } catch (Throwable ignored) {}
    }

    /** Esquece as palavras aprendidas na memória; a chave salva é apagada nos ajustes. */
    static synchronized void esquecerAprendidas() {
        APRENDIDAS.clear();
    }

    /**
     * Sugestões para o prefixo atual: primeiro as palavras que a pessoa já
     * usou (têm prioridade), depois a base fixa. Preserva maiúscula inicial.
     */
    static synchronized List<String> sugerir(Context ctx, String prefixo, int max) {
        carregar(ctx);
        List<String> out = new ArrayList<>();
        // Prefixes shorter than 2 characters give no suggestions.
        if (prefixo == null || prefixo.length() < 2) return out;
        String p = prefixo.toLowerCase(Locale.ROOT);
        boolean maiusc = Character.isUpperCase(prefixo.charAt(0));
        // An all-caps prefix ("VO") makes every suggestion all caps and takes precedence over the
        // initial capital.
        boolean caixa = prefixo.length() > 1 && prefixo.equals(prefixo.toUpperCase(Locale.ROOT));

        // 1) palavras aprendidas com a pessoa
        for (String w : APRENDIDAS) {
            if (out.size() >= max) break;
            if (w.startsWith(p) && !w.equals(p)) out.add(w);
        }
        // 2) base fixa
        for (String w : BASE) {
            if (out.size() >= max) break;
            // Skips the exact match and shorter words; only real completions are offered.
            if (w.length() <= p.length()) continue;
            if (w.startsWith(p) && !out.contains(w)) out.add(w);
        }
        // 3) fallback genérico: ignora acentos (ao digitar "voce" sugere "você")
        if (out.size() < max) {
            String pSemAcento = semAcento(p);
            for (String w : BASE) {
                if (out.size() >= max) break;
                // Uses "<" rather than "<=" so a word of the same length but with accents still
                // qualifies. Example: prefix "voce" adds "você", because "você" does not start
                // with "voce" but its unaccented form does.
                if (w.length() < p.length()) continue;
                if (!w.startsWith(p) && semAcento(w).startsWith(pSemAcento)
                        && !out.contains(w)) {
                    out.add(w);
                }
            }
        }
        // mantém o "jeito" do que a pessoa digitou
        for (int i = 0; i < out.size(); i++) {
            String w = out.get(i);
            if (caixa) w = w.toUpperCase(Locale.ROOT);
            else if (maiusc) w = Character.toUpperCase(w.charAt(0)) + w.substring(1);
            out.set(i, w);
        }
        return out;
    }

    /**
     * Atalhos (palavra-gatilho → expansão, guardados como "gatilho=texto") e
     * correção de erros de digitação, quando usarCorrecoes estiver ligado.
     */
    static synchronized String corrigir(Context ctx, String palavra, boolean usarCorrecoes) {
        if (palavra == null || palavra.isEmpty()) return null;
        String low = palavra.toLowerCase(Locale.ROOT);
        String corr = null;
        boolean atalhoModelo = false;
        try {
            Set<String> atalhos = Atualizador.prefsModo(ctx).getStringSet("atalhos", null);
            if (atalhos != null) {
                for (String e : atalhos) {
                    int i = e.indexOf('=');
                    // Skips entries without "=" or with an empty key; only the first "=" separates
                    // key and text, so the text may contain "=".
                    if (i <= 0) continue;
                    // Keys are stored lowercased by salvarAtalho, so they are compared with the
                    // lowercased word. A shortcut wins over a typo correction.
                    if (e.substring(0, i).equals(low)) {
                        corr = e.substring(i + 1);
                        atalhoModelo = true;   // atalho encontrado: preenche modelos
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // correção de erro conhecido só quando usarCorrecoes estiver ligado
        if (corr == null && usarCorrecoes) corr = CORRECOES.get(low);
        if (corr == null) return null;
        // Only shortcuts expand {data} and {hora}; typo corrections are returned as written.
        if (atalhoModelo) corr = preencherModelo(corr);   // {data} e {hora}
        // mantém o "jeito" de como a pessoa digitou (não aplica a atalhos)
        if (!atalhoModelo) {
            // All caps applies only beyond 2 letters, so "NAO" gives "NÃO" while "VC" falls
            // through to the initial-capital branch and gives "Você".
            if (palavra.equals(palavra.toUpperCase(Locale.ROOT)) && palavra.length() > 2) {
                corr = corr.toUpperCase(Locale.ROOT);
            } else if (Character.isUpperCase(palavra.charAt(0))) {
                corr = Character.toUpperCase(corr.charAt(0)) + corr.substring(1);
            }
        }
        // null means "keep the word as typed", including when the correction equals the input.
        return corr.equals(palavra) ? null : corr;
    }

    // ---- correção de texto em lote (acentos + pontuação) ----

    /** Mapa palavra-sem-acento → palavra-com-acento (carregado de assets/acentos.txt). */
    private static Map<String, String> acentosGrandes;

    private static synchronized Map<String, String> acentos(Context ctx) {
        // Loaded once; after a failed or partial read, the partial map stays cached for the life
        // of the process.
        if (acentosGrandes != null) return acentosGrandes;
        Map<String, String> m = new HashMap<>(200000);
        try (java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(ctx.getAssets().open("acentos.txt"), "UTF-8"))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                int i = ln.indexOf('=');
                // Lookup uses the lowercased word, so keys only match if written in lowercase; for
                // a repeated key, the last line wins.
                if (i > 0) m.put(ln.substring(0, i), ln.substring(i + 1));
            }
        } catch (Throwable ignored) {}
        acentosGrandes = m;
        return m;
    }

    /**
     * Only letters form words, so digits, apostrophes and hyphens split them and are never passed
     * to the corrections.
     */
    private static final java.util.regex.Pattern PALAVRAS =
            java.util.regex.Pattern.compile("[\\p{L}]+");

    /**
     * Corrige um texto inteiro: aplica atalhos, correções de typo conhecidas
     * e acentos do dicionário em cada palavra, e depois organiza a pontuação
     * (espaço só depois, não antes; maiúscula após . ! ? e no início).
     */
    static String corrigirTexto(Context ctx, String texto) {
        if (texto == null || texto.isEmpty()) return texto;
        Map<String, String> dic = acentos(ctx);   // acentos automáticos em qualquer palavra
        java.util.regex.Matcher m = PALAVRAS.matcher(texto);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String palavra = m.group();
            // Typo corrections are always on here, whatever the setting used while typing.
            String corr = corrigir(ctx, palavra, true);   // atalhos + typos conhecidos
            if (corr == null) {                            // senão, acento automático
                String low = palavra.toLowerCase(Locale.ROOT);
                String acentuada = dic.get(low);
                if (acentuada != null) {
                    if (palavra.length() > 2 && palavra.equals(palavra.toUpperCase(Locale.ROOT))) {
                        corr = acentuada.toUpperCase(Locale.ROOT);
                    } else if (Character.isUpperCase(palavra.charAt(0))) {
                        corr = Character.toUpperCase(acentuada.charAt(0)) + acentuada.substring(1);
                    } else {
                        corr = acentuada;
                    }
                }
            }
            if (corr == null) corr = palavra;
            // quoteReplacement is needed because shortcut text may contain "$" or "\", which
            // appendReplacement would otherwise treat as group references.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(corr));
        }
        m.appendTail(sb);
        String t = sb.toString();
        // pontuação: espaço depois (não antes), espaço único, maiúscula após .!?
        t = t.replaceAll("[ \\t]{2,}", " ");            // colapsa espaços repetidos
        t = t.replaceAll("[ \\t]+([,.;:!?])", "$1");    // remove espaço ANTES da pontuação
        // Between digits ("3,5", "10:30") the sign stays attached.
        t = t.replaceAll("([,;:!?])(?=\\p{L})|(?<!\\p{N})([,;:!?])(?=\\p{N})", "$1$2 "); // garante ESPAÇO depois
        // Only a dot followed by a letter gets a space, so "3.5" is unchanged and "cara.da"
        // becomes "cara. da".
        t = t.replaceAll("\\.(?=\\p{L})", ". ");        // ponto colado numa letra ("cara.da" → "cara. da")
        java.util.regex.Matcher mm = java.util.regex.Pattern
                .compile("(^\\s*|[.!?]\\s+|\\n\\s*)(\\p{Ll})").matcher(t);
        StringBuffer sb2 = new StringBuffer();
        while (mm.find()) {
            mm.appendReplacement(sb2, java.util.regex.Matcher.quoteReplacement(
                    mm.group(1) + mm.group(2).toUpperCase(Locale.ROOT)));
        }
        mm.appendTail(sb2);
        return sb2.toString();
    }

    /**
     * Cadastra um atalho: o que a pessoa fala/digita ("bj") vira um texto
     * ("abraços"). A chave não pode conter "=".
     */
    static synchronized void salvarAtalho(Context ctx, String de, String para) {
        // Trimmed and lowercased to match the lookup in corrigir.
        String k = de.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty() || k.indexOf('=') >= 0) return;
        if (para.trim().isEmpty()) return;
        SharedPreferences sp = Atualizador.prefsModo(ctx);
        // Builds a new set instead of changing the one returned by SharedPreferences.
        Set<String> novo = new HashSet<>();
        Set<String> atual = sp.getStringSet("atalhos", null);
        if (atual != null) {
            for (String e : atual) {
                // Compares against "key=" so that "bj" does not remove "bjs".
                if (!e.startsWith(k + "=")) novo.add(e);   // substitui se já existia
            }
        }
        novo.add(k + "=" + para.trim());
        sp.edit().putStringSet("atalhos", novo).apply();
    }

    /** Atalhos cadastrados, "fala vira texto". */
    static synchronized List<String> listarAtalhos(Context ctx) {
        List<String> out = new ArrayList<>();
        Set<String> atual = Atualizador.prefsModo(ctx).getStringSet("atalhos", null);
        if (atual != null) {
            // replaceFirst changes only the separator; an "=" inside the text is kept.
            for (String e : atual) out.add(e.replaceFirst("=", " vira "));
        }
        Collections.sort(out);
        return out;
    }

    static synchronized void apagarAtalhos(Context ctx) {
        Atualizador.prefsModo(ctx).edit().remove("atalhos").apply();
    }

    // ---- palavra falada vira pontuação ----

    private static final String[][] FALADA = {
        {"ponto de interrogação", "?"}, {"ponto de exclamação", "!"},
        {"ponto e vírgula", ";"}, {"ponto final", "."}, {"dois pontos", ":"},
        {"reticências", "..."}, {"vírgula", ","},
        {"novo parágrafo", "\n\n"}, {"nova linha", "\n"}, {"próxima linha", "\n"},
        {"interrogação", "?"}, {"exclamação", "!"},
        {"ponto-final", "."},
    };

    /**
     * Quando você fala as palavras "vírgula", "ponto final", "reticências"
     * etc., elas viram o sinal. "ponto" no fim da fala também vira ponto
     * final, exceto depois de palavras como "o", "de", "esse", "primeiro".
     */
    static String pontuacaoFalada(String texto) {
        if (texto == null) return "";
        String t = texto;
        // Order matters: longer phrases are replaced before the words inside them. If "vírgula"
        // ran first, "ponto e vírgula" would become "ponto e ,". The pattern also absorbs a comma
        // or period around the phrase plus the spaces before it, and the letter lookarounds keep
        // it to whole words only.
        for (String[] par : FALADA) {
            // remove pontos que o motor já colocou em volta ("X. ponto.")
            t = t.replaceAll("(?iu)\\s*[,.]?\\s*(?<![\\p{L}])"
                    + java.util.regex.Pattern.quote(par[0])
                    + "(?![\\p{L}])[,.]?",
                    java.util.regex.Matcher.quoteReplacement(par[1]));
        }
        // "ponto" no fim da fala vira ponto final, a não ser que a palavra
        // anterior mostre que é substantivo ("o ponto", "de ponto"...)
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?iu)^(.*?)(?:(?<![\\p{L}])([\\p{L}]+)\\s+)?"
                        + "(?<![\\p{L}])ponto\\s*[.,!?]*\\s*$",
                java.util.regex.Pattern.DOTALL).matcher(t);
        // Matches only when the whole text ends in "ponto", optionally followed by punctuation;
        // group 2 is the word just before it. Example: "vamos lá ponto" gives "vamos lá.", while
        // "o ponto" is left as is.
        if (m.matches()) {
            // With no word before it, "ant" is "", which is not in the list, so a lone "ponto"
            // becomes ".".
            String ant = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
            java.util.Set<String> blocos = new java.util.HashSet<>(java.util.Arrays.asList(
                    "o", "um", "no", "do", "de", "este", "esse", "aquele", "outro",
                    "mesmo", "último", "ultimo", "primeiro", "seu", "meu",
                    "nesse", "neste", "ao", "pelo", "dois", "tres", "três",
                    "cada", "qual", "esse", "ponto"));
            if (!blocos.contains(ant)) {
                t = m.group(1) + (m.group(2) == null ? "" : m.group(2));
                // Trailing spaces and commas are removed before the period is added, giving "lá."
                // rather than "lá ,.".
                t = t.replaceAll("[\\s,]+$", "") + ".";
            }
        }
        // organiza pontuação: espaço depois, sem espaço em volta da quebra,
        // maiúscula após . ! ? e após quebra de linha
        t = t.replaceAll("([,;:!?])(?=\\p{L})|(?<!\\p{N})([,;:!?])(?=\\p{N})", "$1$2 ");
        t = t.replaceAll("\\.(?=[\\p{L}])", ". ");
        t = t.replaceAll("[ \\t]+\\n", "\n");       // nada de espaço antes da quebra
        t = t.replaceAll("\\n[ \\t]+", "\n");       // nada de espaço depois da quebra
        // Unlike corrigirTexto, there is no "^" here, so the first letter of the dictated text
        // keeps its case.
        java.util.regex.Matcher mm = java.util.regex.Pattern.compile(
                "([.!?]\\s+|\\n)(\\p{Ll})").matcher(t);
        StringBuffer sb = new StringBuffer();
        while (mm.find()) {
            mm.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                    mm.group(1) + mm.group(2).toUpperCase(Locale.ROOT)));
        }
        mm.appendTail(sb);
        t = sb.toString();
        // tira espaços do começo
        t = t.replaceAll("^[ \\t]+", "");
        // devolve "" quando só sobraram espaços; quebras de linha passam
        if (t.indexOf('\n') < 0 && t.trim().isEmpty()) return "";
        return t;
    }

    /**
     * Reconhece frases faladas como "apagar tudo" ou "corrigir o texto" e
     * devolve um comando curto ("apagar_tudo", "corrigir"...). Devolve null
     * se não for comando.
     */
    static String comandoFalado(String texto) {
        if (texto == null) return null;
        // Lowercases, strips accents and turns non-letters into spaces, so the case labels must be
        // written without accents ("ultima", "sao"). Example: "Que horas são?" becomes "que horas
        // sao". Only an exact match after this is a command.
        String t = semAcento(texto.toLowerCase(Locale.ROOT));
        t = t.replaceAll("[^a-z ]", " ").replaceAll("\\s+", " ").trim();
        if (t.isEmpty() || t.length() > 40) return null;
        switch (t) {
            case "apague o texto": case "apague tudo": case "apaga tudo":
            case "apagar tudo": case "apague o texto todo": case "apagar o texto todo":
            case "apague todo o texto": case "apagar todo o texto":
            case "apagar o texto": case "apagar texto":
            case "limpar texto": case "limpar tudo": case "limpar o texto":
                return "apagar_tudo";
            case "apague a palavra": case "apagar palavra": case "apaga palavra":
            case "apagar ultima palavra":
                return "apagar_palavra";
            case "selecione tudo": case "selecionar tudo":
            case "selecione o texto": case "selecionar o texto":
            case "selecione todo o texto": case "selecionar todo o texto":
            case "selecionar este texto":
            case "selecionar texto":
                return "selecionar_tudo";
            case "corrija o texto": case "corrigir o texto":
            case "corrija este texto": case "corrigir este texto":
            case "corrija": case "corrigir": case "corrigir texto":
            case "selecione tudo e corrija": case "selecionar tudo e corrigir":
            case "selecione este texto e corrija":
                return "corrigir";
            case "corrija com ia": case "corrigir com ia":
            case "corrigir o texto com ia":
            case "corrigir com a ia": case "corrigir texto com ia":
            case "corrigir com inteligencia artificial":
            case "selecione tudo e corrija com ia":
                return "corrigir_ia";
            case "copie tudo": case "copiar tudo": case "copiar": case "copie":
                return "copiar";
            case "cole": case "colar":
                return "colar";
            case "envia": case "enviar": case "manda": case "mandar":
            case "enviar mensagem":
                return "enviar";
            case "data de hoje": case "inserir data": case "colocar data":
                return "data";
            case "inserir hora": case "colocar hora":
            case "que horas sao":
                return "hora";
            case "desfaz": case "desfazer": case "desfazer apagar":
                return "desfazer";
            case "leia tudo": case "ler texto":
            case "ler o texto": case "ler tudo":
                return "ler";
        }
        return null;
    }

    /** Troca os modelos {data} e {hora} pela data/hora de agora. */
    static String preencherModelo(String valor) {
        // Returns early when there is no "{", avoiding formatting the date for nothing.
        if (valor == null || valor.indexOf('{') < 0) return valor;
        return valor.replace("{data}", dataDeHoje()).replace("{hora}", horaAgora());
    }

    /** Data de hoje no formato dia/mês/ano. */
    static String dataDeHoje() {
        // Uses the device's current time zone; a new formatter each call means no SimpleDateFormat
        // is shared between threads.
        return new java.text.SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"))
                .format(new java.util.Date());
    }

    /** Hora agora no formato 24h. */
    static String horaAgora() {
        return new java.text.SimpleDateFormat("HH:mm", new Locale("pt", "BR"))
                .format(new java.util.Date());
    }

    private static String semAcento(String s) {
        // NFD separates letters from their combining marks, which are then dropped: "você" becomes
        // "voce" and "ç" becomes "c".
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
    }
}
