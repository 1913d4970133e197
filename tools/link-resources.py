#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar, rewrites their resources for Debian's aapt 1,
and links them with the app's into R classes and the resource package that Robolectric reads.

The classes of each AAR go to target/classes (androidx.test:monitor's to target/test-classes),
the R classes to target/generated-sources/r and the resource package to target/app.ap_.
See ../shared/android-build.md for the rewrites.
"""
import os, re, shutil, subprocess, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29
TEST_ONLY = ("monitor-",)
# Its R class is part of the sources, with ids that stay as they are.
OWN_R = {"androidx.cardview"}


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        if "classes.jar" in z.namelist():
            jar = os.path.join(TARGET, "classes.jar.tmp")
            with open(jar, "wb") as f:
                f.write(z.read("classes.jar"))
            with zipfile.ZipFile(jar) as classes:
                classes.extractall(into)
            os.remove(jar)


def macros_of(res):
    macros = {}
    for root, _, files in os.walk(res):
        for name in files:
            if name.endswith(".xml") and os.path.basename(root).startswith("values"):
                text = open(os.path.join(root, name), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                    macros[m.group(1)] = m.group(2).strip()
    # Macros may name macros.
    for _ in range(10):
        for key, value in macros.items():
            macros[key] = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], value)
    return macros


def rewrite(text, folder, macros):
    text = re.sub(r'<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)

    def styleable(m):
        return re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    if folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(res, into):
    macros = macros_of(res)
    for folder in os.listdir(res):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(into, folder))
        for name in os.listdir(os.path.join(res, folder)):
            src, dst = os.path.join(res, folder, name), os.path.join(into, folder, name)
            if name.endswith(".xml"):
                text = open(src, encoding="utf-8").read()
                open(dst, "w", encoding="utf-8").write(rewrite(text, folder, macros))
            else:
                shutil.copy(src, dst)


def main():
    unpacked = os.path.join(TARGET, "aar-res")
    shutil.rmtree(unpacked, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(os.path.join(TARGET, "aar"))):
        path = os.path.join(TARGET, "aar", aar)
        test_only = aar.startswith(TEST_ONLY)
        unpack_classes(path, os.path.join(TARGET, "test-classes" if test_only else "classes"))
        if test_only:
            continue
        with zipfile.ZipFile(path) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if package not in OWN_R:
                packages.append(package)
            if any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
                raw = os.path.join(unpacked, aar + ".raw")
                z.extractall(raw, [n for n in z.namelist() if n.startswith("res/")])
                copy_res(os.path.join(raw, "res"), os.path.join(unpacked, aar))
                shutil.rmtree(raw)
                res_dirs.append(os.path.join(unpacked, aar))

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(TARGET, "app.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", r_dir, "-F", apk, "--extra-packages", ":".join(packages)]
    subprocess.run(command, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                "android_custom_package=com.stealthcopter.nexusrevamped\n")


main()
