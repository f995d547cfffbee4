#!/bin/sh
# Stand-in for the device's updater.cgi: reads "<url> <dst>" and starts downloading url into dst.
echo "Content-Type: text/plain"
echo
read -r url dst
mkdir -p /tmp/updater "$(dirname "$dst")"
busybox wget -q -O "$dst" "$url" </dev/null >>/tmp/updater/device.log 2>&1 &
echo "download $url to $dst" >>/tmp/updater/device.log
