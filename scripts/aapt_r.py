#!/usr/bin/env python3
"""usage: aapt_r.py <target-dir> <project-dir> <framework-res.apk>
Runs Debian's aapt (v1) without the Android Gradle plugin:
- the module's res, with each unpacked AAR's res as an overlay (patched for aapt v1: <id name/> becomes
  <item type="id"/>, android: attributes the framework apk doesn't know are dropped)
  -> target/resources.ap_, the module's R.java and target/rtxt/R.txt;
- an R class for every AAR package from its own R.txt, its ids mapped onto the final ids, since the
  AARs' code looks its resources up there (e.g. androidx.lifecycle.runtime.R$id).
"""
import collections, glob, os, re, subprocess, sys

target, project, framework = sys.argv[1:4]
gen = os.path.join(target, 'generated-sources', 'r')
framework_attrs = set(re.findall(r'android:attr/(\w+)', subprocess.run(
    ['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout))


def keep(match):
    return match.group(2) in framework_attrs or match.group(2) == 'id'


aars = []
for d in sorted(glob.glob(os.path.join(target, 'aar', 'main', 'x', '*'))):
    manifest = os.path.join(d, 'AndroidManifest.xml')
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1) if os.path.exists(manifest) else None
    res = os.path.join(d, 'res')
    has_res = os.path.isdir(res) and any(os.scandir(res))
    for f in glob.glob(os.path.join(res, '*', '*.xml')) if has_res else []:
        text = original = open(f, encoding='utf-8').read()
        text = re.sub(r'<id name="([^"]*)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'\s*<attr name="(android):(\w+)"\s*/>', lambda m: m.group(0) if keep(m) else '', text)
        text = re.sub(r'\s*<item name="(android):(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if keep(m) else '', text)
        text = re.sub(r'\s(android):(\w+)="[^"]*"', lambda m: m.group(0) if keep(m) else '', text)
        if text != original:
            open(f, 'w', encoding='utf-8').write(text)
    aars.append((d, package, has_res))

os.makedirs(gen, exist_ok=True)
os.makedirs(os.path.join(target, 'rtxt'), exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(project, 'src', 'main', 'AndroidManifest.xml')]
own_res = os.path.join(project, 'src', 'main', 'res')
if os.path.isdir(own_res):
    cmd += ['-S', own_res]
cmd += [x for d, _, has_res in aars if has_res for x in ('-S', os.path.join(d, 'res'))]
cmd += ['-I', framework, '-J', gen, '-F', os.path.join(target, 'resources.ap_'),
        '--output-text-symbols', os.path.join(target, 'rtxt')]
run = subprocess.run(cmd, capture_output=True, text=True)
if run.returncode:
    sys.exit(run.stdout + run.stderr)

final_ids = {}
for line in open(os.path.join(target, 'rtxt', 'R.txt')):
    kind, rtype, name, value = line.split(None, 3)
    if kind == 'int' and rtype != 'styleable':
        final_ids[(rtype, name)] = int(value, 16)
spare = [0x7f7f0000]


def final_id(rtype, name):
    if (rtype, name) not in final_ids:  # a symbol aapt dropped: a unique id still serves as a tag
        spare[0] += 1
        final_ids[(rtype, name)] = spare[0]
    return final_ids[(rtype, name)]


classes = collections.defaultdict(lambda: collections.defaultdict(dict))
for d, package, _ in aars:
    rtxt = os.path.join(d, 'R.txt')
    if not package or not os.path.exists(rtxt):
        continue
    arrays, indexes = {}, {}
    for line in open(rtxt):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if kind == 'int[]':
            arrays[name] = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', value)]
        elif rtype == 'styleable':
            indexes[name] = int(value)
        else:
            classes[package][rtype][name] = 'public static final int %s = 0x%08x;' % (name, final_id(rtype, name))
    for name, ids in arrays.items():
        attrs = [None] * len(ids)
        for key, index in indexes.items():
            if key.startswith(name + '_') and index < len(ids) and attrs[index] is None:
                attrs[index] = key[len(name) + 1:]
        entries = sorted((ids[i] if a.startswith('android_') else final_id('attr', a), a)
                         for i, a in enumerate(attrs) if a is not None)
        classes[package]['styleable'][name] = 'public static final int[] %s = {%s};' % (
            name, ','.join('0x%08x' % e[0] for e in entries))
        for j, (_, a) in enumerate(entries):
            classes[package]['styleable'][name + '_' + a] = 'public static final int %s_%s = %d;' % (name, a, j)

for package, types in classes.items():
    out = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, fields in sorted(types.items()):
            f.write('  public static final class %s {\n' % rtype)
            for _, field in sorted(fields.items()):
                f.write('    %s\n' % field)
            f.write('  }\n')
        f.write('}\n')
