package com.telleto.teclado;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Reconhecimento de voz: modelo local baixado uma vez ou transcrição no servidor. */
public final class MotorVoz {
    private MotorVoz() {}

    private static final int SR = 16000;
    public static final String MODELO_URL =
        "https://voz.example/teclado/ggml-small-q5_1.bin";
    public static final long MODELO_TAMANHO = 190085487L;
    private static final int SILENCIO_FIM_MS = 4000;   // aguenta pausas de até 4s antes de encerrar
    private static final int SEM_FALA_MS = 9000;       // só desiste se ninguém falar por 9s seguidos
    private static final int MAX_SEG = 120;
    private static final int PAUSA_FRASE_MS = 640;
    private static final String DICA = "E aí, tudo bem, beleza? Tá, valeu, né! Pra mim, vou lá, já volto. Tô chegando, pode ser? Bom dia! Boa noite, obrigado.";

    private static boolean libCarregada = false;
    private static long contexto = 0;
    private static volatile String ultimaFrase = "";

    private static final Handler ui = new Handler(Looper.getMainLooper());

    public static File arquivoModelo(Context ctx) {
        // prefere o modelo na memória externa, se estiver lá;
        // senão usa a interna
        java.io.File ext = ctx.getExternalFilesDir(null);
        if (ext != null) {
            java.io.File e = new java.io.File(ext, "modelo_voz.bin");
            if (e.exists() && e.length() > 50_000_000L) return e;
        }
        return new java.io.File(ctx.getFilesDir(), "modelo_voz.bin");
    }

    public static boolean modeloPronto(Context ctx) {
        File f = arquivoModelo(ctx);
        return f.exists() && f.length() > 50_000_000L;
    }

    private static volatile boolean ocupado = false;       // baixando o modelo ou gravando/reconhecendo
    private static volatile boolean gravando = false;      // gravação em andamento
    private static volatile boolean pararPedido = false;   // usuário pediu pra encerrar
    private static volatile long silenciarAte = 0;         // ignora o microfone até aqui (sons do teclado por cima da fala)

    public static boolean estaGravando() { return gravando; }
    public static boolean estaOcupado() { return ocupado; }

    public interface Ouvinte {
        void aoStatus(String msg);
        void aoTexto(String texto);
        void aoErro(String msg);
    }

    public static void baixarModelo(Context ctx, Ouvinte ouvinte) {
        if (ocupado) return;
        ocupado = true;
        final Context app = ctx.getApplicationContext();
        // baixa numa thread própria
        new Thread(() -> {
            File out = new File(app.getFilesDir(), "modelo_voz.bin");
            File parte = new File(app.getFilesDir(), "modelo_voz.bin.part");
            HttpURLConnection con = null;
            try {
                // se um download anterior caiu no meio, continua de onde parou
                long ja = parte.exists() ? parte.length() : 0;
                con = (HttpURLConnection) new URL(MODELO_URL).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(20000);
                if (ja > 0) con.setRequestProperty("Range", "bytes=" + ja + "-");
                int resp = con.getResponseCode();
                if (resp != 200 && resp != 206) throw new RuntimeException("o servidor respondeu " + resp);
                if (resp == 200) ja = 0;   // não aceitou continuar: começa do zero
                final long total = con.getContentLengthLong() + ja;
                InputStream in = con.getInputStream();
                try (FileOutputStream fos = new FileOutputStream(parte, ja > 0)) {
                    byte[] buf = new byte[65536];
                    int n;
                    long lido = ja;
                    int ultimo = -1;
                    while ((n = in.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        lido += n;
                        int pct = total > 0 ? (int) (lido * 100 / total) : 0;
                        if (pct / 10 != ultimo) {   // avisa a cada 10%
                            ultimo = pct / 10;
                            post(() -> ouvinte.aoStatus("Baixando o reconhecimento de voz, " + pct + " por cento"));
                        }
                    }
                } finally {
                    in.close();
                }
                if (parte.length() != MODELO_TAMANHO) {
                    throw new RuntimeException("download incompleto, tente de novo");
                }
                if (out.exists()) out.delete();
                if (!parte.renameTo(out)) throw new RuntimeException("não consegui salvar o arquivo");
                post(() -> ouvinte.aoStatus("Reconhecimento de voz pronto. Toque no microfone para ditar."));
            } catch (Exception e) {
                // NÃO apaga o .part: o próximo toque continua o download de onde parou
                final String msg = String.valueOf(e.getMessage());
                post(() -> ouvinte.aoErro("Não consegui baixar o reconhecimento de voz: " + msg));
            } finally {
                if (con != null) con.disconnect();
                ocupado = false;
            }
        }, "AstroModelo").start();
    }

    /** Grava uma fala, reconhece com o modelo local e entrega o texto ao ouvinte. */
    public static void comecar(Context ctx, Ouvinte ouvinte) {
        if (gravando || ocupado) return;
        final Context app = ctx.getApplicationContext();
        if (!modeloPronto(app)) {
            ouvinte.aoErro("O reconhecimento de voz ainda não foi baixado.");
            return;
        }
        gravando = true;
        pararPedido = false;
        ocupado = true;
        new Thread(() -> {
            short[] audio;
            try {
                audio = gravar(ouvinte);
            } catch (Throwable t) {
                post(() -> ouvinte.aoErro("Não consegui usar o microfone."));
                audio = null;
            }
            gravando = false;
            // menos de 0,5s de áudio: nada pra reconhecer
            if (audio == null || audio.length < 8000) {
                ocupado = false;
                if (audio != null) post(() -> ouvinte.aoErro("Não ouvi nada. Tente de novo."));
                return;
            }
            post(() -> ouvinte.aoStatus("Entendendo o que você falou"));
            try {
                float[] f = tratar(audio);
                if (f == null) {
                    post(() -> ouvinte.aoErro("Não ouvi nada. Tente falar mais perto do microfone."));
                } else {
                    final String texto = reconhecer(app, f);
                    if (texto.isEmpty()) {
                        post(() -> ouvinte.aoErro("Não entendi. Tente de novo."));
                    } else {
                        post(() -> ouvinte.aoTexto(texto));
                    }
                }
            } catch (Throwable t) {
                post(() -> ouvinte.aoErro("Erro no reconhecimento de voz."));
            } finally {
                ocupado = false;
            }
        }, "AstroVoz").start();
    }

    /** Uma tecla foi tocada: ignora o microfone pelos próximos 700 ms. */
    public static void aoTecla() {
        if (gravando) silenciarAte = Math.max(silenciarAte, SystemClock.uptimeMillis() + 700);
    }

    /** Descarta os próximos ms do microfone (o teclado tocou por cima da fala). */
    public static void silenciarPor(long ms) {
        if (gravando) silenciarAte = Math.max(silenciarAte, SystemClock.uptimeMillis() + ms);
    }

    /** Ditado contínuo: separa frases por pausas de 0,64s e reconhece cada uma em segundo plano. */
    public static void comecarContinuo(Context ctx, Ouvinte ouvinte) {
        if (gravando || ocupado) return;
        final Context app = ctx.getApplicationContext();
        // modelo local precisa estar baixado; no modo nuvem ele não é necessário
        if (!modeloPronto(app) && !iaDeVozLigada(app)) {
            ouvinte.aoErro("O reconhecimento de voz ainda não foi baixado.");
            return;
        }
        gravando = true;
        pararPedido = false;
        silenciarAte = 0;
        new Thread(() -> {
            try {
                capturarContinuo(app, ouvinte);
            } catch (Throwable t) {
                post(() -> ouvinte.aoErro("Não consegui usar o microfone."));
            } finally {
                gravando = false;
                post(() -> ouvinte.aoStatus("Ditado encerrado."));
            }
        }, "AstroVozContinua").start();
    }

    private static boolean iaDeVozLigada(Context ctx) {
        try { return Atualizador.prefsModo(ctx).getBoolean("", true); }
        catch (Throwable t) { return true; }
    }

    private static void capturarContinuo(Context app, Ouvinte ouvinte) {
        int bufMinimo = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SR,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            Math.max(bufMinimo, SR));
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            post(() -> ouvinte.aoErro("Não consegui abrir o microfone. Confira a permissão do teclado."));
            return;
        }
        // liga o cancelamento de eco, quando o aparelho tem
        android.media.audiofx.AcousticEchoCanceler eco = null;
        try {
            if (android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
                eco = android.media.audiofx.AcousticEchoCanceler.create(rec.getAudioSessionId());
                eco.setEnabled(true);
            }
        } catch (Throwable ignorar) {}

        final int MAX_FRASE = MAX_FRASE_S * SR;  // teto de segurança por frase (25s)
        short[] buf = new short[F];
        java.util.ArrayDeque<short[]> pre = new java.util.ArrayDeque<>();  // ~300ms antes da fala
        short[] frase = new short[MAX_FRASE];
        int idxFrase = 0;
        boolean falando = false;
        int sil = 0, blocosFala = 0, blocosParaFalar = 0;
        // piso de ruído adaptativo: acompanha o ambiente em tempo real
        double piso = 0.002;

        rec.startRecording();
        try {
            while (!pararPedido) {
                int n = rec.read(buf, 0, F);
                if (n <= 0) break;
                short[] bloco = java.util.Arrays.copyOf(buf, n);
                double r = rmsDe(bloco, n);
                boolean liberado = SystemClock.uptimeMillis() >= silenciarAte;
                boolean temVoz = liberado && r > Math.max(piso * 2.2, 0.0012);
                if (!temVoz && !falando) piso = Math.max(0.0003, piso * 0.95 + r * 0.05);

                if (!falando) {
                    pre.addLast(bloco);
                    if (pre.size() > 15) pre.removeFirst();
                    if (temVoz) { if (++blocosParaFalar >= 5) {   // fala firme por ~100ms
                        falando = true; sil = 0; blocosFala = blocosParaFalar;
                        idxFrase = 0;
                        for (short[] b : pre) {
                            System.arraycopy(b, 0, frase, idxFrase, b.length);
                            idxFrase += b.length;
                        }
                        pre.clear();
                    }} else blocosParaFalar = 0;
                } else {
                    if (idxFrase + n <= frase.length) {
                        System.arraycopy(bloco, 0, frase, idxFrase, n);
                        idxFrase += n;
                    }
                    if (temVoz) { sil = 0; blocosFala++; }
                    else sil += 20;
                    if (sil >= PAUSA_FRASE_MS || idxFrase + F > frase.length) {
                        // pausa de 0,64s ou frase no limite: manda pro reconhecimento
                        if (blocosFala >= 12) {   // frases com menos de ~0,24s de fala são ruído
                            enviarFrase(app, ouvinte, java.util.Arrays.copyOf(frase, idxFrase));
                        }
                        idxFrase = 0; falando = false; blocosFala = 0; blocosParaFalar = 0;
                    }
                }
            }
            if (falando && blocosFala >= 12) {   // microfone fechou no meio da fala
                enviarFrase(app, ouvinte, java.util.Arrays.copyOf(frase, idxFrase));
            }
        } finally {
            try { rec.stop(); } catch (Exception ignorar) {}
            if (eco != null) eco.release();
            rec.release();
        }
    }

    private static void enviarFrase(Context app, Ouvinte ouvinte, short[] amostras) {
        fila.execute(() -> {
            try {
                float[] f = tratar(amostras);
                if (f == null) return;
                String texto = null;
                // modo nuvem: transcreve no servidor (precisa internet)
                if (iaDeVozLigada(app)) {
                    try {
                        texto = transcreverComIa(f);
                        if (texto != null) texto = limpar(texto);
                    } catch (Throwable sem) { texto = null; }   // falhou: cai no modelo local
                }
                if (texto == null) {
                    // modo local: precisa do modelo baixado
                    if (!modeloPronto(app)) {
                        post(() -> ouvinte.aoErro("Sem internet para o ditado com IA e sem o reconhecimento "
                            + "do aparelho baixado."));
                        return;
                    }
                    texto = reconhecer(app, f);
                } else if (!texto.isEmpty()) {
                    ultimaFrase = texto;   // contexto da próxima frase
                }
                if (texto.isEmpty()) return;
                final String t = texto;
                post(() -> ouvinte.aoTexto(t));
            } catch (Throwable erro) {
                post(() -> ouvinte.aoErro("Erro no reconhecimento de voz."));
            }
        });
    }

    private static final int MAX_FRASE_S = 25;

    /** Modo nuvem: manda o áudio pro servidor e devolve o texto transcrito. */
    private static String transcreverComIa(float[] f) throws Exception {
        byte[] wav = comoWav(f);
        // memória curta entre os envios: o último trecho dá contexto nos nomes/termos
        String anterior = ultimaFrase;
        if (anterior.length() > 200) anterior = anterior.substring(anterior.length() - 200);
        org.json.JSONObject corpo = new org.json.JSONObject()
            .put("audio", android.util.Base64.encodeToString(wav, android.util.Base64.NO_WRAP))
            .put("contexto", anterior);

        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(
            "https://voz.example/teclado-ia/transcrever").openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(6000);
            con.setReadTimeout(25000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream os = con.getOutputStream()) {
                os.write(corpo.toString().getBytes("UTF-8"));
            }
            if (con.getResponseCode() != 200) throw new RuntimeException("" + con.getResponseCode());
            StringBuilder sb = new StringBuilder();
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(con.getInputStream(), "UTF-8"))) {
                String l; while ((l = br.readLine()) != null) sb.append(l);
            }
            return new org.json.JSONObject(sb.toString()).optString("texto", "").trim();
        } finally {
            con.disconnect();
        }
    }

    /** Empacota as amostras (16 kHz mono, já tratadas) num WAV mínimo. */
    private static byte[] comoWav(float[] f) {
        int dados = f.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dados).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{}).putInt(36 + dados).put(new byte[]{})
         .putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(SR).putInt(SR * 2).putShort((short) 2).putShort((short) 16)
         .put(new byte[]{}).putInt(dados);
        for (float v : f) b.putShort((short) Math.max(-32768, Math.min(32767, Math.round(v * 32767))));
        return b.array();
    }

    private static short[] gravar(Ouvinte ouvinte) {
        // fonte "voice recognition", 16 kHz mono
        int bufMinimo = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SR,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            Math.max(bufMinimo, SR / 2));   // buffer de pelo menos ~0,5s
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            post(() -> ouvinte.aoErro("Não consegui abrir o microfone. Confira a permissão do teclado."));
            return null;
        }
        // teto de MAX_SEG segundos (16 kHz: 16000 amostras/s)
        short[] audio = new short[480000];           // começa com 30s e cresce sozinho
        final int LIMITE = MAX_SEG * SR;
        int n = 0, falaMs = 0, sil = 0, falasSeguidas = 0;
        boolean falando = false;
        double ruido = 0.002;   // piso de ruído que o gravador acompanha sozinho
        short[] buf = new short[SR * 20 / 1000];   // blocos de 20ms

        post(() -> ouvinte.aoStatus("Gravando"));
        rec.startRecording();
        try {
            while (!pararPedido && n < LIMITE) {
                int le = rec.read(buf, 0, buf.length);
                if (le <= 0) break;
                if (n + le > audio.length) {
                    audio = java.util.Arrays.copyOf(audio, Math.min(LIMITE, audio.length * 2));
                }
                int cab = Math.min(le, audio.length - n);
                System.arraycopy(buf, 0, audio, n, cab);
                n += cab;
                double r = rmsDe(buf, le);
                // o piso de ruído só aprende com o ambiente parado (não cola na voz)
                if (r < 1.5 * ruido || !falando) ruido = Math.max(0.0003, ruido * 0.95 + 0.05 * r);
                if (r > Math.max(ruido * 2.2, 0.0012)) {
                    if (++falasSeguidas > 5) falando = true;   // ~100ms de voz conta como fala
                    sil = 0;
                } else {
                    falasSeguidas = 0;
                    sil += 20;
                    if (!falando) falaMs += 20;   // tempo sem fala desde o começo
                }
                if (falando && sil >= SILENCIO_FIM_MS) break;       // terminou de falar (pausa de 4s)
                if (!falando && falaMs >= SEM_FALA_MS) break;       // desistiu: ninguém falou
            }
        } finally {
            try { rec.stop(); } catch (Exception ignorar) {}
            rec.release();
        }
        if (!falando) return new short[0];   // gravou mas ninguém falou
        return java.util.Arrays.copyOf(audio, n);
    }

    private static double rmsDe(short[] buf, int n) {
        double soma = 0;
        for (int i = 0; i < n; i++) soma += buf[i] * buf[i];
        return Math.sqrt(soma / Math.max(1, n)) / 32768.0;
    }

    private static final int F = 320;   // 20 ms a 16 kHz

    /** Prepara o áudio pro reconhecimento: filtro passa-alta, ganho por bloco que puxa a voz
        baixa pra cima, compressor suave e 0,5s de silêncio em cada ponta. null = sem voz. */
    static float[] tratar(short[] pcm) {
        int total = pcm.length;
        // 1. filtro passa-alta de um polo (tira o grave)
        float[] voz = new float[total];
        float entrada1 = 0, saida = 0;
        final float REL = 0.965f;
        for (int i = 0; i < total; i++) {
            float amostra = pcm[i] / 32768f;
            saida = REL * (saida + amostra - entrada1);
            voz[i] = saida;
            entrada1 = amostra;
        }
        int blocos = total / F;
        if (blocos < 10) return null;   // menos de 0,2s: nada pra entender
        // 2. RMS de cada bloco de 20 ms
        double[] rmsBloco = new double[blocos];
        for (int b = 0; b < blocos; b++) {
            double soma = 0;
            for (int i = b * F; i < (b + 1) * F; i++) soma += voz[i] * voz[i];
            rmsBloco[b] = Math.sqrt(soma / F);
        }
        // 3. ruído = nível dos 10% blocos mais baixos; voz = topo de 5%
        double[] ord = rmsBloco.clone();
        java.util.Arrays.sort(ord);
        double ruido = Math.max(ord[blocos / 10], 1e-5);
        double topo = ord[(int) (blocos * 0.95)];
        if (topo < 6e-4) return null;   // quase silêncio: nada a reconhecer
        // 4. limiar do que conta como voz
        double limiar = Math.max(ruido * 2.5, topo * 0.15);
        int T = 6;
        // 5. ganho por bloco: leva a média da voz em volta (±T blocos) ao nível alvo;
        //    blocos sem voz herdam o ganho anterior
        double MAXGANHO = 60.0;   // teto do ganho (só os blocos de nível muito baixo chegam nele)
        double TARGET = 0.10;     // nível alvo do RMS da voz (~-20 dBFS)
        double[] ganho = new double[blocos];
        double atual = 1.0;
        for (int b = 0; b < blocos; b++) {
            int ilo = Math.max(0, b - T), ihi = Math.min(blocos - 1, b + T);
            double som = 0; int cont = 0;
            for (int i = ilo; i <= ihi; i++) if (rmsBloco[i] > limiar) {
                som += rmsBloco[i]; cont++;
            }
            if (rmsBloco[b] > limiar && cont > 0) {
                atual = Math.max(1.0, Math.min(MAXGANHO, TARGET / (som / cont)));
            }
            ganho[b] = atual;
        }
        // 6. suaviza o ganho (3 passadas triangulares) pra não ter degraus bruscos
        int passes = 3;
        for (int p = 0; p < passes; p++) {
            for (int i = 1; i < blocos - 1; i++) ganho[i] = (ganho[i - 1] + 2 * ganho[i] + ganho[i + 1]) / 4;
        }
        // 7. compressor suave (tanh), com pico abaixo de 0,95
        int n = blocos * F;
        for (int i = 0; i < n; i++) {
            int b = i / F;
            voz[i] = (float) Math.tanh(voz[i] * ganho[b] * 1.2) / 1.2f * 0.95f;
        }
        // 8. almofadas de 0,5s de silêncio nas pontas
        float[] out16 = new float[n + SR];
        System.arraycopy(voz, 0, out16, SR / 2, n);
        return out16;
    }

    private static final ExecutorService fila = Executors.newSingleThreadExecutor();

    private static synchronized String reconhecer(Context app, float[] f) {
        carregarBiblioteca();
        if (contexto == 0) {
            File modelo = arquivoModelo(app);
            contexto = iniciar(modelo.getAbsolutePath());
            if (contexto == 0) return "";   // o modelo não abriu
        }
        // de 2 a 4 threads
        int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));
        // a dica fixa mais o fim da frase anterior guiam o reconhecimento (nomes e termos)
        String guia = DICA;
        String anterior = ultimaFrase;
        if (anterior.length() > 160) anterior = anterior.substring(anterior.length() - 160);
        if (!anterior.isEmpty()) guia = guia + " " + anterior;
        String saida = limpar(transcrever(contexto, f, threads, guia));
        // sem fala, o modelo às vezes devolve a própria dica
        if (saida.length() > 25 && DICA.contains(saida.substring(0, 20))) return "";
        if (!saida.isEmpty()) ultimaFrase = saida;   // contexto da próxima
        return saida;
    }

    /** Tira tokens especiais e as alucinações clássicas de ruído (legendas inventadas). */
    static String limpar(String t) {
        if (t == null) return "";
        t = t.replaceAll("", " ").replaceAll("", " ").replaceAll("", " ").trim();
        String baixo = t.toLowerCase(java.util.Locale.ROOT);
        String[] frases = {"legendas pela comunidade", "amara.org", "obrigado por assistir",
            "inscreva-se", "tradução e legendas", "legenda fulana", "até a próxima"};
        for (String f : frases) if (baixo.contains(f) && t.length() < 90) return "";
        return t;
    }

    private static synchronized void carregarBiblioteca() {
        if (libCarregada) return;
        // escolhe a variante da biblioteca conforme os recursos da CPU;
        // se não der pra ler, usa a padrão
        String nome;
        try {
            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.FileReader("/proc/cpuinfo"));
            boolean compativel = false;
            try {
                String linha;
                while ((linha = br.readLine()) != null) {
                    if (linha.startsWith("Features") && linha.contains("")
                            && linha.contains("")) { compativel = true; break; }
                }
            } finally {
                try { br.close(); } catch (Exception ignorar) {}
            }
            nome = compativel ? "" : "astro_voz";
        } catch (Exception e) { nome = "astro_voz"; }
        // se o nome escolhido falhar, tenta a padrão
        try {
            System.loadLibrary(nome);
        } catch (Throwable t) {
            System.loadLibrary("astro_voz");
        }
        libCarregada = true;
    }

    /** Libera o modelo da memória; reconhecer() carrega de novo quando precisar. */
    public static synchronized void descarregar() {
        if (contexto != 0 && libCarregada) {
            liberar(contexto);
            contexto = 0;
        }
    }
    private static void post(Runnable r) { ui.post(r); }

    // métodos nativos da biblioteca de voz; usados só via reconhecer() e descarregar()
    private static native long iniciar(String caminhoModelo);
    /** dica = prompt que ajuda a acertar os nomes/termos (pode ser vazio). */
    private static native String transcrever(long ctx, float[] amostras, int threads, String dica);
    private static native void liberar(long ctx);

    public static void parar() { pararPedido = true; }
}
