#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs have been copied to target/aar/{main,test}.
# Does for this Maven build what the Android build tools would do:
#  - puts the classes of every AAR on the class path (main ones in target/classes, test ones in
#    target/test-classes), since Maven puts no AAR on a class path;
#  - packages the app's res with the libraries' res into the resource apk that Robolectric loads
#    (Debian's aapt v1), and writes the libraries' R classes; the app's own R stays the committed
#    src/main/java/com/lanvatra/R.java, whose numbers res/values/public.xml pins;
#  - makes the certificate that the server replacement in stubs/ serves, and a trust store for it.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked/ids/values" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

unpack() { # unpack AAR-FILE: extracts it and returns its folder in $dir
    dir=$t/aar/unpacked/$(basename "$1" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$1")
}

for aar in "$t"/aar/test/*.aar; do
    unpack "$aar"
    (cd "$t/test-classes" && jar xf "$OLDPWD/$dir/classes.jar")
done

res_dirs=(-S src/main/res)
packages=()
for aar in "$t"/aar/main/*.aar; do
    unpack "$aar"
    (cd "$t/classes" && jar xf "$OLDPWD/$dir/classes.jar")
    [ -s "$dir/R.txt" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    [ -d "$dir/res" ] || continue
    res_dirs+=(-S "$dir/res")
    # aapt v1 takes ids only as <item type="id">, and only once declared before a layout refers to
    # them; it takes no format for the framework's attributes
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        's|<id name=|<item type="id" name=|g; s|</id>|</item>|g; s|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    sed -n 's/^int id \([^ ]*\) .*/    <item type="id" name="\1"\/>/p' "$dir/R.txt" >> "$t/aar/unpacked/ids.txt"
done
{ echo '<resources>'; sort -u "$t/aar/unpacked/ids.txt"; echo '</resources>'; } > "$t/aar/unpacked/ids/values/ids.xml"
res_dirs+=(-S "$t/aar/unpacked/ids")

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework" \
    -F "$t/lanvatra.ap_" -m -J "$t/generated-sources/r" --non-constant-id \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$t/generated-sources/r/com/lanvatra/R.java"

if [ ! -f "$t/stub-trust.p12" ]; then
    keytool -genkeypair -keystore "$t/stub-server.p12" -storepass changeit -alias server -keyalg RSA \
        -dname CN=payroll.example -ext SAN=dns:payroll.example,dns:attendance-api.example -validity 3650
    keytool -exportcert -keystore "$t/stub-server.p12" -storepass changeit -alias server -file "$t/stub.crt"
    keytool -importcert -noprompt -keystore "$t/stub-trust.p12" -storepass changeit -alias server -file "$t/stub.crt"
fi
