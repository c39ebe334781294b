#!/usr/bin/env python3
"""Stand-in of the update server that ServerSupport asks for the latest version.

Answers GET /flasher/lastVersion.txt with the version line given at start, also when asked as
an HTTP proxy with the full URL, so the program reaches it through the JVM's proxy settings.
Usage: update_server.py PORT VERSION_LINE   (for example: update_server.py 8099 1.0.7,b42)
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if urlsplit(self.path).path != '/flasher/lastVersion.txt':
            self.send_error(404)
            return
        body = (sys.argv[2] + '\n').encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
