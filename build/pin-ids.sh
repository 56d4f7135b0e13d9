# usage: pin-ids.sh R.java R.txt > public.xml : gives every resource that aapt found the id that R.java holds for it
awk '
FNR==NR { if ($0 ~ /static final class/) { t=$0; sub(/.*class /,"",t); sub(/ .*/,"",t) }
          else if ($0 ~ /static final int [A-Za-z0-9_]+ = [0-9]+;/) { n=$0; sub(/.*static final int /,"",n); v=n; sub(/ = .*/,"",n); sub(/.*= /,"",v); sub(/;.*/,"",v); id[t "/" n]=v }
          next }
$1=="int" && $2!="styleable" && ($2 "/" $3) in id {
  if ($2=="id") printf "    <item type=\"id\" name=\"%s\"/>\n", $3
  printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $2, $3, id[$2 "/" $3] }
' "$1" "$2" | { echo '<resources>'; cat; echo '</resources>'; }
