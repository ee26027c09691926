#!/usr/bin/env python3
# Build preparation, run by Maven before compiling (see pom.xml): fetches the flat library list in
# libs.txt, unpacks jar and AAR classes onto the class path, links the AARs' resources with aapt
# into R classes and a resource apk, and tells Robolectric where the manifest and resources are.
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
libs = [line.split() for line in open("libs.txt") if line.strip()]
lib_dir = os.path.join(T, "libs")

if not os.path.exists(os.path.join(lib_dir, ".done")):
    deps = "".join(
        "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
        "</dependency>" % tuple((c[0].split(":") + ["jar"])[:4]) for c in libs)
    os.makedirs(T, exist_ok=True)
    with open(os.path.join(T, "libs-pom.xml"), "w") as pom:
        pom.write("<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId>"
                  "<version>1</version><dependencies>%s</dependencies></project>" % deps)
    subprocess.check_call(["mvn", "-B", "-q", "-f", os.path.join(T, "libs-pom.xml"), "dependency:copy-dependencies",
                           "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + lib_dir])
    open(os.path.join(lib_dir, ".done"), "w").close()

def unpack_jar(source, dest):
    with zipfile.ZipFile(source) as z:
        for name in z.namelist():
            if not name.endswith("module-info.class") and not name.startswith("META-INF/versions/"):
                z.extract(name, dest)

res_dirs, packages = [], []
marker = os.path.join(T, "test-classes", ".libs-unpacked")
for coordinate, *tags in libs:
    group, artifact, version, *kind = coordinate.split(":")
    if "plugin" in tags:
        continue
    dest = os.path.join(T, "test-classes" if "test" in tags else "classes")
    path = os.path.join(lib_dir, "%s.%s-%s.%s" % (group, artifact, version, kind[0] if kind else "jar"))
    if not kind:
        if not os.path.exists(marker):
            unpack_jar(path, dest)
        continue
    aar_dir = os.path.join(T, "aars", group + "." + artifact)
    if not os.path.isdir(aar_dir):
        zipfile.ZipFile(path).extractall(aar_dir)
    if not os.path.exists(marker):
        for jar in [os.path.join(aar_dir, "classes.jar")] + glob.glob(aar_dir + "/libs/*.jar"):
            if os.path.exists(jar):
                unpack_jar(jar, dest)
    packages.append(re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, "AndroidManifest.xml")).read()).group(1))
    if os.path.isdir(os.path.join(aar_dir, "res")):
        res_dirs.append(os.path.join(aar_dir, "res"))
open(marker, "w").close()

# aapt1 reads neither <id name="x"/> nor attributes newer than API 29 such as android:lStar.
for res in res_dirs:
    for root, _, files in os.walk(res):
        for f in files:
            if root.split(os.sep)[-1].startswith("values"):
                p = os.path.join(root, f)
                text = open(p, encoding="utf-8").read()
                fixed = re.sub(r"<id name=", '<item type="id" name=', text)
                fixed = "\n".join(l for l in fixed.split("\n") if "android:lStar" not in l)
                if fixed != text:
                    open(p, "w", encoding="utf-8").write(fixed)

gen = os.path.join(T, "r-gen")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.abspath("src/main/AndroidManifest.xml")
apk = os.path.join(T, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest, "-I", FRAMEWORK,
       "-J", gen, "-F", apk, "--extra-packages", ":".join(sorted(set(packages))), "-S", "src/main/res"]
for res in res_dirs:
    cmd += ["-S", res]
subprocess.check_call(cmd)
r_files = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs]
subprocess.check_call(["javac", "-nowarn", "-d", os.path.join(T, "classes")] + r_files)

config = os.path.join(T, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norravio.trackmyworker\n"
            % (manifest, apk))
