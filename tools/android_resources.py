#!/usr/bin/env python3
"""Build step that stands in for the Android Gradle plugin's resource work (run by Maven at generate-sources).

It puts the classes of every AAR that maven-dependency-plugin copied to target/aar into target/classes,
merges the assets, and runs Debian's aapt on the app's, Capacitor's and the AARs' res folders. aapt writes one
R class for the app and one for each library package that has resources, all with the same ids, and the
resource APK that Robolectric loads through com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
capacitor = os.path.join(base, "node_modules/@capacitor/android/capacitor/src/main")
splash = os.path.join(base, "node_modules/@capacitor/splash-screen/android/src/main")
framework = "/usr/share/android-framework-res/framework-res.apk"

res_dirs = [os.path.join(base, "src/main/res"), os.path.join(capacitor, "res"), os.path.join(splash, "res")]
packages = ["com.getcapacitor.android", "com.capacitorjs.plugins.splashscreen"]

os.makedirs(classes, exist_ok=True)
aar_root = os.path.join(target, "aar")
for name in sorted(os.listdir(aar_root)):
    if not name.endswith(".aar"):
        continue
    aar = os.path.join(aar_root, name[:-4])
    shutil.rmtree(aar, ignore_errors=True)
    with zipfile.ZipFile(os.path.join(aar_root, name)) as z:
        z.extractall(aar)
    jars = [os.path.join(aar, "classes.jar")]
    libs = os.path.join(aar, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith(".class") and not entry.endswith("module-info.class"):
                    z.extract(entry, classes)
    r_txt = os.path.join(aar, "R.txt")
    if os.path.isdir(os.path.join(aar, "res")) and os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
        res_dirs.append(os.path.join(aar, "res"))
        # aapt2 writes ids as <id name="..."/>, which Debian's aapt reads only as <item type="id" .../>.
        # Folders for API 30 and up name framework attributes that Debian's framework-res.apk (API 29) lacks.
        for folder in os.listdir(os.path.join(aar, "res")):
            level = re.search(r"-v(\d+)", folder)
            if level and int(level.group(1)) > 29:
                shutil.rmtree(os.path.join(aar, "res", folder))
        for folder, _, files in os.walk(os.path.join(aar, "res")):
            for xml in files:
                path = os.path.join(folder, xml)
                if folder.rsplit(os.sep, 1)[-1].startswith("values") and xml.endswith(".xml"):
                    text = open(path, encoding="utf-8").read()
                    text = re.sub(r"<id name=", '<item type="id" name=', text)
                    # android:lStar is API 31; its styleable index is pointed at the library's own lStar below.
                    open(path, "w", encoding="utf-8").write(re.sub(r'<attr name="android:lStar"\s*/>', "", text))
        manifest = open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

assets = os.path.join(target, "assets")
shutil.rmtree(assets, ignore_errors=True)
shutil.copytree(os.path.join(capacitor, "assets"), assets)
shutil.copytree(os.path.join(base, "src/main/assets"), assets, dirs_exist_ok=True)

r_dir = os.path.join(target, "generated-sources/r")
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, "resources.ap_")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", framework, "-A", assets, "-J", r_dir, "-F", apk,
           "--extra-packages", ":".join(sorted(set(packages)))]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)
for folder, _, files in os.walk(r_dir):
    for java in files:
        path = os.path.join(folder, java)
        text = open(path, encoding="utf-8").read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = text.replace("public static final int ColorStateListItem_lStar",
                                "public static final int ColorStateListItem_android_lStar = R.styleable.ColorStateListItem_lStar;\n        public static final int ColorStateListItem_lStar")
            open(path, "w", encoding="utf-8").write(text)

config = os.path.join(classes, "com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
    out.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixmevia.app\n"
              % (manifest, assets, apk))
