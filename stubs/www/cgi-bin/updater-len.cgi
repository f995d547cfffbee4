#!/bin/sh
# Stand-in for the device's updater-len.cgi: reads "<dst>" and prints its size in bytes so far.
echo "Content-Type: text/plain"
echo
read -r dst
if [ -f "$dst" ]; then stat -c %s "$dst"; else echo 0; fi
