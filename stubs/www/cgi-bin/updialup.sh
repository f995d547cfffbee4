#!/bin/sh
# Stand-in for the device's modem: takes a few seconds to dial, notes the call in the device log and answers DOK.
echo "Content-Type: text/plain"
echo
sleep 3
mkdir -p /tmp/updater
echo "modem: dial up" >>/tmp/updater/device.log
echo DOK
