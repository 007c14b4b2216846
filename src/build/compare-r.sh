#!/usr/bin/env bash
# Fails when two R.java files differ in any class, name or value: compare-r.sh CHECKED_IN GENERATED
set -eu
pairs() {
  # one line per constant, "class.name=value", styleable arrays with their values joined
  tr -d ' \t\r' < "$1" | awk '
    /^\/\// || /^\/?\*/ { next }
    /classR\{/ { next }
    /^publicstaticfinalclass/ { sub(/^publicstaticfinalclass/, ""); sub(/\{$/, ""); cls = $0; next }
    /^publicstaticfinalint\[\]/ { sub(/^publicstaticfinalint\[\]/, ""); sub(/=\{$/, ""); arr = cls "." $0 "="; inarr = 1; next }
    inarr && /^\};?$/ { print arr; inarr = 0; next }
    inarr { arr = arr $0; next }
    /^publicstaticfinalint/ { sub(/^publicstaticfinalint/, ""); sub(/;$/, ""); print cls "." $0 }
  ' | sort
}
if ! diff <(pairs "$1") <(pairs "$2"); then
  echo "R.java differs from the R that aapt makes from src/main/res (< checked in, > aapt)" >&2
  exit 1
fi
