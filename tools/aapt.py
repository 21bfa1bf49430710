#!/usr/bin/env python3
"""Packs src/main (manifest, res, assets) into target/resources.ap_ with aapt 1.

R.java stays the one list of ids: every resource that exists under src/main/res gets the
number R.java gives it through a generated public.xml (ids.xml declares the ids)."""
import glob, os, re, shutil, subprocess, sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
FILE_TYPES = ("anim", "drawable", "layout")
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "attr": "attr", "string-array": "array", "array": "array"}

def r_java():
    text = open("src/main/java/com/qualevio/niaobushi/R.java", encoding="utf-8").read()
    entries = []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n\t\}", text, re.S):
        if kind != "styleable":
            entries += [(kind, n, v) for n, v in re.findall(r"int (\w+)=(0x[0-9a-f]+);", body)]
    return entries

def defined(res):
    found = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        for tag, typ, name in re.findall(r'<(\w[\w-]*)(?: type="(\w+)")? name="([\w.]+)"', open(path, encoding="utf-8").read()):
            kind = typ or VALUE_TAGS.get(tag)
            if kind:
                found[(kind, name.replace(".", "_"))] = name
    for kind in FILE_TYPES:
        for path in glob.glob(os.path.join(res, kind + "*", "*")):
            name = os.path.basename(path).split(".")[0]
            found[(kind, name)] = name
    return found

def main():
    shutil.rmtree("target/res", ignore_errors=True)
    shutil.copytree("src/main/res", "target/res")
    os.makedirs("target/res/values", exist_ok=True)
    found = defined("target/res")
    ids, public = [], []
    for kind, name, value in r_java():
        if kind == "id" and value.startswith("0x7f06"):
            ids.append('    <item type="id" name="%s"/>' % name)
            found[(kind, name)] = name
        if (kind, name) in found and value.startswith({"id": "0x7f06"}.get(kind, "0x7f")):
            public.append('    <public type="%s" name="%s" id="%s"/>' % (kind, found[(kind, name)], value))
    for file, lines in (("ids.xml", ids), ("public.xml", public)):
        with open("target/res/values/" + file, "w", encoding="utf-8") as out:
            out.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))
    command = ["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "target/res",
               "-I", FRAMEWORK, "-F", "target/resources.ap_"]
    if os.path.isdir("src/main/assets"):
        command += ["-A", "src/main/assets"]
    sys.exit(subprocess.call(command))

if __name__ == "__main__":
    main()
