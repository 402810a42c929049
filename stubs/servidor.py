#!/usr/bin/env python3
"""Stand-in for the four https servers that Telleto Teclado calls, on port 443 of this machine.

It is not the real service: each route does the work on what it receives, with simple rules.
- downloads.example  /teclado/teclado_version.json  version of the APK it serves, read with aapt
                     /teclado/TelletoTeclado.apk    that APK (the build packs it in target/atualizacao)
- voz.example        /teclado/ggml-small-q5_1.bin   a stand-in model of MotorVoz.MODELO_TAMANHO bytes,
                                                    made as it is sent; honours "Range: bytes=N-"
                     /teclado-ia/transcrever        stand-in speech-to-text: says how long the audio is
- servidor-ia.example /teclado-ia/corrigir          stand-in AI corrector: spaces and capitals
- registro.example   /teclado-ia/registro           keeps each log in registros.txt of the run folder
Usage: servidor.py RUN_FOLDER (it holds servidor.pem, the certificate with the four names).
"""
import base64
import json
import os
import re
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PASTA = os.path.abspath(sys.argv[1])
APK = os.path.join(RAIZ, "target", "atualizacao", "TelletoTeclado.apk")
FONTE_MOTOR = os.path.join(RAIZ, "src", "main", "java", "com", "telleto", "teclado", "MotorVoz.java")
MODELO_TAMANHO = int(re.search(r"MODELO_TAMANHO = (\d+)L", open(FONTE_MOTOR, encoding="utf-8").read()).group(1))
TAXA = 16000
CABECALHO_WAV = 44


def versao_do_apk():
    """versionCode and versionName of the APK, as aapt reads them."""
    saida = subprocess.run(["aapt", "dump", "badging", APK], capture_output=True, text=True, check=True).stdout
    achado = re.search(r"versionCode='(\d+)' versionName='([^']*)'", saida)
    return int(achado.group(1)), achado.group(2)


def corrigir(texto):
    """One space between words, no space before punctuation, a capital at each sentence start."""
    t = re.sub(r"[ \t]+", " ", texto.strip())
    t = re.sub(r" ([,.;:!?])", r"\1", t)
    return re.sub(r"(^|[.!?]\s+)(\w)", lambda m: m.group(1) + m.group(2).upper(), t)


def transcrever(wav):
    """Stand-in transcription: the length of the 16 kHz 16-bit mono audio, in seconds."""
    segundos = max(0, len(wav) - CABECALHO_WAV) / 2 / TAXA
    return "fala de %s segundos" % ("%.1f" % segundos).replace(".", ",")


class Servidor(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def rota(self):
        return self.headers.get("Host", "").split(":")[0], self.path.split("?")[0]

    def responder(self, codigo, corpo, tipo="application/json; charset=utf-8", extras=()):
        if isinstance(corpo, (dict, list)):
            corpo = json.dumps(corpo, ensure_ascii=False)
        if isinstance(corpo, str):
            corpo = corpo.encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(corpo)))
        for nome, valor in extras:
            self.send_header(nome, valor)
        self.end_headers()
        self.wfile.write(corpo)

    def do_GET(self):
        host, caminho = self.rota()
        if host == "downloads.example" and caminho == "/teclado/teclado_version.json":
            if not os.path.exists(APK):
                return self.responder(404, {"erro": "nenhum APK para servir"})
            codigo, nome = versao_do_apk()
            return self.responder(200, {"versionCode": codigo, "versionName": nome,
                                        "apkUrl": "https://downloads.example/teclado/TelletoTeclado.apk"})
        if host == "downloads.example" and caminho == "/teclado/TelletoTeclado.apk" and os.path.exists(APK):
            with open(APK, "rb") as f:
                return self.responder(200, f.read(), "application/vnd.android.package-archive")
        if host == "voz.example" and caminho == "/teclado/ggml-small-q5_1.bin":
            return self.enviar_modelo()
        self.responder(404, {"erro": "não existe"})

    def enviar_modelo(self):
        inicio = 0
        pedido = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if pedido:
            inicio = int(pedido.group(1))
            if inicio >= MODELO_TAMANHO:
                return self.responder(416, b"", "text/plain",
                                      [("Content-Range", "bytes */%d" % MODELO_TAMANHO)])
        self.send_response(206 if pedido else 200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(MODELO_TAMANHO - inicio))
        if pedido:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (inicio, MODELO_TAMANHO - 1, MODELO_TAMANHO))
        self.end_headers()
        bloco = bytes(range(256)) * 1024
        posicao = inicio
        while posicao < MODELO_TAMANHO:
            desvio = posicao % 256
            pedaco = (bloco[desvio:] + bloco[:desvio])[:MODELO_TAMANHO - posicao]
            self.wfile.write(pedaco)
            posicao += len(pedaco)

    def do_POST(self):
        host, caminho = self.rota()
        corpo = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if host == "registro.example" and caminho == "/teclado-ia/registro":
            try:
                with open(os.path.join(PASTA, "registros.txt"), "ab") as f:
                    f.write(corpo + b"\n")
            except OSError as e:
                return self.responder(507, {"erro": "não consegui guardar o registro: %s" % e})
            return self.responder(200, {"ok": True})
        try:
            dados = json.loads(corpo.decode("utf-8") or "{}")
        except ValueError:
            dados = {}
        if host == "servidor-ia.example" and caminho == "/teclado-ia/corrigir":
            if not isinstance(dados.get("texto"), str):
                return self.responder(400, {"erro": "falta o texto"})
            return self.responder(200, {"texto": corrigir(dados["texto"])})
        if host == "voz.example" and caminho == "/teclado-ia/transcrever":
            try:
                wav = base64.b64decode(dados["audio"], validate=True)
            except (KeyError, TypeError, ValueError):
                return self.responder(400, {"erro": "falta o áudio"})
            return self.responder(200, {"texto": transcrever(wav)})
        self.responder(404, {"erro": "não existe"})

    def log_message(self, formato, *args):
        sys.stderr.write("stub %s %s\n" % (self.headers.get("Host", "") if hasattr(self, "headers") else "",
                                           formato % args))


if __name__ == "__main__":
    servidor = ThreadingHTTPServer(("127.0.0.1", 443), Servidor)
    contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexto.load_cert_chain(os.path.join(PASTA, "servidor.pem"))
    servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True)
    servidor.serve_forever()
