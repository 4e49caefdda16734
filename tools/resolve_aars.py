#!/usr/bin/env python3
"""Dev-time helper (not part of the build): resolve an AndroidX/Material dependency graph the
way Gradle would (highest requested version wins), reading POMs from ~/.m2 and fetching missing
ones with `mvn dependency:get`. Prints a flat, fully pinned dependency list for pom.xml.

usage: resolve_aars.py main:G:A:V ... test:G:A:V ...
"""
import os, re, sys, subprocess, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

M2 = os.path.expanduser('~/.m2/repository')
# every group is followed except the Kotlin toolchain itself, which pom.xml pins by hand
NO_RECURSE = ('org.jetbrains.kotlin',)
NS = '{http://maven.apache.org/POM/4.0.0}'

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            # alpha < beta < rc < release
            rank = {'alpha': -3, 'beta': -2, 'rc': -1}.get(re.sub(r'\d+', '', p).lower(), 0)
            out.append((1 if rank < 0 else 0, rank, p))
    return out

def follow(g):
    return not g.startswith(NO_RECURSE) or g.startswith('org.jetbrains.kotlinx')

def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')

def fetch(gav):
    g, a, v = gav
    if os.path.exists(pom_path(g, a, v)): return True
    r = subprocess.run(['mvn', '-q', '-B', 'dependency:get', f'-Dartifact={g}:{a}:{v}:pom', '-Dtransitive=false'],
                       capture_output=True, text=True, cwd='/tmp')
    return os.path.exists(pom_path(g, a, v))

def clean_version(v):
    m = re.match(r'^\[([^,\]]+)(,[^\]]*)?\]$', v.strip())
    if m: return m.group(1)
    return v.strip()

_cache = {}
def parse(g, a, v):
    key = (g, a, v)
    if key in _cache: return _cache[key]
    t = ET.parse(pom_path(g, a, v)).getroot()
    pk = t.find(NS + 'packaging')
    packaging = pk.text.strip() if pk is not None else 'jar'
    props = {}
    pv = t.find(NS + 'version')
    if pv is not None: props['project.version'] = props['version'] = pv.text.strip()
    pp = t.find(NS + 'properties')
    if pp is not None:
        for e in pp: props[e.tag.replace(NS, '')] = (e.text or '').strip()
    def subst(x):
        return re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), x)
    deps = []
    d = t.find(NS + 'dependencies')
    if d is not None:
        for dep in d.findall(NS + 'dependency'):
            gg = dep.find(NS + 'groupId').text.strip(); aa = dep.find(NS + 'artifactId').text.strip()
            vv = dep.find(NS + 'version'); sc = dep.find(NS + 'scope'); opt = dep.find(NS + 'optional')
            scope = sc.text.strip() if sc is not None else 'compile'
            if scope not in ('compile', 'runtime'): continue
            if opt is not None and opt.text.strip() == 'true': continue
            if vv is None: continue
            vvv = clean_version(subst(vv.text))
            if '$' in vvv:
                print(f'!! {g}:{a}:{v}: unresolved version {vvv} of {gg}:{aa}', file=sys.stderr); continue
            deps.append((gg, aa, vvv))
    _cache[key] = (packaging, deps)
    return _cache[key]

def resolve(roots):
    sel = {}
    for g, a, v in roots: sel[(g, a)] = v
    while True:
        # fetch all needed poms
        need = [(g, a, v) for (g, a), v in sel.items() if follow(g)]
        with ThreadPoolExecutor(4) as ex:
            oks = list(ex.map(fetch, need))
        for gav, ok in zip(need, oks):
            if not ok: print(f'!! cannot fetch POM {gav}', file=sys.stderr)
        new = {}
        for g, a, v in roots: new[(g, a)] = v
        stack = list(roots); seen = set()
        while stack:
            g, a, v = stack.pop()
            if (g, a) in seen: continue
            seen.add((g, a))
            v = sel.get((g, a), v)
            if not follow(g) or not os.path.exists(pom_path(g, a, v)): continue
            for dg, da, dv in parse(g, a, v)[1]:
                cur = new.get((dg, da))
                if cur is None or vkey(dv) > vkey(cur): new[(dg, da)] = dv
                old = sel.get((dg, da))
                if old is not None and vkey(old) > vkey(new[(dg, da)]): new[(dg, da)] = old
                stack.append((dg, da, new[(dg, da)]))
        if new == sel: return sel
        sel = new

def main():
    main_roots, test_roots = [], []
    for arg in sys.argv[1:]:
        scope, g, a, v = arg.split(':')
        (main_roots if scope == 'main' else test_roots).append((g, a, v))
    sel_main = resolve(main_roots)
    sel_all = resolve(main_roots + [(g, a, sel_main.get((g, a), v)) for g, a, v in test_roots])
    for (g, a), v in sorted(sel_all.items()):
        pkg = parse(g, a, v)[0] if follow(g) and os.path.exists(pom_path(g, a, v)) else '?'
        scope = 'main' if (g, a) in sel_main else 'test'
        if scope == 'main' and sel_main[(g, a)] != v:
            print(f'!! test graph raises {g}:{a} {sel_main[(g,a)]} -> {v}', file=sys.stderr)
        print(f'{scope}\t{g}\t{a}\t{v}\t{pkg}')

main()
