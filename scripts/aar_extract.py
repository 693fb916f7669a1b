#!/usr/bin/env python3
"""usage: aar_extract.py <dir-with-.aar-files> <dest-classes-dir>
Maven puts no AAR on a class path: unpack each AAR (without jni/) to <dir>/x/<name>/ and copy the
classes of its classes.jar and libs/*.jar into dest, which is on every class path of the build."""
import glob, io, os, shutil, sys, zipfile
src, dest = sys.argv[1:3]
os.makedirs(dest, exist_ok=True)
for aar in sorted(glob.glob(os.path.join(src, '*.aar'))):
    x = os.path.join(src, 'x', os.path.basename(aar)[:-4])
    shutil.rmtree(x, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(x, [n for n in z.namelist() if not n.startswith('jni/')])
        for j in [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
            with zipfile.ZipFile(io.BytesIO(z.read(j))) as cj:
                cj.extractall(dest, [n for n in cj.namelist() if not n.startswith('META-INF/')])
