"""Stand-in for the growth portal (www.growth-portal.example), which cannot be reached here.

Answers the app's portal calls from the users and Instagram accounts in portal.json, kept in memory with what
the app tells it (a saved password, a started or stopped service, a recorded Instagram id).
Billing stays in force: no account in the data is paid; only a test's own call to /test/pay marks one paid.
Run: python3 stubs/portal.py PORT
"""
import json
import os

from stub import serve

HERE = os.path.dirname(os.path.abspath(__file__))
users = []


def reset(form=None, request=None):
    with open(os.path.join(HERE, 'portal.json'), encoding='utf-8') as f:
        users[:] = json.load(f)['users']
    return {'response': 'ok'}


def error(message):
    return {'response': 'error', 'message': message}


def user_of(form):
    return next((u for u in users if u['email'] == form.get('username')), None)


def account_of(form):
    """The account that the form names by api_token, or else by pid."""
    key = 'api_token' if 'api_token' in form else 'pid'
    return next((a for u in users for a in u['accounts'] if str(a[key]) == form.get(key)), None)


def with_account(action):
    def answer(form, request, *groups):
        account = account_of(form)
        return error('account') if account is None else dict({'response': 'ok'}, **action(account, form) or {})
    return answer


def login(form, request):
    user = user_of(form)
    if user is None:
        return error('username')
    if user['password'] != form.get('password'):
        return error('password')
    return {'response': 'ok'} if user['active'] else error('inactive')


def accounts(form, request):
    user = user_of(form)
    if user is None or not user['active']:
        return error('username')
    rows = []
    for a in user['accounts']:
        row = {'pid': a['pid'], 'api_token': a['api_token'], 'envoltura_uname': a['envoltura_uname'],
               'profile_picture': 'http://%s/pictures/%s' % (request.headers['Host'], a['picture']),
               'has_invoice': a['setup']}
        if a['setup']:
            row['year'], row['month'], row['day'] = map(int, a['paid_until'].split('-'))
        rows.append(row)
    return {'response': 'ok', 'accounts': rows}


def loginok(a, form):
    a.update(instagram_id=form.get('instagram_id'), running=True,
             **{k: int(form.get(k, 0)) for k in ('follower', 'following', 'post_count')})


def stopservice(a, form):
    if a['envoltura_uname'] != form.get('envoltura_uname'):
        return error('envoltura_uname')
    a['running'] = False


def fraud(a, form):
    return {'is_fraud': any(b['pid'] != a['pid'] and b.get('instagram_id') == form.get('instagram_id')
                            for u in users for b in u['accounts'])}


def picture(form, request, name):
    with open(os.path.join(HERE, name), 'rb') as f:
        return f.read()


reset()
serve([
    ('POST', '/api/app/login', login),
    ('POST', '/api/app/accounts', accounts),
    ('POST', '/api/app/candymv', with_account(lambda a, form: {'candy': a['candy']})),
    ('POST', '/api/app/candymv/update', with_account(lambda a, form: a.update(candy=form['candy']))),
    ('POST', '/api/app/loginok', with_account(loginok)),
    ('POST', '/api/app/stopservice', with_account(stopservice)),
    ('POST', '/api/app/fraud', with_account(fraud)),
    ('POST', '/api/app/targets', with_account(lambda a, form: {k: a[k] for k in ('hashtags', 'locations')})),
    ('GET', r'/pictures/(\w+\.png)', picture),
    # for tests only
    ('POST', '/test/pay', with_account(lambda a, form: a.update(paid_until=form['until']))),
    ('POST', '/test/account', with_account(lambda a, form: {'account': a})),
    ('POST', '/test/reset', reset),
])
