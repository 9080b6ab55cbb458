#!/usr/bin/env python3
"""Stand-in for the Argus backend (auth.php and push.php under the API base), which can't be had
here. It keeps users, sessions, reset links and FCM tokens in memory.

    python3 stubs/backend.py --port 8080 --user anna@example.com:geheim123

It prints 'listening on PORT', then each mail it sends ('mail to EMAIL: LINK', its outbox) and each
FCM token it keeps or drops. The app reaches it with -Dargus.baseUrl=http://127.0.0.1:PORT/api/.
"""
import argparse
import json
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

users = {}      # email -> password
sessions = {}   # bearer token -> email
resets = {}     # one-time reset token -> email
fcm_tokens = {}  # email -> set of FCM tokens


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.call()

    def do_POST(self):
        self.call()

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def call(self):
        url = urlparse(self.path)
        script = url.path.rsplit('/', 1)[-1]
        action = parse_qs(url.query).get('action', [''])[0]
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        bearer = (self.headers.get('Authorization') or '').removeprefix('Bearer ')
        email = sessions.get(bearer)

        if (script, action) == ('auth.php', 'login'):
            if users.get(body.get('email')) != body.get('password'):
                return self.answer(401, {'error': 'invalid credentials'})
            token = secrets.token_hex(16)
            sessions[token] = body['email']
            return self.answer(200, {'token': token, 'user': {'email': body['email']}})
        if (script, action) == ('auth.php', 'forgot-password'):
            # Answers the same for unknown addresses, so it tells nobody who has an account.
            if body.get('email') in users:
                token = secrets.token_hex(16)
                resets[token] = body['email']
                print(f"mail to {body['email']}: argus://reset/{token}", flush=True)
            return self.answer(200, {'ok': True})
        if (script, action) == ('auth.php', 'reset-password'):
            user = resets.pop(body.get('token'), None)
            if user is None:
                return self.answer(400, {'error': 'invalid token'})
            users[user] = body['password']
            return self.answer(200, {'ok': True})
        if email is None:
            return self.answer(401, {'error': 'not signed in'})
        if action in ('me', 'subscription'):
            # No billing here: every account is without a subscription.
            return self.answer(200, {'user': {'email': email}, 'subscription': None})
        site = f'http://{self.headers["Host"]}'
        if action == 'sub-checkout':
            return self.answer(200, {'url': f"{site}/checkout?plan={quote(body['plan'])}&user={quote(email)}"})
        if action == 'sub-portal':
            return self.answer(200, {'url': f'{site}/portal?user={quote(email)}'})
        if (script, action) in (('push.php', 'register-token'), ('push.php', 'unregister-token')):
            tokens = fcm_tokens.setdefault(email, set())
            if action == 'register-token':
                tokens.add(body['token'])
            else:
                tokens.discard(body['token'])
            print(f"push {action} {email}: {body['token']}", flush=True)
            return self.answer(200, {'ok': True})
        return self.answer(404, {'error': 'unknown action'})


if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8080, help='0 picks a free port')
    parser.add_argument('--user', action='append', default=[], help='email:password')
    args = parser.parse_args()
    users.update(u.split(':', 1) for u in args.user)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'listening on {server.server_address[1]}', flush=True)
    server.serve_forever()
