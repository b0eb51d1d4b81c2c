# Puts each AAR's classes and an R class made from its R.txt into target/classes. Ids are numbered
# afresh (newer AARs give 0x0), the same in every package; styleables stay as given.
set -e
t=target/aar; c=target/classes; mkdir -p $t $c
for a; do
  unzip -qo "$a" classes.jar R.txt AndroidManifest.xml -d $t
  unzip -qo $t/classes.jar -d $c
  mv $t/R.txt $t/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/AndroidManifest.xml).txt
done
cd $t; awk '
FNR == 1 { if (o) print "}}" > o; k = FILENAME; sub(/\.txt$/, "", k); o = k "/R.java"; c = ""; system("mkdir -p " k)
  print "package " k "; public final class R {" > o }
$2 != c { if (c) print "}" > o; c = $2; print "public static final class " c " {" > o }
{ v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
  if (c != "styleable") v = sprintf("0x%x", n[c, $3] ? n[c, $3] : (n[c, $3] = 2130706432 + i++))
  print "public static " $1 " " $3 " = " v ";" > o }
END { if (o) print "}}" > o }' *.txt
javac -nowarn -d ../classes */R.java
