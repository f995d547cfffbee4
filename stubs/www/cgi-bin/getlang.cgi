#!/bin/sh
# Stand-in for the device's getlang.cgi: reads LANGTEXT=<lang>|<section>|KEY|KEY|...|
# and prints the text of each KEY in that language, one a line, in the order asked.
echo "Content-Type: text/plain; charset=UTF-8"
echo
read -r req
req=${req#LANGTEXT=}
texts=$(dirname "$0")/../lang/${req%%|*}
keys=${req#*|}
for key in $(echo "${keys#*|}" | tr '|' ' '); do
  sed -n "s/^$key=//p" "$texts"
done
