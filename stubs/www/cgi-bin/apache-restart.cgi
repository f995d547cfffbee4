#!/bin/sh
# Stand-in for the device's web-server restart: answers and does nothing more.
echo "Content-Type: text/plain"
echo
