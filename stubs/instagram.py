"""Stand-in for Instagram, which cannot be reached here.

Answers the bot's calls from the users and posts in instagram.json, kept in memory: it signs in (a session
cookie), reports a user's counts, records follows (the followed user's follower count grows) and lists the
recent posts on a hashtag or at a location (the data lists posts newest first).
Run: python3 stubs/instagram.py PORT
"""
import json
import os
import secrets

from stub import serve

HERE = os.path.dirname(os.path.abspath(__file__))
users, posts, sessions = {}, [], {}


def reset(form=None, request=None):
    with open(os.path.join(HERE, 'instagram.json'), encoding='utf-8') as f:
        data = json.load(f)
    users.clear()
    users.update((u['id'], u) for u in data['users'])
    posts[:] = data['posts']
    sessions.clear()
    return {'status': 'ok'}


def login(form, request):
    user = next((u for u in users.values() if u['username'] == form.get('username')), None)
    if user is None or user['password'] != form.get('password'):
        return {'authenticated': False, 'user': user is not None, 'status': 'ok'}
    if user.get('checkpoint'):
        return 400, {'message': 'checkpoint_required', 'user': True, 'status': 'fail'}
    token = secrets.token_hex(16)
    sessions[token] = user['id']
    request.cookie = 'sessionid=%s; Path=/' % token
    return {'authenticated': True, 'user': True, 'userId': user['id'], 'status': 'ok'}


def info(form, request, user_id):
    user = users.get(user_id)
    if user is None:
        return 404, {'status': 'fail', 'message': 'user not found'}
    return {'user': {k: user[k] for k in ('follower_count', 'following_count', 'media_count')}, 'status': 'ok'}


def follow(form, request, user_id):
    token = request.headers.get('Cookie', '').partition('sessionid=')[2].split(';')[0]
    me, target = users.get(sessions.get(token)), users.get(user_id)
    if me is None:
        return 403, {'status': 'fail', 'message': 'login_required'}
    if me.get('blocked') or target is None:
        return 400, {'status': 'fail', 'message': 'feedback_required'}
    if user_id not in me.setdefault('follows', []):
        me['follows'].append(user_id)
        me['following_count'] += 1
        target['follower_count'] += 1
    return {'status': 'ok', 'result': 'following'}


def recent(keep):
    return {'posts': [{'id': p['id'], 'owner': p['owner']} for p in posts if keep(p)][:12], 'status': 'ok'}


reset()
serve([
    ('POST', '/accounts/login/', login),
    ('GET', r'/api/v1/users/(\w+)/info/', info),
    ('POST', r'/web/friendships/(\w+)/follow/', follow),
    ('GET', r'/explore/tags/([^/]+)/', lambda form, request, tag: recent(lambda p: tag in p['hashtags'])),
    ('GET', r'/explore/locations/([^/]+)/', lambda form, request, place: recent(lambda p: p['location'] == place)),
    # for tests only
    ('POST', '/test/reset', reset),
])
