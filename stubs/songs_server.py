#!/usr/bin/env python3
"""Stand-in for the songs server that the app downloads its songs from, which can't be had here.

It serves the song files of the songs/ folder beside it over HTTP on this machine
(127.0.0.1), on the port given as its argument (8765 by default), with their content types.
Each song is a few silent MP3 frames followed by an ID3v1 tag (title, artist, album, year).
"""
import functools
import http.server
import os
import sys


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'songs')
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
    with http.server.ThreadingHTTPServer(('127.0.0.1', port), handler) as server:
        print(f'Serving {folder} on http://localhost:{port}/', flush=True)
        server.serve_forever()


if __name__ == '__main__':
    main()
