"""Rewrites the unpacked AAR resources (written for aapt2) so that Debian's aapt v1 (API 29) accepts them:
macros inlined, <id> as <item type="id">, android: attrs in styleables without format and once each (as local attrs where API 29 lacks them), @id/ as @+id/
outside values, folders for API > 29 dropped, percent dimens as fractions, attrs that are named but defined
nowhere declared, and android: attributes unknown to API 29 dropped."""
import os, re, shutil, subprocess, sys

root = sys.argv[1]
api = 29
dump = subprocess.run(['aapt', 'dump', 'resources', '/usr/share/android-framework-res/framework-res.apk'],
                      capture_output=True, text=True).stdout
known = set(re.findall(r'android:attr/(\w+): flags=0x40000000', dump))
res_dirs = [os.path.join(root, d, 'res') for d in sorted(os.listdir(root)) if os.path.isdir(os.path.join(root, d, 'res'))]

def files(res):
    for folder in sorted(os.listdir(res)):
        m = re.search(r'-v(\d+)(-|$)', folder)
        if m and int(m.group(1)) > api:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for f in sorted(os.listdir(os.path.join(res, folder))):
            if f.endswith('.xml'):
                yield folder, os.path.join(res, folder, f)

macros = {}
for res in res_dirs:
    for folder, path in files(res):
        if folder.startswith('values'):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
                macros[name] = value

def unknown(name):
    return name not in known

def fix_styleable(m):
    seen, out = set(), []
    for attr in re.findall(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', m.group(2), re.S):
        name = re.search(r'name="([^"]+)"', attr).group(1)
        if name.startswith('android:'):
            if name in seen:
                continue
            # an attr API 29 lacks becomes a local one of the same R field name, which no XML sets
            attr = f'<attr name="android_{name[8:]}" format="reference"/>' if unknown(name[8:]) \
                else re.sub(r'\s+format="[^"]*"', '', attr)
        seen.add(name)
        out.append(attr)
    return m.group(1) + '\n        '.join([''] + out) + '\n    </declare-styleable>'

defined, referenced = set(), {}
for res in res_dirs:
    for folder, path in files(res):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        if folder.startswith('values'):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'(<declare-styleable\b[^>]*>)(.*?)</declare-styleable>', fix_styleable, new, flags=re.S)
            new = re.sub(r'\s*<item name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                         lambda m: '' if unknown(m.group(1)) else m.group(0), new, flags=re.S)
            outside = re.sub(r'<declare-styleable\b.*?</declare-styleable>', '', new, flags=re.S)
            defined.update(re.findall(r'<attr\b[^>]*?\bname="([\w.]+)"', outside))
            for block in re.findall(r'<declare-styleable\b.*?</declare-styleable>', new, re.S):
                for attr in re.findall(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', block, re.S):
                    name = re.search(r'name="([^"]+)"', attr).group(1)
                    if 'format=' in attr or '</attr>' in attr:
                        defined.add(name)
                    else:
                        referenced.setdefault(name, res)
        else:
            new = new.replace('"@id/', '"@+id/')
            new = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown(m.group(1)) else m.group(0), new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)

missing = {}
for name, res in referenced.items():
    if not name.startswith('android:') and name not in defined:
        missing.setdefault(res, []).append(name)
for res, names in missing.items():
    os.makedirs(os.path.join(res, 'values'), exist_ok=True)
    with open(os.path.join(res, 'values', 'aar-res-fix-attrs.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines(f'    <attr name="{n}" format="reference"/>\n' for n in sorted(names))
        f.write('</resources>\n')
