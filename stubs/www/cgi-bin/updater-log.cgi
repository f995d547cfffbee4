#!/bin/sh
# Stand-in for the device's updater-log.cgi: prints the device log and empties it.
echo "Content-Type: text/plain"
echo
if [ -f /tmp/updater/device.log ]; then
  cat /tmp/updater/device.log
  : >/tmp/updater/device.log
fi
