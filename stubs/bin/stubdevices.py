# Stand-in support shared by the adb, emulator and xcrun stand-ins used by the program's tests and tries:
# simulated devices kept as JSON in a state folder, the device shell, and a placeholder PNG writer.
import contextlib, fcntl, hashlib, json, os, re, shlex, socket, struct, sys, time, urllib.error, urllib.request, zlib

DIR = os.environ.get('DEVTOOL_STUB_STATE') or os.path.join(os.path.dirname(os.path.abspath(__file__)), '.state')
PAUSE = [0]  # seconds to sleep once the state is saved and unlocked


def _dev(kind, name, **k):
    return dict(dict(kind=kind, name=name, model=name, installed=['com.example.shop'], log=[], fg=None), **k)


def _seed():
    ios = dict(runtime='iOS 17.5', booted=False)
    avd = dict(serial=None, pid=None, model='sdk_gphone64_x86_64')
    return [_dev('avd', 'Pixel_7_API_34', **avd), _dev('avd', 'Pixel_Tablet_API_34', **avd),
            _dev('phone', 'Galaxy_S21', serial='R58M40ABCDE'),
            _dev('sim', 'iPhone 15', udid='6F1B3A2C-1D4E-4F5A-9B8C-7D6E5F4A3B21', **ios),
            _dev('sim', 'iPad Air', udid='9A8B7C6D-5E4F-4A3B-8C2D-1E0F9A8B7C6D', **ios)]


@contextlib.contextmanager
def state():
    """Locked read-modify-write of the device list; saved atomically even when the command fails."""
    os.makedirs(DIR, exist_ok=True)
    path = os.path.join(DIR, 'devices.json')
    with open(path + '.lock', 'a') as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        try:
            with open(path) as f:
                devs = json.load(f)
        except FileNotFoundError:
            devs = _seed()
        try:
            yield devs
        finally:
            tmp = '%s.%d.tmp' % (path, os.getpid())
            with open(tmp, 'w') as f:
                json.dump(devs, f, indent=1)
            os.replace(tmp, path)


def running(d):
    """Whether a simulated emulator's launcher process still runs."""
    try:
        return bool(d.get('pid')) and os.kill(d['pid'], 0) is None
    except OSError:
        return False


def run(main):
    main(sys.argv[1:])
    sys.stdout.flush()
    time.sleep(PAUSE[0])


def die(msg, code=1, out=None):
    (out or sys.stderr).write(msg + '\n')
    raise SystemExit(code)


def log(d, msg, tag='Shell'):
    t = time.time()
    d['log'].append('%s.%03d I/%s: %s' % (time.strftime('%m-%d %H:%M:%S', time.localtime(t)), t % 1 * 1000, tag, msg))


def png(fg, w=54, h=96):
    """Solid-colour PNG; the colour comes from the foreground app id (grey when none)."""
    rgb = hashlib.md5(fg.encode()).digest()[:3] if fg else b'\x80\x80\x80'
    chunk = lambda t, b: struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + rgb * w) * h)) + chunk(b'IEND', b''))


def launch(d, app):
    if app not in d['installed']:
        die('launch: %s is not installed' % app)
    d['fg'] = app
    print('%s: %d' % (app, 1000 + len(d['log'])))


def remove(d, app):
    if app not in d['installed']:
        die('Failure [DELETE_FAILED_INTERNAL_ERROR]', 1, sys.stdout)
    d['installed'].remove(app)
    d['fg'] = None if d['fg'] == app else d['fg']
    print('Success')


def _input(a):
    sub, a = (a[0], a[1:]) if a else ('', [])
    num = lambda: all(re.fullmatch(r'-?\d+', x) for x in a)
    ok = {'tap': lambda: len(a) == 2 and num(), 'swipe': lambda: len(a) in (4, 5) and num(), 'text': lambda: a,
          'keyevent': lambda: len(a) == 1 and re.fullmatch(r'\d+|[A-Z][A-Z0-9_]*', a[0])}
    if sub not in ok:
        die('Usage: input [text|keyevent|tap|swipe] <args>')
    if not ok[sub]():
        die('Error: invalid arguments for ' + sub)


def shell(d, words, split=True):
    """Runs a command line (adb shell joins its words, the device shell splits them again) or, with
    split=False, a program and its arguments as they come (xcrun simctl spawn)."""
    line = ' '.join(words)
    log(d, line)
    try:
        a = shlex.split(line) if split else list(words)
    except ValueError:
        die('/system/bin/sh: syntax error: unterminated quoted string', 2)
    if not a:
        return
    c, a = a[0], a[1:]
    sub = a[0] if a else ''
    opt = lambda o, dflt: a[a.index(o) + 1] if o in a[:-1] else dflt
    if c == 'echo':
        print(' '.join(a))
    elif c == 'sleep' and len(a) == 1 and re.fullmatch(r'\d*\.?\d+', sub):
        PAUSE[0] = min(float(sub), 5)
    elif c == 'getprop':
        print(d['model'] if a == ['ro.product.model'] else '')
    elif c == 'input':
        _input(a)
    elif c == 'am' and sub == 'start' and opt('-n', 0):
        comp = opt('-n', 0)
        if comp.split('/')[0] not in d['installed']:
            die('Error: Activity class {%s} does not exist.' % comp)
        print('Starting: Intent { cmp=%s }' % comp)
        d['fg'] = comp.split('/')[0]
    elif c == 'am' and sub == 'force-stop' and len(a) == 2:
        d['fg'] = None if d['fg'] == a[1] else d['fg']
    elif c == 'pm' and a[:2] == ['list', 'packages'] and len(a) < 4:
        print(''.join('package:%s\n' % p for p in sorted(d['installed']) if a[2:3] in ([], [p]) or a[2] in p), end='')
    elif c == 'pm' and sub == 'clear' and len(a) == 2:
        if a[1] not in d['installed']:
            die('Failed')
        d['fg'] = None if d['fg'] == a[1] else d['fg']
        print('Success')
    elif c == 'pm' and sub == 'uninstall' and len(a) == 2:
        remove(d, a[1])
    elif c == 'screencap':
        pass
    elif c == 'curl' and a:
        method, url = opt('-X', 'GET'), a[-1]
        if not re.match(r'https?://', url):
            log(d, '%s %s -> 0 URL rejected' % (method, url), 'Network')
            die('curl: (3) URL rejected: Bad hostname', 3)
        try:
            with urllib.request.urlopen(urllib.request.Request(url, method=method)) as r:
                status, body = r.status, r.read()
        except urllib.error.HTTPError as e:
            status, body = e.code, e.read()
        except (urllib.error.URLError, OSError) as e:
            reason = getattr(e, 'reason', e)
            code = 6 if isinstance(reason, socket.gaierror) else 7
            log(d, '%s %s -> 0 %s' % (method, url, reason), 'Network')
            die('curl: (%d) Failed to connect to %s: %s' % (code, url, reason), code)
        log(d, '%s %s -> %d' % (method, url, status), 'Network')
        sys.stdout.buffer.write(body)
    elif c == 'log' and a:
        log(d, ' '.join(a), 'App')
    elif c in ('sleep', 'am', 'pm', 'curl', 'log'):
        die('%s: invalid arguments: %s' % (c, ' '.join(a)))
    else:
        die('/system/bin/sh: %s: inaccessible or not found' % c, 127)
