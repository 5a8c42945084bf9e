"""Shared by the stand-ins in this folder: serves a table of routes over HTTP on 127.0.0.1."""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus


def serve(routes):
    """Answers each request with the first route (method, path pattern, action) that matches it.
    action(form, request, *path groups) returns a dict, sent as JSON, a (status, dict) pair, or PNG bytes.
    An action may set request.cookie to send it. The port is the first argument of the command."""

    class Handler(BaseHTTPRequestHandler):
        cookie = None

        def do_GET(self):
            self.route('GET')

        def do_POST(self):
            self.route('POST')

        def route(self, method):
            size = int(self.headers.get('Content-Length') or 0)
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(size).decode()).items()}
            result = (404, {'status': 'fail', 'message': 'not found'})
            for route_method, pattern, action in routes:
                match = re.fullmatch(pattern, self.path)
                if route_method == method and match:
                    result = action(form, self, *map(unquote_plus, match.groups()))
                    break
            status, body = result if isinstance(result, tuple) else (200, result)
            data = body if isinstance(body, bytes) else json.dumps(body).encode()
            self.send_response(status)
            self.send_header('Content-Type', 'image/png' if isinstance(body, bytes) else 'application/json')
            self.send_header('Content-Length', str(len(data)))
            if self.cookie:
                self.send_header('Set-Cookie', self.cookie)
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, *args):
            pass

    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
