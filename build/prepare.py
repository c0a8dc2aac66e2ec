#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Unpacks the AARs that Maven copied, makes R.java and the resource APK with aapt,
writes Robolectric's test_config.properties and generates the kotlinx.android.synthetic
accessors from the app's layouts.
usage: prepare.py <basedir> <target dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
res_dir = os.path.join(base, 'src/main/res')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
gen = os.path.join(target, 'generated-sources/app')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar, classes_dir, res_out):
    """Puts an AAR's classes in classes_dir; returns (package, res dir) when it has resources."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    for n in jar.namelist():
                        if n.endswith('.class') or n.endswith('.kotlin_module'):
                            jar.extract(n, classes_dir)
        pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        entries = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
        if not entries:
            return None
        out = os.path.join(res_out, name)
        shutil.rmtree(out, ignore_errors=True)
        for e in entries:
            folder = e.split('/')[1]
            v = re.search(r'-v(\d+)', folder)
            if v and int(v.group(1)) >= 30:  # aapt 10 knows only the API 29 framework
                continue
            z.extract(e, out)
    rewrite(os.path.join(out, 'res'))
    return pkg, os.path.join(out, 'res')


def rewrite(res):
    """Rewrites library resources that aapt 10 can't read (never the app's own)."""
    for f in glob.glob(os.path.join(res, '*/*.xml')):
        s = open(f, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'<attr name="(android:\w+)" format="[^"]*"|<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1\2"', t)
        t = t.replace('"android:lStar"', '"android_lStar"')
        if '/layout' in f:
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            if 'android_lStar' in t and '<attr name="android_lStar" format' not in t:
                t = t.replace('<resources>', '<resources><attr name="android_lStar" format="float"/>', 1)
            open(f, 'w', encoding='utf-8').write(t)


def aars(folder):
    return sorted(glob.glob(os.path.join(target, folder, '*.aar')))


main_aars = aars('aars/main')
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in aars('aars/test') if os.path.basename(a) not in main_names]
libs = [r for r in (unpack(a, os.path.join(target, 'classes'), os.path.join(target, 'aar-res')) for a in main_aars) if r]
for a in test_aars:
    unpack(a, os.path.join(target, 'test-classes'), os.path.join(target, 'aar-res-test'))

os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK, '-S', res_dir]
for _, r in libs:
    cmd += ['-S', r]
if os.path.isdir(os.path.join(base, 'src/main/assets')):
    cmd += ['-A', os.path.join(base, 'src/main/assets')]
cmd += ['--extra-packages', ':'.join(sorted({p for p, _ in libs})), '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)

conf = os.path.join(target, 'test-config/com/android/tools')
os.makedirs(conf, exist_ok=True)
with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dallelor.smartwear\n'
            % (manifest, os.path.join(target, 'resources.ap_')))

# kotlinx.android.synthetic: one package per layout, properties that look the view up by its id
VIEW_PKG = {'View': 'android.view', 'ViewGroup': 'android.view', 'ViewStub': 'android.view',
            'SurfaceView': 'android.view', 'TextureView': 'android.view', 'WebView': 'android.webkit',
            'include': 'android.view', 'merge': 'android.view'}


def layout_ids(name, seen=()):
    path = os.path.join(res_dir, 'layout', name + '.xml')
    if name in seen or not os.path.exists(path):
        return {}
    ids = {}
    for tag, attrs in re.findall(r'<([A-Za-z][\w.]*)([^<>]*?)/?>', open(path, encoding='utf-8').read(), re.S):
        inc = re.search(r'layout="@layout/(\w+)"', attrs) if tag == 'include' else None
        if inc:
            ids.update(layout_ids(inc.group(1), seen + (name,)))
        m = re.search(r'android:id="@\+?id/(\w+)"', attrs)
        if m:
            cls = tag if '.' in tag else '%s.%s' % (VIEW_PKG.get(tag, 'android.widget'), 'View' if tag in ('include', 'merge') else tag)
            ids[m.group(1)] = cls if ids.get(m.group(1), cls) == cls else 'android.view.View'
    return ids


syn = os.path.join(gen, 'kotlinx/android/synthetic')
shutil.rmtree(syn, ignore_errors=True)
os.makedirs(syn)
with open(os.path.join(syn, 'Finder.java'), 'w') as f:
    f.write('''package kotlinx.android.synthetic;

/** Looks views up for the generated kotlinx.android.synthetic properties. */
@SuppressWarnings("unchecked")
public final class Finder {
    public static <T extends android.view.View> T a(android.app.Activity a, int id) { return (T) a.findViewById(id); }
    public static <T extends android.view.View> T d(android.app.Dialog d, int id) { return (T) d.findViewById(id); }
    public static <T extends android.view.View> T f(androidx.fragment.app.Fragment f, int id) { return f.getView() == null ? null : (T) f.getView().findViewById(id); }
    public static <T extends android.view.View> T v(android.view.View v, int id) { return (T) v.findViewById(id); }
}
''')
for path in sorted(glob.glob(os.path.join(res_dir, 'layout', '*.xml'))):
    name = os.path.basename(path)[:-4]
    ids = layout_ids(name)
    for sub, receivers in (('', (('android.app.Activity', 'a'), ('android.app.Dialog', 'd'), ('androidx.fragment.app.Fragment', 'f'))),
                           ('.view', (('android.view.View', 'v'),))):
        pkg = 'kotlinx.android.synthetic.main.' + name + sub
        out = os.path.join(gen, pkg.replace('.', '/'))
        os.makedirs(out, exist_ok=True)
        lines = ['@file:Suppress("unused")', 'package ' + pkg, '', 'import com.dallelor.smartwear.R', 'import kotlinx.android.synthetic.Finder', '']
        for i, cls in sorted(ids.items()):
            for recv, fn in receivers:
                lines.append('val %s.%s: %s get() = Finder.%s(this, R.id.%s)' % (recv, i, cls, fn, i))
        open(os.path.join(out, name + '.kt'), 'w').write('\n'.join(lines) + '\n')
