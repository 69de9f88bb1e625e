#!/usr/bin/env python3
"""Called by Maven (pom.xml) in generate-sources.

Unpacks the libraries that Maven copied into target/libs (AAR classes.jar and plain jars into
target/classes), links the app's and the libraries' resources with Debian's aapt (v1) into
target/app.apk, writes the libraries' R classes into target/gen and tells Robolectric where the
apk is. ru/mivovo/app/R.java and androidx/fragment/R.java are checked in and are not generated.
"""
import glob, os, re, shutil, struct, subprocess, zipfile

T = "target"
AAR, GEN, APK = f"{T}/aar", f"{T}/gen", f"{T}/app.apk"


def unpack_libs():
    os.makedirs(f"{T}/classes", exist_ok=True)
    res_dirs, packages = [], []
    for lib in sorted(glob.glob(f"{T}/libs/*")):
        if lib.endswith(".jar"):
            zipfile.ZipFile(lib).extractall(f"{T}/classes")
            continue
        out = f"{AAR}/{os.path.basename(lib)[:-4]}"
        shutil.rmtree(out, ignore_errors=True)
        zipfile.ZipFile(lib).extractall(out)
        if os.path.exists(f"{out}/classes.jar"):
            zipfile.ZipFile(f"{out}/classes.jar").extractall(f"{T}/classes")
        if os.path.isdir(f"{out}/res"):
            fix_res(f"{out}/res")
            res_dirs.append(f"{out}/res")
        if os.path.exists(f"{out}/R.txt") and os.path.getsize(f"{out}/R.txt"):
            manifest = open(f"{out}/AndroidManifest.xml", encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages


def fix_res(res):
    """Makes aapt2-era library resources readable by aapt v1 and framework-res API 29."""
    for d in glob.glob(f"{res}/*"):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    for f in glob.glob(f"{res}/values*/*.xml"):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


# aapt v1 always makes attr type 1, while R.java has anim at 0x7f01: public.xml pins anim at
# type 2, and after linking types 1 and 2 trade places in the table, the XMLs and the R classes.
def swap(v):
    return v ^ 0x30000 if v & 0xFFFF0000 in (0x7F010000, 0x7F020000) else v


def swap_at(b, o):
    struct.pack_into("<I", b, o, swap(struct.unpack_from("<I", b, o)[0]))


def swap_value(b, o):
    """A Res_value at o: references and attribute references (plain or dynamic) are swapped."""
    if b[o + 3] in (1, 2, 7, 8):
        swap_at(b, o + 4)


def chunks(b, start, end):
    while start < end:
        typ, hsize, size = struct.unpack_from("<HHI", b, start)
        yield start, typ, hsize, size
        start += size


def fix_arsc(b):
    for pkg, typ, hsize, size in chunks(b, struct.unpack_from("<H", b, 2)[0], len(b)):
        if typ != 0x0200:
            continue
        types = pkg + struct.unpack_from("<I", b, pkg + 268)[0]
        offsets = types + struct.unpack_from("<H", b, types + 2)[0]
        first, second = struct.unpack_from("<II", b, offsets)
        struct.pack_into("<II", b, offsets, second, first)
        for c, ctyp, chsize, csize in chunks(b, pkg + hsize, pkg + size):
            if ctyp in (0x0201, 0x0202) and b[c + 8] in (1, 2):
                b[c + 8] ^= 3
            if ctyp != 0x0201:
                continue
            count, entries = struct.unpack_from("<II", b, c + 12)
            for i in range(count):
                off = struct.unpack_from("<I", b, c + chsize + 4 * i)[0]
                if off == 0xFFFFFFFF:
                    continue
                e = c + entries + off
                esize, flags = struct.unpack_from("<HH", b, e)
                if flags & 1:
                    swap_at(b, e + 8)
                    for m in range(struct.unpack_from("<I", b, e + 12)[0]):
                        swap_at(b, e + esize + 12 * m)
                        swap_value(b, e + esize + 12 * m + 4)
                else:
                    swap_value(b, e + esize)


def fix_xml(b):
    for c, typ, hsize, size in chunks(b, 8, len(b)):
        if typ == 0x0180:
            for o in range(c + hsize, c + size, 4):
                swap_at(b, o)
        elif typ == 0x0102:
            ext = c + hsize
            start, asize, count = struct.unpack_from("<HHH", b, ext + 8)
            for i in range(count):
                swap_value(b, ext + start + asize * i + 12)
        elif typ == 0x0104:
            swap_value(b, c + hsize + 4)


def swap_types():
    old = zipfile.ZipFile(APK)
    with zipfile.ZipFile(APK + ".new", "w") as new:
        for info in old.infolist():
            b = bytearray(old.read(info))
            if info.filename == "resources.arsc":
                fix_arsc(b)
            elif info.filename.endswith(".xml") and b[:2] == b"\x03\x00":
                fix_xml(b)
            new.writestr(info, bytes(b))
    os.replace(APK + ".new", APK)
    for f in glob.glob(f"{GEN}/**/R.java", recursive=True):
        text = open(f).read()
        open(f, "w").write(re.sub(r"0x7f0([12])", lambda m: "0x7f0" + "21"[int(m.group(1)) - 1], text))


def main():
    res_dirs, packages = unpack_libs()
    for lib in glob.glob(f"{T}/test-libs/*.aar"):
        with zipfile.ZipFile(lib) as aar, aar.open("classes.jar") as jar:
            zipfile.ZipFile(jar).extractall(f"{T}/test-classes")
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", GEN, "-F", APK,
            "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    swap_types()
    for own in ("ru/mivovo/app/R.java", "androidx/fragment/R.java"):
        os.remove(f"{GEN}/{own}")
    config = f"{T}/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    here = os.getcwd()
    with open(f"{config}/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={here}/src/main/AndroidManifest.xml\n"
                f"android_merged_assets={here}/{T}/assets\n"
                f"android_resource_apk={here}/{APK}\n"
                "android_custom_package=ru.mivovo.app\n")


main()
