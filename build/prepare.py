#!/usr/bin/env python3
"""The build's resource step, run by Maven (exec-maven-plugin) in generate-sources.

Takes the AARs that maven-dependency-plugin copied into target/aar and
1. puts the classes of each (classes.jar, libs/*.jar) into target/classes (androidx.test monitor:
   target/test-classes), so they are on the compile and test class path;
2. copies each AAR's res/ into target/aar-res, changed so that Debian's aapt (API 29) reads it;
3. writes target/AndroidManifest.xml (src/main/AndroidManifest.xml with ${applicationId} filled in)
   and runs aapt over it, src/main/res and the AARs' res: R.java for the app and every library
   package into target/gen, compiled into target/classes, and target/resources.ap_;
4. writes Robolectric's com/android/tools/test_config.properties with this checkout's paths.
Steps 1-3 are skipped while nothing they read has changed.
"""
import io, os, re, shutil, subprocess, sys, zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
T = ROOT / "target"
PKG = "org.telnovio.teamtalkgo"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = {"monitor"}


def unjar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith("/") or n.endswith("module-info.class") or n == "META-INF/MANIFEST.MF":
                continue
            p = dest / n
            p.parent.mkdir(parents=True, exist_ok=True)
            p.write_bytes(z.read(n))


def fix_res(src, dest, name, macros):
    """Copies one AAR's res to dest with the changes aapt needs."""
    for d in sorted(src.iterdir()):
        m = re.search(r"-v(\d+)\b", d.name)
        if m and int(m.group(1)) >= 31:
            continue
        for f in d.iterdir():
            out = dest / d.name / f.name
            out.parent.mkdir(parents=True, exist_ok=True)
            if f.suffix != ".xml":
                shutil.copyfile(f, out)
                continue
            s = f.read_text("utf-8")
            if d.name.startswith("values"):
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", s)
                s = re.sub(r'<attr\b[^>]*\bname="android:[^"]+"[^>]*>',
                           lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), s)
                s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                           r'<item name="\1" type="dimen">\2</item>', s)
                if name == "core":
                    s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if d.name.startswith("layout"):
                s = s.replace('"@id/', '"@+id/')
            s = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], s)
            out.write_text(s, "utf-8")


def prepare():
    aars = sorted((T / "aar").glob("*.aar"))
    res_dirs, packages, macros = [], [], {}
    shutil.rmtree(T / "aar-res", ignore_errors=True)
    opened = []
    for a in aars:
        z = zipfile.ZipFile(a)
        opened.append((a.stem, z))
        for n in z.namelist():
            if n.startswith("res/values") and n.endswith(".xml"):
                for k, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode("utf-8")):
                    macros[k] = v
    for name, z in opened:
        dest = T / ("test-classes" if name in TEST_ONLY else "classes")
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                unjar(z.read(n), dest)
        if name in TEST_ONLY:
            continue
        raw = T / "aar-x" / name
        shutil.rmtree(raw, ignore_errors=True)
        z.extractall(raw, [n for n in z.namelist() if n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt")])
        rtxt = raw / "R.txt"
        if rtxt.exists() and rtxt.stat().st_size > 0:
            packages.append(re.search(r'package="([^"]+)"', (raw / "AndroidManifest.xml").read_text()).group(1))
        if (raw / "res").is_dir():
            fix_res(raw / "res", T / "aar-res" / name, name, macros)
            res_dirs.append(T / "aar-res" / name)
    manifest = (ROOT / "src/main/AndroidManifest.xml").read_text("utf-8").replace("${applicationId}", PKG)
    (T / "AndroidManifest.xml").write_text(manifest, "utf-8")  # the one Robolectric reads
    # API 29's framework-res lacks the service type microphone (API 30): aapt gets a copy without it.
    (T / "aapt").mkdir(exist_ok=True)
    (T / "aapt/AndroidManifest.xml").write_text(manifest.replace("microphone|", ""), "utf-8")
    gen = T / "gen"
    shutil.rmtree(gen, ignore_errors=True)
    gen.mkdir(parents=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", str(T / "aapt/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", str(gen), "-F", str(T / "resources.ap_"), "-S", str(ROOT / "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", str(d)]
    if (ROOT / "src/main/assets").is_dir():
        cmd += ["-A", str(ROOT / "src/main/assets")]  # Robolectric reads the assets from the package
    cmd += ["--extra-packages", ":".join(p for p in packages if p != PKG)]
    subprocess.run(cmd, check=True)
    (T / "classes").mkdir(exist_ok=True)
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", str(T / "classes")] +
                   [str(p) for p in gen.rglob("R.java")], check=True)


def main():
    inputs = [ROOT / "pom.xml", Path(__file__), ROOT / "src/main/AndroidManifest.xml"]
    for d in (ROOT / "src/main/res", ROOT / "src/main/assets"):  # folders too: a removed file counts
        if d.exists():
            inputs += [d, *d.rglob("*")]
    inputs += list((T / "aar").glob("*.aar"))
    stamp = T / "prepare.stamp"
    newest = max(p.stat().st_mtime for p in inputs)
    if not stamp.exists() or stamp.stat().st_mtime < newest or not (T / "classes" / PKG.replace(".", "/") / "R.class").exists():
        prepare()
        stamp.write_text("")
    cfg = T / "test-classes/com/android/tools/test_config.properties"
    cfg.parent.mkdir(parents=True, exist_ok=True)
    cfg.write_text(f"android_merged_manifest={T / 'AndroidManifest.xml'}\n"
                   f"android_resource_apk={T / 'resources.ap_'}\n"
                   f"android_merged_assets={ROOT / 'src/main/assets'}\n"
                   f"android_custom_package={PKG}\n")


if __name__ == "__main__":
    sys.exit(main())
