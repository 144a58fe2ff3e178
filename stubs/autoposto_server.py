#!/usr/bin/env python3
"""Stand-in for the AutoPosto server: autoposto_server.py PORT DIR keeps vehicles in memory
and saves each uploaded photo as DIR/<plate>/<its file name>."""
import email
import json
import os
import sys
from datetime import datetime
from email import policy
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

veiculos = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(data)

    def query(self):
        query = {key: values[0] for key, values in parse_qs(urlsplit(self.path).query).items()}
        if not query.get("placa"):
            return self.answer(400, {"status": "error", "message": "placa is missing"})
        return query

    def do_GET(self):
        query = self.query()
        if query:
            now = datetime.now().isoformat(" ", "seconds")
            placa = query["placa"]
            veiculo = veiculos.setdefault(placa, {"id": len(veiculos) + 1, "placa": placa, "created_at": now})
            veiculo.update(operador=query.get("operador", ""), updated_at=now)
            self.answer(200, veiculo)

    def do_POST(self):
        query = self.query()
        if not query:
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = "Content-Type: %s\r\n\r\n" % self.headers.get("Content-Type", "")
        message = email.message_from_bytes(head.encode() + body, policy=policy.HTTP)
        fotos = [part for part in message.iter_parts() if part.get_param("name", header="content-disposition") == "foto"]
        if not fotos:
            return self.answer(400, {"status": "error", "message": "no part foto"})
        folder = os.path.join(sys.argv[2], query["placa"])
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, os.path.basename(fotos[0].get_filename() or "foto")), "wb") as file:
            file.write(fotos[0].get_payload(decode=True))
        self.answer(200, {"status": "success", "message": "foto saved"})


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
