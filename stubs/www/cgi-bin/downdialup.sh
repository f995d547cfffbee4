#!/bin/sh
# Stand-in for the device's modem: hangs up, notes the call in the device log and answers DOK.
echo "Content-Type: text/plain"
echo
mkdir -p /tmp/updater
echo "modem: dial down" >>/tmp/updater/device.log
echo DOK
